/*
 * Declares an abstract Swing background worker that holds per-instance arrays, flags and settings,
 * plus static image geometry, color model and mapper fields that every instance shares. A single
 * static executor is also shared by all instances. The two accessors hand out stored fields
 * directly.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.SwingWorker;

/**
 * As a SwingWorker subclass its work runs off the event thread; it also receives property change
 * events.
 */
public abstract class StackingTask extends SwingWorker implements PropertyChangeListener {

    /**
     * 2^8 - 1 = 255.0, cast to int and then to short, gives 255, which fits in a short.
     */
    private static final short UNSIGNED_BYTE_MAX = (short) (int) (Math.pow(2.0, 8.0) - 1.0);

    private FrameInput[] frameLoaders;
    int progressStep;



    float[][][] frameData;
    float[][][] channelData;
    float[][][] frameScalesX;
    float[][][] deltas;
    float[][] pixelSums;
    float[][] chromaU;
    float[][] chromaV;
    float[][] alphaPlane;
    float[][] grid;
    private Object[] results;
    private FloatPixelCalculator[] chunkIntegrators;
    private FloatPixelReader[] pipelines;
    float[][] imageData;
    short[][] integratedWeights;
    boolean flipped;
    float[][] energy;
    short[][]outputRows;
    /**
     * These mappers are static, so every instance sees and replaces the same references.
     */
    public static FileMapper rejectionMap;
    public static FileMapper transformB;
    public static FileMapper normalizationMap;
    public static FileMapper integrationMap;
    public static FileMapper stackB;

    /**
     * Geometry fields start at zero and, being static, hold one value across all instances.
     */
    public static int pixelCount = 0;
    public static int imageWidth = 0;
    public static int height = 0;
    public static int pixelsPerFrame;
    public static int depth = 0;
    public static int[] bandIndices;
    public static ColorSpace colorSpace;
    public static boolean cacheEnabled;
    public static boolean alphaPremultiplied;
    public static int bitDepth;
    public static ColorModel colorModel;
    String integrationMode;

    int frameCount;
    private boolean debayerFlag;
    float kappaLow;
    float kappaHigh;
    boolean analyseForLnc;
    int index;
    private String baseName;
    static String logPrefix;
    String inputName;
    private String errorMessage;
    short[] frameWeights;
    boolean hasFrameWeights;
    boolean computeStatistics;
    public boolean completed;
    public boolean aborted;
    public long bufferBytes;
    boolean aborted2;
    /**
     * Returns integrationArea as stored, 0.0 until it is assigned.
     */
    public double getRatio() {
        return integrationArea;
    }
    /**
     * Returns the frameCenters reference itself, so callers see and can change the worker's array;
     * null until assigned.
     */
    public double[][] getWeights() {
        return frameCenters;
    }
    /**
     * Created at class load; its one thread runs submitted tasks one at a time, in submission
     * order, for all instances.
     */
    protected static ExecutorService loaderPool = Executors.newSingleThreadExecutor();

    boolean createWeightMap;

    boolean createNormalizationMap;

    boolean clipped;
    int frameIndex;
    double[][] frameLevels;
    double[] offsets;

    String lncDegree;
    int iterations;
    double integrationArea;

    private boolean keepData;
    private Object[] frameHeader;
    private String integrationSuffix;
    private int[] binOffsets;
    private double[][] frameCenters;
    float[] sampleBuffer;
    short[] pixelValues;
    private boolean ready;
    private Object[][] rowResults;
    private boolean loaded;
    private Object[][] chunkResults;
    private double factor;
}
