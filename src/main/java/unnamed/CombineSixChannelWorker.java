/*
 * Combines six single-band source images into one three-band image for the rows from startRow
 * (inclusive) to endRow (exclusive), reading all settings, source rasters and the output image
 * from the shared SixChannelCombiner. SwingWorker runs doInBackground on a background thread,
 * which calls processRows. That method derives per-channel constants once, then for every pixel
 * corrects the six samples, mixes them into three colour values by the selected mode string,
 * optionally reworks the third component after ColorSpaceConverter.fromRgb, and writes the three
 * bands. After the background work ends, done reports any exception it threw. Each worker writes
 * only the rows of its own range.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object and get yields null here; the
 * worker holds no pixel data itself and reads and writes everything through combiner.
 */
class CombineSixChannelWorker extends SwingWorker {
    /**
     * First row processed, inclusive; together with endRow it selects the band of rows of
     * combinedImage that this worker writes.
     */
    private int startRow;
    /**
     * Exclusive upper row bound; a startRow equal to endRow processes nothing, and both bounds
     * must lie within the raster heights or getSampleDouble throws ArrayIndexOutOfBoundsException.
     */
    private int endRow;
    /**
     * Compared with equals against TalbeVik.combineModes entries 1 to 4; a value matching none of
     * them leaves all three colour values at zero. A null mode throws NullPointerException at the
     * first pixel with a nonzero sample, which reaches done as an ExecutionException.
     */
    private String mode;
    final SixChannelCombiner combiner;

    /**
     * Only stores its arguments; no work starts until the worker is executed.
     */
    CombineSixChannelWorker(SixChannelCombiner combiner, int startRow, int endRow, String mode) {
        super();
        this.combiner = combiner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.mode = mode;
    }

