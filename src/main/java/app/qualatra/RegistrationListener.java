package app.qualatra;

/**
 * Implemented by an activity that wants the result message from RegistrationTask.
 */
public interface RegistrationListener {
	
	/**
	 * Wstawienie komunikatu do okna aktywności
	 */
	public void onRegistrationMessage(String message);
	
}
