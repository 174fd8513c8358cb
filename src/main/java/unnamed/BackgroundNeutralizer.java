/*
 * Rescales the bands of a three-band image held in parameters[1] so that every band ends up with
 * the same background level above a pedestal. The per-band background values are either estimated
 * first or supplied through the calibrating constructor. neutralizeBackground runs on the
 * SwingWorker background thread and derives one multiplier per band from the largest background
 * value. It then cuts the image into slices that run in parallel on one of three worker types, and
 * those workers write into the image in place. The workers read the multipliers, pedestal, clamp
 * bound, band count and buffers straight from this object's fields, so all of these must be set
 * before any worker is submitted.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BackgroundNeutralizer extends SwingWorker {
    /**
     * Shared array, also returned as the result: index 1 is read as the image, index 48 as an
     * optional pedestal, and index 28 receives the calibrated values in calibration mode.
     */
    Object[] parameters;
    /**
     * Read by every worker to find a sample's band, either as index % numBands or as a loop bound.
     */
    int numBands;
    /**
     * Column count, read only by the row worker.
     */
    int width;
    private double background;
    private boolean calibrationMode;
    private double[] backgroundValues;
    /**
     * Upper clamp bound for every output sample; the lower bound is always 0.
     */
    double maxValue;
    /**
     * Per-band multipliers in double precision, used only by the row worker.
     */
    double[] multipliers;
    /**
     * Float copies of the multipliers, used by the float and 16-bit buffer workers.
     */
    float[] floatMultipliers;
    /**
     * Backing arrays of the image, set only while the matching fast path runs and cleared
     * afterwards.
     */
    float[] floatBuffer;
    short[] shortBuffer;
    /**
     * Subtracted before scaling and added back afterwards, so a sample equal to the pedestal never
     * moves.
     */
    double pedestal;
    float floatPedestal;
    private String logPrefix;

    // constructor for BackgroundNeutralizer
    public BackgroundNeutralizer(Object[] parameters) {
        // The prefix only labels console output; both constructors share all other behaviour.
        logPrefix = "TOOLS: Background Neutralizer: ";
        this.parameters = parameters;
        this.calibrationMode = false;
    }

    // constructor for BackgroundCalibrator
    public BackgroundNeutralizer(Object[] parameters, double[] backgroundValues) {
        logPrefix = "TOOLS: Background Calibrator: ";
        this.parameters = parameters;
        // Supplied values skip the estimation step and must hold one entry per band.
        this.backgroundValues = backgroundValues;
        this.calibrationMode = true;
    }

    /**
     * Returns the same parameters array after changing the image in place, or null as soon as
     * cancellation is seen. Progress goes from 1 to 5, then 5..50 while estimating, then 50..99
     * while neutralizing, and finally 100.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    protected Object[] neutralizeBackground() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        ConsoleWindow.writeLine(logPrefix + "starting...");
        // The band count picks the branch below: 3 bands rescale pixels, 1 band only yields a
        // calibration value.
        numBands = ((BufferedImage) parameters[1]).getRaster().getNumBands();
        double[] calibratedValues = new double[numBands];
        pedestal = 0;
        // A null entry leaves the pedestal at 0, which reduces the formula to new = old *
        // multiplier.
        if (parameters[48] != null) {
            pedestal = (double) parameters[48];
        }
        // Float copy so that the buffer workers keep all their per-sample arithmetic in float.
        floatPedestal = (float) pedestal;
        ConsoleWindow.writeLine(logPrefix + "adaptive pedestal " + FloatRounder.round(pedestal));
        // if in Background Neutralizer mode analyse location/sky background now
        // if in Background Calibrator mode these values are already found
        if (!calibrationMode) {
            // Estimation runs on a separate executor and is polled every 100 ms instead of
            // blocking in get(). This lets this worker notice its own cancellation and pass it on
            // to the estimator.
            final String channels = TalbeVik.channelModes[1];
            final String mode = TalbeVik.estimationModes[0];
            if (isCancelled()) {
                return null;
            }
            setProgress(5);
            ConsoleWindow.writeLine(logPrefix + "analysing for location/sky background...");
            LocationScaleEstimator locationAndScaleEstimateWorker = new LocationScaleEstimator(parameters, null, channels, mode, false, -1, -1, -1, true, 32, (int[][]) null, true);
            ExecutorHub.analysisExecutor.submit(locationAndScaleEstimateWorker);
            while (!locationAndScaleEstimateWorker.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupted sleep is ignored; polling simply continues until the
                    // estimator is done or this worker is cancelled.
                    ;
                }
                if (isCancelled()) {
                    locationAndScaleEstimateWorker.cancel(true);
                    //noinspection UnusedAssignment
                    locationAndScaleEstimateWorker = null;
                    return null;
                }
                // Maps the estimator's 0..100 progress onto 5..50; for example, 60 gives 5 + 27 =
                // 32.
                setProgress((int) (5 + 0.45 * locationAndScaleEstimateWorker.getProgress()));
            }
            double[][] backgroundValuesAndRange = null;
            // Any failure of get() cancels this worker, so the isCancelled check below returns
            // null before the null result could be dereferenced.
            try {
                backgroundValuesAndRange = (double[][]) locationAndScaleEstimateWorker.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ErrorReporter.report(ex, "LokationAndScaleEstimateWorker");
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            //noinspection UnusedAssignment
            locationAndScaleEstimateWorker = null;
            if (isCancelled()) {
                return null;
            }
            ConsoleWindow.writeLine(logPrefix + "found location/sky background values...");
            // Only row 0 of the result is used, as one background value per band.
            backgroundValues = backgroundValuesAndRange[0];
            //noinspection UnusedAssignment
            backgroundValuesAndRange = null;
        }

        if (numBands == 3) {
            int height = ((BufferedImage) parameters[1]).getHeight();
            width = ((BufferedImage) parameters[1]).getWidth();
            // Computed once here and read by all workers as their clamp limit.
            maxValue = FrameAreaCalculator.calculate(parameters);
            if (isCancelled()) {
                return null;
            }
            setProgress(50);
            // The largest background value, minus the pedestal, becomes the target level. The
            // brightest band therefore gets a multiplier of exactly 1, and darker bands get larger
            // ones.
            background = findMax(backgroundValues) - pedestal;
            multipliers = new double[3];
            for (int band = 0; band < numBands; band++) {
                // Example: backgrounds {0.20, 0.25, 0.30} with pedestal 0.05 give background 0.25
                // and multipliers 1.667, 1.25 and 1.0. Each band's background then maps to (b -
                // 0.05) * m + 0.05 = 0.30, which is also the value of every calibratedValues
                // entry.
                multipliers[band] = background / (backgroundValues[band] - pedestal);
                calibratedValues[band] = background + pedestal;
            }
            floatMultipliers = new float[3];
            for (int band = 0; band < numBands; band++) {
                // These are computed separately in float and can differ from the double
                // multipliers in their last digits.
                floatMultipliers[band] = (float) background / ((float) backgroundValues[band] - floatPedestal);
            }
            if (calibrationMode) {
                if (pedestal == 0) {
                    ConsoleWindow.writeLine(logPrefix + "applying background calibration...");
                } else {
                    ConsoleWindow.writeLine(logPrefix + "applying background calibration with correction for adaptive pedestal...");
                }
            } else {
                if (pedestal == 0) {
                    ConsoleWindow.writeLine(logPrefix + "applying background neutralization...");
                } else {
                    ConsoleWindow.writeLine(logPrefix + "applying background neutralization with correction for adaptive pedestal...");
                }
            }
            ConsoleWindow.writeLine(logPrefix + "multipliers: "
                    + TalbeVik.numberFormat.format(floatMultipliers[0]) + " "
                    + TalbeVik.numberFormat.format(floatMultipliers[1]) + " "
                    + TalbeVik.numberFormat.format(floatMultipliers[2]));
            // neutralize in parallel rows blocks or in parallel pixel blocks if pixel interleaved
            final int sliceCount = TalbeVik.threadCount;
            // The fast paths write the backing array directly. They need a pixel-interleaved
            // layout, where an element's band is its index % numBands. Any other layout or data
            // type falls back to per-sample raster access split by rows.
            int dataType = ((BufferedImage) parameters[1]).getRaster().getDataBuffer().getDataType();
            boolean isPixelInterleaved = ((BufferedImage) parameters[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
            if (dataType == DataBuffer.TYPE_FLOAT && isPixelInterleaved) {
                floatBuffer = ((DataBufferFloat) ((BufferedImage) parameters[1]).getRaster().getDataBuffer()).getData();
                // Counts array elements, that is samples rather than pixels, so a slice boundary
                // may fall inside a pixel. This is harmless because each worker derives the band
                // per element.
                int numPixels = floatBuffer.length;
                int startIndex;
                // Splits the range into contiguous half-open slices, where the first remainder
                // slices are one element longer. For example, 10 elements over 4 slices give
                // [0,3), [3,6), [6,8), [8,10). With 3 elements over 4 slices the loop stops once a
                // slice reaches the end, so 3 workers are used; 0 elements give one empty slice.
                int sliceStride = numPixels / sliceCount;
                int sliceRemainder = numPixels % sliceCount;
                int[][] sliceIndices = new int[sliceCount][2];
                int processingElements = 1;
                for (int sliceIndex = 0; sliceIndex < sliceCount; sliceIndex++) {
                    if (sliceIndex == 0) {
                        startIndex = 0;
                        sliceIndices[sliceIndex][0] = startIndex;
                    } else {
                        sliceIndices[sliceIndex][0] = sliceIndices[sliceIndex - 1][1];
                    }
                    if (sliceRemainder > 0) {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride + 1;
                        sliceRemainder--; // decrease remainder by 1
                    } else {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride;
                    }
                    if (sliceIndices[sliceIndex][1] == numPixels) {
                        processingElements = sliceIndex + 1; // number of workers needed for the current image
                        break;
                    }
                }
                // multi-core neutralize float buffer of source image in parallel slices
                NeutralizeFloatBufferWorker[] neutralizeFloatBufferWorker = new NeutralizeFloatBufferWorker[sliceCount];
                // The array is sized to sliceCount, but only the first processingElements entries
                // are filled; the cancel loops skip the null tail.
                for (int workerIndex = 0; workerIndex < processingElements; workerIndex++) {
                    neutralizeFloatBufferWorker[workerIndex] = new NeutralizeFloatBufferWorker(this, sliceIndices[workerIndex][0], sliceIndices[workerIndex][1]);
                    TalbeVik.workerPool.submit(neutralizeFloatBufferWorker[workerIndex]);
                }
                // Workers are joined in index order and each is polled every 1 ms. Only the first
                // worker's progress is shown, mapped to 50..99.
                for (int i = 0; i < processingElements; i++) {
                    while (!neutralizeFloatBufferWorker[i].isDone()) {
                        // wait 1 ms until processor element is finished
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            // An interrupt while waiting cancels every unfinished worker and
                            // returns null at once, without marking this worker cancelled.
                            if (neutralizeFloatBufferWorker != null) {
                                for (int j = 0; j < sliceCount; j++) {
                                    if (neutralizeFloatBufferWorker[j] != null) {
                                        if (!neutralizeFloatBufferWorker[j].isDone()) {
                                            neutralizeFloatBufferWorker[j].cancel(true); // cancel processing element of correct index
                                        }
                                        //noinspection UnusedAssignment
                                        neutralizeFloatBufferWorker[j] = null;
                                    }
                                }
                                //noinspection UnusedAssignment
                                neutralizeFloatBufferWorker = null; // release workers
                            }
                            return null;
                        }
                        if (i == 0) {
                            // show progress only for first worker
                            setProgress((int) (50 + 0.49 * neutralizeFloatBufferWorker[i].getProgress()));
                        }
                    }
                    // get() rethrows a worker's failure. Any failure or cancellation cancels this
                    // worker, and the check below then cancels the remaining workers before
                    // returning null.
                    try {
                        neutralizeFloatBufferWorker[i].get();
                        neutralizeFloatBufferWorker[i] = null;
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorReporter.report(ex, "NormalizeFloatBufferImageWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        if (neutralizeFloatBufferWorker != null) {
                            for (int j = 0; j < sliceCount; j++) {
                                if (neutralizeFloatBufferWorker[j] != null) {
                                    if (!neutralizeFloatBufferWorker[j].isDone()) {
                                        neutralizeFloatBufferWorker[j].cancel(true); // cancel processing element of correct index
                                    }
                                    //noinspection UnusedAssignment
                                    neutralizeFloatBufferWorker[j] = null;
                                }
                            }
                            //noinspection UnusedAssignment
                            neutralizeFloatBufferWorker = null; // release workers
                        }
                        return null;
                    }
                }
                //noinspection UnusedAssignment
                neutralizeFloatBufferWorker = null;
                //noinspection UnusedAssignment
                floatBuffer = null;
            } else if ((dataType == DataBuffer.TYPE_SHORT || dataType == DataBuffer.TYPE_USHORT) && isPixelInterleaved) {
                int startIndex;
                // Signed and unsigned 16-bit buffers both go to the same worker, which reads every
                // element as unsigned, 0..65535.
                if (dataType == DataBuffer.TYPE_USHORT) {
                    shortBuffer = ((DataBufferUShort) ((BufferedImage) parameters[1]).getRaster().getDataBuffer()).getData();
                } else {
                    shortBuffer = ((DataBufferShort) ((BufferedImage) parameters[1]).getRaster().getDataBuffer()).getData();
                }
                int numPixels = shortBuffer.length; // width * height, channels interleaved
                int sliceStride = numPixels / sliceCount;
                int sliceRemainder = numPixels % sliceCount;
                int[][] sliceIndices = new int[sliceCount][2];
                int processingElements = 1;
                for (int sliceIndex = 0; sliceIndex < sliceCount; sliceIndex++) {
                    if (sliceIndex == 0) {
                        startIndex = 0;
                        sliceIndices[sliceIndex][0] = startIndex;
                    } else {
                        sliceIndices[sliceIndex][0] = sliceIndices[sliceIndex - 1][1];
                    }
                    if (sliceRemainder > 0) {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride + 1;
                        sliceRemainder--; // decrease remainder by 1
                    } else {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride;
                    }
                    if (sliceIndices[sliceIndex][1] == numPixels) {
                        processingElements = sliceIndex + 1; // number of workers needed for the current image
                        break;
                    }
                }
                // multi-core neutralize short buffer of source image in parallel slices
                NeutralizeShortBufferWorker[] neutralizeShortBufferWorker = new NeutralizeShortBufferWorker[sliceCount];
                // Submitting, waiting and cancelling work exactly as in the float path, only with
                // the 16-bit worker.
                for (int workerIndex = 0; workerIndex < processingElements; workerIndex++) {
                    neutralizeShortBufferWorker[workerIndex] = new NeutralizeShortBufferWorker(this, sliceIndices[workerIndex][0], sliceIndices[workerIndex][1]);
                    TalbeVik.workerPool.submit(neutralizeShortBufferWorker[workerIndex]);
                }
                for (int i = 0; i < processingElements; i++) {
                    while (!neutralizeShortBufferWorker[i].isDone()) {
                        // wait 1 ms until processor element is finished
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            if (neutralizeShortBufferWorker != null) {
                                for (int j = 0; j < sliceCount; j++) {
                                    if (neutralizeShortBufferWorker[j] != null) {
                                        if (!neutralizeShortBufferWorker[j].isDone()) {
                                            neutralizeShortBufferWorker[j].cancel(true); // cancel processing element of correct index
                                        }
                                        //noinspection UnusedAssignment
                                        neutralizeShortBufferWorker[j] = null;
                                    }
                                }
                                //noinspection UnusedAssignment
                                neutralizeShortBufferWorker = null; // release workers
                            }
                            return null;
                        }
                        if (i == 0) {
                            // show progress only for first worker
                            setProgress((int) (50 + 0.49 * neutralizeShortBufferWorker[i].getProgress()));
                        }
                    }
                    try {
                        neutralizeShortBufferWorker[i].get();
                        neutralizeShortBufferWorker[i] = null;
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorReporter.report(ex, "NormalizeFloatBufferImageWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        if (neutralizeShortBufferWorker != null) {
                            for (int j = 0; j < sliceCount; j++) {
                                if (neutralizeShortBufferWorker[j] != null) {
                                    if (!neutralizeShortBufferWorker[j].isDone()) {
                                        neutralizeShortBufferWorker[j].cancel(true); // cancel processing element of correct index
                                    }
                                    //noinspection UnusedAssignment
                                    neutralizeShortBufferWorker[j] = null;
                                }
                            }
                            //noinspection UnusedAssignment
                            neutralizeShortBufferWorker = null; // release workers
                        }
                        return null;
                    }
                }
                //noinspection UnusedAssignment
                neutralizeShortBufferWorker = null;
                //noinspection UnusedAssignment
                shortBuffer = null;
            } else {
                // slice images in parallel rows
                int sliceStride = height / sliceCount;
                // Same split as the buffer paths, but over rows; for example, height 5 with 2
                // slices gives rows [0,3) and [3,5).
                int sliceRemainder = height % sliceCount;
                int[][] sliceIndices = new int[sliceCount][2];
                int processingElements = 1;
                for (int sliceIndex = 0; sliceIndex < sliceCount; sliceIndex++) {
                    if (sliceIndex == 0) {
                        sliceIndices[sliceIndex][0] = 0;
                    } else {
                        sliceIndices[sliceIndex][0] = sliceIndices[sliceIndex - 1][1];
                    }
                    if (sliceRemainder > 0) {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride + 1;
                        sliceRemainder--; // decrease remainder by 1
                    } else {
                        sliceIndices[sliceIndex][1] = sliceIndices[sliceIndex][0] + sliceStride;
                    }
                    if (sliceIndices[sliceIndex][1] == height) {
                        processingElements = sliceIndex + 1; // number of workers needed for the current image
                        break;
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                setProgress(55);
                // Unlike the buffer paths, this array is sized exactly to processingElements, so
                // every entry holds a live worker.
                NeutralizeInBlockWorker[] neutralizeInBlockWorker = new NeutralizeInBlockWorker[processingElements];
                for (int workerIndex = 0; workerIndex < processingElements; workerIndex++) {
                    neutralizeInBlockWorker[workerIndex] = new NeutralizeInBlockWorker(this, sliceIndices[workerIndex][0], sliceIndices[workerIndex][1]);
                    TalbeVik.workerPool.submit(neutralizeInBlockWorker[workerIndex]);
                }
                for (int i = 0; i < processingElements; i++) {
                    while (!neutralizeInBlockWorker[i].isDone()) {
                        // wait 100 ms until processor element is finished
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // Here an interrupt is ignored, and only this worker's own
                            // cancellation ends the wait.
                            ;
                        }
                        if (isCancelled()) {
                            for (int workerIndex = 0; workerIndex < neutralizeInBlockWorker.length; workerIndex++) {
                                if (neutralizeInBlockWorker[workerIndex] != null && !neutralizeInBlockWorker[workerIndex].isDone()) {
                                    neutralizeInBlockWorker[workerIndex].cancel(true);
                                }
                                neutralizeInBlockWorker[workerIndex] = null;
                            }
                            //noinspection UnusedAssignment
                            neutralizeInBlockWorker = null;
                            return null;
                        }
                        // show progress only for first worker
                        if (i == 0) {
                            setProgress((int) (50 + 0.49 * neutralizeInBlockWorker[i].getProgress()));
                        }
                    }
                    // A failure only marks this worker cancelled, and the loop then moves on. If
                    // the next worker is still running, its wait sees the cancellation and cancels
                    // all workers; otherwise the check after the loop returns null.
                    try {
                        // do this after the worker has finished
                        neutralizeInBlockWorker[i].get();
                        neutralizeInBlockWorker[i] = null;
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorReporter.report(ex, "NeutralizeInBlockWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                }
                //noinspection UnusedAssignment
                neutralizeInBlockWorker = null;
                //noinspection UnusedAssignment
                backgroundValues = null;
                //noinspection UnusedAssignment
                sliceIndices = null;
                if (isCancelled()) {
                    return null;
                }
            }
        } else if (numBands == 1) {
            // single-channel image: only the background value is determined
            background = findMax(backgroundValues) - pedestal;
            // Pixels of a one-band image are left unchanged, and the calibrated value equals that
            // band's own background. For band counts other than 1 or 3, neither branch runs, so
            // calibratedValues stays all zeros.
            calibratedValues[0] = background + pedestal;
        }
        // Only calibration mode writes the per-band levels back into the shared array;
        // neutralization mode leaves index 28 untouched.
        if (calibrationMode) {
            ConsoleWindow.writeLine(logPrefix + "saving calibrated background values in metadata...");
            // save the calibration values in metadata
            parameters[28] = calibratedValues;
        }
        //noinspection UnusedAssignment
        calibratedValues = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        ConsoleWindow.writeLine(logPrefix + "finished successfully...");
        // Returns the same array that was passed to the constructor.
        return parameters;
    }

    /**
     * Runs after doInBackground has ended. get() surfaces any exception thrown there so it can be
     * reported, while interruption and cancellation are ignored. The field references are then
     * dropped; this does not affect the array already held as the result.
     */
    @Override
    public void done() {
        try {
            Object result = get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "BackgroundNeutralizerWorker");
        } catch (CancellationException ex) {
        }
        //noinspection UnusedAssignment
        parameters = null;
        //noinspection UnusedAssignment
        backgroundValues = null;
        //noinspection UnusedAssignment
        multipliers = null;
    }

    /**
     * Limits a sample to [0, maxSample]; for example, with max 1.0, 1.2 gives 1.0 and -0.1 gives
     * 0. NaN passes through unchanged because both comparisons are false.
     */
    static double clampDouble(double sample, double maxSample) {
        if (sample > maxSample) {
            sample = maxSample;
        } else if (sample < 0d) {
            sample = 0d;
        }
        return sample;
    }

    /**
     * Float variant used by both buffer workers; the float sample is compared against the double
     * bound.
     */
    static float clampFloat(float sample, double maxSample) {
        if (sample > maxSample) {
            sample = (float) maxSample;
        } else if (sample < 0f) {
            sample = 0f;
        }
        return sample;
    }

    /**
     * Linear scan for the largest entry. It needs at least one element, since index 0 is read
     * unconditionally, and NaN entries are never chosen after the first position.
     */
    private static double findMax(double[] parameters) {
        int numParameters = parameters.length;
        double maxParam = parameters[0];
        for (int i = 1; i < numParameters; i++) {
            if (parameters[i] > maxParam) {
                maxParam = parameters[i];
            }
        }
        return maxParam;
    }

    /**
     * Whatever this returns is what done() and other get() callers receive.
     */
    @Override
    protected Object doInBackground() {
        return neutralizeBackground();
    }
}
