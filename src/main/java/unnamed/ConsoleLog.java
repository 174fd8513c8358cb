package unnamed;

/**
 * The progress console of the step that runs now. The steps read it under several names; use()
 * sets them all and release() closes it and clears them.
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

	public static synchronized void release() {
		ProgressDialog open = console;
		if (open == null)
			open = ConsoleHub.log;
		if (open != null)
			open.release();
		instance = console = current = sender = window = null;
		ConsoleHub.log = null;
	}

	public static void sendToWorker(String command, int start, int end, String line, String unused, int a, int b) {
		ProgressDialog open = console;
		if (open != null)
			open.sendToWorker(command, start, end, line, unused, a, b);
	}
}
