/*
 * Runs one calibration step on a SwingWorker background thread. It gathers the selected dark or
 * dark-flat frames from the shared frame table and sorts them into groups by ISO, size, exposure
 * and keywords. Each group is stacked with an IntegrationWorker2, and, depending on frameType, the
 * step builds a bad pixel map, saves a master frame and optionally a rejection map. runCalibration
 * first polls static flags in CalibrationSettings and FrameQueue until earlier stages are ready,
 * then waits on each submitted sub-task in 100 ms polling loops that also watch for console aborts
 * and cancellation. The constructor clears darkDone or darkFlatDone and done() sets it again, so
 * tasks polling those flags stay blocked while this one runs; done() also hands the saved files to
 * BackgroundTask jobs or resets the calibration stage on failure.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Serves both as the background worker and as a PropertyChangeListener; when registered, the
 * listener forwards progress changes to ConsoleLog.current and turns a console abort into
 * cancelling this worker.
 */
public class CreateMasterDarkTask extends SwingWorker<Object, Object> implements PropertyChangeListener {

    /**
     * Compared by equals against the four CalibrationSettings type constants; it decides which
     * rows are gathered, whether hot pixel maps are built, whether master files are saved, which
     * message prefix is used and which done flag is cleared and set.
     */
    private String frameType;
    /**
     * CFA pattern handed to the integrator; it starts equal to debayerMode and is replaced per
     * group by applyRejectionSettings when debayerMode equals entry 3 of TalbeVik.CFA_PATTERNS.
     */
    private String cfaPattern;
    private String debayerMode;
    /**
     * Rejection method and the two sigma limits passed to the integrator and written into the
     * saved file name; applyRejectionSettings may overwrite all three before each group, and
     * because they are fields a later group starts from whatever the previous group left.
     */
    private String noiseReduction;
    private float sigmaLow;
    private float sigmaHigh;
    /**
     * Keeps the caller's original request, because saveRejectionMap is rewritten for every group
     * and would otherwise stay false for later groups once one group turned it off.
     */
    private boolean wantRejectionMap;
    private boolean saveRejectionMap;
    /**
     * When true, a frame joins a group only if its exposure lies within 5 % of the group opener's;
     * when false exposure is ignored for grouping and the label shows the global exposure range
     * instead.
     */
    private boolean useExposureTolerance;