    /**
     * Returns null once every pixel in the row range has been written; all results are stored in
     * place in combiner.combinedImage.
     */
    protected Void processRows() {
        // The background removed from each nonzero sample is factor times background, computed
        // once in float because it is the same for every pixel. Example: factor 0.5 and background
        // 200 give a shift of 100.
        final float backgroundShift1 = combiner.backgroundFactor1 * combiner.background1;
        final float backgroundShift2 = combiner.backgroundFactor2 * combiner.background2;
        final float backgroundShift3 = combiner.backgroundFactor3 * combiner.background3;
        final float backgroundShift4 = combiner.backgroundFactor4 * combiner.background4;
        final float backgroundShift5 = combiner.backgroundFactor5 * combiner.background5;
        final float backgroundShift6 = combiner.backgroundFactor6 * combiner.background6;
        // Weights for the averaging modes, chosen so that each channel's background times its
        // weight is targetBackground / 6 and six channels at background sum to exactly
        // targetBackground. Example: target 100 and background 50 give 100 / 300 ≈ 0.333, and 50 ×
        // 0.333 ≈ 16.7 per channel, or 100 for six channels. A zero background yields an infinite
        // weight in float arithmetic.
        final float averageWeight1 = combiner.targetBackground / (combiner.background1 * 6.0F);
        final float averageWeight2 = combiner.targetBackground / (combiner.background2 * 6.0F);
        final float averageWeight3 = combiner.targetBackground / (combiner.background3 * 6.0F);
        final float averageWeight4 = combiner.targetBackground / (combiner.background4 * 6.0F);
        final float averageWeight5 = combiner.targetBackground / (combiner.background5 * 6.0F);
        final float averageWeight6 = combiner.targetBackground / (combiner.background6 * 6.0F);
        // Per-channel scaling toward calibrationReference; a channel whose calibration equals the
        // reference gets a factor of 1. The third mode uses these directly.
        final float calibrationFactor1 = combiner.calibrationReference / combiner.channelCalibration1;
        final float calibrationFactor2 = combiner.calibrationReference / combiner.channelCalibration2;
        final float calibrationFactor3 = combiner.calibrationReference / combiner.channelCalibration3;
        final float calibrationFactor4 = combiner.calibrationReference / combiner.channelCalibration4;
        final float calibrationFactor5 = combiner.calibrationReference / combiner.channelCalibration5;
        final float calibrationFactor6 = combiner.calibrationReference / combiner.channelCalibration6;
        // Mix coefficients pre-multiplied by the calibration factor, used only by the fourth mode;
        // ch1ToRed × reference / calibration1 equals ch1ToRed × calibrationFactor1 up to float
        // rounding.
        final float calibratedCh1ToRed = ((combiner.ch1ToRed * combiner.calibrationReference) / combiner.channelCalibration1);
        final float calibratedCh2ToRed = ((combiner.ch2ToRed * combiner.calibrationReference) / combiner.channelCalibration2);
        final float calibratedCh3ToRed = ((combiner.ch3ToRed * combiner.calibrationReference) / combiner.channelCalibration3);
        final float calibratedCh4ToRed = ((combiner.ch4ToRed * combiner.calibrationReference) / combiner.channelCalibration4);
        final float calibratedCh5ToRed = ((combiner.ch5ToRed * combiner.calibrationReference) / combiner.channelCalibration5);
        final float calibratedCh6ToRed = ((combiner.ch6ToRed * combiner.calibrationReference) / combiner.channelCalibration6);
        final float calibratedCh1ToGreen = ((combiner.ch1ToGreen * combiner.calibrationReference) / combiner.channelCalibration1);
        final float calibratedCh2ToGreen = ((combiner.ch2ToGreen * combiner.calibrationReference) / combiner.channelCalibration2);
        final float calibratedCh3ToGreen = ((combiner.ch3ToGreen * combiner.calibrationReference) / combiner.channelCalibration3);
        final float calibratedCh4ToGreen = ((combiner.ch4ToGreen * combiner.calibrationReference) / combiner.channelCalibration4);
        final float calibratedCh5ToGreen = ((combiner.ch5ToGreen * combiner.calibrationReference) / combiner.channelCalibration5);
        final float calibratedCh6ToGreen = ((combiner.ch6ToGreen * combiner.calibrationReference) / combiner.channelCalibration6);
        final float calibratedCh1ToBlue = ((combiner.ch1ToBlue * combiner.calibrationReference) / combiner.channelCalibration1);
        final float calibratedCh2ToBlue = ((combiner.ch2ToBlue * combiner.calibrationReference) / combiner.channelCalibration2);
        final float calibratedCh3ToBlue = ((combiner.ch3ToBlue * combiner.calibrationReference) / combiner.channelCalibration3);
        final float calibratedCh4ToBlue = ((combiner.ch4ToBlue * combiner.calibrationReference) / combiner.channelCalibration4);
        final float calibratedCh5ToBlue = ((combiner.ch5ToBlue * combiner.calibrationReference) / combiner.channelCalibration5);
        final float calibratedCh6ToBlue = ((combiner.ch6ToBlue * combiner.calibrationReference) / combiner.channelCalibration6);

        // Allocated once per call and reused for every pixel, then replaced by the arrays returned
        // from the conversion calls.
        double[] lab = new double[3];

        // Rows outside [startRow, endRow) are never touched by this worker.
        for (int yy = startRow; yy < endRow; yy++) { // loop rows
            // The width comes from imageSize[0], which must not exceed the width of any source
            // raster or of combinedImage.
            for (int xx = 0; xx < combiner.imageSize[0]; xx++) { // loop cols
                // read the current pixel from each of the six channels
                double val1 = ((BufferedImage) combiner.channel1Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                // Like the read above it, each read takes element 1 of the channel's image array
                // and band 0 only, as a double so fractional samples are kept.
                double val2 = ((BufferedImage) combiner.channel2Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                double val3 = ((BufferedImage) combiner.channel3Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                double val4 = ((BufferedImage) combiner.channel4Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                double val5 = ((BufferedImage) combiner.channel5Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                double val6 = ((BufferedImage) combiner.channel6Images[1]).getRaster().getSampleDouble(xx, yy, 0);
                // These stay zero when all six samples are zero or when mode matches none of the
                // handled entries; the write below then stores the clampValue of outputOffset
                // alone, not a mixed colour.
                double col0 = 0;
                double col1 = 0;
                double col2 = 0;
                // pixels that are zero in every channel stay black
                if (val1 != 0 || val2 != 0 || val3 != 0 || val4 != 0 || val5 != 0 || val6 != 0) {
                    // A zero sample is left at zero instead of being corrected, so it adds nothing
                    // to the sample-only mixes; without this test it would become -scale × (offset
                    // + shift). Example: sample 1200, offset 100, shift 100 and scale 2 give 2 ×
                    // 1000 = 2000.
                    if (val1 != 0) {
                        val1 = combiner.channelScale1 * (val1 - combiner.channelOffset1 - backgroundShift1);
                    }
                    if (val2 != 0) {
                        val2 = combiner.channelScale2 * (val2 - combiner.channelOffset2 - backgroundShift2);
                    }
                    if (val3 != 0) {
                        val3 = combiner.channelScale3 * (val3 - combiner.channelOffset3 - backgroundShift3);
                    }
                    if (val4 != 0) {
                        val4 = combiner.channelScale4 * (val4 - combiner.channelOffset4 - backgroundShift4);
                    }
                    if (val5 != 0) {
                        val5 = combiner.channelScale5 * (val5 - combiner.channelOffset5 - backgroundShift5);
                    }
                    if (val6 != 0) {
                        val6 = combiner.channelScale6 * (val6 - combiner.channelOffset6 - backgroundShift6);
                    }
                    // Plain linear mix: each output sums the six corrected samples times their
                    // coefficients, then adds targetBackground once. Example: with only val1 =
                    // 2000 nonzero, ch1ToRed 0.5 and target 100, red is 1100.
                    if (mode.equals(TalbeVik.combineModes[1])) {
                        double tempCol0 = (val1 * combiner.ch1ToRed);
                        double tempCol1 = (val1 * combiner.ch1ToGreen);
                        double tempCol2 = (val1 * combiner.ch1ToBlue);
                        tempCol0 += (val2 * combiner.ch2ToRed);
                        tempCol1 += (val2 * combiner.ch2ToGreen);
                        tempCol2 += (val2 * combiner.ch2ToBlue);
                        tempCol0 += (val3 * combiner.ch3ToRed);
                        tempCol1 += (val3 * combiner.ch3ToGreen);
                        tempCol2 += (val3 * combiner.ch3ToBlue);
                        tempCol0 += (val4 * combiner.ch4ToRed);
                        tempCol1 += (val4 * combiner.ch4ToGreen);
                        tempCol2 += (val4 * combiner.ch4ToBlue);
                        tempCol0 += (val5 * combiner.ch5ToRed);
                        tempCol1 += (val5 * combiner.ch5ToGreen);
                        tempCol2 += (val5 * combiner.ch5ToBlue);
                        tempCol0 += (val6 * combiner.ch6ToRed);
                        tempCol1 += (val6 * combiner.ch6ToGreen);
                        tempCol2 += (val6 * combiner.ch6ToBlue);
                        col0 = (tempCol0 + combiner.targetBackground);
                        col1 = (tempCol1 + combiner.targetBackground);
                        col2 = (tempCol2 + combiner.targetBackground);
                    } else if (mode.equals(TalbeVik.combineModes[2])) {
                        double ch1Red = ((val1 * combiner.ch1ToRed) + combiner.background1);
                        double ch1Green = ((val1 * combiner.ch1ToGreen) + combiner.background1);
                        double ch1Blue = ((val1 * combiner.ch1ToBlue) + combiner.background1);
                        double ch2Red = ((val2 * combiner.ch2ToRed) + combiner.background2);
                        double ch2Green = ((val2 * combiner.ch2ToGreen) + combiner.background2);
                        double ch2Blue = ((val2 * combiner.ch2ToBlue) + combiner.background2);
                        double ch3Red = ((val3 * combiner.ch3ToRed) + combiner.background3);
                        double ch3Green = ((val3 * combiner.ch3ToGreen) + combiner.background3);
                        double ch3Blue = ((val3 * combiner.ch3ToBlue) + combiner.background3);
                        double ch4Red = ((val4 * combiner.ch4ToRed) + combiner.background4);
                        double ch4Green = ((val4 * combiner.ch4ToGreen) + combiner.background4);
                        double ch4Blue = ((val4 * combiner.ch4ToBlue) + combiner.background4);
                        double ch5Red = ((val5 * combiner.ch5ToRed) + combiner.background5);
                        double ch5Green = ((val5 * combiner.ch5ToGreen) + combiner.background5);
                        double ch5Blue = ((val5 * combiner.ch5ToBlue) + combiner.background5);
                        double ch6Red = ((val6 * combiner.ch6ToRed) + combiner.background6);
                        double ch6Green = ((val6 * combiner.ch6ToGreen) + combiner.background6);
                        double ch6Blue = ((val6 * combiner.ch6ToBlue) + combiner.background6);
                        col0 = ch1Red * averageWeight1 + ch2Red * averageWeight2 + ch3Red * averageWeight3
                                + ch4Red * averageWeight4 + ch5Red * averageWeight5 + ch6Red * averageWeight6;
                        col1 = ch1Green * averageWeight1 + ch2Green * averageWeight2 + ch3Green * averageWeight3
                                + ch4Green * averageWeight4 + ch5Green * averageWeight5 + ch6Green * averageWeight6;
                        col2 = ch1Blue * averageWeight1 + ch2Blue * averageWeight2 + ch3Blue * averageWeight3
                                + ch4Blue * averageWeight4 + ch5Blue * averageWeight5 + ch6Blue * averageWeight6;
                    } else if (mode.equals(TalbeVik.combineModes[3])) {
                        double ch1Red = (val1 * combiner.ch1ToRed);
                        double ch1Green = (val1 * combiner.ch1ToGreen);
                        double ch1Blue = (val1 * combiner.ch1ToBlue);
                        double ch2Red = (val2 * combiner.ch2ToRed);
                        double ch2Green = (val2 * combiner.ch2ToGreen);
                        double ch2Blue = (val2 * combiner.ch2ToBlue);
                        double ch3Red = (val3 * combiner.ch3ToRed);
                        double ch3Green = (val3 * combiner.ch3ToGreen);
                        double ch3Blue = (val3 * combiner.ch3ToBlue);
                        double ch4Red = (val4 * combiner.ch4ToRed);
                        double ch4Green = (val4 * combiner.ch4ToGreen);
                        double ch4Blue = (val4 * combiner.ch4ToBlue);
                        double ch5Red = (val5 * combiner.ch5ToRed);
                        double ch5Green = (val5 * combiner.ch5ToGreen);
                        double ch5Blue = (val5 * combiner.ch5ToBlue);
                        double ch6Red = (val6 * combiner.ch6ToRed);
                        double ch6Green = (val6 * combiner.ch6ToGreen);
                        double ch6Blue = (val6 * combiner.ch6ToBlue);
                        col0 = ch1Red * calibrationFactor1 + ch2Red * calibrationFactor2 + ch3Red * calibrationFactor3
                                + ch4Red * calibrationFactor4 + ch5Red * calibrationFactor5 + ch6Red * calibrationFactor6
                                + combiner.targetBackground;
                        col1 = ch1Green * calibrationFactor1 + ch2Green * calibrationFactor2 + ch3Green * calibrationFactor3
                                + ch4Green * calibrationFactor4 + ch5Green * calibrationFactor5 + ch6Green * calibrationFactor6
                                + combiner.targetBackground;
                        col2 = ch1Blue * calibrationFactor1 + ch2Blue * calibrationFactor2 + ch3Blue * calibrationFactor3
                                + ch4Blue * calibrationFactor4 + ch5Blue * calibrationFactor5 + ch6Blue * calibrationFactor6
                                + combiner.targetBackground;
                    } else if (mode.equals(TalbeVik.combineModes[4])) {
                        double ch1Red = ((val1 * calibratedCh1ToRed) + combiner.background1);
                        double ch1Green = ((val1 * calibratedCh1ToGreen) + combiner.background1);
                        double ch1Blue = ((val1 * calibratedCh1ToBlue) + combiner.background1);
                        double ch2Red = ((val2 * calibratedCh2ToRed) + combiner.background2);
                        double ch2Green = ((val2 * calibratedCh2ToGreen) + combiner.background2);
                        double ch2Blue = ((val2 * calibratedCh2ToBlue) + combiner.background2);
                        double ch3Red = ((val3 * calibratedCh3ToRed) + combiner.background3);
                        double ch3Green = ((val3 * calibratedCh3ToGreen) + combiner.background3);
                        double ch3Blue = ((val3 * calibratedCh3ToBlue) + combiner.background3);
                        double ch4Red = ((val4 * calibratedCh4ToRed) + combiner.background4);
                        double ch4Green = ((val4 * calibratedCh4ToGreen) + combiner.background4);
                        double ch4Blue = ((val4 * calibratedCh4ToBlue) + combiner.background4);
                        double ch5Red = ((val5 * calibratedCh5ToRed) + combiner.background5);
                        double ch5Green = ((val5 * calibratedCh5ToGreen) + combiner.background5);
                        double ch5Blue = ((val5 * calibratedCh5ToBlue) + combiner.background5);
                        double ch6Red = ((val6 * calibratedCh6ToRed) + combiner.background6);
                        double ch6Green = ((val6 * calibratedCh6ToGreen) + combiner.background6);
                        double ch6Blue = ((val6 * calibratedCh6ToBlue) + combiner.background6);
                        col0 = ch1Red * averageWeight1 + ch2Red * averageWeight2 + ch3Red * averageWeight3
                                + ch4Red * averageWeight4 + ch5Red * averageWeight5 + ch6Red * averageWeight6;
                        col1 = ch1Green * averageWeight1 + ch2Green * averageWeight2 + ch3Green * averageWeight3
                                + ch4Green * averageWeight4 + ch5Green * averageWeight5 + ch6Green * averageWeight6;
                        col2 = ch1Blue * averageWeight1 + ch2Blue * averageWeight2 + ch3Blue * averageWeight3
                                + ch4Blue * averageWeight4 + ch5Blue * averageWeight5 + ch6Blue * averageWeight6;
                    }
                }
                // When set, the colour values go through ColorSpaceConverter.fromRgb, and the
                // third component is rescaled around targetBackground and offset by a weighted sum
                // of the corrected samples. ChannelMapper.toRgb then produces the values that are
                // written. This path also runs for pixels that are zero in every channel.
                if (combiner.adjustLuminance) {
                    // These use the corrected samples, not the raw reads, so zero samples
                    // contribute nothing.
                    double noiseTemp1 = (val1 * combiner.luminanceWeight1);
                    double noiseTemp2 = (val2 * combiner.luminanceWeight2);
                    double noiseTemp3 = (val3 * combiner.luminanceWeight3);
                    double noiseTemp4 = (val4 * combiner.luminanceWeight4);
                    double noiseTemp5 = (val5 * combiner.luminanceWeight5);
                    double noiseTemp6 = (val6 * combiner.luminanceWeight6);
                    double tempSkyNoise = 0;
                    if (noiseTemp1 != 0 || noiseTemp2 != 0 || noiseTemp3 != 0 || noiseTemp4 != 0 ||
                            noiseTemp5 != 0 || noiseTemp6 != 0) {
                        tempSkyNoise = (noiseTemp1 + noiseTemp2 + noiseTemp3 + noiseTemp4 +
                                noiseTemp5 + noiseTemp6);
                    }
                    // The colour values pass through clampValue with outputRange before
                    // conversion; outputOffset is not applied at this stage.
                    lab[0] = combiner.clampValue(col0, combiner.outputRange);
                    lab[1] = combiner.clampValue(col1, combiner.outputRange);
                    lab[2] = combiner.clampValue(col2, combiner.outputRange);

                    lab = ColorSpaceConverter.fromRgb(lab);
                    // The third component is expanded or compressed around targetBackground by
                    // luminanceFactor, then the weighted sample sum and targetBackground are added
                    // back. Example: component 150, target 100, factor 0.5 and sample sum 10 give
                    // 0.5 × 50 + 10 + 100 = 135 before clampValue.
                    double noiseTempL = (lab[2] - combiner.targetBackground);
                    noiseTempL = (combiner.luminanceFactor * noiseTempL);

                    lab[2] = combiner.clampValue(noiseTempL + tempSkyNoise + combiner.targetBackground, combiner.outputRange);

                    // Converts back using outputRange; the three returned elements become bands 0,
                    // 1 and 2.
                    lab = ChannelMapper.toRgb(lab, combiner.outputRange);

                    // outputOffset is added only at this final write, and each band passes through
                    // clampValue again before setSample stores it.
                    combiner.combinedImage.getRaster().setSample(xx, yy, 0,
                            combiner.clampValue(lab[0] + combiner.outputOffset, combiner.outputRange));
                    combiner.combinedImage.getRaster().setSample(xx, yy, 1,
                            combiner.clampValue(lab[1] + combiner.outputOffset, combiner.outputRange));
                    combiner.combinedImage.getRaster().setSample(xx, yy, 2,
                            combiner.clampValue(lab[2] + combiner.outputOffset, combiner.outputRange));
                } else {
                    // Without the adjustment, the three mixed values are written directly, shifted
                    // by outputOffset and passed through clampValue, with no colour-space round
                    // trip.
                    combiner.combinedImage.getRaster().setSample(xx, yy, 0,
                            combiner.clampValue(col0 + combiner.outputOffset, combiner.outputRange));
                    combiner.combinedImage.getRaster().setSample(xx, yy, 1,
                            combiner.clampValue(col1 + combiner.outputOffset, combiner.outputRange));
                    combiner.combinedImage.getRaster().setSample(xx, yy, 2,
                            combiner.clampValue(col2 + combiner.outputOffset, combiner.outputRange));
                }
            } // for
        } // for
        // Nothing is returned; the results are held in combinedImage.
        return null;
    }

    /**
     * Runs on the event dispatch thread after doInBackground finishes or the worker is cancelled.
     * get rethrows any exception from processRows wrapped in ExecutionException, which goes to
     * ErrorReporter.report with a fixed label. Interruption and cancellation are swallowed without
     * a report.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (final InterruptedException e) {
        } catch (final ExecutionException e) {
            ErrorReporter.report(e, "CombineSixChannelBufferedImageWorker");
        } catch (final CancellationException e) {
        }
    }

    /**
     * Invoked by SwingWorker on a background thread after execute; it hands all work to
     * processRows, whose null result is what get returns in done.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
