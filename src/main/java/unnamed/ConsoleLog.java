package unnamed;

/**
 * The progress console of the step that runs now. The steps read it under several names; use()
 * sets them all.
 */
public class ConsoleLog {

	public static volatile ProgressDialog instance, console, current, sender, window;
	// the last registration model text (StarRegistration)
	public static String lastMessage;

	public ConsoleLog() {
	}

	public static synchronized void use(ProgressDialog dialog) {
		instance = console = current = sender = window = dialog;
		ConsoleHub.log = dialog;
	}
}