    /**
     * Only stores the settings and resets shared flags; no frame work happens until doInBackground
     * runs on the worker thread.
     */
    public CreateMasterDarkTask(String frameType, String debayerMode, String noiseReduction, float sigmaLow, float sigmaHigh, boolean saveRejectionMap, boolean useExposureTolerance) {
        this.frameType = frameType;
        this.debayerMode = debayerMode;
        this.cfaPattern = debayerMode;
        this.noiseReduction = noiseReduction;
        this.sigmaLow = sigmaLow;
        this.sigmaHigh = sigmaHigh;
        this.saveRejectionMap = saveRejectionMap;
        this.wantRejectionMap = saveRejectionMap;
        // Clears the shared finished flag; done() sets it again only when the checks on masterDark
        // and masterDarkFlat pass.
        CalibrationSettings.finished = false;
        this.useExposureTolerance = useExposureTolerance;

        // reset darkDone and darkFlatDone
        if (this.frameType.equals(CalibrationSettings.HOT_PIXEL_TYPE)) {
            // The three dark modes clear darkDone and the dark-flat mode clears darkFlatDone at
            // construction, so a dark-flat task polling darkDone in runCalibration stays blocked
            // until this task's done() sets the flag again.
            CalibrationSettings.darkDone = false;
        } else if (this.frameType.equals(CalibrationSettings.MASTER_DARK_TYPE)) {
            CalibrationSettings.darkDone = false;
        } else if (this.frameType.equals(CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE)) {
            CalibrationSettings.darkDone = false;
        } else if (this.frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            CalibrationSettings.darkFlatDone = false;
        }
    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the progress property is handled; each change updates the progress display and logs
        // a line such as Completed 42% to ConsoleLog.current.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();

            ConsoleLog.current.updateProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            ConsoleLog.current.writeLine(message);
            message = null;

            // stop when job is done or if it has been aborted!
            if (ConsoleLog.current.isAborted() || isDone()) {
                // An abort requested through the console becomes cancel(true) on this worker,
                // which runCalibration notices at its next isCancelled check and then returns
                // null.
                if (ConsoleLog.current.isAborted()) {
                    cancel(true);
                } else if (isDone()) {
                    // exit
                }
            }
        }
    }

    // this function create correct rejection settings given the number of images
    private void applyRejectionSettings(int imageAmount) {
        // first check if we need to change cfa pattern
        if (debayerMode.equals(TalbeVik.CFA_PATTERNS[3])) {
            // Settings are adapted only when debayerMode equals entry 3 of TalbeVik.CFA_PATTERNS;
            // then fewer than 8 frames switch cfaPattern to entry 1 and 8 or more to entry 0,
            // otherwise the caller's values are kept.
            if (imageAmount < 8) {
                cfaPattern = TalbeVik.CFA_PATTERNS[1];
            } else {
                cfaPattern = TalbeVik.CFA_PATTERNS[0];
            }

            // Tiers by frame count: up to 4 uses noise reduction entry 0 with 6.0/2.0; 5 to 8, 9
            // to 12 and 13 to 16 use entry 2 with sigmaHigh 2.0, 2.1 and 2.2 and sigmaLow 6.0;
            // above 16 uses entry 4.
            if (imageAmount <= 4) {
                noiseReduction = TalbeVik.NOISE_REDUCTION_TYPES[0];
                sigmaLow = 6.0F;
                sigmaHigh = 2.0F;

            } else if (imageAmount > 4 && imageAmount <= 8) {
                noiseReduction = TalbeVik.NOISE_REDUCTION_TYPES[2];
                sigmaLow = 6.0F;
                sigmaHigh = 2.0F;

            } else if (imageAmount > 8 && imageAmount <= 12) {
                noiseReduction = TalbeVik.NOISE_REDUCTION_TYPES[2];
                sigmaLow = 6.0F;
                sigmaHigh = 2.1F;

            } else if (imageAmount > 12 && imageAmount <= 16) {
                noiseReduction = TalbeVik.NOISE_REDUCTION_TYPES[2];
                sigmaLow = 6.0F;
                sigmaHigh = 2.2F;

            } else {
                noiseReduction = TalbeVik.NOISE_REDUCTION_TYPES[4];
                if (imageAmount < 32) {
                    // Between 17 and 31 frames both sigmas rise linearly toward 8.0 and 4.0; for
                    // 24 frames (24-16)/16 = 0.5 gives sigmaLow 6+2*0.5 = 7.0 and sigmaHigh
                    // 2.5+1.5*0.5 = 3.25, and from 32 frames on they stay at 8.0 and 4.0.
                    sigmaLow = 6.0F + (2.0F * ((float) (imageAmount - 16) / 16.0F));
                    sigmaHigh = 2.5F + (1.5F * (((float) (imageAmount - 16) / 16.0F)));
                } else {
                    sigmaLow = 8.0F;
                    sigmaHigh = 4.0F;
                }

            }
        }

        // Rounding runs on every call, also when debayerMode did not match and the caller's sigmas
        // are kept; the rounded values reach both the integrator and the saved file name.
        sigmaLow = FloatRounder.round(sigmaLow);
        sigmaHigh = FloatRounder.round(sigmaHigh);

        // A rejection map is saved only if the caller asked for one and the method is not entry 0
        // of NOISE_REDUCTION_TYPES; in the adapting mode a group of 4 or fewer frames gets entry 0
        // and so writes no map.
        if (!noiseReduction.equals(TalbeVik.NOISE_REDUCTION_TYPES[0])) {
            // below for noise reduction in masterDarks we need rejection maps...
            if (wantRejectionMap) {
                saveRejectionMap = true;
            } else {
                saveRejectionMap = false;
            }
        } else {
            saveRejectionMap = false;
        }
    }

    /**
     * Does the whole job on the worker thread and returns four slots per group: the saved master
     * result, its A and B key arrays, and the rejection map result or null. It returns null when
     * interrupted while waiting, when no frame of the wanted type is selected, when cancelled, or
     * in hot-pixel-only mode once a group is processed.
     */
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    protected Object[] runCalibration() {

        // IF WE NEED TO WAIT UNTIL CURRENT TASK ENDS
        //<editor-fold defaultstate="collapsed" desc="wait for task to finish">
        while (!CalibrationSettings.started) {
            // Polls every 100 ms until CalibrationSettings.started is set elsewhere; an interrupt
            // ends the task with a null result instead of going on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Show user what will happen!">
        if (frameType.equals(CalibrationSettings.HOT_PIXEL_TYPE)) {
            // The mode is announced before any waiting on frame data; each of the four types logs
            // its own message.
            ConsoleLog.current.logMessage("2) CALIBRATE: Collecting hot pixel information from darks...");
        } else if (frameType.equals(CalibrationSettings.MASTER_DARK_TYPE)) {
            ConsoleLog.current.logMessage("2) CALIBRATE: Creating master dark frame(s)...");
        } else if (frameType.equals(CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE)) {
            ConsoleLog.current.logMessage("2) CALIBRATE: Collecting hot pixel information from darks & creating master dark frame(s)...");
        } else if (frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            ConsoleLog.current.logMessage("2) CALIBRATE: Creating master dark flat frame(s)...");
        }
        //</editor-fold>

        // CURRENT TASK MAY HAVE BEEN ABORTED
        //<editor-fold defaultstate="collapsed" desc="check for abort">
        if (isCancelled()) {
            return null;
        }
        //</editor-fold>

        // SET CALIBRATION lists
        //<editor-fold defaultstate="collapsed" desc="set calibration lists">
        CalibrationSettings.stepIndex++;
        // Marks 1 % of this step. Every mark has the form (fraction*totalSteps +
        // (stepIndex-1)*totalSteps)*90 capped at 100; with totalSteps 0.25 and stepIndex 2 it is
        // (0.0025+0.25)*90 = 22.7, stored as 22. stepIndex is raised just above, so all marks in
        // this task use the new value.
        setProgress(Math.min((int) (((0.01 * CalibrationSettings.totalSteps) + ((CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps)) * 90), 100));
        //</editor-fold>

        // MAKE SURE RAW FRAMES TABLE IS FINISHED LOADING
        //<editor-fold defaultstate="collapsed" desc="wait for rawFramesLoaded">
        while (!CalibrationSettings.rawFramesLoaded) {
            // This and the next loops wait in order for the raw frame table, the master biases
            // and, in dark-flat mode, the master dark; each ends the task with null if
            // interrupted.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        //</editor-fold>

        // MAKE SURE MASTER BIASES HAVE BEEN CREATED
        //<editor-fold defaultstate="collapsed" desc="wait for master biases">
        while (!CalibrationSettings.biasDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        // IF WE'RE CREATING  A MASTER DARK FLAT WE NEED TO HAVE A MASTER DARK AVAILABLE
        // AS WELL!
        if (frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            // darkDone is cleared by the constructor of a dark-mode task, so a dark-flat task
            // waits here until that task's done() has set it again.
            while (!CalibrationSettings.darkDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return null;
                }
            }
        }
        //</editor-fold>

        // IF THE FRAME QUEUE IS OPEN AND STILL ACTIVE WE WAIT UNTIL IT'S CLOSED
        // AND THE QUEUE IS DONE PROCESSING ALL FRAMES
        //<editor-fold defaultstate="collapsed" desc="wait for end of frame queue">
        while (FrameQueue.closed == false || FrameQueue.size() != 0) {
            // Waits until FrameQueue is both closed and empty, so the frame table read next holds
            // every frame that was queued.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        //</editor-fold>

        // GET THE TABLE FROM EXECUTOR HUB INTERNAL IN-MEMORY DATABASE
        //<editor-fold defaultstate="collapsed" desc="get info from database">
        Object[][] frameTableObjects = FrameTableReader.toRows(ExecutorHub.frameTable);
        // Both shared tables are read as row arrays. In frameTableObjects column 0 is the
        // selection flag and column 1 the type name; in keywordTableObjects column 0 is a File and
        // columns 1 and 2 are key arrays.
        Object[][] keywordTableObjects = FrameTableReader.toRows(ExecutorHub.calibrationTable);
        // This first pass only counts matching rows so the working table can be sized exactly; the
        // filling pass below must use the same conditions, or rows would be lost or an index would
        // run past the end.
        int deltaIndex = 0;
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            // COUNT AMOUNT OF DARKS (EXCLUDING DARK FLATS)
            for (int i = 0; i < frameTableObjects.length; i++) { // 1 is FrameType
                // A dark row is a selected row whose type starts with FRAME_TYPE_NAMES[2] and does
                // not contain FRAME_TYPE_NAMES[11].
                if (((String) frameTableObjects[i][1]).startsWith(TalbeVik.FRAME_TYPE_NAMES[2])) {
                    if (!((String) frameTableObjects[i][1]).contains(TalbeVik.FRAME_TYPE_NAMES[11])) {
                        if ((Boolean) frameTableObjects[i][0] == true) {
                            deltaIndex++;
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
            }
        } else {
            // COUNT AMOUNT OF DARK FLATS
            for (int i = 0; i < frameTableObjects.length; i++) {// 1 is FrameType // 0 is selection
                // In dark-flat mode a row counts when it is selected and its type starts with
                // FRAME_TYPE_NAMES[11].
                if (((String) frameTableObjects[i][1]).startsWith(TalbeVik.FRAME_TYPE_NAMES[11])) {
                    if ((Boolean) frameTableObjects[i][0] == true) {
                        deltaIndex++;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            }
        }

        // WE MUST HAVE FOUND THIS MANY DARKS IN THE TABLE
        if (deltaIndex == 0) {
            // No selected frame of the wanted type means nothing to stack; done() receives null
            // and hands nothing on.
            return null;
        }
        //</editor-fold>

        // CURRENT TASK MAY HAVE BEEN ABORTED
        //<editor-fold defaultstate="collapsed" desc="check for abort">
        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min((int) (((0.03 * CalibrationSettings.totalSteps) + ((CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps)) * 90), 100));
        //</editor-fold>

        // THIS TABLE WILL HOLD INFORMATION ABOUT THE DARKS WE HAVE FOUND
        //<editor-fold defaultstate="collapsed" desc="create table with darks">
        Object[][] frameTableRows = new Object[deltaIndex][13];
        deltaIndex = 0;
        // Counts the groups formed so far; each row is stored with group 0 and grouped flag false
        // until the grouping pass assigns it.
        int exposureCounter = 0;
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            for (int i = 0; i < frameTableObjects.length; i++) {
                // 0 is selection, 1 FrameType
                if (((String) frameTableObjects[i][1]).startsWith(TalbeVik.FRAME_TYPE_NAMES[2])) {
                    if (!((String) frameTableObjects[i][1]).contains(TalbeVik.FRAME_TYPE_NAMES[11])) {
                        if ((Boolean) frameTableObjects[i][0] == true) {
                            frameTableRows[deltaIndex][0] = (String) frameTableObjects[i][1];//frametype
                            frameTableRows[deltaIndex][1] = (File) frameTableObjects[i][2];//file
                            frameTableRows[deltaIndex][2] = (double) frameTableObjects[i][3];//ISO
                            frameTableRows[deltaIndex][3] = (double) frameTableObjects[i][4];//exp
                            frameTableRows[deltaIndex][4] = exposureCounter;
                            frameTableRows[deltaIndex][5] = false;
                            frameTableRows[deltaIndex][6] = (String) frameTableObjects[i][12];//CameraType
                            frameTableRows[deltaIndex][7] = (String) frameTableObjects[i][15];//HP
                            frameTableRows[deltaIndex][8] = (String) frameTableObjects[i][16];//NAME
                            // Dimensions come from column 14: a two-element array holds width and
                            // height at 0 and 1, a four-element array at 2 and 3; null or any
                            // other length leaves 0x0.
                            int[] DIMProperties = (int[]) frameTableObjects[i][14];
                            frameTableRows[deltaIndex][11] = 0;//W
                            frameTableRows[deltaIndex][12] = 0;//H
                            if (DIMProperties != null) {
                                if (DIMProperties.length == 2) {
                                    frameTableRows[deltaIndex][11] = DIMProperties[0];
                                    frameTableRows[deltaIndex][12] = DIMProperties[1];
                                } else if (DIMProperties.length == 4) {
                                    frameTableRows[deltaIndex][11] = DIMProperties[2];
                                    frameTableRows[deltaIndex][12] = DIMProperties[3];
                                }
                            }
                            DIMProperties = null;

                            // go through keywordTableObjects table to find match...
                            if (keywordTableObjects != null) {
                                // Keyword rows are matched on the file path string; the first
                                // match fills columns 9 and 10, and a frame without a match keeps
                                // null there, which changes how it is grouped below.
                                String filePath = ((File) frameTableObjects[i][2]).toString();
                                for (int j = 0; j < keywordTableObjects.length; j++) {
                                    // 0 is file; 1 is keyn array; 2 is keyv array
                                    if (filePath.equals(((File) keywordTableObjects[j][0]).toString())) {
                                        // we found our match!
                                        // Put key and value arrays in the frame table!
                                        if (keywordTableObjects[j][1] != null) {
                                            frameTableRows[deltaIndex][9] = (String[]) (String[]) keywordTableObjects[j][1];
                                        }
                                        if (keywordTableObjects[j][2] != null) {
                                            frameTableRows[deltaIndex][10] = (String[]) (String[]) keywordTableObjects[j][2];
                                        }
                                        break;
                                    }
                                }
                                filePath = null;
                            }

                            deltaIndex++;
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
            }
        } else {
            // WE get'm from frameTableObjects
            for (int i = 0; i < frameTableObjects.length; i++) {// 1 is FrameType // 0 is selection
                // Same copy as for darks, with the same column layout and keyword lookup, for
                // selected dark-flat rows.
                if (((String) frameTableObjects[i][1]).startsWith(TalbeVik.FRAME_TYPE_NAMES[11])) {
                    if ((Boolean) frameTableObjects[i][0] == true) {
                        frameTableRows[deltaIndex][0] = (String) frameTableObjects[i][1];//frametype
                        frameTableRows[deltaIndex][1] = (File) frameTableObjects[i][2];//file
                        frameTableRows[deltaIndex][2] = (double) frameTableObjects[i][3];//ISO
                        frameTableRows[deltaIndex][3] = (double) frameTableObjects[i][4];//exp
                        frameTableRows[deltaIndex][4] = exposureCounter;
                        frameTableRows[deltaIndex][5] = false;
                        frameTableRows[deltaIndex][6] = (String) frameTableObjects[i][12];//CameraType
                        frameTableRows[deltaIndex][7] = (String) frameTableObjects[i][15];//HP
                        frameTableRows[deltaIndex][8] = (String) frameTableObjects[i][16];//NAME 
                        int[] DIMProperties = (int[]) frameTableObjects[i][14];
                        frameTableRows[deltaIndex][11] = 0;
                        frameTableRows[deltaIndex][12] = 0;
                        if (DIMProperties != null) {
                            if (DIMProperties.length == 2) {
                                frameTableRows[deltaIndex][11] = DIMProperties[0];
                                frameTableRows[deltaIndex][12] = DIMProperties[1];
                            } else if (DIMProperties.length == 4) {
                                frameTableRows[deltaIndex][11] = DIMProperties[2];
                                frameTableRows[deltaIndex][12] = DIMProperties[3];
                            }
                        }
                        DIMProperties = null;

                        // go through keywordTableObjects table to find match...
                        if (keywordTableObjects != null) {
                            String filePath = ((File) frameTableObjects[i][2]).toString();
                            for (int j = 0; j < keywordTableObjects.length; j++) {
                                // 0 is file; 1 is keyn array; 2 is keyv array
                                if (filePath.equals(((File) keywordTableObjects[j][0]).toString())) {
                                    // we found our match!
                                    // Put key and value arrays in the frame table!
                                    if (keywordTableObjects[j][1] != null) {
                                        frameTableRows[deltaIndex][9] = (String[]) (String[]) keywordTableObjects[j][1];
                                    }
                                    if (keywordTableObjects[j][2] != null) {
                                        frameTableRows[deltaIndex][10] = (String[]) (String[]) keywordTableObjects[j][2];
                                    }
                                    break;
                                }
                            }
                            filePath = null;
                        }
                        deltaIndex++;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="get max and min exposure">
        double EXP_TOLERANCE = 0.05; // relative
        // Range over all selected frames regardless of group; it is used only for the exposure
        // label when useExposureTolerance is false.
        double minExposureGlobal = Double.MAX_VALUE;
        double maxExposureGlobal = 0.0;
        for (int i = 0; i < frameTableRows.length; i++) {
            // 3 is exposure
            double currentExposure = (double) frameTableRows[i][3];

            if (currentExposure > maxExposureGlobal) {
                maxExposureGlobal = currentExposure;
            }

            if (currentExposure < minExposureGlobal) {
                minExposureGlobal = currentExposure;
            }
        }
        //</editor-fold>

        // current task may have been aborted
        //<editor-fold defaultstate="collapsed" desc="check for abort">
        String[] defaultKeysA, defaultKeysB, existingKeysA, existingKeysB;
        defaultKeysA = existingKeysA = existingKeysB = defaultKeysB = null;
        int currentCentroidX, currentCentroidY;
        currentCentroidX = currentCentroidY = 0;
        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min((int) ((0.05 * CalibrationSettings.totalSteps + (CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps) * 90), 100));
        //</editor-fold>

        // analyze frames and put them into groups
        //<editor-fold defaultstate="collapsed" desc="organize frames into groups">
        for (int i = 0; i < frameTableRows.length; i++) {
            // Rows already placed are skipped, so a row belongs to at most one group.
            if (frameTableRows[i][5].equals(true)) {
                if (isCancelled()) {
                    return null;
                }
                continue;
            } else {
                frameTableRows[i][5] = true;

                exposureCounter++;
                // This overwrites the provisional exposureCounter+1 tag the row may have got while
                // unmatched, so group numbers run from 1 without gaps.
                frameTableRows[i][4] = exposureCounter;
            }

            // set when frames remain for a later group
            boolean moreFramesAdded = false;

            // get ISO, dimensions and exposure for comparison
            double CISO = (double) frameTableRows[i][2];
            double CEXP;
            CEXP = (double) frameTableRows[i][3];
            double CMIN, CMAX;
            // Window bounds are inclusive: the tests below reject only exposures strictly below
            // CMIN or strictly above CMAX.
            CMIN = CEXP * (1.0 - EXP_TOLERANCE);
            CMAX = CEXP * (1.0 + EXP_TOLERANCE);

            // the opener's own tags (none when it has none)
            existingKeysA = (String[]) frameTableRows[i][9];
            existingKeysB = (String[]) frameTableRows[i][10];

            // Opener's width and height from columns 11 and 12, compared for exact equality with
            // each candidate.
            currentCentroidX = (int) frameTableRows[i][11];
            currentCentroidY = (int) frameTableRows[i][12];

            for (int j = i + 1; j < frameTableRows.length; j++) {
                // When the opener has no keys, candidates are compared without looking at their
                // keys, so a keyed frame can join a keyless opener's group.
                if (existingKeysA == null && existingKeysB == null) {
                    // we have no keys to compare
                    // we make lists from exposureTolerance, ISO and dimensions
                    if (useExposureTolerance) {
                        // && binds tighter than ||, so this reads (all tests match) || already
                        // grouped; a row grouped earlier passes the test but keeps its group
                        // because of the flag check inside.
                        if (!((double) frameTableRows[j][3] < CMIN) && !((double) frameTableRows[j][3] > CMAX)
                                && ((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    } else {
                        if (((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    }
                } else if (existingKeysA != null && existingKeysB == null) {
                    // Opener with only A keys: the candidate must share at least one A key; a
                    // candidate with no A keys never matches and waits for a later group.
                    defaultKeysA = null;
                    defaultKeysB = null;
                    if (frameTableRows[j][9] != null) {
                        defaultKeysA = (String[]) (String[]) frameTableRows[j][9];
                    }
                    boolean keyAFound = false;
                    if (defaultKeysA == null) {
                        keyAFound = false;// no key was found!
                    } else {
                        done:
                        for (int k = 0; k < defaultKeysA.length; k++) {
                            for (int m = 0; m < existingKeysA.length; m++) {
                                // compare
                                if (defaultKeysA[k].equals(existingKeysA[m])) {
                                    // WE FOUND A KEY KONTAINED ITEM
                                    keyAFound = true;
                                    // The labelled break leaves both loops at the first equal
                                    // pair; keys are compared with String.equals, so case and
                                    // spacing matter.
                                    break done;
                                }
                            }
                        }
                    }

                    if (useExposureTolerance) {
                        if (!((double) frameTableRows[j][3] < CMIN) && !((double) frameTableRows[j][3] > CMAX)
                                && ((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyAFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    } else {
                        if (((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyAFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    }
                } else if (existingKeysA == null && existingKeysB != null) {
                    // Mirror of the previous branch for openers that carry only B keys.
                    defaultKeysA = null;
                    defaultKeysB = null;
                    if (frameTableRows[j][10] != null) {
                        defaultKeysB = (String[]) (String[]) frameTableRows[j][10];
                    }
                    boolean keyBFound = false;
                    if (defaultKeysB == null) {
                        keyBFound = false;// no key was found!
                    } else {
                        done:
                        for (int k = 0; k < defaultKeysB.length; k++) {
                            for (int m = 0; m < existingKeysB.length; m++) {
                                // compare
                                if (defaultKeysB[k].equals(existingKeysB[m])) {
                                    // WE FOUND A KEY KONTAINED ITEM
                                    keyBFound = true;
                                    break done;
                                }
                            }
                        }
                    }

                    if (useExposureTolerance) {
                        if (!((double) frameTableRows[j][3] < CMIN) && !((double) frameTableRows[j][3] > CMAX)
                                && ((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyBFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    } else {
                        if (((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyBFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    }
                } else if (existingKeysA != null && existingKeysB != null) {
                    // Opener with both arrays: the candidate needs one shared A key and one shared
                    // B key.
                    defaultKeysA = null;
                    defaultKeysB = null;
                    if (frameTableRows[j][9] != null) {
                        defaultKeysA = (String[]) (String[]) frameTableRows[j][9];
                    }
                    boolean keyAFound = false;
                    if (defaultKeysA == null) {
                        keyAFound = false;// no key was found!
                    } else {
                        done:
                        for (int k = 0; k < defaultKeysA.length; k++) {
                            for (int m = 0; m < existingKeysA.length; m++) {
                                // compare
                                if (defaultKeysA[k].equals(existingKeysA[m])) {
                                    // WE FOUND A KEY KONTAINED ITEM
                                    keyAFound = true;
                                    break done;
                                }
                            }
                        }
                    }
                    defaultKeysA = null;

                    if (frameTableRows[j][10] != null) {
                        defaultKeysB = (String[]) (String[]) frameTableRows[j][10];
                    }
                    boolean keyBFound = false;
                    if (defaultKeysB == null) {
                        keyBFound = false;// no key was found!
                    } else {
                        done:
                        for (int k = 0; k < defaultKeysB.length; k++) {
                            for (int m = 0; m < existingKeysB.length; m++) {
                                // compare
                                if (defaultKeysB[k].equals(existingKeysB[m])) {
                                    // WE FOUND A KEY KONTAINED ITEM
                                    keyBFound = true;
                                    break done;
                                }
                            }
                        }
                    }
                    defaultKeysB = null;

                    if (useExposureTolerance) {
                        if (!((double) frameTableRows[j][3] < CMIN) && !((double) frameTableRows[j][3] > CMAX)
                                && ((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyBFound && keyAFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    } else {
                        if (((double) frameTableRows[j][2] == CISO)
                                && ((int) frameTableRows[j][11] == currentCentroidX)
                                && ((int) frameTableRows[j][12] == currentCentroidY)
                                && keyBFound && keyAFound
                                || ((Boolean) frameTableRows[j][5])) {
                            // same group, or already grouped
                            if (frameTableRows[j][5].equals(false)) {
                                frameTableRows[j][5] = true;
                                frameTableRows[j][4] = exposureCounter;
                            }
                        } else {
                            // belongs to a later group
                            frameTableRows[j][4] = exposureCounter + 1;
                            moreFramesAdded = true;
                        }
                    }
                }
            }

            // If this opener left no unmatched row after it, every remaining row is already
            // grouped, so the pass ends early.
            if (moreFramesAdded == false) {
                break;
            }

            if (isCancelled()) {
                return null;
            }
        }
        defaultKeysA = defaultKeysB = existingKeysA = existingKeysB = null;
        //</editor-fold>

        // current task may have been aborted
        //<editor-fold defaultstate="collapsed" desc="check for abort">
        if (isCancelled()) {
            return null;
        }
        // Grouping done: 10 % of this step.
        setProgress(Math.min((int) (((0.1 * CalibrationSettings.totalSteps) + ((CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps)) * 90), 100));
        //</editor-fold>

        // INFORM USER
        //<editor-fold defaultstate="collapsed" desc="inform user">
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            // exposureCounter now equals the number of groups that will be stacked.
            String message = "2) CALIBRATE: will create " + exposureCounter + " MasterDark frames...";
            ConsoleWindow.writeLine(message);
            ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            message = null;
        } else {
            String message = "2) CALIBRATE: will create " + exposureCounter + " MasterDarkFlat frames...";
            ConsoleWindow.writeLine(message);
            ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            message = null;
        }
        //</editor-fold>

        // STACK FRAMES
        //<editor-fold defaultstate="collapsed" desc="stacking">
        Object[] integratedResult = null;
        // Four slots per group at index (i-1)*4: saved master, A keys, B keys, rejection map. With
        // 3 groups the array has 12 slots and group 2 uses slots 4 to 7.
        Object[] returnValues = new Object[exposureCounter * 4];

        // here we loop through all groups in order
        double progress1Old = 1.0F / exposureCounter;
        String dimensionsString = "";
        for (int i = 1; i <= exposureCounter; i++) {
            // group
            double iso = 0.0;
            String camera = "";
            double displayExposure = 0.0;
            String badPixREMOVAL = "";
            String currentCFA = "";
            String currentFileDateName = "EXP: ", currentFileDateNameUNITY = "exp_";
            dimensionsString = "";
            int dimensionsW, dimensionsH;
            dimensionsW = dimensionsH = 0;
            defaultKeysA = defaultKeysB = null;

            // go through the frame table and find current item which has 'group' field equal to group 'i' value
            int dDeltaIndex = 0;
            // Scans all rows for group i and counts them; ISO, camera, keys, size and the labels
            // are overwritten on each hit, so the last matching row in table order supplies them.
            for (int k = 0; k < frameTableRows.length; k++) {
                // find i in group field!
                if ((int) frameTableRows[k][4] == i) {
                    dDeltaIndex++;
                    iso = (double) frameTableRows[k][2];
                    camera = (String) frameTableRows[k][6];
                    if (useExposureTolerance) {
                        // Exposure is rounded to 6 decimals for display, so 30.0000004 s shows as
                        // 30.0s.
                        displayExposure = Math.round(((double) frameTableRows[k][3]) * 1E6) / 1E6;
                        currentFileDateName = "EXP: " + displayExposure + "s";
                        currentFileDateNameUNITY = "exp_" + displayExposure + "s";
                    } else {
                        // Without a tolerance the label shows the global range, e.g. EXP: 30.0s to
                        // 120.0s, and displayExposure is the maximum.
                        minExposureGlobal = Math.round(minExposureGlobal * 1E6) / 1E6;
                        maxExposureGlobal = Math.round(maxExposureGlobal * 1E6) / 1E6;
                        displayExposure = maxExposureGlobal;
                        currentFileDateName = "EXP: " + minExposureGlobal + "s to " + maxExposureGlobal + "s";
                        currentFileDateNameUNITY = "exp_" + minExposureGlobal + "s-" + maxExposureGlobal + "s";
                    }
                    badPixREMOVAL = (String) frameTableRows[k][7];
                    // Column 7 holds yes, no or a CFA pattern; a pattern becomes currentCFA and is
                    // turned into yes, so one of the two hot pixel branches further down applies.
                    if (!badPixREMOVAL.equals("no") && !badPixREMOVAL.equals("yes")) {
                        currentCFA = badPixREMOVAL;
                        badPixREMOVAL = "yes";
                    }
                    // With debayering enabled the default CFA pattern replaces the row's value and
                    // bad pixel handling is forced on; entry 0 of TalbeVik.DEFAULT_CFA is replaced
                    // by RGGB.
                    if (CalibrationSettings.debayerEnabled == true) {
                        badPixREMOVAL = "yes";
                        currentCFA = CalibrationSettings.defaultCfaPattern;
                        // check if we must change cfa type
                        if (currentCFA.equals(TalbeVik.DEFAULT_CFA[0])) {
                            currentCFA = "RGGB";
                        }
                    }
                    defaultKeysA = (String[]) (String[]) frameTableRows[k][9];
                    defaultKeysB = (String[]) (String[]) frameTableRows[k][10];
                    dimensionsW = (int) frameTableRows[k][11];
                    dimensionsH = (int) frameTableRows[k][12];
                }
            }

            // check for abort
            //<editor-fold defaultstate="collapsed" desc="check for abort">
            if (isCancelled()) {
                return null;
            }
            //</editor-fold>

            // compose string with keywords
            String expnames = null;
            // Each key array is joined with underscores: A = {a, b} and B = {c} give allNames
            // -a_b-c, and no keys give an empty string. allNames goes into messages, file names
            // and the integrator.
            if (defaultKeysA != null) {
                for (int k = 0; k < defaultKeysA.length; k++) {
                    if (k == 0) {
                        expnames = defaultKeysA[k];
                    } else {
                        expnames = expnames + "_" + defaultKeysA[k];
                    }
                }
            }
            String subexpnames = null;
            if (defaultKeysB != null) {
                for (int k = 0; k < defaultKeysB.length; k++) {
                    if (k == 0) {
                        subexpnames = defaultKeysB[k];
                    } else {
                        subexpnames = subexpnames + "_" + defaultKeysB[k];
                    }
                }
            }
            String allNames;
            if (expnames == null && subexpnames == null) {
                allNames = "";
            } else if ((expnames != null && subexpnames == null)) {
                allNames = "-" + expnames;
            } else if (expnames == null && subexpnames != null) {
                allNames = "-" + subexpnames;
            } else {
                allNames = "-" + expnames + "-" + subexpnames;
            }

            // Dimensions label such as 6000x4000; 0x0 when no size was known.
            dimensionsString = Integer.toString(dimensionsW) + "x" + Integer.toString(dimensionsH);

            double displayISO = FloatRounder.round(iso);

            // fill up string with data
            String currentFuckingString;
            if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
                currentFuckingString = "2) CALIBRATE: creating MasterDark, ISO/gain: " + displayISO + " " + currentFileDateName + " DIM: " + dimensionsString + allNames;
                ConsoleLog.current.logMessage(currentFuckingString);
                ConsoleWindow.writeLine(currentFuckingString);
                ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, currentFuckingString, null, 0, 0);
                currentFuckingString = null;
            } else {
                currentFuckingString = "2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + displayISO + " " + currentFileDateName + " DIM: " + dimensionsString + allNames;
                ConsoleLog.current.logMessage(currentFuckingString);
                ConsoleWindow.writeLine(currentFuckingString);
                ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, currentFuckingString, null, 0, 0);
                currentFuckingString = null;
            }

            // amount of subs in this group
            int validSubs = dDeltaIndex;
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="BUILD FIT_INPUT ARRAY">
            if (validSubs < 1) {
                // A group with no rows shows a warning dialog and is skipped, leaving its four
                // result slots null.
                JOptionPane.showMessageDialog(TalbeVik.MAIN_FRAME,
                        "Please supply more than 0 frame for stacking",
                        "We will not stack zero frame...",
                        JOptionPane.WARNING_MESSAGE);
            } else {
                // now apply rejection settings depending on amount of frames!
                applyRejectionSettings(validSubs);

                // NOW WE FILL THE FRAME INPUT ARRAY !!!
                FrameInput[] dDarkInputList = new FrameInput[validSubs];

                // A second scan builds one FrameInput per row of group i in table order, so
                // exactly validSubs entries are filled.
                dDeltaIndex = 0;
                for (int j = 0; j < frameTableRows.length; j++) {
                    if ((int) frameTableRows[j][4] == i) {// check group
                        // check for abort
                        //<editor-fold defaultstate="collapsed" desc="check for abort">
                        if (isCancelled()) {
                            return null;
                        }
                        //</editor-fold>

                        Object[][][] skippedframes = null;

                        final String imageTypeLIGHT = "rawLinearImage";

                        boolean needAutoCrop = false;
                        File cropfile = null;
                        String IIProps = null;

                        final double fakeTransLateValue = 1.0;
                        final double fakeRotationValue = 1.0;

                        String nameOfImage = (String) frameTableRows[j][8];

                        // Built with fixed values (type rawLinearImage, translation and rotation
                        // 1.0, no crop) plus shared sensor settings from CalibrationSettings and
                        // this group's currentCFA.
                        FrameInput frameinput = new FrameInput(nameOfImage, imageTypeLIGHT, false,
                                (File) frameTableRows[j][1],
                                fakeTransLateValue, fakeTransLateValue, fakeRotationValue, false,
                                CalibrationSettings.frameKind, currentCFA, CalibrationSettings.debayerEnabled, false, false, null, null, false, null, null,
                                needAutoCrop, cropfile, IIProps, false, null, null, false,
                                skippedframes, 0, CalibrationSettings.sensorGain, CalibrationSettings.pixelSize, CalibrationSettings.pixelDepth, false, false, false, 1.0, 1.0,
                                null, false, ExecutorHub.defaultSetting, null, null, null, "getComposition", false, 0.0,
                                TalbeVik.FRAME_TYPE_NAMES[2], false, null, false, TalbeVik.NOT_SET,
                                TalbeVik.NOT_SET, false, 1.0, false, 1.0, false, 1.0);
                        dDarkInputList[dDeltaIndex] = frameinput;
                        dDeltaIndex++;
                    }

                    // check for abort
                    //<editor-fold defaultstate="collapsed" desc="check for abort">
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold>
                }

                int counter = dDarkInputList.length;

                // all settings are done now...
                //<editor-fold defaultstate="collapsed" desc="create integration task">
                // for a DarkFlat we use TalbeVik.FRAME_TYPE_NAMES[11]
                String darkOrDarkFlat;
                // The integrator is told FRAME_TYPE_NAMES[11] in dark-flat mode and
                // FRAME_TYPE_NAMES[2] otherwise.
                if (frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {//master dark flat
                    darkOrDarkFlat = TalbeVik.FRAME_TYPE_NAMES[11];
                } else {
                    darkOrDarkFlat = TalbeVik.FRAME_TYPE_NAMES[2];
                }

                // Receives the cfaPattern, sigmas, noise reduction and saveRejectionMap just set
                // by applyRejectionSettings for this group, and allNames.
                IntegrationWorker2 IntegrationTask = new IntegrationWorker2(dDarkInputList, false, null, cfaPattern, CalibrationSettings.stackScale,
                        sigmaLow, sigmaHigh, false, "none", darkOrDarkFlat, noiseReduction, TalbeVik.DEFAULT_OPTIONS[0],
                        null, false, saveRejectionMap, false, false, false, -1, null, 0, allNames,
                        false, (Object[][]) null, false, (Object[][]) null, 0.0);

                IntegrationTask.addPropertyChangeListener(IntegrationTask);
                // Cleared before submitting so the space check and its dialog use a value computed
                // for this group.
                CalibrationSettings.requiredGb = 0.0;
                ExecutorHub.stackingExecutor.submit(IntegrationTask);

                // wait for task to end and return false if task get's aborted
                //<editor-fold defaultstate="collapsed" desc="wait for task to end">
                while (!IntegrationTask.isDone()) {
                    // Once the integrator reports completed and not aborted, the space need is
                    // frame size times frame count, plus data size times frame count when a
                    // rejection map is saved; if free space minus a 2 GB margin is lower, both
                    // tasks are cancelled after a warning dialog.
                    if ((IntegrationTask.completed == true) && (IntegrationTask.aborted == false)) {
                        double requiredFrameSpace = IntegrationTask.getFrameSize() * counter;
                        double requiredRejectionSpace = 0.0;
                        if (saveRejectionMap) {
                            requiredRejectionSpace = IntegrationTask.getDataSize() * counter;
                        }
                        CalibrationSettings.requiredGb = requiredFrameSpace + requiredRejectionSpace;
                        if ((TalbeVik.freeSpaceGb - 2.0) < CalibrationSettings.requiredGb) {
                            IntegrationTask.cancel(true);
                            JTextArea progressTextArea = new JTextArea();
                            progressTextArea.setEditable(false);
                            progressTextArea.setFont(TalbeVik.CONSOLE_FONT);
                            progressTextArea.setBackground(Color.DARK_GRAY);
                            progressTextArea.setForeground(new Color(204, 255, 255));
                            progressTextArea.append(System.lineSeparator());
                            progressTextArea.append("There isn't enough free space on this harddisk partition");
                            progressTextArea.append(System.lineSeparator());
                            progressTextArea.append("for APP to perform it's task.");
                            progressTextArea.append(System.lineSeparator()
                                    + System.lineSeparator());
                            progressTextArea.append("Please make room on your harddrive or");
                            progressTextArea.append(System.lineSeparator()
                                    + System.lineSeparator());
                            progressTextArea.append("choose another harddisk partition with enough free space");
                            progressTextArea.append(System.lineSeparator()
                                    + System.lineSeparator());
                            progressTextArea.append("                      free space left in GBs: "
                                    + TalbeVik.GB_FORMAT.format(TalbeVik.freeSpaceGb));
                            progressTextArea.append(System.lineSeparator());
                            progressTextArea.append("harddisk space required for this task in GBs: "
                                    + TalbeVik.GB_FORMAT.format(CalibrationSettings.requiredGb));
                            progressTextArea.append(System.lineSeparator()
                                    + System.lineSeparator());

                            JOptionPane.showMessageDialog(
                                    TalbeVik.MAIN_FRAME,
                                    progressTextArea,
                                    "Not enough free harddisk space",
                                    JOptionPane.WARNING_MESSAGE,
                                    TalbeVik.WARNING_ICON);
                            progressTextArea = null;
                            cancel(true);
                        } else {
                            // Setting aborted makes the check above fail on later passes, so the
                            // estimate runs once per group; ProgressTask is then queued on the
                            // event thread.
                            IntegrationTask.aborted = true;
                            SwingUtilities.invokeLater(new ProgressTask(this));
                        }
                    }

                    // Stacking covers 10 % to 90 % of the step: group share plus integrator
                    // progress, scaled by 0.8 and offset by 10. With 2 groups, i = 2 and
                    // integrator progress 50: 50*0.5 + 1*0.5*100 = 75, 75*0.8+10 = 70, i.e. 0.70
                    // of the step, which is 63 with totalSteps 1 and stepIndex 1.
                    setProgress(Math.min((int) (((((IntegrationTask.getProgress() * progress1Old) + ((i - 1.0) * progress1Old * 100)) * 0.8 + 10) / 100 * CalibrationSettings.totalSteps + (CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps) * 90), 100));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }

                    // Apart from the estimate, free space under 2 GB on any pass cancels both
                    // tasks with the same dialog.
                    if ((TalbeVik.freeSpaceGb - 2.0) < 0.0) {
                        IntegrationTask.cancel(true);
                        JTextArea progressTextArea = new JTextArea();
                        progressTextArea.setEditable(false);
                        progressTextArea.setFont(TalbeVik.CONSOLE_FONT);
                        progressTextArea.setBackground(Color.DARK_GRAY);
                        progressTextArea.setForeground(new Color(204, 255, 255));
                        progressTextArea.append(System.lineSeparator());
                        progressTextArea.append("There isn't enough free space on this harddisk partition");
                        progressTextArea.append(System.lineSeparator());
                        progressTextArea.append("for APP to perform it's task.");
                        progressTextArea.append(System.lineSeparator()
                                + System.lineSeparator());
                        progressTextArea.append("Please make room on your harddrive or");
                        progressTextArea.append(System.lineSeparator()
                                + System.lineSeparator());
                        progressTextArea.append("choose another harddisk partition with enough free space");
                        progressTextArea.append(System.lineSeparator()
                                + System.lineSeparator());
                        progressTextArea.append("                      free space left in GBs: "
                                + TalbeVik.GB_FORMAT.format(TalbeVik.freeSpaceGb));
                        progressTextArea.append(System.lineSeparator());
                        progressTextArea.append("harddisk space required for this task in GBs: "
                                + TalbeVik.GB_FORMAT.format(CalibrationSettings.requiredGb));
                        progressTextArea.append(System.lineSeparator()
                                + System.lineSeparator());

                        JOptionPane.showMessageDialog(
                                TalbeVik.MAIN_FRAME,
                                progressTextArea,
                                "Not enough free harddisk space",
                                JOptionPane.WARNING_MESSAGE,
                                TalbeVik.WARNING_ICON);
                        progressTextArea = null;
                        cancel(true);
                    }

                    if (ConsoleLog.current.isAborted()) {
                        cancel(true);
                    }

                    // Cancellation from any source stops the integrator, detaches its listener and
                    // ends the task with null.
                    if (isCancelled()) {
                        IntegrationTask.cancel(true);
                        IntegrationTask.removePropertyChangeListener(IntegrationTask);
                        IntegrationTask = null;
                        return null;
                    }
                }
                //</editor-fold>

                // check for abort
                if (isCancelled()) {
                    return null;
                }

                // Each failure while fetching the stacked result turns into cancelling this task;
                // an ExecutionException is also reported under the name Integrator.
                try {
                    integratedResult = (Object[]) IntegrationTask.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException e12) {
                    ErrorReporter.report(e12, "Integrator");
                    cancel(true);
                } catch (java.util.concurrent.CancellationException cx1) {
                    cancel(true);
                }

                IntegrationTask = null;

                if (integratedResult == null) {
                    cancel(true);
                }

                // check for abort
                if (isCancelled()) {
                    return null;
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="save masterdark">
                // hot pixel information is only collected for the hot pixel modes
                Object[] fromEasyCombination = null;
                // Bad pixel maps are built in the two hot pixel modes: yes uses the CFA-aware
                // creator with currentCFA, no the plain one; both run on badPixelExecutor and are
                // polled like the integrator.
                if ((frameType.equals(CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE) | (frameType.equals(CalibrationSettings.HOT_PIXEL_TYPE)))) {
                    BufferedImage badPixelImage = null;
                    if (badPixREMOVAL.equals("yes")) {
                        BadPixelMapCfaCreator cfaHotPixTask = new BadPixelMapCfaCreator(integratedResult, currentCFA, CalibrationSettings.badPixelSigma, CalibrationSettings.badPixelWindow, true, false);
                        ExecutorHub.badPixelExecutor.submit(cfaHotPixTask);
                        while (!cfaHotPixTask.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex18) {
                            }
                            if (ConsoleLog.current.isAborted()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cfaHotPixTask.cancel(true);
                                cfaHotPixTask = null;
                                return null;
                            }
                        }
                        try {
                            badPixelImage = (BufferedImage) cfaHotPixTask.get();
                        } catch (InterruptedException ex18) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e19) {
                            ErrorReporter.report(e19, "BadPixelMapCFACreator");
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException cx) {
                            cancel(true);
                        }
                        cfaHotPixTask = null;
                    } else if (badPixREMOVAL.equals("no")) {
                        BadPixelMapCreator hotPixTask = new BadPixelMapCreator(integratedResult, CalibrationSettings.badPixelSigma, CalibrationSettings.badPixelWindow, true, false);
                        ExecutorHub.badPixelExecutor.submit(hotPixTask);
                        while (!hotPixTask.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex18) {
                            }
                            if (ConsoleLog.current.isAborted()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                hotPixTask.cancel(true);
                                hotPixTask = null;
                                return null;
                            }
                        }
                        try {
                            badPixelImage = (BufferedImage) hotPixTask.get();
                        } catch (InterruptedException ex18) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e19) {
                            ErrorReporter.report(e19, "BadPixelMapCreator");
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException cx) {
                            cancel(true);
                        }
                        hotPixTask = null;
                    }

                    // The entry added to CalibrationSettings.calibrationResults holds the selected
                    // channels of the stacked result with slot 1 replaced by the bad pixel image,
                    // then the camera and the map's width and height.
                    if (badPixelImage != null) {
                        // entry: selected channels with the bad pixel map, camera, width, height
                        Object[] calibrationEntry = new Object[4];
                        fromEasyCombination = ChannelSelector.select(integratedResult, true);
                        fromEasyCombination[1] = badPixelImage;
                        calibrationEntry[0] = fromEasyCombination;
                        calibrationEntry[1] = camera;
                        calibrationEntry[2] = badPixelImage.getWidth();
                        calibrationEntry[3] = badPixelImage.getHeight();
                        CalibrationSettings.calibrationResults.add(calibrationEntry);
                        fromEasyCombination = null;
                        calibrationEntry = null;
                    }
                    badPixelImage = null;

                    // Hot-pixel-only mode saves no frame; setting returnValues to null makes the
                    // method return null, so done() submits no files.
                    if (frameType.equals(CalibrationSettings.HOT_PIXEL_TYPE)) {
                        // only hot pixel information was needed, nothing more to save
                        integratedResult = null;

                        returnValues = null;

                    }

                    // check for abort
                    if (isCancelled()) {
                        return null;
                    }
                }

                // The master is analysed and saved in the master dark, dark flat and combined
                // modes; the non-short-circuit | simply evaluates each equals call.
                if ((frameType.equals(CalibrationSettings.MASTER_DARK_TYPE) | frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE) | frameType.equals(CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE))) {
                    // Statistics of the stacked result are computed on analysisExecutor and
                    // written into the saved file; row 0 column 5 is then set to this group's
                    // frame count.
                    MasterBiasAnalyser statsEstimator = new MasterBiasAnalyser(integratedResult, badPixREMOVAL, currentCFA);
                    ExecutorHub.analysisExecutor.submit(statsEstimator);
                    while (!statsEstimator.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex18) {
                        }
                        if (ConsoleLog.current.isAborted()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            statsEstimator.cancel(true);
                            statsEstimator = null;
                            return null;
                        }
                    }
                    Object[][] masterDarkStatics = null;
                    try {
                        masterDarkStatics = (Object[][]) statsEstimator.get();
                    } catch (InterruptedException dx1) {
                        cancel(true);
                    } catch (java.util.concurrent.ExecutionException ex19) {
                        ErrorReporter.report(ex19, "MasterBiasDarkFrameAnalyser");
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException cx) {
                        cancel(true);
                    }
                    statsEstimator = null;
                    masterDarkStatics[0][5] = validSubs;

                    // check for abort
                    if (isCancelled()) {
                        return null;
                    }

                    // get this fucking nameofImages
                    //<editor-fold defaultstate="collapsed" desc="create extended nameOfImage">
                    String noistname = "NR";
                    // Noise reduction code for the name: entry 0 uses its code alone, other
                    // entries append both sigmas, e.g. code_7.0_3.25.
                    for (int k = 0; k < TalbeVik.NOISE_REDUCTION_TYPES.length; k++) {
                        if (noiseReduction.equals(TalbeVik.NOISE_REDUCTION_TYPES[k])) {
                            if (k == 0) {
                                noistname = TalbeVik.NOISE_REDUCTION_CODES[k];
                            } else {
                                noistname = TalbeVik.NOISE_REDUCTION_CODES[k] + "_" + sigmaLow + "_" + sigmaHigh;

                            }
                        }
                    }
                    String cfaType = null;
                    // Looks up the code that belongs to cfaPattern; cfaType stays null when no
                    // pattern equals it.
                    for (int k = 0; k < TalbeVik.CFA_PATTERNS.length; k++) {
                        if (cfaPattern.equals(TalbeVik.CFA_PATTERNS[k])) {
                            cfaType = TalbeVik.CFA_CODES[k];
                        }
                    }
                    //</editor-fold>
                    // log state to user
                    //<editor-fold defaultstate="collapsed" desc="inform user">
                    // save MasterCal as FITS file with nameOfImage filename
                    String nameOfImage;
                    String frameTypeForSaving;
                    if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
                        frameTypeForSaving = TalbeVik.FRAME_TYPE_NAMES[8];
                        // Name parts in order: MD prefix, ISO, exposure label, frame count,
                        // camera, size, noise reduction code, CFA code and key names, e.g.
                        // MD-ISO_gain_800.0-exp_60.0s-20subs-...; dark flats use MDF and
                        // FRAME_TYPE_NAMES[12] instead of [8].
                        nameOfImage = "MD-ISO_gain_" + displayISO + "-" + currentFileDateNameUNITY + "-" + validSubs + "subs-" + camera + "-" + dimensionsString + "-" + noistname + "-" + cfaType + allNames;
                        String dd = "2) CALIBRATE: saving MasterDark " + nameOfImage;
                        ConsoleWindow.writeLine(dd);
                        ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd, null, 0, 0);
                        dd = null;

                    } else {
                        frameTypeForSaving = TalbeVik.FRAME_TYPE_NAMES[12];
                        nameOfImage = "MDF-ISO_gain_" + displayISO + "-" + currentFileDateNameUNITY + "-" + validSubs + "subs-" + camera + "-" + dimensionsString + "-" + noistname + "-" + cfaType + allNames;
                        String dd = "2) CALIBRATE: saving MasterDarkFlat " + nameOfImage;
                        ConsoleWindow.writeLine(dd);
                        ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd, null, 0, 0);
                        dd = null;
                    }

                    String imageFormat = "FITS";
                    // Saved as FITS together with the statistics table and both key arrays, on
                    // saveExecutor, and polled like the other sub-tasks.
                    GeneralImageSaver SaveImage = new GeneralImageSaver(imageFormat, 0, null, null, nameOfImage, false, integratedResult, frameTypeForSaving, badPixREMOVAL, currentCFA, null, displayISO, camera, displayExposure, null, null,
                            null, null, null, (double[][]) null, false, true, masterDarkStatics, (Object[][]) null, null, null,
                            (double[][]) null, null, defaultKeysA, defaultKeysB);

                    // multithread the saver and add to executor list
                    SaveImage.addPropertyChangeListener(SaveImage);
                    ExecutorHub.saveExecutor.submit(SaveImage);

                    // code that waits for stuff to finish
                    while (!SaveImage.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex5) {
                        }
                        if (ConsoleLog.current.isAborted()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            SaveImage.cancel(true);
                            SaveImage = null;
                            return null;
                        }
                    }

                    // Slots 0 to 2 of this group receive the saver's result and the key arrays
                    // that done() passes on to BackgroundTask.
                    try {
                        // get the results from our saver
                        returnValues[(i - 1) * 4 + 0] = SaveImage.get();
                        returnValues[(i - 1) * 4 + 1] = defaultKeysA;
                        returnValues[(i - 1) * 4 + 2] = defaultKeysB;
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (java.util.concurrent.ExecutionException e) {
                        ErrorReporter.report(e, "GeneralImageSaver");
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException cx) {
                        cancel(true);
                    }
                    // The saver is released and detached before the reference is dropped, on
                    // success and on a caught failure alike.
                    SaveImage.release();
                    SaveImage.removePropertyChangeListener(SaveImage);
                    SaveImage = null;

                    // check for abort
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold>

                    //<editor-fold defaultstate="collapsed" desc="Save rejection map">
                    if (saveRejectionMap == true) {
                        // now save rejection map, only enabled together with noise reduction
                        String rejectionMapName = nameOfImage + "-rm";
                        // Slot 1 of the stacked result is replaced by the rejection map only after
                        // the master save has finished, because that save used the same array; the
                        // map is saved with FRAME_TYPE_NAMES[13], suffix -rm and bad pixel
                        // handling off.
                        integratedResult[1] = null;
                        integratedResult[1] = RejectionMapBuilder.build();

                        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
                            String dd1 = "2) CALIBRATE: saving MasterDark Rejection Map " + nameOfImage;
                            ConsoleWindow.writeLine(dd1);
                            ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd1, null, 0, 0);
                            dd1 = null;
                        } else {
                            String dd1 = "2) CALIBRATE: saving MasterDarkFlat Rejection Map " + nameOfImage;
                            ConsoleWindow.writeLine(dd1);
                            ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd1, null, 0, 0);
                            dd1 = null;
                        }

                        final String frameType2 = TalbeVik.FRAME_TYPE_NAMES[13];
                        SaveImage = new GeneralImageSaver(imageFormat, 0, null, null, rejectionMapName, false, integratedResult, frameType2, "no", "",
                                null, displayISO, camera, displayExposure, null, null, null, null, null, (double[][]) null, false, true,
                                (Object[][]) null, (Object[][]) null, null, null, (double[][]) null, null, defaultKeysA, defaultKeysB);

                        // multithread the saver and add to executor list
                        SaveImage.addPropertyChangeListener(SaveImage);
                        ExecutorHub.saveExecutor.submit(SaveImage);

                        // code that waits for stuff to finish
                        while (!SaveImage.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex5) {
                            }
                            if (ConsoleLog.current.isAborted()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                SaveImage.cancel(true);
                                SaveImage = null;
                                return null;
                            }
                        }

                        try {
                            // Slot 3 stays null for groups without a map, and done() then submits
                            // no map for them.
                            returnValues[(i - 1) * 4 + 3] = SaveImage.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e) {
                            ErrorReporter.report(e, "GeneralImageSaver");
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException cx) {
                            cancel(true);
                        }
                        SaveImage.release();
                        SaveImage.removePropertyChangeListener(SaveImage);
                        SaveImage = null;

                        // check for abort
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    //</editor-fold>

                    // destroy object
                    integratedResult = null;
                }

                // check for abort
                if (isCancelled()) {
                    return null;
                }
            }
            //</editor-fold>
        }

        // CALIBRATION FINISHED, NOT AS A WHOLE but at least finished this step!
        //<editor-fold defaultstate="collapsed" desc="delete stuff and show user the result">
        setProgress(Math.min((int) ((1.0 * CalibrationSettings.totalSteps + (CalibrationSettings.stepIndex - 1.0) * CalibrationSettings.totalSteps) * 90), 100));
        // stop stacking subtask
        return returnValues;
        //</editor-fold>
    }

    /**
     * Runs on the worker thread; its return value is what done() receives from get().
     */
    @Override
    protected Object doInBackground() {
        return runCalibration();
    }

    /**
     * Runs after runCalibration ends, also after cancellation. Saved files go to BackgroundTask
     * jobs on fitsExecutor; errors and cancellation reset the calibration stage; afterwards the
     * finished flag, a console message and darkDone or darkFlatDone are set whatever happened in
     * the try block.
     */
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    @Override
    public void done() {
        try {
            // waits if necessary for the computation to complete,
            // then retrieves its result
            Object[] returnErrors = (Object[]) get();
            if (returnErrors != null) {
                if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
                    // Each group used four slots, so length / 4 gives the group count; slot 0 is
                    // sent as FRAME_TYPE_NAMES[8] and a non-null slot 3 as [13], both with the
                    // group's key arrays.
                    int size = returnErrors.length / 4;
                    for (int i = 0; i < size; i++) {
                        File[] files = new File[1];
                        files[0] = (File) returnErrors[i * 4 + 0];

                        String[] expnames = null;
                        if (returnErrors[i * 4 + 1] != null) {
                            expnames = (String[]) (String[]) returnErrors[i * 4 + 1];
                        }
                        String[] subexpnames = null;
                        if (returnErrors[i * 4 + 2] != null) {
                            subexpnames = (String[]) (String[]) returnErrors[i * 4 + 2];
                        }

                        // send master frame to backgroundtask
                        BackgroundTask Task = new BackgroundTask(false, files, TalbeVik.FRAME_TYPE_NAMES[8], false, false, false, false, false, expnames, subexpnames);
                        Task.addPropertyChangeListener(Task);
                        ExecutorHub.fitsExecutor.submit(Task);
                        Task = null;

                        if (returnErrors[i * 4 + 3] != null) {
                            File[] files1 = new File[1];
                            files1[0] = (File) returnErrors[i * 4 + 3];
                            Task = new BackgroundTask(false, files1, TalbeVik.FRAME_TYPE_NAMES[13], false, false, false, false, false, expnames, subexpnames);
                            Task.addPropertyChangeListener(Task);
                            ExecutorHub.fitsExecutor.submit(Task);
                            Task = null;
                        }

                        files = null;
                        expnames = null;
                        subexpnames = null;
                    }
                } else {
                    // Same hand-off for dark flats, with master files sent as
                    // FRAME_TYPE_NAMES[12].
                    int size = returnErrors.length / 4;
                    for (int i = 0; i < size; i++) {
                        File[] files = new File[1];
                        files[0] = (File) returnErrors[i * 4 + 0];

                        String[] expnames = null;
                        if (returnErrors[i * 4 + 1] != null) {
                            expnames = (String[]) (String[]) returnErrors[i * 4 + 1];
                        }
                        String[] subexpnames = null;
                        if (returnErrors[i * 4 + 2] != null) {
                            subexpnames = (String[]) (String[]) returnErrors[i * 4 + 2];
                        }

                        // send master frame to backgroundtask
                        BackgroundTask Task = new BackgroundTask(false, files, TalbeVik.FRAME_TYPE_NAMES[12], false, false, false, false, false, expnames, subexpnames);
                        Task.addPropertyChangeListener(Task);
                        ExecutorHub.fitsExecutor.submit(Task);
                        Task = null;

                        if (returnErrors[i * 4 + 3] != null) {
                            File[] files1 = new File[1];
                            files1[0] = (File) returnErrors[i * 4 + 3];
                            Task = new BackgroundTask(false, files1, TalbeVik.FRAME_TYPE_NAMES[13], false, false, false, false, false, expnames, subexpnames);
                            Task.addPropertyChangeListener(Task);
                            ExecutorHub.fitsExecutor.submit(Task);
                            Task = null;
                        }

                        files = null;
                        expnames = null;
                        subexpnames = null;
                    }
                }
            }
        } catch (InterruptedException ignore) {
            // interrupted during waiting for task to finish,
            // making sure the following parts of the workflow are invalidated
            CalibrationSettings.darkDone = true;
            // Together with darkDone above, this releases any task polling either flag after the
            // failure.
            CalibrationSettings.darkFlatDone = true;
            CalibrationSettings.reset(); // also resets interresults
            ExecutorHub.resetStage("2) CALIBRATE");
        } catch (java.util.concurrent.ExecutionException e) {
            // an error thrown inside the task; report it to the user
            // and invalidate the following stages in the workflow
            CalibrationSettings.darkDone = true;
            CalibrationSettings.darkFlatDone = true;
            CalibrationSettings.reset(); // also resets interresults
            ErrorReporter.report(e, "CreateMasterDarkTask");
            ExecutorHub.resetStage("2) CALIBRATE");
        } catch (java.util.concurrent.CancellationException cx) {
            // thrown if the task was cancelled
            CalibrationSettings.darkDone = true;
            CalibrationSettings.darkFlatDone = true;
            CalibrationSettings.reset(); // also resets interresults
            ExecutorHub.resetStage("2) CALIBRATE");
        }

        // check to see if we're done
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            // Marks the whole calibration finished when CalibrationSettings holds no pending
            // masterDark or masterDarkFlat; a dark-flat task checks masterDark alone.
            if ((CalibrationSettings.masterDark == null) && (CalibrationSettings.masterDarkFlat == null)) {
                CalibrationSettings.finished = true;
            }
        } else {
            if (CalibrationSettings.masterDark == null) {
                CalibrationSettings.finished = true;
            }
        }

        // CALIBRATION FINISHED
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            String dd = "2) CALIBRATE: MasterDark creation is finished";
            ConsoleWindow.writeLine(dd);
            if (ConsoleLog.current != null) {
                ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd, null, 0, 0);
            }
            dd = null;
        } else {
            String dd = "2) CALIBRATE: MasterDarkFlat creation is finished";
            ConsoleWindow.writeLine(dd);
            if (ConsoleLog.current != null) {
                ConsoleLog.current.sendToWorker("writeLineToConsoleString", 0, 0, dd, null, 0, 0);
            }
            dd = null;
        }
        //</editor-fold>

        // mark current task as done
        //<editor-fold defaultstate="collapsed" desc="end">
        if (!frameType.equals(CalibrationSettings.MASTER_DARK_FLAT_TYPE)) {
            // Set last, and also after failure or cancellation, so tasks polling darkDone or
            // darkFlatDone, such as a dark-flat task waiting in runCalibration, can go on.
            CalibrationSettings.darkDone = true;
        } else {
            CalibrationSettings.darkFlatDone = true;
        }
        //</editor-fold>

    }
}
