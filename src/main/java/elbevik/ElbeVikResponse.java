/*
 * Interprets one frame or status byte from the card terminal and records a state, a result and a
 * message. A new instance starts as StartApplication with result None. parse moves it to
 * EndTransaction with a result for a result frame or the EndedByUser marker, and to Progress with
 * a display text for anything else. Callers check getState first, then read the matching getter.
 */
package elbevik;

import fiscal.text.StringUtils;

public class ElbeVikResponse {
	private ElbeVikResult result;
	private ElbeVikState state;
	private String progressMessage;
	private String errorData;

	ElbeVikResponse() {
		state = ElbeVikState.StartApplication;
		result = ElbeVikResult.None;
	}

	// The frame ends with two hex digits of the XOR of all preceding bytes, followed by ETX.
	private boolean checkLrc(final String text) {
		byte xor = 0;
		byte[] data;
		// The last three characters (two LRC digits and ETX) are left out, but the leading STX is
		// included. For example, the bytes 0x02 and 0x33 give 0x31, which must match "31".
		data = StringUtils.getBytes(text.substring(0, text.length() - 3));
		for (int i = 0; i < data.length; i++)
			xor ^= data[i];
		final String lrc = String.format("%02X", xor);
		return lrc.equals(text.substring(text.length() - 3, text.length() - 1));
	}

	public ElbeVikResult getResult() {
		return result;
	}

	public String getErrorText() {
		return StringUtils
				.convert(errorData, StringUtils.Encoding.ISO_8859_2, StringUtils.Encoding.UTF8)
				.replaceAll("\u001C", "");
	}

	public ElbeVikState getState() {
		return state;
	}

	public String getProgressMessage() {
		return progressMessage;
	}

	public void parse(final byte[] bytes) {
		final String txt = StringUtils.fromBytes(bytes);

		// Index 0 is STX, so characters 1 and 2 carry the frame type. Type "33" is a final result
		// frame; any shorter input falls through to the progress branch.
		if (txt.length() > 3 && txt.substring(1, 3).equals("33")) {
			if (!checkLrc(txt)) {
				state = ElbeVikState.EndTransaction;
				result = ElbeVikResult.FailedLRC;
			}
			else {
				// Characters 11 to 16 hold a six-digit numeric code, and any non-zero value means
				// failure. A non-numeric field makes parseInt throw.
				if (Integer.parseInt(txt.substring(11, 17)) != 0) {
					state = ElbeVikState.EndTransaction;
					result = ElbeVikResult.Failed;
					// The error text starts at index 83 and runs up to the LRC. Each 0x1C field
					// separator is removed from it.
					errorData = txt.substring(83, txt.length() - 3).replaceAll("\u001C", "");
				}
				else {
					state = ElbeVikState.EndTransaction;
					result = ElbeVikResult.Success;
				}
			}
		}
		else if (txt.equals("EndedByUser")) {
			state = ElbeVikState.EndTransaction;
			result = ElbeVikResult.SuccessByUser;
		}
		else {
			state = ElbeVikState.Progress;
			// Single status bytes map to fixed Polish texts. Any other input, including an
			// unrecognised character, gets the generic "operation in progress" text.
			progressMessage = txt.equals("#") ? "Odczytano kartę."
					: txt.equals("!") ? "Wprowadzono PIN."
							: txt.equals("%") ? "Zaakceptowano kwotę transakcji."
									: txt.equals("1") ? "Rozpoczęcie 1 próby połączenia."
											: txt.equals("2") ? "Rozpoczęcie 2 próby połączenia."
													: txt.equals("3") ? "Rozpoczęcie 3 próby połączenia."
															: txt.equals("*") ? "Trwa autoryzacja głosowa."
																	: txt.equals("$") ? "Przesłano żądanie."
																			: txt.equals("@") ? "Rozpoczęto sprawdzanie podpisu klienta."
																					: txt.equals("^") ? "Rozpoczęto sprawdzanie tożsamości klienta."
																							: txt.equals("=") ? "Oczekiwanie na potwierdzenie transakcji przez klienta."
																									: txt.equals("O") ? "Wprowadzono stan licznika km."
																											: txt.equals("R") ? "Wprowadzono kwotę do wypłaty w gotówce."
																													: "Operacja w toku...";
		}
	}

	enum ElbeVikResult {
		None, Success, SuccessByUser, Failed, FailedLRC
	}

	enum ElbeVikState {
		StartApplication, Progress, EndTransaction
	}
}
