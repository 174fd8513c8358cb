package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Runs the registration in the background, then fills the frame table with the
 * registration results and reports failed frames to the user.
 */
class RegistrationTask extends SwingWorker {

    final CalibrationFlags listener;

    @Override
    public void done() {
        try {
            // done() runs on the event thread after doInBackground() ends, so get() returns at
            // once. It throws CancellationException if the worker was cancelled and
            // ExecutionException if registration threw. The result is indexed as
            // [frame][0][field].
            ExecutorHub.details = (Object[][][]) this.get();
            boolean registrationError = false;
            boolean starAnalysisError = false;

            CalibrationFlags.savedState = listener.currentState;

            for (int k = 0; k < ExecutorHub.frameTable.length; k++) {
                float[] shifts;
                double[] abs_shifts;

                // Only rows whose column 1 contains the first filter tag get registration columns
                // filled. All other rows get "-" in columns 6, 9, 10 and 11.
                if (((String) ExecutorHub.frameTable[k][1]).contains(TalbeVik.filterTags[0])) {
                    // frameData[k][6] false means star analysis gave nothing for this frame, so
                    // registration could not run on it.
                    if ((Boolean) ExecutorHub.starData[k][6]) {

                        // Field 4 is the per-frame success flag. Fields 5, 12, 13 and 14 are read
                        // only when it is true.
                        if ((Boolean) ExecutorHub.details[k][0][4]) {

                            ExecutorHub.frameTable[k][11] = (String) ExecutorHub.details[k][0][5];
                            double secs = (double) (Double) ExecutorHub.details[k][0][12];
                            ExecutorHub.frameTable[k][10] = "" + TalbeVik.decimal.format(secs);

                            shifts = (float[]) (float[]) ExecutorHub.starData[k][2];

                            float fshifts = MathUtils.magnitude(shifts);
                            // Column 9 becomes "dx dy magnitude" from frameData. Line 49 appends "
                            // -- dx dy magnitude" from result field 13.
                            ExecutorHub.frameTable[k][9] = TalbeVik.decimal.format(shifts[0]) + " " + TalbeVik.decimal.format(shifts[1]) + " " + TalbeVik.decimal.format(fshifts);

                            abs_shifts = (double[]) (double[]) ExecutorHub.details[k][0][13];
                            float fabs_shifts = MathUtils.magnitude(abs_shifts);
                            ExecutorHub.frameTable[k][9] += " -- " + TalbeVik.decimal.format(abs_shifts[0]) + " " + TalbeVik.decimal.format(abs_shifts[1]) + " " + TalbeVik.decimal.format(fabs_shifts);

                            ExecutorHub.frameTable[k][6] = TalbeVik.integer.format(ExecutorHub.starData[k][0]) + " " + TalbeVik.integer.format(ExecutorHub.details[k][0][14]);
                        } else {
                            // Column 0 holds the selection flag. Only selected frames count as
                            // failures and trigger the dialog.
                            if ((Boolean) ExecutorHub.frameTable[k][0]) {
                                ExecutorHub.frameTable[k][11] = "registration failed";
                                registrationError = true;
                            } else {
                                ExecutorHub.frameTable[k][11] = "not selected";
                            }
                        }

                    } else {
                        if ((Boolean) ExecutorHub.frameTable[k][0]) {
                            ExecutorHub.frameTable[k][11] = "registration failed";
                            starAnalysisError = true;
                        } else {
                            ExecutorHub.frameTable[k][11] = "not selected";
                        }
                    }
                } else {
                    ExecutorHub.frameTable[k][11] = "-";
                    ExecutorHub.frameTable[k][10] = "-";
                    ExecutorHub.frameTable[k][9] = "-";
                    ExecutorHub.frameTable[k][6] = "-";
                }
                // Columns 7 and 8 are reset on every row, whatever the branch.
                ExecutorHub.frameTable[k][7] = "-";
                ExecutorHub.frameTable[k][8] = "-";

            }
            // Registration failures take precedence, so at most one of the two dialogs is shown.
            if (registrationError) {
                CalibrationFlags.failureShown = true;

                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Registration failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Possible solutions for a successfull registration are:" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
                dialog_message.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
                dialog_message.append("- try different pattern recognition descriptors" + System.lineSeparator());
                dialog_message.append("- increase the scale stop level" + System.lineSeparator() + "  especially if you have data of different image scales or" + System.lineSeparator() + "  with little overlap between the frames" + System.lineSeparator());
                dialog_message.append("- enable flip descriptors in X/Y" + System.lineSeparator() + "  if you need to register data from different telescopes" + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            } else if (starAnalysisError & !registrationError) {
                CalibrationFlags.failureShown = true;

                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
                dialog_message.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("support@imaging-suite.example" + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            }
            ConsoleWindow.writeLine("4) REGISTER: received all results");
        } catch (InterruptedException ex) {
            CalibrationFlags.failureShown = true;
            AppState.endStep(new String("4) REGISTER"));
        } catch (ExecutionException ex) {
            CalibrationFlags.failureShown = true;
            ErrorReporter.report(ex, new String("RegistrationActionListener"));
            AppState.endStep(new String("4) REGISTER"));
        } catch (CancellationException ex) {
            ConsoleWindow.writeLine("4) REGISTER: cancelled!");

            // The extra hint is shown only when detectionHint was set. The step is ended either
            // way.
            if (CalibrationFlags.detectionHint) {
                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Registration failed !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Please lower the \"detect above noise level\" kappa value" + System.lineSeparator());
                dialog_message.append("in menu 3) ANALYSE STARS and re-run star analysis " + System.lineSeparator());
                dialog_message.append("so more stars can be detected." + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("By detecting more stars, chances are much bigger that" + System.lineSeparator());
                dialog_message.append("registration will be succesfull then." + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            }

            CalibrationFlags.failureShown = true;
            AppState.endStep(new String("4) REGISTER"));
        }
        // This is reached after success and after each caught exception, because no catch block
        // rethrows.
        Housekeeping.cleanUp();
        FitsFileWriter fitsWriterTask = new FitsFileWriter(false, null,
                null,
                listener.target,
                false,
                false,
                true,
                true,
                null,
                null);
        // The writer task listens to its own property changes.
        fitsWriterTask.addPropertyChangeListener(fitsWriterTask);
        AppState.executor.submit(fitsWriterTask);
        System.gc();
        // The cache is released only after the results have been copied into the rows.
        // listener.cache is null afterwards.
        listener.cache.release();
        listener.cache = null;
        AppState.logLine(new String("4) REGISTER: finished"));
        // This is set once the writer task is submitted, which may be before it has finished.
        CalibrationFlags.finished = true;
    }

    @Override
    protected Object doInBackground() {
        // This runs off the event thread. Its return value is what get() yields in done(), and it
        // must be castable to Object[][][].
        return registerFrames();
    }
}
