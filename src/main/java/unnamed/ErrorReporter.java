package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/** Reports an exception a worker caught: to the console window and to stderr. Never throws. */
public class ErrorReporter {

	public static void report(Throwable error, String where) {
		StringWriter trace = new StringWriter();
		if (error != null)
			error.printStackTrace(new PrintWriter(trace));
		String text = where + ": " + error + System.lineSeparator() + trace;
		System.err.println(text);
		if (TalbeVik.consoleWindow != null)
			ConsoleWindow.writeLine(text);
	}
}
