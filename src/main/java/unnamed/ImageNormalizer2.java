/*
 * A SwingWorker that normalizes image samples against per-index reference arrays and spreads the
 * work over pooled workers. The constructor takes either an image array, whose element 1 is read
 * as a BufferedImage, or a bare float buffer with its width and height. normalize may first
 * convert the image, then derives coefficient arrays from processingData and splits the buffer or
 * the rows into ranges. It submits one worker per range, each given this instance, and polls them
 * while reporting progress; on cancellation or failure it cancels the rest and returns null. done
 * reports errors and drops every array, and the static helpers map one sample through a formula
 * clamped to [0, limit].
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageNormalizer2 extends SwingWorker {
    /**
     * Image array whose element 1 must be a BufferedImage; it is null in buffer mode, where the
     * constructor reads width and height from its arguments instead.
     */
    Object[] fitsImg;
    String normalizationMode;
    boolean processRefs;
    /**
     * Six rows read from refs[refIndex][0]. normalize reads them as 0 refB, 1 offsets, 2 refA, 3
     * weights, 4 lowLimits and 5 highLimits; row 2's length sets pixelCount, so the other rows
     * must be at least that long.
     */
    private double[][] processingData;
    /**
     * Taken from the constructor only in buffer mode; in image mode normalize overwrites it with
     * FrameAreaCalculator.calculate on the image.
     */
    double globalRef;
    private boolean isCfa;
    String cfaPattern;
    private int imageHeight;
    int imageWidth;
    /**
     * Length of every per-index coefficient array, taken from processingData row 2.
     */
    int pixelCount;
    private double normFactor;
    double[] refA;
    double[] refB;
    private double[] weights;
    private double[] offsets;
    /**
     * deltaA holds refA minus highLimits and deltaB holds refB minus lowLimits, one entry per
     * index; both feed the scale and shift coefficients.
     */
    private double[] deltaA;
    private double[] deltaB;
    double[] lowLimits;
    double[] highLimits;
    /**
     * Float coefficients, filled for the float image, CFA and plain buffer paths; the out arrays
     * below hold the same formulas in double for the other BufferedImage layouts.
     */
    float[] ratioA;
    float[] ratioB;
    float[] scaleC;
    float[] scaleD;
    float[] shiftE;
    float[] shiftF;
    double[] outA;
    double[] outB;
    double[] outC;
    double[] outD;
    double[] outE;
    double[] outF;
    /**
     * Sample array for the element-range and CFA paths. In the float image path it is set to
     * DataBufferFloat.getData, which is the raster's backing array and not a copy.
     */
    float[] channelBuffer;

    public ImageNormalizer2(Object[] imgData, Object[][] refs, int refIndex, String sourceName,
                               boolean processRefs, boolean isCfa, String processName,
                               float[] channelBuffer, int width, int height, double globalRef) {
        this.fitsImg = imgData;
        this.normalizationMode = sourceName;
        this.processRefs = processRefs;

        // refs may be null or hold a null entry; processingData then stays null.
        if (refs != null && refs[refIndex][0] != null) {
            this.processingData = (double[][])refs[refIndex][0];

            // A row 0 with a single value turns processRefs off even when the caller asked for it.
            if (this.processingData[0].length == 1) {
                this.processRefs = false;
            }
        }

        this.isCfa = isCfa;
        this.cfaPattern = processName;
        this.channelBuffer = channelBuffer;

        // Buffer mode applies only when there is no image and a buffer is given; in every other
        // case element 1 is cast to BufferedImage for the size, and the width, height and
        // globalRef arguments go unused.
        if (this.fitsImg == null && this.channelBuffer != null) {
            this.imageWidth = width;
            this.imageHeight = height;
            this.globalRef = globalRef;
        } else {
            this.imageHeight = ((BufferedImage)this.fitsImg[1]).getHeight();
            this.imageWidth = ((BufferedImage)this.fitsImg[1]).getWidth();
        }
    }

    /**
     * Returns fitsImg for image input, a one-element array holding channelBuffer for buffer input,
     * and null when cancelled or interrupted. Progress moves 1, 5, then up to 25 during
     * conversion, 25, then 25 to 95 following the first worker, and finally 100.
     */
    protected Object[] normalize() {
        if (this.isCancelled()) {
            return null;
        }

        setProgress(1);
        // Read once; sets how many ranges the work is cut into and the size of each workers array.
        int numThreads = TalbeVik.threadCount;
        if (this.isCancelled()) {
            return null;
        }

        setProgress(5);

        ObjectConverterWorker wImg;
        if (this.fitsImg != null)  {
            // Conversion runs only when element 24 equals the first entry of TalbeVik.imageTypes;
            // the null check comes first because equals is called on the element.
            if (this.fitsImg[24] != null && this.fitsImg[24].equals(TalbeVik.imageTypes[0])) {
                wImg = new ObjectConverterWorker(this.fitsImg, 4, 1.0D, true, true);
                ExecutorHub.executor.submit(wImg);

                // Polls every 5 ms instead of blocking in get, so that this worker's cancellation
                // can stop the converter and its 0 to 100 progress can be mapped onto 5 to 25,
                // e.g. 50 gives 50 × 0.2 + 5 = 15.
                while (!wImg.isDone()) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                    }

                    if (this.isCancelled()) {
                        wImg.cancel(true);
                        wImg = null;
                        return null;
                    }

                    this.setProgress((int)((double)wImg.getProgress() * 0.2D + 5.0D));
                }

                try {
                    // The converted array replaces fitsImg. Any failure cancels this worker, and
                    // the isCancelled check after the globalRef step then returns null.
                    this.fitsImg = (Object[])wImg.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, "ImageObjectConverterWorker");
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }

                wImg = null;
            }

            this.globalRef = FrameAreaCalculator.calculate(this.fitsImg);
        }

        if (this.isCancelled()) {
            return null;
        } else {
            setProgress(25);

            // From here processingData must be non-null; each row is used directly, with no copy
            // made.
            this.pixelCount = processingData[2].length;
            this.refA = processingData[2];
            this.refB = processingData[0];
            this.weights = processingData[3];
            this.offsets = processingData[1];
            this.lowLimits = processingData[4];
            this.highLimits = processingData[5];
            this.deltaA = new double[this.pixelCount];
            this.deltaB = new double[this.pixelCount];

            // Example: refA 10 with highLimits 4 gives deltaA 6, and refB 8 with lowLimits 2 gives
            // deltaB 6.
            for (int i = 0; i < this.pixelCount; i++) {
                this.deltaA[i] = this.refA[i] - this.highLimits[i];
                this.deltaB[i] = this.refB[i] - this.lowLimits[i];
            }

            // One value aggregated over all deltaB entries; every scaleC and scaleD entry divides
            // this same factor.
            this.normFactor = FrameAreaCalculator.aggregate(this.deltaB);

            int k;
            if (this.fitsImg != null) {
                // Data type 4 is DataBuffer.TYPE_FLOAT. Only a float, pixel-interleaved raster has
                // its raw array handed to element-range workers; any other layout goes to
                // row-range workers that use the double coefficients.
                int dataType = ((BufferedImage)this.fitsImg[1]).getRaster().getDataBuffer().getDataType();
                boolean interleaved = ((BufferedImage)this.fitsImg[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
                if (dataType == 4 && interleaved) {
                    this.ratioA = new float[this.pixelCount];
                    this.ratioB = new float[this.pixelCount];
                    this.scaleC = new float[this.pixelCount];
                    this.scaleD = new float[this.pixelCount];
                    this.shiftE = new float[this.pixelCount];
                    this.shiftF = new float[this.pixelCount];

                    // Example: offsets 3 and weights 2 give ratioA 1.5; deltaB 6 and deltaA 3 give
                    // shiftE 2, so ratioB is 0.75; normFactor 12 gives scaleC 2 and scaleD 4; refA
                    // 10 and refB 8 give shiftF −2. ratioB divides the float-rounded ratioA and
                    // shiftE, so both must be set before it.
                    for (k = 0; k < this.pixelCount; k++) {
                        this.ratioA[k] = (float)(this.offsets[k] / this.weights[k]);
                        this.scaleC[k] = (float)(this.normFactor / this.deltaB[k]);
                        this.scaleD[k] = (float)(this.normFactor / this.deltaA[k]);
                        this.shiftE[k] = (float)(this.deltaB[k] / this.deltaA[k]);
                        this.shiftF[k] = (float)(-this.refA[k] + this.refB[k]);
                        this.ratioB[k] = this.ratioA[k] / this.shiftE[k];
                    }

                    this.channelBuffer = ((DataBufferFloat)((BufferedImage)this.fitsImg[1]).getRaster().getDataBuffer()).getData();
                    int length = this.channelBuffer.length;
                    // The first remainder ranges get one extra element. Example: length 10 with 4
                    // threads gives chunk 2 and remainder 2, so the ranges are [0,3), [3,6), [6,8)
                    // and [8,10).
                    int chunk = length / numThreads;
                    int remainder = length % numThreads;
                    int[][] bounds = new int[numThreads][2];
                    int segments = 1;

                    for (int n = 0; n < numThreads; n++) {
                        if (n == 0) {
                            bounds[n][0] = 0;
                        } else {
                            bounds[n][0] = bounds[n - 1][1];
                        }

                        if (remainder > 0) {
                            bounds[n][1] = bounds[n][0] + chunk + 1;
                            remainder--;
                        } else {
                            bounds[n][1] = bounds[n][0] + chunk;
                        }

                        // Stops when a range reaches the end, so fewer ranges than threads are
                        // made when elements are scarce. Example: length 2 with 4 threads gives
                        // [0,1) and [1,2), so segments is 2. Length 0 gives one empty range.
                        if (bounds[n][1] == length) {
                            segments = n + 1;
                            break;
                        }
                    }

                    // Sized to numThreads, but only the first segments slots are filled; the
                    // cleanup loops skip null slots.
                    NormalizeImageWorker[] workers = new NormalizeImageWorker[numThreads];

                    for (int segment = 0; segment < segments; segment++) {
                        workers[segment] = new NormalizeImageWorker(this, bounds[segment][0], bounds[segment][1]);
                        TalbeVik.workerPool.submit(workers[segment]);
                    }

                    // Waits on the ranges in order. Only range 0 drives progress, mapped from 0 to
                    // 100 onto 25 to 95, e.g. 40 gives 53.
                    for (int segment = 0; segment < segments; segment++) {
                        while (!workers[segment].isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                // An interrupted sleep cancels every unfinished worker and returns
                                // null without cancelling this worker.
                                if (workers != null) {
                                    for (k = 0; k < numThreads; k++) {
                                        if (workers[k] != null) {
                                            if (!workers[k].isDone()) {
                                                workers[k].cancel(true);
                                            }

                                            workers[k] = null;
                                        }
                                    }

                                    workers = null;
                                }

                                return null;
                            }

                            if (segment == 0) {
                                this.setProgress((int)((double)workers[segment].getProgress() * 0.7D + 25.0D));
                            }
                        }

                        // get rethrows a worker's failure. Any failure cancels this worker, and
                        // the check below then cancels the remaining ranges.
                        try {
                            workers[segment].get();
                            workers[segment] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "NormalizeFloatBufferImageWorker");
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }

                        if (this.isCancelled()) {
                            if (workers != null) {
                                for (k = 0; k < numThreads; k++) {
                                    if (workers[k] != null) {
                                        if (!workers[k].isDone()) {
                                            workers[k].cancel(true);
                                        }

                                        workers[k] = null;
                                    }
                                }

                                workers = null;
                            }

                            return null;
                        }
                    }

                    // The image keeps the normalized data, so only local references and the buffer
                    // field are cleared here.
                    workers = null;
                    bounds = (int[][])null;
                    this.channelBuffer = null;
                    this.setProgress(100);
                } else {
                    // Double-precision coefficients with the same formulas as the float arrays,
                    // for rasters that are not float and pixel-interleaved.
                    this.outA = new double[this.pixelCount];
                    this.outB = new double[this.pixelCount];
                    this.outC = new double[this.pixelCount];
                    this.outD = new double[this.pixelCount];
                    this.outE = new double[this.pixelCount];
                    this.outF = new double[this.pixelCount];

                    for (k = 0; k < this.pixelCount; k++) {
                        this.outA[k] = this.offsets[k] / this.weights[k];
                        this.outC[k] = this.normFactor / this.deltaB[k];
                        this.outD[k] = this.normFactor / this.deltaA[k];
                        this.outE[k] = this.deltaB[k] / this.deltaA[k];
                        this.outF[k] = -this.refA[k] + this.refB[k];
                        this.outB[k] = this.outA[k] / this.outE[k];
                    }

                    // Splits rows instead of elements, the same way: e.g. height 7 with 3 threads
                    // gives [0,3), [3,5) and [5,7).
                    int chunk = this.imageHeight / numThreads;
                    int remainder = this.imageHeight % numThreads;
                    int[][] bounds = new int[numThreads][2];
                    int segments = 1;

                    for (int n = 0; n < numThreads; n++) {
                        if (n == 0) {
                            bounds[n][0] = 0;
                        } else {
                            bounds[n][0] = bounds[n - 1][1];
                        }

                        if (remainder > 0) {
                            bounds[n][1] = bounds[n][0] + chunk + 1;
                            remainder--;
                        } else {
                            bounds[n][1] = bounds[n][0] + chunk;
                        }

                        if (bounds[n][1] == this.imageHeight) {
                            segments = n + 1;
                            break;
                        }
                    }

                    NormalizeBufferedImageWorker[] workers = new NormalizeBufferedImageWorker[numThreads];

                    for (int segment = 0; segment < segments; segment++) {
                        // Each of these workers receives a row range rather than an element range.
                        workers[segment] = new NormalizeBufferedImageWorker(this, bounds[segment][0], bounds[segment][1]);
                        TalbeVik.workerPool.submit(workers[segment]);
                    }

                    for (int segment = 0; segment < segments; segment++) {
                        while (!workers[segment].isDone()) {
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e) {
                                if (workers != null) {
                                    for (k = 0; k < numThreads; k++) {
                                        if (workers[k] != null) {
                                            if (!workers[k].isDone()) {
                                                workers[k].cancel(true);
                                            }

                                            workers[k] = null;
                                        }
                                    }

                                    workers = null;
                                }

                                return null;
                            }

                            if (segment == 0) {
                                this.setProgress((int)((double)workers[segment].getProgress() * 0.7D + 25.0D));
                            }
                        }

                        try {
                            workers[segment].get();
                            workers[segment] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "NormalizeBufferedImageWorker");
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }

                        if (this.isCancelled()) {
                            if (workers != null) {
                                for (k = 0; k < numThreads; k++) {
                                    if (workers[k] != null) {
                                        if (!workers[k].isDone()) {
                                            workers[k].cancel(true);
                                        }

                                        workers[k] = null;
                                    }
                                }

                                workers = null;
                            }

                            return null;
                        }
                    }

                    workers = null;
                    bounds = (int[][])null;
                    // Checked again because a failure in the last range returns before this point,
                    // and this catches a cancel that arrives after the loop ends.
                    if (this.isCancelled()) {
                        return null;
                    }

                    this.setProgress(100);
                }

                return this.fitsImg;
            } else if (this.isCfa) {
                this.ratioA = new float[this.pixelCount];
                this.ratioB = new float[this.pixelCount];
                this.scaleC = new float[this.pixelCount];
                this.scaleD = new float[this.pixelCount];
                this.shiftE = new float[this.pixelCount];
                this.shiftF = new float[this.pixelCount];

                for (k = 0; k < this.pixelCount; k++) {
                    this.ratioA[k] = (float)(this.offsets[k] / this.weights[k]);
                    this.scaleC[k] = (float)(this.normFactor / this.deltaB[k]);
                    this.scaleD[k] = (float)(this.normFactor / this.deltaA[k]);
                    this.shiftE[k] = (float)(this.deltaB[k] / this.deltaA[k]);
                    this.shiftF[k] = (float)(-this.refA[k] + this.refB[k]);
                    this.ratioB[k] = this.ratioA[k] / this.shiftE[k];
                }

                // rows per thread, rounded up to an even count
                int chunk = this.imageHeight / numThreads + 1;
                // Example: height 99 with 4 threads gives 24 + 1 = 25, which is odd and becomes
                // 26, so every range starts on an even row.
                if ((chunk & 1) == 1) {
                    ++chunk;
                }

                int[][] bounds = new int[numThreads][2];

                int n;
                for (n = 0; n < numThreads; n++) {
                    // Every thread gets a range of chunk rows. With height 99 the ranges are
                    // [0,26), [26,52), [52,78) and [78,104); the workers also receive the image
                    // width and height.
                    bounds[n][0] = n * chunk;
                    bounds[n][1] = n * chunk + chunk;
                }

                NormalizeCfaWorker[] workers = new NormalizeCfaWorker[numThreads];

                // Unlike the element splits, all numThreads workers are created and submitted
                // here.
                for (k = 0; k < numThreads; k++) {
                    workers[k] = new NormalizeCfaWorker(this, bounds[k][0], bounds[k][1], this.imageWidth, this.imageHeight);
                    TalbeVik.workerPool.submit(workers[k]);
                }

                for (n = 0; n < numThreads; n++) {
                    while (!workers[n].isDone()) {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            if (workers != null) {
                                for (k = 0; k < numThreads; k++) {
                                    if (workers[k] != null) {
                                        if (!workers[k].isDone()) {
                                            workers[k].cancel(true);
                                        }

                                        workers[k] = null;
                                    }
                                }

                                workers = null;
                            }

                            return null;
                        }

                        if (n == 0) {
                            this.setProgress((int)((double)workers[n].getProgress() * 0.7D + 25.0D));
                        }
                    }

                    try {
                        workers[n].get();
                        workers[n] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "NormalizeCFAChannel");
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }

                    if (this.isCancelled()) {
                        if (workers != null) {
                            for (k = 0; k < numThreads; k++) {
                                if (workers[k] != null) {
                                    if (!workers[k].isDone()) {
                                        workers[k].cancel(true);
                                    }

                                    workers[k] = null;
                                }
                            }

                            workers = null;
                        }

                        return null;
                    }
                }

                workers = null;
                bounds = (int[][])null;
                if (this.isCancelled()) {
                    return null;
                } else {
                    this.setProgress(100);
                    // The caller's buffer is returned, wrapped in a one-element array.
                    Object[] result = new Object[]{this.channelBuffer};
                    return result;
                }
            } else {
                // Plain buffer without CFA: coefficients and the element split match the float
                // image path.
                this.ratioA = new float[this.pixelCount];
                this.ratioB = new float[this.pixelCount];
                this.scaleC = new float[this.pixelCount];
                this.scaleD = new float[this.pixelCount];
                this.shiftE = new float[this.pixelCount];
                this.shiftF = new float[this.pixelCount];

                for (k = 0; k < this.pixelCount; k++) {
                    this.ratioA[k] = (float)(this.offsets[k] / this.weights[k]);
                    this.scaleC[k] = (float)(this.normFactor / this.deltaB[k]);
                    this.scaleD[k] = (float)(this.normFactor / this.deltaA[k]);
                    this.shiftE[k] = (float)(this.deltaB[k] / this.deltaA[k]);
                    this.shiftF[k] = (float)(-this.refA[k] + this.refB[k]);
                    this.ratioB[k] = this.ratioA[k] / this.shiftE[k];
                }

                // channelBuffer is the caller's array here and must be non-null.
                int length = this.channelBuffer.length;
                int chunk = length / numThreads;
                int remainder = length % numThreads;
                int[][] bounds = new int[numThreads][2];
                int segments = 1;

                for (int n = 0; n < numThreads; n++) {
                    if (n == 0) {
                        bounds[n][0] = 0;
                    } else {
                        bounds[n][0] = bounds[n - 1][1];
                    }

                    if (remainder > 0) {
                        bounds[n][1] = bounds[n][0] + chunk + 1;
                        remainder--;
                    } else {
                        bounds[n][1] = bounds[n][0] + chunk;
                    }

                    if (bounds[n][1] == length) {
                        segments = n + 1;
                        break;
                    }
                }

                ChannelNormalizeWorker[] workers = new ChannelNormalizeWorker[numThreads];

                for (int segment = 0; segment < segments; segment++) {
                    workers[segment] = new ChannelNormalizeWorker(this, bounds[segment][0], bounds[segment][1]);
                    TalbeVik.workerPool.submit(workers[segment]);
                }

                for (int segment = 0; segment < segments; segment++) {
                    while (!workers[segment].isDone()) {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            if (workers != null) {
                                for (k = 0; k < numThreads; k++) {
                                    if (workers[k] != null) {
                                        if (!workers[k].isDone()) {
                                            workers[k].cancel(true);
                                        }

                                        workers[k] = null;
                                    }
                                }

                                workers = null;
                            }

                            return null;
                        }

                        if (segment == 0) {
                            this.setProgress((int)((double)workers[segment].getProgress() * 0.7D + 25.0D));
                        }
                    }

                    try {
                        workers[segment].get();
                        workers[segment] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "NormalizeChannel");
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }

                    if (this.isCancelled()) {
                        if (workers != null) {
                            for (k = 0; k < numThreads; k++) {
                                if (workers[k] != null) {
                                    if (!workers[k].isDone()) {
                                        workers[k].cancel(true);
                                    }

                                    workers[k] = null;
                                }
                            }

                            workers = null;
                        }

                        return null;
                    }
                }

                workers = null;
                bounds = (int[][])null;
                // A final check, so a cancel that lands after the last worker finishes still
                // yields null instead of the buffer.
                if (this.isCancelled()) {
                    return null;
                } else {
                    this.setProgress(100);
                    Object[] result = new Object[]{this.channelBuffer};
                    return result;
                }
            }
        }
    }

    /**
     * SwingWorker runs a worker only once, so clearing the fields after get cannot affect a later
     * run. Clearing fitsImg also leaves the value already returned by get untouched.
     */
    @Override
    public void done() {
        try {
            // get rethrows what normalize threw; only ExecutionException is reported, while
            // cancellation and interruption are ignored.
            this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "ImageNormalizer");
        } catch (CancellationException e) {
        }

        this.fitsImg = null;
        this.normalizationMode = null;
        this.processingData = (double[][])null;
        this.channelBuffer = null;
        this.cfaPattern = null;
        this.lowLimits = null;
        this.highLimits = null;
        this.refA = null;
        this.refB = null;
        this.weights = null;
        this.offsets = null;
        this.deltaA = null;
        this.deltaB = null;
        this.ratioA = null;
        this.ratioB = null;
        this.scaleC = null;
        this.scaleD = null;
        this.shiftE = null;
        this.shiftF = null;
        this.outA = null;
        this.outB = null;
        this.outC = null;
        this.outD = null;
        this.outE = null;
        this.outF = null;
    }

    // Clamps value to the range [0, limit].
    private static float clampFloat(float value, double limit) {
        if ((double)value > limit) {
            value = (float)limit;
        }

        if (value < 0.0F) {
            value = 0.0F;
        }

        return value;
    }

    /**
     * A non-positive base returns 0 without the clamp, so zero samples stay 0. Example: base 9,
     * add 3, limit 10 gives 10; base 5, add −7 gives −2, clamped to 0.
     */
    static float addClamp(float base, float add, double limit) {
        if (base <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat(base + add, limit);
            return v;
        }
    }

    /**
     * Shifts by offset, then scales about center. Example: in 6, offset 2, center 4, scale 0.5
     * gives (6 + 2 − 4) × 0.5 + 4 = 6.
     */
    static float offsetScaleClamp(float in, float offset, float scale, double limit, float center) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((in + offset - center) * scale + center, limit);
            return v;
        }
    }

    /**
     * Example: in 10, offset 2, scale 3, bias 1 gives 25; with limit 20 the result is 20.
     */
    static float affineClamp(float in, float scale, double limit, float offset, float bias) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((in - offset) * scale + bias, limit);
            return v;
        }
    }

    /**
     * Same formula and parameter order as affineClamp, so it gives the same result for the same
     * arguments.
     */
    static float affineClampAlt(float in, float scale, double limit, float offset, float bias) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((in - offset) * scale + bias, limit);
            return v;
        }
    }

    /**
     * Applies two scale factors in sequence. Example: in 5, offset 1, s1 2, s2 0.5, bias 3 gives 4
     * × 2 × 0.5 + 3 = 7.
     */
    static float scaledAffineClamp(float in, float s1, float s2, double limit, float offset, float bias) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((in - offset) * s1 * s2 + bias, limit);
            return v;
        }
    }

    /**
     * Same shape as affineClamp, but the scale comes first and the limit last: a × (in − b) + c.
     */
    static float lerpClamp(float in, float a, float b, float c, double limit) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat(a * (in - b) + c, limit);
            return v;
        }
    }

    /**
     * First maps in to scale × (in − a) + b, then scales that about bias by c. Example: in 4,
     * scale 2, a 1, b 3 gives 9; with c 0.5 and bias 1 the result is 8 × 0.5 + 1 = 5.
     */
    static float nestedLerpClamp(float in, float scale, float a, float b, float c, double limit, float bias) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((scale * (in - a) + b - bias) * c + bias, limit);
            return v;
        }
    }

    /**
     * Scales in about s3 by s2, subtracts bias, multiplies by s1 and adds b. Example: in 5, s2 2,
     * s3 1 gives 9; with bias 1, s1 0.5 and b 2 the result is 6.
     */
    static float nestedAffineClamp(float in, float s1, float s2, float s3, double limit, float bias, float b) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((s2 * (in - s3) + s3 - bias) * s1 + b, limit);
            return v;
        }
    }

    /**
     * Like nestedAffineClamp, with pivot s4 and an extra factor s3 after s1. Example: in 5, s2 2,
     * s4 1 gives 9; with bias 1, s1 0.5, s3 2 and b 0 the result is 8.
     */
    static float doubleNestedClamp(float in, float s1, float s2, float s3, float s4, double limit, float bias, float b) {
        if (in <= 0.0F) {
            return 0.0F;
        } else {
            float v = clampFloat((s2 * (in - s4) + s4 - bias) * s1 * s3 + b, limit);
            return v;
        }
    }

    // Clamps value to the range [0, limit].
    private static double clampDouble(double value, double limit) {
        if (value > limit) {
            value = limit;
        }

        if (value < 0.0D) {
            value = 0.0D;
        }

        return value;
    }

    /**
     * Double-precision form of addClamp; a non-positive base still returns 0.
     */
    static double addClampDouble(double base, double add, double limit) {
        if (base <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble(base + add, limit);
            return v;
        }
    }

    /**
     * Double form of affineClamp: (in − offset) × scale + bias, clamped to [0, limit].
     */
    static double affineClampDouble(double in, double scale, double limit, double offset, double bias) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((in - offset) * scale + bias, limit);
            return v;
        }
    }

    /**
     * Same formula and parameter order as affineClampDouble.
     */
    static double affineClampDoubleAlt(double in, double scale, double limit, double offset, double bias) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((in - offset) * scale + bias, limit);
            return v;
        }
    }

    /**
     * Double form of scaledAffineClamp, with the two scales applied in sequence.
     */
    static double scaledAffineClampDouble(double in, double s1, double s2, double limit, double offset, double bias) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((in - offset) * s1 * s2 + bias, limit);
            return v;
        }
    }

    /**
     * Double form of lerpClamp: a × (in − b) + c, with the limit last.
     */
    static double lerpClampDouble(double in, double a, double b, double c, double limit) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble(a * (in - b) + c, limit);
            return v;
        }
    }

    /**
     * Double form of nestedLerpClamp: scale × (in − a) + b, then scaled about bias by c.
     */
    static double nestedLerpClampDouble(double in, double scale, double a, double b, double c, double limit, double bias) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((scale * (in - a) + b - bias) * c + bias, limit);
            return v;
        }
    }

    /**
     * Differs from nestedLerpClampDouble: limit is the fifth argument, b is the pivot, and the
     * scaled result is offset by bias. Example: in 3, a 2, b 1 gives 5; minus c 1 is 4; times
     * scale 0.5 plus bias 1 gives 3.
     */
    static double nestedLerpClampDoubleAlt(double in, double scale, double a, double b, double limit, double c, double bias) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((a * (in - b) + b - c) * scale + bias, limit);
            return v;
        }
    }

    /**
     * Scales in about c by a, subtracts bias, multiplies by scale and b, then adds base. Example:
     * in 3, a 2, c 1 gives 5; with bias 1, scale 0.5, b 2 and base 1 the result is 5.
     */
    static double doubleNestedClampDouble(double in, double scale, double a, double b, double c, double limit, double bias, double base) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((a * (in - c) + c - bias) * scale * b + base, limit);
            return v;
        }
    }

    @Override
    protected Object doInBackground() {
        return this.normalize();
    }

    /**
     * Double form of offsetScaleClamp: shifts in by offset, scales about center, then clamps to
     * [0, limit].
     */
    static double offsetScaleClampDouble(double in, double offset, double scale, double limit, double center) {
        if (in <= 0.0D) {
            return 0.0D;
        } else {
            double v = clampDouble((in + offset - center) * scale + center, limit);
            return v;
        }
    }
}
