package unnamed;

/**
 * The progress console of the step that runs now. The steps read it under several names; the
 * step that starts sets them all (and ConsoleHub.log) to its one ProgressDialog.
 */
public class ConsoleLog {

	public static volatile ProgressDialog instance, console, current, sender, window;
	// the last registration model text (StarRegistration)
	public static String lastMessage;

	/** The step that starts makes its console the one every name (and ConsoleHub.log) points at. */
	static void use(ProgressDialog console) {
		instance = ConsoleLog.console = current = sender = window = console;
		ConsoleHub.log = console;
	}
}
