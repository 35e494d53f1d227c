/*
 * Fills receipt text templates. create supplies an empty value holder, the caller sets values, and
 * format replaces placeholders in a fixed order on one buffer. Simple placeholders are two
 * characters wide, and only their first occurrence is touched. Numeric ones are found by
 * findPlaceholderIndex, which also reads an optional width number used for padding. A placeholder
 * whose value is null stays in the text, except the header, which is removed.
 */
package app.receipt4;

public class TemplateFormatter {

	public static TemplateValues create() {
		return new TemplateValuesImpl();
	}

	public static String format(String template, TemplateValues values) {
		return formatTemplate(template, values);
	}

	private static String formatTemplate(String template, TemplateValues values) {
		StringBuffer result = new StringBuffer(template);

		// The header placeholder is always consumed: it is replaced by the header text, or deleted
		// when the header is null.
		int pos = result.indexOf("");
		if (pos > -1) {
			if (values.getHeader() != null) {
				result.replace(pos, pos + 2, values.getHeader());
			} else {
				result.replace(pos, pos + 2, "");
			}
		}

		// Date parts are filled only when a date is set; each uses its own format2 pattern: year
		// in four digits, then two digits, then month and day.
		pos = result.indexOf("");
		if (pos > -1 && values.getDate() != null) {
			result.replace(pos, pos + 2, values.getDate().format2("yyyy"));
		}

		pos = result.indexOf("");
		if (pos > -1 && values.getDate() != null) {
			result.replace(pos, pos + 2, values.getDate().format2("yy"));
		}

		pos = result.indexOf("");
		if (pos > -1 && values.getDate() != null) {
			result.replace(pos, pos + 2, values.getDate().format2("MM"));
		}

		pos = result.indexOf("");
		if (pos > -1 && values.getDate() != null) {
			result.replace(pos, pos + 2, values.getDate().format2("dd"));
		}

		// The width found with the placeholder sets the minimum digits, so a width of 5 and an
		// amount of 42 give 00042.
		int[] found = findPlaceholder(result, "", true);
		if (found[0] > -1 && values.getAmount() != null) {
			result.replace(found[0], found[0] + found[1],
					formatNumber(found[2], values.getAmount()));
		}
		// The amount is looked up again, so a further amount placeholder is filled as well.
		found = findPlaceholder(result, "", true);
		if (found[0] > -1 && values.getAmount() != null) {
			result.replace(found[0], found[0] + found[1],
					formatNumber(found[2], values.getAmount()));
		}

		found = findPlaceholder(result, "", true);
		if (found[0] > -1 && values.getTax() != null) {
			result.replace(found[0], found[0] + found[1],
					formatNumber(found[2], values.getTax()));
		}

		// The cashier name allows widths up to 20 and is matched case-sensitively. replacedName
		// records that the placeholder existed, even if the name is null.
		boolean replacedName = false;
		found = findPlaceholderIndex(result, "", false, 20);
		if (found[0] > -1) {
			replacedName = true;
			if (values.getCashierName() != null) {
				result.replace(found[0], found[0] + found[1],
						padLeft(found[2], values.getCashierName()));
			}
		}

		// Case-sensitive sequence placeholder; like the name, it counts as found even when the
		// number is null.
		boolean replacedSeq = false;
		found = findPlaceholder(result, "", false);
		if (found[0] > -1) {
			replacedSeq = true;
			if (values.getSequenceNumber() != null) {
				result.replace(found[0], found[0] + found[1],
						formatNumber(found[2], values.getSequenceNumber()));
			}
		}

		// The alternative case-insensitive sequence placeholder is used only when neither the name
		// nor the first sequence placeholder occurs in the template.
		if (!replacedName && !replacedSeq) {
			found = findPlaceholder(result, "", true);
			if (found[0] > -1 && values.getSequenceNumber() != null) {
				result.replace(found[0], found[0] + found[1],
						formatNumber(found[2], values.getSequenceNumber()));
			}
		}

		found = findPlaceholder(result, "", true);
		if (found[0] > -1 && values.getTotal() != null) {
			result.replace(found[0], found[0] + found[1],
					formatNumber(found[2], values.getTotal()));
		}

		// Change is matched case-sensitively, unlike amount, tax and total.
		found = findPlaceholder(result, "", false);
		if (found[0] > -1 && values.getChange() != null) {
			result.replace(found[0], found[0] + found[1],
					formatNumber(found[2], values.getChange()));
		}

		// When the override marker is present and an override text is set, the whole formatted
		// result is discarded in favour of that text; otherwise only the marker is removed.
		pos = result.indexOf("");
		if (pos > -1) {
			if (values.getTemplateOverride() != null && !values.getTemplateOverride().equals("")) {
				result.delete(0, result.length());
				result.append(values.getTemplateOverride());
			} else {
				result.replace(pos, pos + 2, "");
			}
		}

		return result.toString();
	}

	/**
	 * Numeric placeholders allow widths 0 through 9.
	 */
	private static int[] findPlaceholder(StringBuffer src, String codePart, boolean digitsOnly) {
		return findPlaceholderIndex(src, codePart, digitsOnly, 9);
	}

	// Returns {position, length, numeric width prefix} of the first placeholder found.
	private static int[] findPlaceholderIndex(StringBuffer src, String codePart, boolean digitsOnly,
			int maxNumberOfKeywords) {
		int[] result = new int[3];
		int pos = -1, loops = 0;
		// With digitsOnly set, the search runs on a lower-cased copy, making the match
		// case-insensitive; the caller's buffer is left as it is.
		if (digitsOnly) {
			src = new StringBuffer(src.toString().toLowerCase());
		}
		// Widths are tried in increasing order and the first that matches anywhere wins, so an
		// unnumbered placeholder late in the text is chosen before a numbered one earlier.
		while (loops <= maxNumberOfKeywords) {
			String toFind = "\\";
			if (loops > 0) {
				toFind += Integer.toString(loops);
			}
			toFind += codePart;
			if (digitsOnly) {
				toFind = toFind.toLowerCase();
				pos = src.indexOf(toFind);
			} else {
				pos = src.indexOf(toFind);
			}
			if (pos != -1) {
				break;
			}
			loops++;
		}
		int len = 0;
		// The length covers the backslash, the width digits and the code, so a width of 12 adds
		// three characters in front of the code.
		if (pos != -1) {
			String toFind = "\\";
			if (loops > 0) {
				toFind += Integer.toString(loops);
			}
			toFind += codePart;
			len = toFind.length();
		} else {
			// A miss yields {-1, 0, 0}; without this reset the width slot would hold
			// maxNumberOfKeywords + 1.
			loops = 0;
		}

		result[0] = pos;
		result[1] = len;
		result[2] = loops;
		return result;
	}

	private static String formatNumber(int minDigits, int value) {
		// A positive width becomes a zero-padded mask: width 3 and value 7 give 007, while width 0
		// prints the value as is.
		String mask = minDigits > 0 ? "%0" + Integer.toString(minDigits) + "d" : "%d";
		return String.format(mask, value);
	}

	private static String padLeft(int minLength, String value) {
		// Pads with leading zeros and never truncates: width 6 and AB give 0000AB, while a value
		// already at least as long is returned unchanged. The 20 zeros cover the largest width the
		// name lookup accepts.
		if (minLength <= value.length()) {
			return value;
		}
		String tmp = "00000000000000000000" + value;
		return tmp.substring(tmp.length() - minLength, tmp.length());
	}

}
