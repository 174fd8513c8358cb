/*
 * Runs as a SwingWorker whose doInBackground calls matchCalibrationFrames. That method polls
 * shared static flags in CalibrationSettings and FrameQueue every 100 ms until the earlier steps
 * report completion, then works from ExecutorHub.frameTable and ExecutorHub.calibrationTable. For
 * each row whose type starts with TalbeVik.frameTypes[0], it scans the whole table for bias, dark,
 * flat dark and flat candidates and filters the first three by channel and session lists from the
 * calibration table. It hands the four lists to a MasterCalibrationFrameMatcher, whose first eight
 * result entries fill an 11-column output row. Progress from 90 to 99 is posted with setProgress,
 * and propertyChange mirrors it to ConsoleLog.console and cancels on a console close request.
 * done() stores the table and clears ExecutorHub.busy on success, or resets CalibrationSettings
 * and reports failure, and in every case sets owner.running to true.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker for the "2) CALIBRATE" step. It waits until the bias, dark, flat and pixel map
 * flags are ready and the frame queue is empty. Then, for each light frame, it collects candidate
 * bias, dark, flat dark and flat frames, runs a MasterCalibrationFrameMatcher to pick masters, and returns one
 * 11-column row per input row.
 */
class CalibrationDetailsWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * Settings object whose running flag this worker clears on construction and sets again in
     * done(); nothing else of it is read here.
     */
    final CalibrationSettings owner;

    /**
     * Building the worker does not start it; the caller must call execute(), and the running flag
     * stays false from here until done() runs.
     */
    CalibrationDetailsWorker(CalibrationSettings frame) {
        super();
        this.owner = frame;
        owner.running = false;
    }

    /**
     * Receives property changes for whatever it is registered on; only the "progress" property is
     * acted on, everything else is ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Each progress event sets the console percentage and appends a line, so setProgress(95)
        // shows as 95 and "Completed 95%". SwingWorker may coalesce rapid setProgress calls, so
        // not every posted value reaches this method.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            ConsoleLog.console.setPercent(progress);
            String thisLine = String.format("Completed %d%% \n", progress);
            ConsoleLog.console.writeLine(thisLine);
            thisLine = null;
            // A console close request cancels with interruption, so a sleeping wait loop or the
            // matcher poll in matchCalibrationFrames sees an InterruptedException or isCancelled()
            // and returns null.
            if (ConsoleLog.console.isCloseRequested() || isDone()) {
                if (ConsoleLog.console.isCloseRequested()) {
                    this.cancel(true);
                } else if (isDone()) {
                }
            }
        }

    }

    /**
     * Builds the output table, one row per frame-table row in the same order, or returns null when
     * cancelled or interrupted. It sleeps in polling loops, so it belongs on the worker thread
     * that doInBackground provides and not on the event dispatch thread.
     */
    protected Object[][] matchCalibrationFrames() {

        // Waits on shared static flags in a fixed order: bias, dark, flat, bad pixel map, then the
        // frame queue. These loops leave early only on an interrupt, which cancel(true) delivers;
        // isCancelled() is not tested inside them.
        while (!CalibrationSettings.biasDone) {
            if (!CalibrationSettings.biasDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    // Returning null here ends the work; when the interrupt came from
                    // cancel(true), done() then gets a CancellationException from get().
                    return null;
                }
            }
        }

        // The same start message goes to the ConsoleLog console and to ConsoleWindow.
        ConsoleLog.console.writeLineAndGetStart("2) CALIBRATE: assigning masters to light frames...");
        ConsoleWindow.writeLine("2) CALIBRATE: assigning masters to light frames...");

        // Checked once the bias flag is set, so a cancel that arrived without an interrupt still
        // stops before the remaining waits.
        if (this.isCancelled()) {
            return null;
        }
        // First progress value of this step: 90.
        this.setProgress(Math.min(90, 100));

        // Dark flag wait; same 100 ms polling and interrupt rule as the bias wait.
        while (!CalibrationSettings.darkDone) {
            if (!CalibrationSettings.darkDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // Flat task wait; proceeds only after CalibrationSettings.flatTaskFinished becomes true.
        while (!CalibrationSettings.flatTaskFinished) {
            if (!CalibrationSettings.flatTaskFinished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // Bad pixel map wait; last of the CalibrationSettings flags before the frame queue.
        while (!CalibrationSettings.badPixelMapDone) {
            if (!CalibrationSettings.badPixelMapDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // Both conditions must hold together: FrameQueue.finished true and zero pending items. A
        // finished queue with one pending item still keeps this loop polling.
        while (!FrameQueue.finished || FrameQueue.pending() != 0) {
            if (!FrameQueue.finished || FrameQueue.pending() != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        int i;
        int j;

        // Frame-table columns read below: 0 a Boolean that must be true for a row to serve as a
        // candidate, 1 type text, 2 File, 3 and 4 Double, 12 text, 14 int[] dimensions, 15 and 16
        // text. Everything after this line reads only the local references returned by
        // DoubleArrays.copy.
        Object[][] lightFrameInfo = DoubleArrays.copy(ExecutorHub.frameTable);

        // Calibration-table rows hold a File in column 0 and optional String[] lists in columns 1
        // (channels) and 2 (sessions). A null table means no frame has restrictions.
        Object[][] calTableIn = DoubleArrays.copy(ExecutorHub.calibrationTable);

        String thisType;

        MasterCalibrationFrameMatcher stacker;

        // Called once per run, before any matcher is constructed for the light frames below.
        MasterCalibrationFrameMatcher.reset();  

        // Output columns: 0 the row's File, 1 to 8 the matcher result, 9 the dark scaling flag, 10
        // null.
        Object[][] frameTable = new Object[lightFrameInfo.length][11];

        if (this.isCancelled()) {
            return null;
        }

        Object[] thisFrame;
        Object[] getReturn;

        double fileMinutes;
        double exposure;
        String filter;
        String cfaType;
        int width;
        int height;
        int[] dimensions;
        
        // Each row gets column 0; only rows of type frameTypes[0] also get a matcher run.
        for (i = 0; i < lightFrameInfo.length; i++) {

            // Column 2 of every input row must be a File; the cast fails otherwise, including for
            // rows that are not matched.
            frameTable[i][0] = (File) lightFrameInfo[i][2];

            // Type is tested by prefix, so any type text beginning with TalbeVik.frameTypes[0] is
            // treated as a light frame.
            if (((String) lightFrameInfo[i][1]).startsWith(TalbeVik.frameTypes[0])) {
                
                // Null means the light frame has no restriction of that kind. Both stay null when
                // calTableIn is null, when it has no row for this file, or when that row's entry
                // is null.
                String[] lightFrameChannels = null;
                String[] lightFrameSessions = null;

                // channel and session restrictions of this frame from the calibration table
                if (calTableIn != null) {
                    // Rows are matched by exact File.toString() text, and the break makes the
                    // first matching calibration row the one used.
                    String thisLightFileString = ((File) lightFrameInfo[i][2]).toString();
                    // search the calibration table for a matching file
                    for (int u = 0; u < calTableIn.length; u++) {
                        String paramArrayFileString = ((File) calTableIn[u][0]).toString();
                        if (thisLightFileString.equals(paramArrayFileString)) {
                            if (calTableIn[u][1] != null) {
                                lightFrameChannels = (String[]) calTableIn[u][1];
                            }
                            if (calTableIn[u][2] != null) {
                                lightFrameSessions = (String[]) calTableIn[u][2];
                            }
                            paramArrayFileString = null;
                            break;
                        }
                        paramArrayFileString = null;
                    }
                    thisLightFileString = null;
                }

                // Preset before matching; recomputed below from which masters the matcher found.
                frameTable[i][9] = CalibrationSettings.applyDarkScaling;
                frameTable[i][10] = null;

                // Columns 3 and 4 must hold non-null Double values; the casts unbox them and are
                // passed to the matcher as they are.
                fileMinutes = (Double) lightFrameInfo[i][3];
                exposure = (Double) lightFrameInfo[i][4];

                // Column 12 text is passed unchanged to the matcher; flat candidates below carry
                // the same column.
                filter = (String) lightFrameInfo[i][12];

                cfaType = (String) lightFrameInfo[i][15];
                String cfaOverride = "";
                if (!cfaType.equals("no") && !cfaType.equals("yes")) {
                    String rawCfaType = cfaType;
                    String rawDebayerFlag = "yes";
                }
                if (CalibrationSettings.debayer) {
                    String debayerFlag = "yes";
                    if (CalibrationSettings.bayerPattern.equals(TalbeVik.bayerPatterns[0])) {
                        String debayerCfaType = "RGGB";
                    }
                }

                // Width and height come from the last two entries. For example, {4096, 2048} gives
                // 4096 by 2048, and {0, 0, 4096, 2048} also gives 4096 by 2048. Null or any other
                // length leaves 0 by 0, and the same rule is inlined in every candidate entry
                // below.
                dimensions = (int[]) lightFrameInfo[i][14];

                width = 0;
                height = 0;

                if (dimensions != null) {
                    if (dimensions.length == 2) {
                        width = dimensions[0];
                        height = dimensions[1];
                    } else if (dimensions.length == 4) {
                        width = dimensions[2];
                        height = dimensions[3];
                    }
                }

                dimensions = null;

                // Bias candidates are gathered again for each light frame because passing depends
                // on this frame's lists. Each entry is {file, column 16, column 3 as double,
                // width, height}.
                ArrayList biasList = new ArrayList();

                // Scans every row of the table, including the light frame itself and other light
                // frames; only the type and flag tests below decide membership.
                for (j = 0; j < lightFrameInfo.length; j++) {
                    thisType = ((String) lightFrameInfo[j][1]);
                    // Candidates must have a type starting with TalbeVik.frameTypes[9] and a
                    // column 0 that is Boolean true; a null in column 0 throws on unboxing.
                    if (thisType.startsWith(TalbeVik.frameTypes[9]) && (boolean) lightFrameInfo[j][0]) {
                        
                        String[] biasFrameChannels = null;
                        String[] biasFrameSessions = null;

                        // Same first-match lookup as for the light frame. It gives the candidate's
                        // channel and session lists, or leaves both null when no row matches.
                        if (calTableIn != null) {
                            String thisBiasFileString = ((File) lightFrameInfo[j][2]).toString();
                            // search the calibration table for a matching file
                            for (int u = 0; u < calTableIn.length; u++) {
                                String paramArrayFileString = ((File) calTableIn[u][0]).toString();
                                if (thisBiasFileString.equals(paramArrayFileString)) {
                                    if (calTableIn[u][1] != null) {
                                        biasFrameChannels = (String[]) calTableIn[u][1];
                                    }
                                    if (calTableIn[u][2] != null) {
                                        biasFrameSessions = (String[]) calTableIn[u][2];
                                    }
                                    paramArrayFileString = null;
                                    break;
                                }
                                paramArrayFileString = null;
                            }
                            thisBiasFileString = null;
                        }

                        // Four cases follow, chosen only by the light frame's lists. With neither
                        // list present, candidate restrictions are ignored and every flagged bias
                        // row is added.
                        if ((lightFrameChannels == null) && (lightFrameSessions == null)) {

                            // no restrictions, bias is ok
                            biasList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});

                        } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                            // channel only check...
                            boolean channelCheckBiasOK = (biasFrameChannels == null);
                            // When the light frame has a channel list, a candidate without a
                            // channel list is taken as unrestricted.
                            for (int k = 0; !channelCheckBiasOK && k < lightFrameChannels.length; k++) {
                                // A candidate with a channel list passes if any light channel
                                // equals any candidate channel, or if any candidate entry is "all
                                // channels". For example, light {"R","G"} and candidate {"G"} fail
                                // at k=0 and pass at k=1, m=0, while candidate {"B"} is rejected.
                                // An empty light channel list rejects every candidate that has a
                                // list, and candidate sessions are not consulted here.
                                for (int m = 0; m < biasFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(biasFrameChannels[m])) | (biasFrameChannels[m].equals("all channels"))) {
                                        //then bias channel is OK
                                        channelCheckBiasOK = true;
                                        break;
                                    }
                                }
                                if (channelCheckBiasOK) {
                                    // then bias channel OK, use it
                                    break;
                                }
                            }
                            // Only a passing candidate is added; its entry shape matches the
                            // unrestricted case above.
                            if (channelCheckBiasOK) {

                                biasList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }
                        } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                            // session only check...
                            boolean sessionOnlyBiasOK = (biasFrameSessions == null);

                            // Session matching follows the same rule as channels, with "all
                            // sessions" as the candidate-side wildcard.
                            for (int k = 0; !sessionOnlyBiasOK && k < lightFrameSessions.length; k++) {
                                // For example, light sessions {"S1"} and candidate {"all
                                // sessions"} pass at k=0, m=0, while candidate {"S2"} is rejected.
                                // Candidate channels are not consulted because the light frame has
                                // none.
                                for (int m = 0; m < biasFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(biasFrameSessions[m])) | (biasFrameSessions[m].equals("all sessions"))) {
                                        sessionOnlyBiasOK = true;
                                        break;
                                    }
                                }
                                if (sessionOnlyBiasOK) {
                                    break;
                                }
                            }
                            if (sessionOnlyBiasOK) {
                                biasList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }
                        } else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                            // Both tests run independently, and each starts true when the
                            // candidate lacks that list. So candidate channels {"R"} with no
                            // sessions pass for a light frame with channels {"R"} and any
                            // sessions.
                            boolean channelCheckBiasOK = (biasFrameChannels == null);
                            boolean sessionCheckBiasOK = (biasFrameSessions == null);

                            // channel check...
                            for (int k = 0; !channelCheckBiasOK && k < lightFrameChannels.length; k++) {
                                for (int m = 0; m < biasFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(biasFrameChannels[m])) | (biasFrameChannels[m].equals("all channels"))) {
                                        //then bias channel is OK
                                        channelCheckBiasOK = true;
                                        break;
                                    }
                                }
                                if (channelCheckBiasOK) {
                                    // then bias channel OK, use it
                                    break;
                                }
                            }

                            // session check
                            for (int k = 0; !sessionCheckBiasOK && k < lightFrameSessions.length; k++) {
                                for (int m = 0; m < biasFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(biasFrameSessions[m])) | (biasFrameSessions[m].equals("all sessions"))) {
                                        //then bias session is OK
                                        sessionCheckBiasOK = true;
                                        break;
                                    }
                                }
                                if (sessionCheckBiasOK) {
                                    // then bias session OK, use it
                                    break;
                                }
                            }

                            // Added only when both tests pass; one mismatch in either list drops
                            // the candidate.
                            if ((sessionCheckBiasOK) && (channelCheckBiasOK)) {

                                biasList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }
                        }
                        biasFrameChannels = null;
                        biasFrameSessions = null;
                    }
                }
                // Checked between candidate passes, so a cancel during a long scan returns before
                // the matcher starts.
                if (this.isCancelled()) {
                    return null;
                }
                // Values 92 to 98 are posted again for every light frame, so the console
                // percentage cycles in that range until the final 99.
                this.setProgress(Math.min(92, 100));

                // Dark entries carry one more value than bias entries: {file, column 16, column 3,
                // column 4, width, height}.
                ArrayList darkList = new ArrayList();
                for (j = 0; j < lightFrameInfo.length; j++) {
                    thisType = ((String) lightFrameInfo[j][1]);
                    // Dark candidates need a TalbeVik.frameTypes[8] prefix and a true column 0,
                    // and type text containing TalbeVik.frameTypes[12] excludes a row even if the
                    // prefix matches.
                    if (thisType.startsWith(TalbeVik.frameTypes[8]) && !thisType.contains(TalbeVik.frameTypes[12]) && (boolean) lightFrameInfo[j][0]) {
                        String[] darkFrameChannels = null;
                        String[] darkFrameSessions = null;

                        // Same first-match calibration lookup as for bias candidates, giving the
                        // dark row's own channel and session lists.
                        if (calTableIn != null) {
                            String thisDarkFileString = ((File) lightFrameInfo[j][2]).toString();
                            // search the calibration table for a matching file
                            for (int u = 0; u < calTableIn.length; u++) {
                                String paramArrayFileString = ((File) calTableIn[u][0]).toString();
                                if (thisDarkFileString.equals(paramArrayFileString)) {
                                    if (calTableIn[u][1] != null) {
                                        darkFrameChannels = (String[]) calTableIn[u][1];
                                    }
                                    if (calTableIn[u][2] != null) {
                                        darkFrameSessions = (String[]) calTableIn[u][2];
                                    }
                                    paramArrayFileString = null;
                                    break;
                                }
                                paramArrayFileString = null;
                            }
                            thisDarkFileString = null;
                        }
                        // The same four cases as for bias apply; only the entry shape differs.
                        if ((lightFrameChannels == null) && (lightFrameSessions == null)) {
                            // null for both channels and sessions - no checks required, dark is ok
                            darkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3], (double) lightFrameInfo[j][4],
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});

                        } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                            // channel only check...
                            boolean darkCheckOK = (darkFrameChannels == null);
                            // Channel-only case: a dark with no channel list passes, otherwise the
                            // any-equal or "all channels" rule decides.
                            for (int k = 0; !darkCheckOK && k < lightFrameChannels.length; k++) {
                                for (int m = 0; m < darkFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(darkFrameChannels[m])) | (darkFrameChannels[m].equals("all channels"))) {
                                        //then dark channel is OK
                                        darkCheckOK = true;
                                        break;
                                    }
                                }
                                if (darkCheckOK) {
                                    // then dark OK, use it
                                    break;
                                }
                            }
                            if (darkCheckOK) {

                                darkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3], (double) lightFrameInfo[j][4],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }
                        } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                            // session only check - channels null
                            boolean sessionOnlyDarkOK = (darkFrameSessions == null);

                            // Session-only case: a dark with no session list passes, otherwise the
                            // any-equal or "all sessions" rule decides.
                            for (int k = 0; !sessionOnlyDarkOK && k < lightFrameSessions.length; k++) {
                                for (int m = 0; m < darkFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(darkFrameSessions[m])) | (darkFrameSessions[m].equals("all sessions"))) {
                                        sessionOnlyDarkOK = true;
                                        break;
                                    }
                                }
                                if (sessionOnlyDarkOK) {
                                    break;
                                }
                            }

                            if (sessionOnlyDarkOK) {
                                darkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3], (double) lightFrameInfo[j][4],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }

                        } else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                            // must check for both channel and session matches
                            boolean channelDarkOK = (darkFrameChannels == null);
                            // Both-lists case; each flag starts true when the dark lacks that
                            // list.
                            boolean sessionDarkOK = (darkFrameSessions == null);

                            for (int k = 0; !channelDarkOK && k < lightFrameChannels.length; k++) {
                                for (int m = 0; m < darkFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(darkFrameChannels[m])) | (darkFrameChannels[m].equals("all channels"))) {
                                        channelDarkOK = true;
                                        break;
                                    }
                                }
                                if (channelDarkOK) {
                                    break;
                                }
                            }

                            for (int k = 0; !sessionDarkOK && k < lightFrameSessions.length; k++) {
                                for (int m = 0; m < darkFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(darkFrameSessions[m])) | (darkFrameSessions[m].equals("all sessions"))) {
                                        sessionDarkOK = true;
                                        break;
                                    }
                                }
                                if (sessionDarkOK) {
                                    break;
                                }
                            }

                            // Added only when the channel and session tests both pass.
                            if ((sessionDarkOK) && (channelDarkOK)) {

                                darkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3], (double) lightFrameInfo[j][4],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }

                        }
                        darkFrameChannels = null;
                        darkFrameSessions = null;
                    }
                }
                // Cancellation checkpoint before the flat dark scan.
                if (this.isCancelled()) {
                    return null;
                }
                // Progress 93 after the dark candidates are gathered.
                this.setProgress(Math.min(93, 100));

                // Flat dark entries use the bias shape: {file, column 16, column 3, width,
                // height}.
                ArrayList flatDarkList = new ArrayList();
                for (j = 0; j < lightFrameInfo.length; j++) {
                    thisType = ((String) lightFrameInfo[j][1]);
                    // Candidates need a TalbeVik.frameTypes[7] prefix and a true column 0; unlike
                    // darks, no type text is excluded.
                    if (thisType.startsWith(TalbeVik.frameTypes[7]) && (boolean) lightFrameInfo[j][0]) {

                        String[] flatDarkFrameChannels = null;
                        String[] flatDarkFrameSessions = null;

                        if (calTableIn != null) {
                            String thisFlatDarkFileString = ((File) lightFrameInfo[j][2]).toString();
                            // search the calibration table for a matching file
                            for (int u = 0; u < calTableIn.length; u++) {
                                String paramArrayFileString = ((File) calTableIn[u][0]).toString();
                                if (thisFlatDarkFileString.equals(paramArrayFileString)) {
                                    if (calTableIn[u][1] != null) {
                                        flatDarkFrameChannels = (String[]) calTableIn[u][1];
                                    }
                                    if (calTableIn[u][2] != null) {
                                        flatDarkFrameSessions = (String[]) calTableIn[u][2];
                                    }
                                    paramArrayFileString = null;
                                    break;
                                }
                                paramArrayFileString = null;
                            }
                            thisFlatDarkFileString = null;
                        }
                        // Same four cases again; with no light restrictions, every flagged flat
                        // dark row is added.
                        if ((lightFrameChannels == null) && (lightFrameSessions == null)) {
                            // null for both channels and sessions - no checks required, flat dark is ok
                            flatDarkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                    (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                        } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                            // channel only check...
                            boolean flatDarkOK = (flatDarkFrameChannels == null);

                            // Channel-only rule, the same as for bias and dark.
                            for (int k = 0; !flatDarkOK && k < lightFrameChannels.length; k++) {
                                for (int m = 0; m < flatDarkFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(flatDarkFrameChannels[m])) | (flatDarkFrameChannels[m].equals("all channels"))) {
                                        //then flat dark channel is OK
                                        flatDarkOK = true;
                                        break;
                                    }
                                }
                                if (flatDarkOK) {
                                    // then flat dark channel OK, use it
                                    break;
                                }
                            }

                            if (flatDarkOK) {
                                flatDarkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }

                        } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                            // session only check - channels null 
                            boolean flatDarkOK = (flatDarkFrameSessions == null);

                            // Session-only rule, the same as for bias and dark.
                            for (int k = 0; !flatDarkOK && k < lightFrameSessions.length; k++) {
                                for (int m = 0; m < flatDarkFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(flatDarkFrameSessions[m])) | (flatDarkFrameSessions[m].equals("all sessions"))) {
                                        //then flat dark session is OK
                                        flatDarkOK = true;
                                        break;
                                    }
                                }
                                if (flatDarkOK) {
                                    break;
                                }
                            }

                            if (flatDarkOK) {
                                flatDarkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }

                        } else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                            // must check for both channel and session matches
                            boolean flatDarkOK = (flatDarkFrameChannels == null);
                            // Both-lists case; the candidate must pass each list it has.
                            boolean flatDarkSessionOK = (flatDarkFrameSessions == null);

                            for (int k = 0; !flatDarkOK && k < lightFrameChannels.length; k++) {
                                for (int m = 0; m < flatDarkFrameChannels.length; m++) {
                                    if ((lightFrameChannels[k].equals(flatDarkFrameChannels[m])) | (flatDarkFrameChannels[m].equals("all channels"))) {
                                        //then flat dark channel is OK
                                        flatDarkOK = true;
                                        break;
                                    }
                                }
                                if (flatDarkOK) {
                                    break;
                                }
                            }

                            for (int k = 0; !flatDarkSessionOK && k < lightFrameSessions.length; k++) {
                                for (int m = 0; m < flatDarkFrameSessions.length; m++) {
                                    if ((lightFrameSessions[k].equals(flatDarkFrameSessions[m])) | (flatDarkFrameSessions[m].equals("all sessions"))) {
                                        //then flat dark session is OK
                                        flatDarkSessionOK = true;
                                        break;
                                    }
                                }
                                if (flatDarkSessionOK) {
                                    break;
                                }
                            }

                            // Added only when both flags are true.
                            if ((flatDarkSessionOK) && (flatDarkOK)) {
                                flatDarkList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (double) lightFrameInfo[j][3],
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                        (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});
                            }
                        }
                        flatDarkFrameChannels = null;
                        flatDarkFrameSessions = null;
                    }
                }
                // Cancellation checkpoint before the flat scan.
                if (this.isCancelled()) {
                    return null;
                }
                this.setProgress(Math.min(95, 100));

                // Flat entries are {file, column 16, column 12 text, width, height}; column 12 is
                // the same column read as the light frame's filter.
                ArrayList flatList = new ArrayList();
                for (j = 0; j < lightFrameInfo.length; j++) {
                    thisType = ((String) lightFrameInfo[j][1]);
                    // Any row with a TalbeVik.frameTypes[6] prefix and a true column 0 is added,
                    // with no calibration-table lookup.
                    if (thisType.startsWith(TalbeVik.frameTypes[6]) && (boolean) lightFrameInfo[j][0]) {
                        // flats are not filtered by channel or session
                        flatList.add(new Object[]{(File) lightFrameInfo[j][2], (String) lightFrameInfo[j][16], (String) lightFrameInfo[j][12],
                                (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[0] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[2] : 0))) : 0),
                                (((int[]) lightFrameInfo[j][14] != null) ? ((((int[]) lightFrameInfo[j][14]).length == 2) ? ((int[]) lightFrameInfo[j][14])[1] : ((((int[]) lightFrameInfo[j][14]).length == 4 ? ((int[]) lightFrameInfo[j][14])[3] : 0))) : 0)});

                    }
                }

                // Last cancellation check before the matcher starts.
                if (this.isCancelled()) {
                    return null;
                }
                this.setProgress(Math.min(96, 100));

                // One matcher per light frame gets the four lists, columns 3 and 4, column 12
                // text, the derived width and height, the frame's File, TalbeVik.frameTypes[0] and
                // the current applyDarkScaling flag.
                stacker = new MasterCalibrationFrameMatcher(biasList, darkList, flatDarkList, flatList, fileMinutes, exposure, filter,
                        width, height, (File) frameTable[i][0], TalbeVik.frameTypes[0], CalibrationSettings.applyDarkScaling);

                // Once started, this worker waits in the loop below until the matcher reports
                // done.
                stacker.execute();

                // Polls every 20 ms instead of blocking in get(), so interrupts and console close
                // requests are acted on while the matcher runs.
                while (!stacker.isDone()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignore) {
                        // An interrupt is turned into cancellation of this worker, so the check
                        // below stops the matcher and returns.
                        this.cancel(true);
                    }

                    if (ConsoleLog.console.isCloseRequested()) {
                        this.cancel(true);
                    }
                    
                    // When cancelled, the matcher is cancelled too and null is returned without
                    // reading any result.
                    if (this.isCancelled()) {
                        stacker.cancel(true);
                        stacker = null;
                        return null;
                    }
                }

                getReturn = null;

                try {
                    // get() returns at once because isDone() was true. Any failure cancels this
                    // worker, so the check below returns null before getReturn is used.
                    getReturn = (Object[]) stacker.get();
                } catch (CancellationException ignore) {
                    this.cancel(true);
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    // ExecutionException carries the matcher's own failure, which is reported
                    // under the matcher's name before cancelling.
                    ErrorReporter.report(ex, "MasterCalibrationFrameMatcher");
                    this.cancel(true);
                }

                if (this.isCancelled()) {
                    return null;
                }
                // Progress 97 once a result is in hand.
                this.setProgress(Math.min(97, 100));

                stacker = null;
                biasList = null;
                darkList = null;
                flatDarkList = null;
                flatList = null;

                thisFrame = getReturn;

                // Result entries 0 to 7 fill output columns 1 to 8. The log below reads columns 1,
                // 3, 5 and 7 as File, so those entries must be a File or null.
                frameTable[i][1] = thisFrame[0];
                frameTable[i][2] = thisFrame[1];
                frameTable[i][3] = thisFrame[2];
                frameTable[i][4] = thisFrame[3];
                frameTable[i][5] = thisFrame[4];
                frameTable[i][6] = thisFrame[5];
                frameTable[i][7] = thisFrame[6];
                frameTable[i][8] = thisFrame[7];

                biasList = null;
                darkList = null;
                flatDarkList = null;
                flatList = null;
                stacker = null;
                thisFrame = null;

                getReturn = null;

                // dark scaling is only flagged when both a master bias and a master dark were found
                if ((frameTable[i][1] != null) && (frameTable[i][3] != null)) {
                    frameTable[i][9] = CalibrationSettings.applyDarkScaling;
                    frameTable[i][10] = null;
                } else {
                    frameTable[i][9] = false;
                    frameTable[i][10] = null;
                }

                if (this.isCancelled()) {
                    return null;
                }

                // Progress 98 before the log text is built.
                this.setProgress(Math.min(98, 100));

                // Each part stays empty when its column is null, so the summary lists only the
                // masters that were found.
                String sBias = "";
                String sFlat = "";
                String sPixelMapForHot = "";
                String sDarkFor = "";

                if (frameTable[i][1] != null) {
                    sBias = "2) CALIBRATE: frame: " + ((File) frameTable[i][0]).getName() + " "
                            + "MasterBias :" + ((File) frameTable[i][1]).getName() + System.lineSeparator();
                }
                if (frameTable[i][5] != null) {
                    sFlat = "2) CALIBRATE: frame: " + ((File) frameTable[i][0]).getName() + " "
                            + "MasterFlat :" + ((File) frameTable[i][5]).getName() + System.lineSeparator();
                }
                // This part comes last in the summary and has no trailing line separator.
                if (frameTable[i][7] != null) {
                    sPixelMapForHot = "2) CALIBRATE: frame: " + ((File) frameTable[i][0]).getName() + " "
                            + "Bad Pixel Map :" + ((File) frameTable[i][7]).getName();
                }
                // Column 9 was just set to a Boolean; when true, the dark line adds the scaling
                // note.
                if (frameTable[i][3] != null) {
                    if ((boolean) frameTable[i][9]) {
                        sDarkFor = "2) CALIBRATE: frame: " + ((File) frameTable[i][0]).getName() + " "
                                + "MasterDark :" + ((File) frameTable[i][3]).getName() + " applying dark frame scaling..." + System.lineSeparator();
                    } else {
                        sDarkFor = "2) CALIBRATE: frame: " + ((File) frameTable[i][0]).getName() + " "
                                + "MasterDark :" + ((File) frameTable[i][3]).getName() + System.lineSeparator();
                    }
                }
                // Summary header line followed by bias, dark, flat and pixel map parts, in that
                // order.
                String sFound = "2) CALIBRATE: found master calibration frames for frame: " + ((File) frameTable[i][0]).getName()
                        + System.lineSeparator() + sBias + sDarkFor + sFlat + sPixelMapForHot;

                sBias = null;
                sFlat = null;
                sPixelMapForHot = null;
                sDarkFor = null;

                ConsoleWindow.writeLine(sFound);
                // The same summary goes to ConsoleWindow and, by name "writeLineToConsoleString"
                // with zeros and null for the other arguments, to ConsoleLog.console.sendToWorker.
                ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, sFound, null, 0, 0);
                sFound = null;
            } else {
                // Rows of any other type keep only their File in column 0, with columns 1 to 10
                // null, so row count and order match the input.
                frameTable[i][1] = null;
                frameTable[i][2] = null;
                frameTable[i][3] = null;
                frameTable[i][4] = null;
                frameTable[i][5] = null;
                frameTable[i][6] = null;
                frameTable[i][7] = null;
                frameTable[i][8] = null;
                frameTable[i][9] = null;
                frameTable[i][10] = null;
            }
        }
        // Final check after all rows; a cancel here still discards the finished table.
        if (this.isCancelled()) {
            return null;
        }
        // 99 is the last value posted; 100 is never set in this method.
        this.setProgress(Math.min(99, 100));
        return frameTable;
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends, whether it returned normally,
     * threw or was cancelled.
     */
    @Override
    public void done() {

        try {
            // On normal completion the returned table is stored as is, including a null return,
            // and ExecutorHub.busy is cleared.
            ExecutorHub.frameRecords = (Object[][]) get();
            ExecutorHub.busy = false;
        } catch (InterruptedException interrupted) {
            // Each failure path sets running, resets CalibrationSettings, and reports "2)
            // CALIBRATE" through ExecutorHub.reportFailure.
            owner.running = true;
            CalibrationSettings.reset();
            ExecutorHub.reportFailure("2) CALIBRATE");
        } catch (ExecutionException exception) {
            owner.running = true;
            CalibrationSettings.reset();
            // Only the execution failure is also passed to ErrorReporter, since it wraps an
            // exception thrown from matchCalibrationFrames.
            ErrorReporter.report(exception, "CreateCalibrationDetails");
            ExecutorHub.reportFailure("2) CALIBRATE");
        } catch (CancellationException interrupted) {
            owner.running = true;
            CalibrationSettings.reset();
            ExecutorHub.reportFailure("2) CALIBRATE");
        }
        // Reached after success and after each catch, so the running flag cleared in the
        // constructor is true again whatever the outcome.
        owner.running = true;

    }

    /**
     * Runs on the SwingWorker background thread; the value returned by matchCalibrationFrames
     * becomes what get() returns in done().
     */
    @Override
    protected Object doInBackground() {
        return matchCalibrationFrames();
    }

}
