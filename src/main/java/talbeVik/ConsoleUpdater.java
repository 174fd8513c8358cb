/*
 * Serializes edits to the console's text area on a background worker thread. Callers enqueue
 * commands as seven-slot arrays; processQueue repeatedly takes the head of the queue, merges a run
 * of consecutive write-line commands into one newline-joined text, runs the matching edit, then
 * removes the handled entries. Each edit helper uses the volatile ready flag as a handshake: it
 * waits for ready, clears it, edits the text area, posts a task that receives this worker through
 * invokeLater, and spins until ready is true again. While the owner's ready flag is set by mouse
 * or scroll activity, the loop pauses instead of editing. stop ends the loop, and done then clears
 * state and detaches the owner's text area.
 */
package talbeVik;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleUpdater extends SwingWorker {

	final ConsoleWindow owner;

	/**
	 * Volatile so that a stop call made from another thread is seen by the loop.
	 */
	volatile boolean running = true;

	/**
	 * Start offset of the last line written by writeLineAndGetStart, which replaceLastLine
	 * overwrites from; it stays -1 until the first such write.
	 */
	private int lastLineOffset = -1;
	volatile boolean ready;

	private String pendingText;

	private int hour, minute, second;
	/**
	 * Hour, minute and second, each formatted by TalbeVik.formatter, joined by colons and followed
	 * by " - ".
	 */
	private String timestampPrefix;

	/**
	 * Synchronized because enqueue and the processing loop run on different threads.
	 */
	private List operations = Collections
			.synchronizedList(new ArrayList());

	ConsoleUpdater(ConsoleWindow owner) {
		super();
		this.owner = owner;
		this.ready = true;
	}

	public void stop() {
		this.running = false;
	}// stop

	/**
	 * Slots: 0 command name, 1 x, 2 y, 3 text, 4 zeroOffsetX, 5 the constant 0, 6 line count.
	 */
	final synchronized void enqueue(String command, int x, int y, String text, String zeroOffsetX, int lines) {
		Object[] op = new Object[7];
		op[0] = command;
		op[1] = x;
		op[2] = y;
		op[3] = text;
		op[4] = zeroOffsetX;
		op[5] = 0;
		op[6] = lines;
		this.operations.add(op);
		op = null;
	}

	protected Void processQueue() {

		String cmd = "";

		while (running == true) {
			// A set owner.ready means the user is interacting; the loop sleeps in 1.5 s steps
			// while owner.pending holds, then clears owner.ready and skips the queue for this
			// pass.
			if (owner.ready == true || operations == null) {
				while (owner.pending) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
				}
				owner.ready = false;
			} else {
				// Only runs while commands are queued and the text area still exists; done sets it
				// to null.
				if (operations.size() > 0 && owner.textArea != null) {
					int len = operations.size();
					String text = "";
					int lastindex = -1;
					int x = 0;
					int y = 0;
					int lines = 0;
					String prev = null;
					String cmd2 = null;

					// Consecutive write commands are merged into a single write
					for (int i = 0; i < len; i++) {

						Object[] op2 = (Object[]) operations.get(i);
						String cmd_op = (String) op2[0];

						if (i == 0) {
							prev = cmd_op;
						}
						if (cmd_op.equals("writeLineToConsoleString")) {
							cmd2 = prev;
							if (i == 0) {
								text = (String) op2[3];
							} else {
								text = text + System.lineSeparator() + (String) op2[3];
							}
							x = (int) op2[1];
							y = (int) op2[2];
							lines = (int) op2[6];
							lastindex = i;
							prev = cmd_op;
							continue;
						} else {
							if (i == 0) {
								text = (String) op2[3];
								cmd2 = prev;
							} else {
								// a later command ends the merged writes and stays queued
								lastindex = i - 1;
								break;
							}
							x = (int) op2[1];
							y = (int) op2[2];
							lines = (int) op2[6];
							lastindex = i - 1;
							break;
						}
					}// for i
					// Always the head's command name, since both branches set cmd2 when i is 0.
					cmd = cmd2;
					// An unrecognized name matches no branch and is dropped without any edit.
					if (cmd.equals("removeBlockFromConsoleString")) {
						removeRange(x, y);
					} else if (cmd.equals("writeLineToConsoleString")) {
						writeLine(text);
					} else if (cmd.equals("writeLineToConsoleAndGetStartOfLastLineString")) {
						lastLineOffset = writeLineAndGetStart(text);
					} else if (cmd.equals("replaceLastLineOfConsoleString")) {
						replaceLastLine(text, lastLineOffset);
					} else if (cmd.equals("removeBlockAtEndFromConsoleString")) {
						removeLastLines(lines);
					}
					cmd2 = null;
					cmd = null;
					text = null;
					// Covers a single write (0) and a lone non-write head (-1); merged runs are
					// removed from the highest index down so that the earlier indices don't shift.
					if (lastindex <= 0) {
						operations.remove(0);
					} else {
						for (int i = lastindex; i >= 0; i--) {
							operations.remove(i);
						}
					}
				}
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}// while

		cmd = null;
		return null;
	}

	@Override
	public void done() {
		try {
			this.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (CancellationException ce) {
			ce.printStackTrace();
		} finally {
		}// try
		this.pendingText = null;
		this.timestampPrefix = null;
		this.operations.clear();
		owner.textArea = null;
	}// done

	/**
	 * Deletes characters between offsets startx and endx; an invalid range is ignored, yet the
	 * task is still posted and the wait runs.
	 */
	private void removeRange(int startx, int endx) {

		while (ready == false) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// ignore
			}
		}// while
		ready = false;
		try {
			owner.textArea.replaceRange("", startx, endx);
		} catch (IllegalArgumentException e) {
			// Do nothing
		}
		SwingUtilities.invokeLater(new ClearRangeTask(this));

		// Wait for thread to catch up
		while (ready == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}// while
	}// removeRange

	private void updateTimestamp() {
		LocalDateTime now = LocalDateTime.now();
		this.hour = now.getHour();
		this.minute = now.getMinute();
		this.second = now.getSecond();
		this.timestampPrefix = TalbeVik.formatter.format(hour) + ":"
				+ TalbeVik.formatter.format(minute) + ":"
				+ TalbeVik.formatter.format(second) + " - ";

	}//updateTimeStamp
	
	private String indentLines(String text) {		
	    // \R matches any line break, so "a\nb" becomes "a" + separator + prefix + "b"; the caller
	    // stamps the first line.
	    text = text.replaceAll("\\R", System.lineSeparator() + timestampPrefix);
	    return text;
	}//indentLines

	private void writeLine(String text) {

		this.pendingText = text;

		// Null text makes no edit and leaves ready untouched.
		if (pendingText != null) {
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
			}

			ready = false;
			updateTimestamp();
			// Add the timestamp at the beginning of each line
			pendingText = indentLines(pendingText);
			
			// Each write starts on a new line of the console.
			owner.textArea
					.append(System.lineSeparator() + this.timestampPrefix + this.pendingText);
			SwingUtilities.invokeLater(new AppendTextTask(this));
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
			}
		}
	}// writeLine

	/**
	 * Returns the start offset of the final line after the append, or 0 for null text or a bad
	 * location; with multi-line text this is only the last line.
	 */
	private int writeLineAndGetStart(String text) {

		this.pendingText = text;
		int lineStartOffsetAtEnd = 0;
		if (pendingText != null) {
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
			}
			ready = false;
			updateTimestamp();
			pendingText = indentLines(pendingText);
			owner.textArea
					.append(System.lineSeparator() + timestampPrefix + pendingText);
			SwingUtilities.invokeLater(new WriteLineTask(this));
			int lines = owner.textArea.getLineCount();
			try {
				lineStartOffsetAtEnd = owner.textArea.getLineStartOffset(lines - 1);
			} catch (BadLocationException ble) {
				lineStartOffsetAtEnd = 0;
			}
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
			}
			return lineStartOffsetAtEnd;
		}
		return 0;
	}// writeLineAndGetStart

	/**
	 * Overwrites from the saved offset to the end of the final line with freshly stamped text; if
	 * the offset is still -1, replaceRange rejects the range and the text is left unchanged.
	 */
	private void replaceLastLine(String text, int lastLineOffset) {

		this.pendingText = text;
		if (pendingText != null) {
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
			}
			ready = false;
			int lines = 0;
			lines = owner.textArea.getLineCount();

			int startx = 0;
			int endx = 0;
			try {
				startx = lastLineOffset;
				endx = owner.textArea.getLineEndOffset(lines - 1);

				updateTimestamp();
				pendingText = timestampPrefix + pendingText;
				pendingText = indentLines(pendingText);
				
				try {
					owner.textArea.replaceRange(pendingText, startx, endx);
				} catch (IllegalArgumentException e) {
					// Do nothing
				}
				SwingUtilities.invokeLater(new ReplaceLineTask(this));

			} catch (BadLocationException ble) {
				// No task was posted, so ready is restored here to let the wait below finish.
				ready = true;
			}
			while (ready == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore
				}
			}

		}
	}// replaceLastLine

	private void removeLastLines(int lines) {
		while (ready == false) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// ignore
			}
		}// while
		ready = false;
		int maxlines = owner.textArea.getLineCount();
		// Delete all lines from [maxlines-lines, maxlines]
		int startx = 0;
		int endx = 0;
		try {
			startx = owner.textArea.getLineStartOffset(maxlines - lines);
			endx = owner.textArea.getLineEndOffset(maxlines - 1);
			try {
				owner.textArea.replaceRange("", startx, endx);
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
			SwingUtilities.invokeLater(new RemoveLinesTask(this));
		} catch (BadLocationException e) {
			// No task was posted on this path, so ready is restored here directly.
			ready = true;
		}
		// Wait for thread to catch up
		while (ready == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}// removeLastLines

	@Override
	protected Object doInBackground() {
		return processQueue();
	}//doInBackground
	
}//class
