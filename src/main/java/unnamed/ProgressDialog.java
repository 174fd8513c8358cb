package unnamed;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Progress console of a processing step: a progress bar, the step's log lines and a cancel
 * button. Workers call it from any thread; the dialog itself is changed on the event thread.
 * Without a display it keeps only its state, so workers run the same headless.
 */
public class ProgressDialog {

	private JDialog dialog;
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JTextArea text = new JTextArea(12, 70);
	private volatile boolean cancelRequested;
	// start offset of the last line written by writeLineAndGetStart
	private int lastLineStart = -1;

	/**
	 * @param cancelable shows the cancel button
	 * @param showLog shows the log lines under the progress bar
	 */
	public ProgressDialog(JFrame owner, String title, String message, boolean cancelable, boolean showLog,
			Image icon) {
		text.setEditable(false);
		bar.setStringPainted(true);
		if (message != null)
			text.append(message);
		if (GraphicsEnvironment.isHeadless())
			return;
		ExecutorHub.onEdt(() -> {
			dialog = new JDialog(owner, title);
			if (icon != null)
				dialog.setIconImage(icon);
			dialog.setLayout(new BorderLayout());
			dialog.add(bar, BorderLayout.NORTH);
			if (showLog)
				dialog.add(new JScrollPane(text), BorderLayout.CENTER);
			if (cancelable) {
				JButton cancel = new JButton("cancel");
				cancel.addActionListener(e -> cancelRequested = true);
				dialog.add(cancel, BorderLayout.SOUTH);
			}
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
		});
	}

	/** Shows the percent on the bar (a text set before by setProgressText gives way to it). */
	public void updateProgress(int percent) {
		ExecutorHub.onEdt(() -> {
			bar.setValue(percent);
			bar.setString(null);
		});
	}

	public void setPercent(int percent) {
		updateProgress(percent);
	}

	public void setProgressValue(int percent) {
		updateProgress(percent);
	}

	public void appendMessage(String message) {
		sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
	}

	public void write(String message) {
		appendMessage(message);
	}

	public void append(String message) {
		appendMessage(message);
	}

	public void writeLine(String message) {
		appendMessage(message);
	}

	public void logLine(String message) {
		appendMessage(message);
	}

	public void logMessage(String message) {
		appendMessage(message);
	}

	public void setStatus(String message) {
		appendMessage(message);
	}

	public void setProgressText(String message) {
		ExecutorHub.onEdt(() -> bar.setString(message));
	}

	public void writeLineAndGetStart(String message) {
		sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
	}

	/**
	 * Applies one console command, as ConsoleWindow's updater does: writeLineToConsoleString,
	 * writeLineToConsoleAndGetStartOfLastLineString, replaceLastLineOfConsoleString,
	 * removeBlockFromConsoleString (from start to end), removeBlockAtEndFromConsoleString (the last
	 * `lines` lines) and clearConsoleString.
	 */
	public void sendToWorker(String command, int start, int end, String line, String unused, int counter, int lines) {
		ExecutorHub.onEdt(() -> apply(command, start, end, line, lines));
	}

	public void send(String command, int start, int end, String line, String unused, int counter, int lines) {
		sendToWorker(command, start, end, line, unused, counter, lines);
	}

	public void dispatch(String command, int start, int end, String line, String unused, int counter, int lines) {
		sendToWorker(command, start, end, line, unused, counter, lines);
	}

	synchronized void apply(String command, int start, int end, String line, int lines) {
		String nl = text.getDocument().getLength() > 0 ? System.lineSeparator() : "";
		try {
			switch (command) {
			case "writeLineToConsoleString":
				text.append(nl + line);
				break;
			case "writeLineToConsoleAndGetStartOfLastLineString":
				lastLineStart = text.getDocument().getLength() + nl.length();
				text.append(nl + line);
				break;
			case "replaceLastLineOfConsoleString":
				if (lastLineStart >= 0 && lastLineStart <= text.getDocument().getLength())
					text.replaceRange(line, lastLineStart, text.getDocument().getLength());
				else
					text.append(nl + line);
				break;
			case "removeBlockFromConsoleString":
				text.getDocument().remove(start, end - start);
				break;
			case "removeBlockAtEndFromConsoleString":
				int from = text.getLineStartOffset(Math.max(0, text.getLineCount() - lines));
				text.replaceRange("", Math.max(0, from - nl.length()), text.getDocument().getLength());
				break;
			case "clearConsoleString":
				text.setText("");
				lastLineStart = -1;
				break;
			default:
				break;
			}
		} catch (BadLocationException | IllegalArgumentException e) {
			// a block or line that is gone already is left alone
		}
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	public boolean isStopRequested() {
		return cancelRequested;
	}

	public boolean isAborted() {
		return cancelRequested;
	}

	public boolean cancelPressed() {
		return cancelRequested;
	}

	public boolean isCloseRequested() {
		return cancelRequested;
	}

	public boolean cancelRequested() {
		return cancelRequested;
	}

	/** A running phase of unknown length shows an indeterminate bar. */
	public void setActive(boolean active) {
		ExecutorHub.onEdt(() -> bar.setIndeterminate(active));
	}

	public void clear() {
		sendToWorker("clearConsoleString", 0, 0, null, null, 0, 0);
	}

	/** Back to the start: no cancel request, no progress. */
	public void reset() {
		cancelRequested = false;
		updateProgress(0);
	}

	public void close() {
		ExecutorHub.onEdt(() -> {
			if (dialog != null)
				dialog.dispose();
		});
	}

	public void release() {
		close();
	}
}
