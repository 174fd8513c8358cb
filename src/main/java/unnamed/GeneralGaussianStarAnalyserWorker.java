/*
 * Fits an intensity profile to one star of a shared GaussianStarAnalyser as a SwingWorker task,
 * using the analyser's starTable row, pixels, width, height, isColor and minCount. analyseStar
 * first checks the row. It then derives a brightness threshold and a square sampling radius from
 * the row's columns. Walking outward from the star's centre pixel, it keeps each
 * background-subtracted value that reaches the threshold in a grid centred on the star. The kept
 * cells are compacted into offset-and-value triples and sent to one of the analyser's static fits
 * according to their count, and the fit's coefficients go with the grid to refineProfile. The
 * result is the fit's array with element 0 replaced by the refined profile, the three-point fit's
 * array as is, or null when the star is skipped or the task is cancelled.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// Samples the pixels around one star of the analyser's star table and fits a profile to them.
public class GeneralGaussianStarAnalyserWorker extends SwingWorker {

    /**
     * Analyser whose star table, pixel array, image size, colour flag and minimum sample count
     * drive every step of analyseStar.
     */
    final GaussianStarAnalyser analyser;

    /**
     * Row of analyser.starTable to analyse; it is checked against the table bounds before use, so
     * an out-of-range value ends the task with null.
     */
    private int starIndex;

    /**
     * Only stores its arguments; no check happens until analyseStar runs.
     */
    protected GeneralGaussianStarAnalyserWorker(GaussianStarAnalyser _analyser, int index) {
        super();

        analyser = _analyser;

        starIndex = index;
    }

    /**
     * Runs on a worker thread; the Object[] from analyseStar becomes the task's result, read back
     * with get().
     */
    @Override
    public Object doInBackground() {

        return analyseStar();
    }

    public Object[] analyseStar() {

        Object[] returnValue = null;

        // With no star table the task marks itself cancelled and yields null; cancel on a task
        // whose doInBackground is running still makes isCancelled return true.
        if (analyser.starTable == null) {
            cancel(true);

            return null;
        }

        // An index outside 0..length-1 cancels the task, and the isCancelled check below returns
        // before starTable[starIndex] is read, which would otherwise throw.
        if (starIndex < 0 | starIndex > analyser.starTable.length - 1) {
            cancel(true);
        }

        if (isCancelled()) {

            return null;
        }

        // A row whose column 0 is exactly 0.0 is treated as no star and skipped the same way.
        if (analyser.starTable[starIndex][0] == 0.0d) {
            cancel(true);
        }

        if (isCancelled()) {

            return null;
        }

        double perStarIgnoreZoneSize = 0;

        double firstThresholdEstimate;
        double secondThresholdEstimate;

        // Threshold is the larger of a share of column 3 minus column 6 and a multiple of column
        // 8: 2% and 2x for colour images, 5% and 3x otherwise. Mono example with column 3 = 1000,
        // column 6 = 200 and column 8 = 10: 0.05 * 800 = 40 beats 3 * 10 = 30, so pixels must be
        // at least 40 above column 6.
        if (analyser.isColor) {

            secondThresholdEstimate = (0.02d) * (analyser.starTable[starIndex][3] - analyser.starTable[starIndex][6]);
            firstThresholdEstimate = (2.0d) * analyser.starTable[starIndex][8];
        } else {

            secondThresholdEstimate = (0.05d) * (analyser.starTable[starIndex][3] - analyser.starTable[starIndex][6]);
            firstThresholdEstimate = (3.0d) * analyser.starTable[starIndex][8];
        }

        if (secondThresholdEstimate > firstThresholdEstimate) {
            perStarIgnoreZoneSize = secondThresholdEstimate;
        } else {
            perStarIgnoreZoneSize = firstThresholdEstimate;
        }

        double maxStarWidth = 0;

        // Radius is the larger of columns 16 and 17, truncated plus one, and at least 2; 3.7 gives
        // 4 and a 9 by 9 grid, while 0.5 gives 1, raised to 2, and a 5 by 5 grid.
        if (analyser.starTable[starIndex][16] >= analyser.starTable[starIndex][17]) {
            maxStarWidth = analyser.starTable[starIndex][16];
        } else {
            maxStarWidth = analyser.starTable[starIndex][17];
        }

        int radius = (int) maxStarWidth + 1;

        if (radius < 2) {
            radius = 2;
        }

        int sampleOuterDimension = 2 * radius + 1;

        // With radius at least 2 this only fires if 2 * radius + 1 overflows int, which needs a
        // column 16 or 17 value above about 1.07 billion.
        if (sampleOuterDimension < 1) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Indexed [x][y] with the star centre at [radius][radius]; cells never sampled keep 0,
        // which later marks them as empty.
        double[][] starSamplesUnTrimmed = new double[sampleOuterDimension][sampleOuterDimension];

        // Centre coordinates from columns 1 and 2 are truncated toward zero, not rounded.
        int starCenterX = (int) analyser.starTable[starIndex][1];
        int starCenterY = (int) analyser.starTable[starIndex][2];

        // scan the rows from the centre upwards; each row is scanned left, then right, of the centre column
        for (int y = 0; y <= radius; y++) {

            // Rows above the image clamp to row 0, so near the top edge the same pixel row can
            // fill several grid rows.
            int scanLineOffset = (starCenterY - y < 0 ? 0 : starCenterY - y) * analyser.width;

            boolean topBreak = false;

            for (int x = 0; x <= radius; x++) {

                // Columns left of the image clamp to column 0, repeating the edge pixel.
                double value = analyser.pixels[(starCenterX - x < 0 ? 0 : starCenterX - x) + scanLineOffset] - analyser.starTable[starIndex][6];

                // Values equal to the threshold are kept; the first value below it stops this
                // half-row, so each row holds one run of cells reaching out from the centre
                // column.
                if (!(value < perStarIgnoreZoneSize)) {

                    starSamplesUnTrimmed[radius - x][radius - y] = value;
                } else {

                    // a row whose centre column is below the threshold ends the scan
                    if (x == 0) {
                        topBreak = true;
                    }
                    break;
                }
            }

            if (topBreak) {
                break;
            }

            // Starts at 1 because the centre column was already read by the leftward pass.
            for (int x = 1; x <= radius; x++) {

                double value = analyser.pixels[(starCenterX + x > analyser.width - 1 ?
                        analyser.width - 1 :
                        starCenterX + x) + scanLineOffset] - analyser.starTable[starIndex][6];

                if (!(value < perStarIgnoreZoneSize)) {

                    starSamplesUnTrimmed[radius + x][radius - y] = value;
                } else {

                    // If the pixel just right of centre is below the threshold the whole upward
                    // scan ends, though that row's centre and left cells stay in the grid.
                    if (x == 1) {
                        topBreak = true;
                    }
                    break;
                }
            }

            if (topBreak) {
                break;
            }
        }

        // same scan for the rows below the centre
        for (int y = 1; y <= radius; y++) {

            // Rows below the image clamp to the last row, height - 1.
            int scanLineOffset = starCenterY + y > analyser.height - 1 ?
                    (analyser.height - 1) * analyser.width :
                    (starCenterY + y) * analyser.width;

            boolean bottomBreak = false;

            for (int x = 0; x <= radius; x++) {

                double value = analyser.pixels[(starCenterX - x < 0 ? 0 : starCenterX - x) + scanLineOffset] - analyser.starTable[starIndex][6];

                if (!(value < perStarIgnoreZoneSize)) {

                    starSamplesUnTrimmed[radius - x][radius + y] = value;

                } else {

                    if (x == 0) {
                        bottomBreak = true;
                    }
                    break;
                }
            }

            if (bottomBreak) {
                break;
            }

            for (int x = 1; x <= radius; x++) {

                double value = analyser.pixels[(starCenterX + x > analyser.width - 1 ? analyser.width - 1 : starCenterX + x) + scanLineOffset] - analyser.starTable[starIndex][6];

                if (!(value < perStarIgnoreZoneSize)) {

                    starSamplesUnTrimmed[radius + x][radius + y] = value;
                } else {

                    if (x == 1) {
                        bottomBreak = true;
                    }
                    break;
                }
            }

            if (bottomBreak) {
                break;
            }
        }

        // Kept values are at least the threshold, so when the threshold is positive each kept cell
        // is nonzero and this counts the kept pixels.
        int nonZeroCount = 0;

        for (int x = 0; x < sampleOuterDimension; x++) {

            for (int y = 0; y < sampleOuterDimension; y++) {

                if (starSamplesUnTrimmed[x][y] != 0) {
                    nonZeroCount++;
                }
            }
        }

        int sampleLength = nonZeroCount;

        // x offset, y offset and value of every sampled pixel
        double[][] starSamples = null;

        // Fewer kept pixels than analyser.minCount gives null through the final else.
        if (sampleLength >= analyser.minCount) {

            starSamples = new double[sampleLength][3];

            int gRef = 0;
            int term;

            // Row-major compaction with offsets from the centre: cell [radius + 1][radius - 2]
            // becomes the triple (1, -2, value).
            for (int y = 0; y < sampleOuterDimension; y++) {

                for (int x = 0; x < sampleOuterDimension; x++) {

                    if (starSamplesUnTrimmed[x][y] != 0) {

                        starSamples[gRef][0] = x - radius;
                        starSamples[gRef][1] = y - radius;
                        starSamples[gRef++][2] = starSamplesUnTrimmed[x][y];
                    }
                }
            }

            if (isCancelled()) {

                starSamplesUnTrimmed = null;
                starSamples = null;

                return returnValue;
            }

            // Exactly three samples go to analyseThree and return at once with no refinement; a
            // count below 3, possible only when minCount is below 3, returns null from the default
            // branch.
            switch (sampleLength) {


                case 3: {

                    returnValue = GaussianStarAnalyser.analyseThree(starSamples, analyser.starTable[starIndex]);

                    starSamplesUnTrimmed = null;
                    starSamples = null;

                    return returnValue;

                }
                case 4: {

                    returnValue = GaussianStarAnalyser.analyseFour(starSamples, analyser.starTable[starIndex]);
                    break;
                }

                case 5: {

                    returnValue = GaussianStarAnalyser.analyseFive(starSamples, analyser.starTable[starIndex]);
                    break;

                }
                default: {

                    if (sampleLength >= 6) {

                        returnValue = GaussianStarAnalyser.analyseSixOrMore(starSamples, analyser.starTable[starIndex]);
                    } else {

                        starSamplesUnTrimmed = null;
                        starSamples = null;

                        return returnValue;
                    }
                }
            }

            // A null from the four, five or six-or-more fit falls back to analyseThree on the same
            // samples, returned unrefined.
            if (returnValue == null) {

                returnValue = GaussianStarAnalyser.analyseThree(starSamples, analyser.starTable[starIndex]);

                starSamplesUnTrimmed = null;
                starSamples = null;

                return returnValue;

            } else {

                // An element 2 that reads below 2 as an int also falls back to the unrefined
                // three-point fit.
                if (((int) returnValue[2]) < 2 && sampleLength != 3) {

                    returnValue = GaussianStarAnalyser.analyseThree(starSamples, analyser.starTable[starIndex]);

                    starSamplesUnTrimmed = null;
                    starSamples = null;

                    return returnValue;

                } else {
                    // Only the grid is still needed; refineProfile works on it rather than on the
                    // compact list.
                    starSamples = null;
                }
            }

            // Element 0 holds the coefficients as a 2-D array, and element 2 is reused here as
            // term.
            double[][] efCoeffs = (double[][]) returnValue[0];

            term = (int) returnValue[2];

            // For term 0, column 0 of rows 4 and 5 are both set to the larger value in place, so
            // 1.5 and 2.0 both become 2.0.
            if (term == 0) {

                double a = efCoeffs[4][0];
                double b = efCoeffs[5][0];

                if (a > b) {

                    efCoeffs[5][0] = a;
                } else if (a < b) {

                    efCoeffs[4][0] = b;
                }
            }

            boolean masked = false;

            // Masking is requested when fewer than 9 samples were kept or term lies outside 5 to
            // 50; 12 samples with term 3 are masked, 12 with term 20 are not.
            if (sampleLength < 9 || term < 5 || term > 50) {

                masked = true;

            }

            double[][] refined = null;

            // Receives the zero-filled grid, not the triples, together with the static sigmaLimit
            // and fitTolerance.
            refined = GaussianStarAnalyser.refineProfile(starSamplesUnTrimmed, efCoeffs, radius, sampleOuterDimension, masked, GaussianStarAnalyser.sigmaLimit, GaussianStarAnalyser.fitTolerance, 1);

            starSamplesUnTrimmed = null;
            starSamples = null;

            // The other elements of the fit result are returned unchanged; only element 0 becomes
            // the refined profile.
            returnValue[0] = refined;

            refined = null;

            return returnValue;

        } else {


            starSamplesUnTrimmed = null;
            starSamples = null;

            return returnValue;
        }
    }

    @Override
    public void done() {

        // get() on the event thread rethrows any exception from analyseStar as ExecutionException,
        // which is reported; cancellation and interruption are ignored, so skipped stars stay
        // silent.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ee) {
            ErrorReporter.report(ee, "GeneralGaussianStarAnalyser");
        } catch (CancellationException ce) {
        }
    }
}
