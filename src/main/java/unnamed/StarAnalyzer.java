/*
 * Detects and measures stars in an image held in an object array whose entry 1 is a BufferedImage,
 * then turns the results into a star list, a text report, median PSF figures, two charts and a
 * star map image. One of analyseFullImage or analyseRegion first sets the image size, colour mode,
 * background level, box radius and margins, and sizes the static pixel buffers; computeLuminance
 * or extractChannel then fills luminanceMap. refineStarList reads rawStars together with the
 * starLabels and starMask buffers and produces the final stars array and the median PSF values
 * that createPsfProfiles, createCharts, createStarMap and getFinalDetails read. Because the pixel
 * buffers are static, all instances share them, and close clears them unless keepCache is set.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;

/**
 * StarAnalyzer analyses all stars in an image. The output is:
 * - number of detected stars;
 * - FWHM minimum and maximum values;
 * - FWHM median theta angle;
 * - a quality score of the fitted PSF curves;
 * - a star map image
 * - two PSF star luminosity charts:
 * - one for the PSF contours;
 * - one with the PSF minimum and maximum cross section curves;
 * - star details can be shared to allow other classes to work with the star data.
 *
 */
public class StarAnalyzer
{
    /**
     * Both initialisers set boxRadius: 4 pixels without a star limit, otherwise a value derived
     * from image area and thread count. edgeMargin is always boxRadius + 2 and bounds the pixel
     * loops in refineStarList and getStarColors, so pixels that close to the border are skipped
     * there.
     */
    public int edgeMargin, boxRadius;

    //>> settings
// initial FWHM estimate in pixels
    float initialFwhm = 8f;
    int pixelStep;
    boolean hasSeedStars = false;
// flag that denotes if the image holds color data
    boolean isColor = false;
    float noiseLevel;
    //<<

    //>> variables
// maximum number of detected stars allowed
    int maxStars;
// star limit
    int starLimit;
// flag that denotes if there is a star count limit
    boolean useStarLimit;
// image data array; 1: buffered image, 22: palette flag
    Object images[];
// width and height of the image
    int width, height;
// number of bands per pixel
    int numBands;
// level used to normalise the luminosity values
    float backgroundLevel;
// star map pixel values
    private float[] starMap;
// pixel buffers shared between instances
    static int[] starLabels, starMask;
    /**
     * Static, so every StarAnalyzer shares them. allocateBuffers resizes them to width*height,
     * analyseRegion replaces luminanceMap, and close or clearBuffers can null them for all
     * instances at once. Pixel (x, y) sits at index x + y*width.
     */
    static float[] luminanceMap, scratchFloats, scratchDistances;
// sampled regions of the image
    float[][] sampleRegions;
    float residualNoise;
// image quality score derived from the FWHM values
    private float qualityScore = 0f;
    int iterationCount;
// total number of identified stars in the image (return value)
    int starCount;
// number of star labels
    int luminousStarCount;
    int candidateCount;
    int psfSampleCount;
    float scaleFactor;
    int sampleSize;
    int seedIndex;
    /**
     * Per-star rows before refinement, using the column layout described for stars. A 0 in column
     * 0 marks a rejected star. Row i belongs to label i+1 in starLabels, because refineStarList
     * and getStarColors index it with label - 1.
     */
    float[][] rawStars;
/**
 * float array containing the star data (return value):
 *
 * -----
 * 0) star number, 1) star X position, 2) star Y position, 3) peak, 4) 3x3 pixel luminosity, 5) star luminosity,
 * 6) sky background level, 7) local half max level, 8) local sky background noise, 9) PSF quality score,
 * 10) fitted peak, 16) PSF sigma x, 17) PSF sigma y,
 * 18) FWHM x, 19) FWHM y, 20) theta,
 * 21) root mean square error of fit,
 * 22) number of iterations,
 * 26) - 28) star color values
 * -----
 */
    private float[][] stars;
// flag that denotes if a sub region of the image is analysed
    boolean isSubRegion;
// detected star details report
    private String report;
// PSF fwhm values
    private float sigmaX, sigmaY, sigmaMinor, sigmaMajor, fwhmX, fwhmY, maxFwhm, minFwhm, medianTheta;
    /**
     * Public worker references; close cancels every non-null one with cancel(true) and then nulls
     * it.
     */
    public CreateInitialStarMapWorker initialStarMapWorker;
    public StarCandidateWorker identifyStarsWorker;
    public ProbeStarPositionsWorker probeStarPositionsWorker;
    public StarLuminosityProfileWorker luminosityProfilesWorker;
    public RemoveCloseStarsWorker removeCloseStarsWorker;
    public StarDetailsWorker starDetailsWorker;
    String imageName;
    int imageIndex;
    int pixelCount;
    /**
     * When false, close nulls the static pixel buffers and resets cachedSize, which also affects
     * every other instance sharing them.
     */
    private boolean keepCache;

    /**
     * Pixel count the static buffers were last sized for; -1 means none, so the next
     * allocateBuffers call takes its resizing branch.
     */
    private static int cachedSize = -1;

// sub region bounds
    private int x_offset, y_offset, x_length, y_length;

    /**
     * Makes sure the static buffers exist with one element per pixel. When the requested size
     * differs from cachedSize, each buffer is reallocated if it is null or has another length, so
     * a buffer that already fits keeps its contents. Otherwise only null buffers are created, plus
     * luminanceMap if its length no longer matches. New arrays start zeroed. Example: moving from
     * a 4000x3000 image to a 2000x1500 one replaces each buffer with a 3,000,000-element array.
     */
    private static void allocateBuffers(int pixelCount) {
        if (pixelCount != cachedSize) {
            // Check each array individually and reallocate if needed
            if (luminanceMap == null) {
                luminanceMap = new float[pixelCount];
            } else if (luminanceMap.length != pixelCount) {
                luminanceMap = new float[pixelCount];
            }

            if (starLabels == null) {
                starLabels = new int[pixelCount];
            } else if (starLabels.length != pixelCount) {
                starLabels = new int[pixelCount];
            }

            if (starMask == null) {
                starMask = new int[pixelCount];
            } else if (starMask.length != pixelCount) {
                starMask = new int[pixelCount];
            }

            if (scratchFloats == null) {
                scratchFloats = new float[pixelCount];
            } else if (scratchFloats.length != pixelCount) {
                scratchFloats = new float[pixelCount];
            }

            if (scratchDistances == null) {
                scratchDistances = new float[pixelCount];
            } else if (scratchDistances.length != pixelCount) {
                scratchDistances = new float[pixelCount];
            }
        } else {
            // Size unchanged - just check for any null arrays
            if (luminanceMap == null || luminanceMap.length != pixelCount) luminanceMap = new float[pixelCount];
            if (starLabels == null) starLabels = new int[pixelCount];
            if (starMask == null) starMask = new int[pixelCount];
            if (scratchFloats == null) scratchFloats = new float[pixelCount];
            if (scratchDistances == null) scratchDistances = new float[pixelCount];
        }
        // Recorded after the checks, so a later call with the same count takes the cheaper branch.
        cachedSize = pixelCount;
    }

    /**
     * Nulls luminanceMap, starLabels, starMask and scratchDistances and resets cachedSize, so the
     * next allocateBuffers call recreates them for whichever instance runs next.
     */
    public static void clearBuffers() {
        luminanceMap = null;
        starLabels = null;
        starMask = null;
        scratchDistances = null;
        cachedSize = -1;
    }
/**
 * Initialises the analysis of a full image.
 * @param images the array with image data
 * @param starLim flag to turn star limits on
 */
    public void analyseFullImage(Object[] images, boolean isAveraged, String imageName, boolean starLim, int threads, int imageIndex, boolean keepCache)
    {
        this.imageIndex = imageIndex;
        this.imageName = imageName;

        ConsoleWindow.writeLine("3) ANALYSE STARS: " + this.imageName + ": starting...");
//>> user feedback
        this.images = images;
        // Entry 1 of the image array must be a BufferedImage; its size and band count decide all
        // buffer sizes below.
        width = ((BufferedImage) this.images[1]).getWidth();
        height = ((BufferedImage) this.images[1]).getHeight();
        numBands = ((BufferedImage) this.images[1]).getRaster().getNumBands();
        // Three bands always mean colour. One band counts as colour only when entry 22 holds a
        // string other than "no" (case ignored); a missing entry means monochrome. Any other band
        // count leaves isColor at its earlier value.
        if (numBands == 3) {
            isColor = true;
        } else if (numBands == 1) {
            if (this.images[22] != null) {
                String paletteFlag = (String) this.images[22];
                if (paletteFlag != null) {
                    if (paletteFlag.toLowerCase().equals("no")) {
                        isColor = false;
                    } else {
                        isColor = true;
                    }
                } else { // no palette found
                    isColor = false;
                }
            } else {
                isColor = false;
            }
        }
        if (isColor) {
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + this.imageName + ": color data");
        } else {
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + this.imageName + ": monochrome data");
        }
        // pixelCount covers the whole image and sizes the shared buffers.
        pixelCount = width * height;
        this.keepCache = keepCache;
        allocateBuffers(pixelCount);

        // computeLuminance sums all bands for 3-band images. Unless the image is already averaged,
        // the saturation level is therefore multiplied by the band count to stay on the same
        // scale; for example, a level of 65535 on an RGB image becomes 196605.
        if (isAveraged) {
            backgroundLevel = (float) ImageSaturationLevel.compute(this.images);
        } else {
            backgroundLevel = (float) ImageSaturationLevel.compute(this.images) * numBands;
        }
//>> variables and settings
        useStarLimit = starLim;

        // With a star limit, maxStars is twice the thread count. The box radius is chosen so that
        // boxes of side 2*boxRadius split the image into about 2*threads pieces: half the square
        // root of area/(2*threads), at least 4. Example: 4000x3000 with 8 threads gives
        // sqrt(750000) = 866.03, half is 433.01, ceiling 434, so edgeMargin becomes 436.
        if (useStarLimit) {
            this.maxStars = 2 * threads;
            this.starLimit = threads;
            boxRadius = (int) Math.ceil(0.5 * Math.sqrt((float) width * height / (2.0 * (float) threads)));
            if (boxRadius < 4) {
                boxRadius = 4;
            }
        } else {
            // Without a limit, the caps are fixed at 100000 and 200000 and the box radius is the
            // minimum of 4, giving an edgeMargin of 6.
            this.maxStars = 100000;
            this.starLimit = 2 * this.maxStars;
            boxRadius = 4;
        }
// maximum stars cap (default: 100000) = extended stars list
// limit stars cap (default: 200000) = final star list

        edgeMargin = boxRadius + 2;
        // Marks a full-image run; analyseRegion sets it to true.
        isSubRegion = false;
    }

/**
 * Initialises the analysis of a sub region of an image.
 *
 * @param subSamples the array with image data
 * @param x_offset region offset from left
 * @param y_offset region offset from top
 * @param x_length region width
 * @param y_length region height
 * @param numBands number of bands
 * @param parentWidth image width
 * @param parentHeight image height
 * @param bgLevel level used to normalise the luminosity values
 * @param imageName the image name
 * @param starLim flag to turn star limits on
 * @param threads the star limit
 * @param imageIndex the image index
 * @param keepCache flag to keep the shared pixel buffers on close
 */
    public void analyseRegion(Object[] subSamples, int x_offset, int y_offset, int x_length, int y_length, int numBands,
                              int parentWidth, int parentHeight, float bgLevel, String imageName,
                              boolean starLim, int threads, int imageIndex, boolean keepCache)
    {
        images = subSamples;
        this.imageIndex = imageIndex;
        this.imageName = imageName;

        ConsoleWindow.writeLine("3) ANALYSE STARS: " + this.imageName + ": starting...");

// intialize, set user feedback
        this.x_offset = x_offset;
        this.y_offset = y_offset;
        this.x_length = x_length;
        this.y_length = y_length;
        // The sampled luminance replaces the shared luminanceMap before allocateBuffers runs. That
        // call reallocates luminanceMap whenever its length differs from parentWidth*parentHeight,
        // so the sampled map is kept only if it already has that length.
        luminanceMap = RegionSampler.sampleLuminance(this.x_offset, this.y_offset, this.x_length, this.y_length, (BufferedImage) this.images[1]);
        sampleRegions = RegionSampler.sampleRegions(this.x_offset, this.y_offset, this.x_length, this.y_length, (BufferedImage) this.images[1]);
        // Regions are always treated as colour data, whatever their band count.
        isColor = true;
        // Width and height are those of the parent image, so buffer sizes, margins and the box
        // radius are computed for the whole image rather than the region.
        width = parentWidth;
        height = parentHeight;
        this.numBands = numBands;
        pixelCount = width * height;
        this.keepCache = keepCache;
        allocateBuffers(pixelCount);

        // The caller supplies the background level, so no saturation level is computed from the
        // region here.
        backgroundLevel = bgLevel;
//>> variables and settings
        useStarLimit = starLim;
        // Same star-limit rules as analyseFullImage, applied to the parent image size.
        if (useStarLimit) {
            maxStars = 2 * threads;
            starLimit = threads;
            boxRadius = (int) Math.ceil(0.5 * Math.sqrt((float) width * height / (2.0 * (float) threads)));
            if (boxRadius < 4) {
                boxRadius = 4;
            }
        } else {
            maxStars = 100000;
            starLimit = 2 * maxStars;
            boxRadius = 4;
        }
        edgeMargin = boxRadius + 2;
        isSubRegion = true;
    }

    /**
     * Fills the shared luminanceMap row by row: each pixel is r + g + b for 3-band images,
     * otherwise band 0. It needs images, width, height and numBands from one of the initialisers,
     * and a luminanceMap with at least width*height elements.
     */
    public void computeLuminance() {
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": getting luminosity channel...");

        if (numBands == 3) { //color
            for (int y = 0; y < height; y++) {
                int yWidth = y * width;
                for (int x = 0; x < width; x++) {
                    int offset = x + yWidth;
                    float r = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, 0);
                    float g = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, 1);
                    float b = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, 2);

                    // The bands are summed rather than averaged, which is why analyseFullImage
                    // multiplies the background level by numBands for non-averaged images.
                    luminanceMap[offset] = r + g + b;
                }
            }
        } else { //mono
            for (int y = 0; y < height; y++) {
                int yWidth = y * width;
                for (int x = 0; x < width; x++) {
                    int offset = x + yWidth;
                    luminanceMap[offset] = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, 0);
                }
            }
        }
    }

    /**
     * Alternative to computeLuminance that loads a single band into luminanceMap. channel is
     * zero-based, so the log shows channel + 1, and it must be below the raster's band count.
     */
    public void extractChannel(int channel) {
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": getting channel " + (channel + 1));

        for (int y = 0; y < height; y++) {
            int yWidth = y * width;
            for (int x = 0; x < width; x++) {
                int offset = x + yWidth;
                luminanceMap[offset] = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, channel);
            }
        }
    }

/**
 * Final analysis: removes rejected and duplicate stars, builds the star details report
 * and calculates the median PSF values.
 *
 * @param buildReport flag to build the star details report
 */
    public boolean refineStarList(boolean buildReport) {
// remove the map pixels of rejected stars
        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": correcting star map and star list for possible bad star detections...");
        //<<

        for (int y = edgeMargin; y < height - edgeMargin; y++) {
            int yWidth = width * y;
            for (int x = edgeMargin; x < width - edgeMargin; x++) {
                int offset = x + yWidth;
                // starLabels holds 1-based rows of rawStars. A label whose row has 0 in column 0
                // is rejected, so its pixels are removed from both the mask and the label map.
                // Pixels within edgeMargin of the border are not visited.
                if (starLabels[offset] > 0) {
                    if (rawStars[starLabels[offset] - 1][0] == 0) {
                        starMask[offset] = 0;
                        starLabels[offset] = 0;
                    }
                }
            }
        }

        int validStarCount = 0;
        int starTotal = rawStars.length;
        for (int i = 0; i < rawStars.length; i++) {
            if (rawStars[i][0] != 0f) {
                validStarCount++;
            }
        }

        // Works on a copy so that rawStars keeps its label-indexed order, which getStarColors
        // relies on.
        float[][] tempRawStars = DoubleArrays.copy(rawStars);
        // >> start duplicate removal
        // evaluate list, remove duplicates
        // duplicates are stars closer than the max FWHM of the star
        int median = (tempRawStars.length - 1) / 2;
        // Sorted with StarBrightnessComparator. Stars earlier in this order take precedence: a
        // later star within reach of an already accepted one is dropped.
        Arrays.sort(tempRawStars, new StarBrightnessComparator(this));

        ArrayList<float[]> starList = new ArrayList<>();
        int duplicateCount = 0;
        for (int i = 0; i < starTotal; i++) {
            if (tempRawStars[i][0] != 0f) {
                // A fresh 29-column row with column 0 left at 0. Only columns 1 to 28 are copied;
                // the final number is assigned after deduplication.
                float[] starArray = new float[29];
                System.arraycopy(tempRawStars[i], 1, starArray, 1, 28);

                float max_FWHM;
                if (starArray[18] >= starArray[19]) {
                    max_FWHM = starArray[18]; // x axis
                } else {
                    max_FWHM = starArray[19]; // y axis
                }

                // Holds the square of the larger FWHM, so a star is a duplicate when its centre
                // lies closer than that FWHM to an accepted star. Example: FWHMs 3.2 and 4.0 give
                // 16; an accepted star 3 px away in x and 2 px in y gives 9 + 4 = 13 < 16, so this
                // star is dropped.
                float twoFWHM2 = max_FWHM * max_FWHM;
                boolean noDuplicate = true;

                // Compares only with stars already accepted, so the work grows with the square of
                // the star count; the first match ends the scan.
                for (int j = 0; j < starList.size(); j++) {
                    float[] listStarArray = starList.get(j);
                    float distX = starArray[1] - listStarArray[1];
                    float distY = starArray[2] - listStarArray[2];
                    if (distX * distX + distY * distY < twoFWHM2) {
                        noDuplicate = false;
                        duplicateCount++;
                        listStarArray = null;
                        break;
                    }
                    listStarArray = null;
                }

                if (noDuplicate) {
                    starList.add(starArray);
                }
                starArray = null;
            }
        }

        tempRawStars = null;

        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": number of removed duplicate stars " + duplicateCount);

        // Copies the survivors in sorted order and numbers them 1..n in column 0, so star numbers
        // follow the comparator order.
        stars = new float[starList.size()][29];
        for (int i = 0; i < starList.size(); i++) {
            System.arraycopy(starList.get(i), 1, stars[i], 1, 28);
            stars[i][0] = i + 1;
        }

        starList = null;

        starCount = stars.length;

        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": final number of identified and fully analysed stars " + starCount);
        //<<

    // >> create star details string
        String headerString = "    #      x-pos      y-pos    peak-lum    3x3-lum  luminosity  background   half-max   bg-noise  quality fitted >>>>>  peak FWHM-x FWHM-y    theta    RMS/BG iterations" + System.lineSeparator();

        // The report starts with the count and a header. Each row below pads every field to the
        // length of its header label so the columns line up.
        report = "Number of stars: " + starCount + System.lineSeparator() + headerString;
        headerString = null;

        for (int i = 0; i < starCount; i++) {
            // fix angle between 0 -> 2PI
            float PI2 = (float) (2 * Math.PI);
            if (stars[i][20] < 0) {
                while (stars[i][20] < 0) {
                    stars[i][20] += PI2;
                }
            } else {
                if (stars[i][20] > PI2) {
                    while (stars[i][20] > PI2) {
                        stars[i][20] -= PI2;
                    }
                }
            }

            // correct for matching of 16 & 17 with 18 & 19 fwhm x and y
            if (stars[i][20] > 0.25 * Math.PI && stars[i][20] <= 0.75 * Math.PI) { // 90°
                stars[i][20] -= 0.5 * Math.PI;
                float valueSwap = stars[i][16]; // swap sigma x & y
                stars[i][16] = stars[i][17];
                stars[i][17] = valueSwap;
                valueSwap = stars[i][18]; // swap fwhm x & y
                stars[i][18] = stars[i][19];
                stars[i][19] = valueSwap;
            } else if (stars[i][20] > 0.75 * Math.PI && stars[i][20] <= 1.25 * Math.PI) {        // 180°
                stars[i][20] -= Math.PI;
            } else if (stars[i][20] > 1.25 * Math.PI && stars[i][20] <= 1.75 * Math.PI) {        // 270°
                stars[i][20] -= 1.5 * Math.PI;
                float valueSwap = stars[i][16]; // swap sigma x & y
                stars[i][16] = stars[i][17];
                stars[i][17] = valueSwap;
                valueSwap = stars[i][18]; // swap fwhm x & y
                stars[i][18] = stars[i][19];
                stars[i][19] = valueSwap;
            } else if (stars[i][20] > 1.75 * Math.PI && stars[i][20] < 2 * Math.PI) { // = -90°
                stars[i][20] -= 2 * Math.PI;
            }
        }

        // Only the report is optional; the angle folding above and the medians below always run.
        if (buildReport) {
            // Mean of the per-star background (column 6). The RMS/BG column divides each star's
            // fit error (column 21) by this mean.
            float meanRMSBackRatio = 0f;
            for (int i = 0; i < stars.length; i++) {
                meanRMSBackRatio += stars[i][6];
            }
            meanRMSBackRatio /= stars.length;

            // Rows are written in blocks of 250, at most 10 blocks, so at most 2500 stars; the
            // last block may be shorter. Example: with 2600 stars, rows 1 to 2500 are listed and a
            // note replaces the rest.
            int maxDetailListSize = 250;
            for (int b = 0; b < stars.length; b += maxDetailListSize) {
                if (b >= 10 * maxDetailListSize) {
                    report += System.lineSeparator() + " Only showing the " + 10 * maxDetailListSize + " brightest stars... ";
                    break;
                }
                int length;
                if (b + maxDetailListSize <= stars.length) {
                    length = maxDetailListSize;
                } else {
                    length = stars.length - b;
                }
                for (int a = 0; a < length; a++) {
                    int index = b + a;
                    String starInfo;
                    String number = TextPadding.padToWidth(TalbeVik.integerFormat.format(stars[index][0]), "    # ".length());
                    String posX = TextPadding.padToWidth(TalbeVik.decimalFormat.format(stars[index][1]), "     x-pos ".length());
                    String posY = TextPadding.padToWidth(TalbeVik.decimalFormat.format(stars[index][2]), "     y-pos ".length());
                    String peak = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][3], "  peak-lum".length()), "  peak-lum".length());
                    String lum3x3 = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][4], "   3x3-lum".length()), "   3x3-lum".length());
                    String totalLum = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][5], "luminosity".length()), "luminosity".length());
                    String bgr = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][6], "background".length()), "background".length());
                    String halfMax = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][7], "  half-max".length()), "  half-max".length());
                    String bgNoise = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][8], "  bg-noise".length()), "  bg-noise".length());
                    String qual = TextPadding.padToWidth(TalbeVik.qualityFormat.format(stars[index][9]), " quality".length());
                    String fitted = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][10], 10), " fitted >>>>>  peak".length());
                    String fwhm_x = TextPadding.padToWidth(TalbeVik.decimalFormat.format(stars[index][18]), " FWHM-x".length());
                    String fwhm_y = TextPadding.padToWidth(TalbeVik.decimalFormat.format(stars[index][19]), " FWHM-y".length());
                    // Theta is stored in radians; the report shows degrees.
                    double degrees = stars[index][20] / (2 * Math.PI) * 360.0; // from radians to degrees
                    String theta = TextPadding.padToWidth(TalbeVik.decimalFormat.format(degrees), "    theta".length());
                    String rmsRatio = TextPadding.padToWidth(NumberFormatting.formatToWidth(stars[index][21] / meanRMSBackRatio, "   RMS/BG".length()), "   RMS/BG".length());
                    String iterations = TextPadding.padToWidth(TalbeVik.integerFormat.format(stars[index][22]), " iterations".length() - 3);
                    starInfo = number + posX + posY + " " + peak + " " + lum3x3 + "  " + totalLum + "  " + bgr + " " + halfMax + " " + bgNoise + " " + qual + fitted + fwhm_x + fwhm_y + theta + " " + rmsRatio + iterations + System.lineSeparator();
                    report += starInfo;
                    number = null;
                    posX = null;
                    posY = null;
                    peak = null;
                    lum3x3 = null;
                    totalLum = null;
                    bgr = null;
                    halfMax = null;
                    bgNoise = null;
                    qual = null;
                    fitted = null;
                    fwhm_x = null;
                    fwhm_y = null;
                    theta = null;
                    rmsRatio = null;
                    iterations = null;
                    starInfo = null;
                }
            }
        }

        // calculate PSF values
        float[][] tempStars = DoubleArrays.copy(stars);
        // For n stars the median index is (n-1)/2. An odd count takes that row; an even count
        // averages it with the next row. Example: n=5 uses row 2, n=4 averages rows 1 and 2. With
        // no stars the values become NaN.
        median = (tempStars.length - 1) / 2;

        Arrays.sort(tempStars, new SigmaXComparator(this));
        if (tempStars.length == 0) {
            sigmaX = Float.NaN;
        } else if ((tempStars.length & 1) != 0) {
            sigmaX = tempStars[median][16];
        } else {
            sigmaX = (tempStars[median + 1][16] + tempStars[median][16]) / 2f;
        }

        Arrays.sort(tempStars, new SigmaYComparator(this));
        if (tempStars.length == 0) {
            sigmaY = Float.NaN;
        } else if ((tempStars.length & 1) != 0) {
            sigmaY = tempStars[median][17];
        } else {
            sigmaY = (tempStars[median + 1][17] + tempStars[median][17]) / 2f;
        }

        // 2.35482 is 2*sqrt(2 ln 2), the factor that turns a Gaussian sigma into its FWHM; for
        // example, sigma 1.7 gives an FWHM of about 4.0.
        fwhmX = sigmaX * 2.35482f;
        fwhmY = sigmaY * 2.35482f;

        // sigmaMinor receives the sigma that gives maxFwhm, and sigmaMajor the one that gives
        // minFwhm, so sigmaMajor is never the larger sigma. createPsfProfiles and createCharts use
        // them in that sense.
        if (fwhmX >= fwhmY) {
            maxFwhm = fwhmX; // x axis
            minFwhm = fwhmY; // y axis
            sigmaMinor = sigmaX;
            sigmaMajor = sigmaY;
        } else {
            minFwhm = fwhmX;
            maxFwhm = fwhmY;
            sigmaMajor = sigmaX;
            sigmaMinor = sigmaY;
        }

        // Score = star count × roundness (min/max FWHM) × 3 / mean FWHM, so more, rounder and
        // tighter stars score higher. Example: 200 stars with FWHMs 3 and 4 give 200 × 0.75 ×
        // 0.857 ≈ 128.6. With no stars the NaN sigmas make the score NaN.
        float elon = minFwhm / maxFwhm;
        float grade = (float) (3.0 / ((minFwhm + maxFwhm) / 2f));
        qualityScore = starCount * elon * grade;

        Arrays.sort(tempStars, new ThetaComparator(this));
        if (tempStars.length == 0) {
            medianTheta = Float.NaN;
        } else if ((tempStars.length & 1) != 0) {
            medianTheta = tempStars[median][20];
        } else {
            medianTheta = (tempStars[median + 1][20] + tempStars[median][20]) / 2f;
        }

        tempStars = null;

        // Always returns true.
        return true;
    }

    /**
     * Returns the colour values (rawStars columns 26 to 28) of every label that still owns at
     * least one pixel set in both starMask and starLabels inside the edge margin. The result has
     * three rows, one per column, in label order, or is null when no label qualifies. It needs
     * starMask, so it must run before createStarMap, which nulls it. The counting array is sized
     * by luminousStarCount, so labels must not exceed that value.
     */
    public float[][] getStarColors() {
        float[] chromatism = new float[luminousStarCount];

        for (int y = edgeMargin; y < height - edgeMargin; y++) {
            int yWidth = y * width;
            for (int x = edgeMargin; x < width - edgeMargin; x++) {
                int offset = x + yWidth;
                if (starMask[offset] != 0) {
                    if (starLabels[offset] != 0) {
                        chromatism[starLabels[offset] - 1]++;
                    }
                }
            }
        }

        // The first pass counts qualifying labels to size the result; the second fills it in the
        // same order.
        int starTotal2 = 0;
        for (int i = 0; i < chromatism.length; i++)
            if (chromatism[i] > 0f) starTotal2++;

        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": collecting luminosities of all stars" +
                System.lineSeparator() +
                "3) ANALYSE STARS: " + imageName + ": Calibrating using " + starTotal2 + " stars");

        if (starTotal2 > 0) {
            float[][] starColors = new float[3][starTotal2];
            starTotal2 = 0;
            for (int i = 0; i < chromatism.length; i++) {
                if (chromatism[i] > 0f) {
                    starColors[0][starTotal2] = rawStars[i][26];
                    starColors[1][starTotal2] = rawStars[i][27];
                    starColors[2][starTotal2] = rawStars[i][28];
                    starTotal2++;
                }
            }

            chromatism = null;

            //>> user feedback
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": recieved star colors per star");
            //<<
            return starColors;
        } else {
            //>> user feedback
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": getting star colors per star: no stars found!");
            //<<
        }
        return null;
    }

    public String getReport() {
        return report;
    }

    public void clearReport() {
        report = null;
    }

/**
 * Create PSF charts.
 *
 * @param psfProfilesPackage PSF profile package as created by createPsfProfiles;
 * if null a new PSF profile package is created
 * @return Object[]{PSF contour chart, PSF cross section chart, star details text area}
 */
    public Object[] createCharts(Object[] psfProfilesPackage)
    {
        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": creating star luminosity profile charts...");

        Object[] psfCharts = new Object[3]; // chart package
        Object[] profilePackage;

        // A passed-in package is consumed: its three entries are nulled as they are read, so it
        // cannot feed a second call.
        if (psfProfilesPackage == null) {
            profilePackage = createPsfProfiles();
        } else {
            profilePackage = psfProfilesPackage;
        }

        // The text panel shows the count, min and max FWHM and the quality score computed by
        // refineStarList.
        String details = "Number of stars: " + starCount + System.getProperty("line.separator") +
                "FWHM min, max: " + TalbeVik.decimalFormat.format(minFwhm) + " " + TalbeVik.decimalFormat.format(maxFwhm) + System.getProperty("line.separator") +
                "Quality score: " + TalbeVik.decimalFormat.format(qualityScore);

        JTextArea jStarDetails = new JTextArea(details);
        details = null;
        jStarDetails.setFont(TalbeVik.detailsFont);
        jStarDetails.setBackground(Color.BLACK);
        jStarDetails.setForeground(Color.WHITE);
        jStarDetails.setEditable(false);
        psfCharts[2] = jStarDetails;
        jStarDetails = null;

        //>> create PSF contour chart
        DefaultXYZDataset contourDataset;
        contourDataset = new DefaultXYZDataset();
        double[][] tempContourData = (double[][]) profilePackage[0];
// 3 arrays: x and y coordinates, and z value (brightness)
        profilePackage[0] = null;
        contourDataset.addSeries("", tempContourData);

        // The first contour x value is -radius, so negating it gives a symmetric axis range; for
        // example, radius 5 gives -5 to 5 on both axes.
        int axisLimit = (int) -tempContourData[0][0];
        Range psfRange = new Range(-axisLimit, axisLimit);

        tempContourData = null;

        NumberAxis domainContourAxis  = new NumberAxis();
        domainContourAxis.setTickLabelsVisible(true);
        domainContourAxis.setTickMarksVisible(true);
        domainContourAxis.setTickLabelPaint(Color.WHITE);
        domainContourAxis.setRange(psfRange);
        domainContourAxis.setLabelFont(TalbeVik.axisFont);
        domainContourAxis.setLabel("x distance (pixels)");
        domainContourAxis.setLabelPaint(Color.WHITE);

        NumberAxis rangeContourAxis  = new NumberAxis();
        rangeContourAxis.setTickLabelsVisible(true);
        rangeContourAxis.setTickMarksVisible(true);
        rangeContourAxis.setTickLabelPaint(Color.WHITE);
        rangeContourAxis.setLabelFont(TalbeVik.axisFont);
        rangeContourAxis.setRange(psfRange);
        rangeContourAxis.setLabel("y distance (pixels)");
        rangeContourAxis.setLabelPaint(Color.WHITE);
        // Inverted so that y grows downwards, as in an image.
        rangeContourAxis.setInverted(true);

        XYBlockRenderer blockRenderer = new XYBlockRenderer();
        // A grey scale over 0 to 1 matches the contour values, whose peak is 1.
        blockRenderer.setPaintScale(new GrayPaintScale(0, 1.0));

        XYPlot profilePlot = new XYPlot(contourDataset, domainContourAxis, rangeContourAxis, blockRenderer);
        profilePlot.setBackgroundPaint(Color.BLACK);

        contourDataset = null;
        blockRenderer = null;

        JFreeChart starProfile = new JFreeChart(null, profilePlot);
        profilePlot = null;
        TextTitle shortExposureTitle = new TextTitle("PSF contour map", TalbeVik.titleFont);
        shortExposureTitle.setPaint(Color.WHITE);
        shortExposureTitle.setFont(TalbeVik.titleFont);
        starProfile.setTitle(shortExposureTitle);
        starProfile.removeLegend();
        starProfile.setBackgroundPaint(Color.BLACK);
        psfCharts[0] = starProfile;
        starProfile = null;

        //>> create PSF max/min cross section chart
        DefaultTableXYDataset measuresDataset = new DefaultTableXYDataset();
        // Neither series sorts or allows duplicate x values, as DefaultTableXYDataset expects;
        // both series share the same x values.
        XYSeries starProfileSeriesMin = new XYSeries("min", false, false);
        XYSeries starProfileSeriesMax = new XYSeries("max", false, false);

        // Entry 1 holds the cross section built with sigmaMajor, shown as "min"; entry 2, built
        // with sigmaMinor, is shown as "max".
        float[][] tempXSectionData = (float[][]) profilePackage[1];
        profilePackage[1] = null;

        for (int i = 0; i < tempXSectionData[0].length; i++)
            starProfileSeriesMin.add(tempXSectionData[0][i], tempXSectionData[1][i]);

        tempXSectionData = null;
        measuresDataset.addSeries(starProfileSeriesMin);
        starProfileSeriesMin = null;

        tempXSectionData = (float[][]) profilePackage[2];
        profilePackage[2] = null;
        for (int i = 0; i < tempXSectionData[0].length; i++) starProfileSeriesMax.add(tempXSectionData[0][i], tempXSectionData[1][i]);
        axisLimit = (int) -tempXSectionData[0][0];
        psfRange = new Range(-axisLimit, axisLimit);
        tempXSectionData = null;
        measuresDataset.addSeries(starProfileSeriesMax);
        starProfileSeriesMax = null;

        starProfile = ChartFactory.createXYLineChart(null,
                "radial distance (pixels)",
                "normalized PSF",
                measuresDataset,
                PlotOrientation.VERTICAL,
                true,
                false,
                false);
        measuresDataset = null;
        TextTitle shortExposureTitle2 = new TextTitle("PSF cross sections", TalbeVik.titleFont);
        shortExposureTitle2.setPaint(Color.WHITE);
        shortExposureTitle2.setFont(TalbeVik.titleFont);
        starProfile.setTitle(shortExposureTitle2);
        starProfile.setBackgroundPaint(Color.BLACK);
        starProfile.setTextAntiAlias(true);
        starProfile.setAntiAlias(true);

        XYPlot fwhmPlot = starProfile.getXYPlot();
        fwhmPlot.setBackgroundPaint(Color.BLACK);

// upper limit of the PSF axis
        float rangeLim = (float) (1.0 / (2.0 * Math.PI * sigmaMajor * sigmaMajor) + 0.005);
        ValueAxis rangeXAxis = fwhmPlot.getRangeAxis();
        rangeXAxis.setAxisLinePaint(Color.WHITE);
        rangeXAxis.setTickLabelFont(TalbeVik.axisFont);
        rangeXAxis.setTickLabelPaint(Color.WHITE);
        rangeXAxis.setRange(new Range(0, rangeLim));
        rangeXAxis.setLabelPaint(Color.WHITE);
        rangeXAxis.setLabelFont(TalbeVik.axisFont);
        // X axis
        ValueAxis domainYAxis = fwhmPlot.getDomainAxis();
        domainYAxis.setTickLabelFont(TalbeVik.axisFont);
        domainYAxis.setTickLabelPaint(Color.WHITE);
        domainYAxis.setAxisLinePaint(Color.WHITE);
        domainYAxis.setRange(psfRange);
        domainYAxis.setLabelPaint(Color.WHITE);
        domainYAxis.setLabelFont(TalbeVik.axisFont);
        fwhmPlot = null;
        psfCharts[1] = starProfile;
        starProfile = null;

        profilePackage = null;
        return psfCharts;
    }

    /**
     * Builds a three-entry package for createCharts from the median PSF values. Entry 0 is a
     * double[3][] grid of x, y and a shaded elliptical Gaussian value; entries 1 and 2 are
     * float[2][] radial cross sections. It needs refineStarList to have set maxFwhm, the sigmas
     * and medianTheta.
     */
    public Object[] createPsfProfiles()
    {
        Object[] psfProfiles = new Object[3];

        // The plot radius is 1.25 × the largest FWHM, rounded, with a minimum of 3 pixels.
        float radius = Math.round(1.25 * maxFwhm);
        if (radius < 3f) radius = 3f;
        int quality = (int) (radius * 2f + 1f);
        // 999 / (quality - 1) is integer division. Example: maxFwhm 4 gives radius 5, quality 11,
        // scaleFactor 99, and 991 points from -5 to 5 in steps of 1/99.
        float scaleFactor = 999 / (quality - 1);

        int dataPoints = (int) ((quality - 1) * scaleFactor + 1f);
        int length2 = dataPoints * dataPoints;

        float[][] xSectionMin = new float[2][dataPoints];
        float[][] xSectionMax = new float[2][dataPoints];
        for (int i = 0; i < dataPoints; i++) {
            xSectionMax[0][i] = xSectionMin[0][i] = -radius + i / scaleFactor;
            // Each cross section is the normalised 2-D Gaussian peak 1/(2π σ²) times the 1-D
            // fall-off exp(-x²/2σ²). The "min" curve uses sigmaMajor and the "max" curve uses
            // sigmaMinor.
            xSectionMin[1][i] = (float) ((1.0 / (2.0 * Math.PI * sigmaMajor * sigmaMajor)) * Math.exp(-0.5 * (xSectionMax[0][i] / sigmaMajor) * (xSectionMax[0][i] / sigmaMajor)));
            xSectionMax[1][i] = (float) ((1.0 / (2.0 * Math.PI * sigmaMinor * sigmaMinor)) * Math.exp(-0.5 * (xSectionMax[0][i] / sigmaMinor) * (xSectionMax[0][i] / sigmaMinor)));
        }

        psfProfiles[1] = xSectionMin;
        psfProfiles[2] = xSectionMax;
        xSectionMin = null;
        xSectionMax = null;

        // The contour grid is resized to hold at most about 100000 points. With radius 5,
        // scaleFactor is (316.23 - 1)/2/5 ≈ 31.52, quality becomes 2×157+1 = 315, and the grid has
        // 99225 points.
        scaleFactor = (float) (((Math.sqrt(100000.0) - 1.0) / 2.0) / radius);
        quality = ((int) (radius * scaleFactor)) * 2 + 1;

        double[][] psfMap = new double[3][quality * quality];
        // Values between 0.45 and 0.55 are darkened to draw the half-maximum contour.
        // artifactLimit is a band of radius/20 pixels around the centre lines.
        double slice = 0.5, threshLowerLimit = 0.9 * slice, threshHigherLimit = 1.1 * slice, threshArtifact = 0.33;
        // The Gaussian centre is offset by half a pixel in both x and y.
        double mSXC = 0.5, mSYC = 0.5, artifactLimit = (double) radius / 20.0;

        double cos2 = Math.cos(medianTheta) * Math.cos(medianTheta);
        double sin2 = Math.sin(medianTheta) * Math.sin(medianTheta);
        double sin2t = Math.sin(2.0 * medianTheta);
        // Rotated elliptical Gaussian coefficients: exp(-(a x² + b x y + c y²)) with sigmas sigmaX
        // and sigmaY and angle medianTheta. The peak value is 1.
        double a = cos2 / (2.0 * sigmaX * sigmaX) + sin2 / (2.0 * sigmaY * sigmaY);
        double b = 2.0 * ( -(sin2t / (4.0 * sigmaX * sigmaX)) + (sin2t / (4.0 * sigmaY * sigmaY)) );
        double c = sin2 / (2.0 * sigmaX * sigmaX) + cos2 / (2.0 * sigmaY * sigmaY);

        for (int y = 0; y < quality; y++) {
            float yPlot = (-radius * scaleFactor + y) / scaleFactor;
            double yComponent = yPlot - mSYC;
            double unscaledC = c * yComponent * yComponent;
            int yLength = y * quality;

            for (int x = 0; x < quality; x++) {
                int xyArray = x + yLength;

                float xPlot = (-radius * scaleFactor + x) / scaleFactor;
                psfMap[0][xyArray] = xPlot; //x
                psfMap[1][xyArray] = yPlot; //y
                double xComponent = xPlot - mSXC;
                double unscaledB = b * yComponent * xComponent;
                double unscaledA = a * xComponent * xComponent;
                double slope = 1;
                psfMap[2][xyArray] = slope * Math.exp(-(unscaledA + unscaledB + unscaledC));

                // darken the half maximum contour
                if (psfMap[2][xyArray] >= threshLowerLimit && psfMap[2][xyArray] <= slice) {
                    psfMap[2][xyArray] = (1.0 - 5.0 * ((psfMap[2][xyArray] - threshLowerLimit) / psfMap[2][xyArray])) * psfMap[2][xyArray];
                } else if (psfMap[2][xyArray] > slice && psfMap[2][xyArray] <= threshHigherLimit) {
                    psfMap[2][xyArray] = (1.0 - ( 5.0 * ((threshHigherLimit - psfMap[2][xyArray]) / psfMap[2][xyArray]) )) * psfMap[2][xyArray];
                }

                // Within artifactLimit of the centre row and column, the value is scaled down by
                // up to 33%, most strongly on the line itself. With radius 5 the band is 0.25 px,
                // and a point on the line keeps 67% of its value. Points on both lines are dimmed
                // twice.
                if (yComponent >= -artifactLimit && yComponent < 0.0) {
                    psfMap[2][xyArray] = (1.0 - (threshArtifact * ((artifactLimit + yComponent) / artifactLimit) )) * psfMap[2][xyArray];
                } else if (yComponent >= 0.0 && yComponent <= artifactLimit) {
                    psfMap[2][xyArray] = (1.0 - (threshArtifact * ((artifactLimit - yComponent) / artifactLimit) )) * psfMap[2][xyArray];
                }
                if (xComponent >= -artifactLimit && xComponent < 0.0) {
                    psfMap[2][xyArray] = (1.0 - (threshArtifact * ((artifactLimit + xComponent) / artifactLimit) )) * psfMap[2][xyArray];
                } else if (xComponent >= 0.0 && xComponent <= artifactLimit) {
                    psfMap[2][xyArray] = (1.0 - (threshArtifact * ((artifactLimit - xComponent) / artifactLimit) )) * psfMap[2][xyArray];
                }
            }
        }
        psfProfiles[0] = psfMap;
        psfMap = null;

        return psfProfiles;
    }

/**
 * Creates the star map image from the fitted star profiles.
 *
 * @return image data array holding the star map
 */
    public Object[] createStarMap() {
        // Nulls the shared starMask first, so getStarColors and anything else that reads the mask
        // must run before this.
        starMask = null;
        // Pixels not covered by any star stay 0.
        starMap = new float[width * height];

        for (int s = 0; s < stars.length; s++) {
            float x_center = stars[s][1];
            float y_center = stars[s][2];

            float starMaxFWHM;
            if (stars[s][18] >= stars[s][19]) {
                starMaxFWHM = stars[s][18]; // x axis fwhm
            } else {
                starMaxFWHM = stars[s][19]; // y axis fwhm
            }

            // adaptive box bounds
            float mSX = 3f * stars[s][16], mSY = 3f * stars[s][17];
            float mST = stars[s][20];
            float cos2 = (float) (Math.cos(mST) * Math.cos(mST));
            float sin2 = (float) (Math.sin(mST) * Math.sin(mST));
            float sin2t = (float) Math.sin(2.0 * mST);
            float a = (float) (cos2 / (2.0 * mSX * mSX) + sin2 / (2.0 * mSY * mSY));
            float b = (float) (2.0 * ( -(sin2t / (4.0 * mSX * mSX)) + (sin2t / (4.0 * mSY * mSY)) ));
            float c = (float) (sin2 / (2.0 * mSX * mSX) + cos2 / (2.0 * mSY * mSY));

            int fwhmBoxFactor = 3;
            // The search box spans 3 × the star's larger FWHM on each side, clamped to the image.
            // The loops stop before the upper bound, so the box's last row and column are not
            // drawn.
            float fwhmLimit = fwhmBoxFactor * starMaxFWHM;

            int fwhm_x0_1 = (int) Math.ceil(x_center - fwhmLimit);
            int fwhm_y0_1 = (int) Math.ceil(y_center - fwhmLimit);
            int fwhm_x0_11 = (int) Math.ceil(x_center + fwhmLimit);
            int fwhm_y0_11 = (int) Math.ceil(y_center + fwhmLimit);

            if (fwhm_x0_1 < 0) {
                fwhm_x0_1 = 0;
            }
            if (fwhm_y0_1 < 0) {
                fwhm_y0_1 = 0;
            }
            if (fwhm_x0_11 > width - 1) {
                fwhm_x0_11 = width - 1;
            }
            if (fwhm_y0_11 > height - 1) {
                fwhm_y0_11 = height - 1;
            }

            float maxSlope = 0f;

            // First pass: finds the brightest background-subtracted luminance, normalised by
            // backgroundLevel and clamped to [0, 1]. Only selected pixels whose squared distance
            // from the centre is below the FWHM value are considered.
            for (int i = fwhm_y0_1; i < fwhm_y0_11; i++) {
                int width2 = i * width;
                float y_component = i - y_center;
                float fixed_c = c * y_component * y_component;
                for (int j = fwhm_x0_1; j < fwhm_x0_11; j++) {
                    float x_component = j - x_center;
                    float fixed_b = b * y_component * x_component;
                    float fixed_a = a * x_component * x_component;
                    float slope = 1;
                    float distance = (x_center - j) * (x_center - j) + (y_center - i) * (y_center - i);
                    float star_pixel = (float) (slope * Math.exp(-(fixed_a + fixed_b + fixed_c)));

                    if (star_pixel > 0.1) {
                        float lum_corr = (luminanceMap[j + width2] - stars[s][6]) / backgroundLevel;

                        if (lum_corr > 1f) {
                            lum_corr = 1f;
                        } else if (lum_corr < 0f) {
                            lum_corr = 0f;
                        }

                        if (distance < starMaxFWHM && lum_corr > maxSlope) {
                            maxSlope = lum_corr;
                        }
                    }
                }
            }

            // Turns that maximum into a gain of 5 / max, which saturates the star's core.
            maxSlope = 1f / 0.2f / maxSlope;

            for (int i = fwhm_y0_1; i < fwhm_y0_11; i++) {

                int width2 = i * width;
                float y_component = i - y_center;
                float fixed_c = c * y_component * y_component;

                for (int j = fwhm_x0_1; j < fwhm_x0_11; j++) {
                    float x_component = j - x_center;
                    float fixed_b = b * y_component * x_component;
                    float fixed_a = a * x_component * x_component;
                    float slope = 1;
                    float distance = (x_center - j) * (x_center - j) + (y_center - i) * (y_center - i);
                    float star_pixel = (float) (slope * Math.exp(-(fixed_a + fixed_b + fixed_c)));

                    if (star_pixel > 0.1) {
                        // Each selected pixel becomes gain × normalised luminance + 0.5, clamped
                        // to [0, 1]. Background maps to 0.5, and anything at 10% of the core
                        // maximum or more reaches 1. Example: a maximum of 0.4 gives a gain of
                        // 12.5, so a pixel at 0.02 becomes 0.75. Overlapping stars overwrite each
                        // other in list order.
                        float lum_corr = (float) (maxSlope * (luminanceMap[j + width2] - stars[s][6]) / backgroundLevel + 0.5);
                        if (lum_corr > 1f) {
                            lum_corr = 1f;
                        } else if (lum_corr < 0f) {
                            lum_corr = 0f;
                        }
                        starMap[j + width2] = lum_corr;
                    }
                }
            }
        }

        // Create star field display image
        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": creating star map image");
        //<<

        Object[] finalImageSet = ChannelSelector.createImageSet(images, 4, false);
        ((BufferedImage) finalImageSet[1]).getRaster().setSamples(0, 0, width, height, 0, starMap);
        starMap = null;

        finalImageSet[23] = 1.0;
        return finalImageSet;
    }

    /**
     * Packs the results for other classes: [0] star count, [1] quality score, [2] min FWHM, max
     * FWHM and median theta in degrees, [3] the stars array itself, [4] and [5] the image size,
     * [6] true as the valid-result flag, [7] null.
     */
    public Object[] getFinalDetails() {
        //>> user feedback

        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": receiving final details...");
        //<<

        Object[] details = new Object[8];
        details[0] = starCount;
        details[1] = qualityScore;
        // Converts radians to degrees; for example, π/8 becomes 22.5.
        float angleMedian = (float) (medianTheta / (2.0 * Math.PI) * 360.0);
        details[2] = new float[]{minFwhm, maxFwhm, angleMedian};
        details[3] = stars;
        details[4] = width;
        details[5] = height;
        details[6] = true;
        details[7] = null;

        return details;
    }

    /**
     * Uses the same eight-slot layout as getFinalDetails, filled with -1 markers and text, and
     * with [6] false. Check that flag first, because here [2] has only two elements and [3] to [5]
     * are strings.
     */
    public Object[] getEmptyDetails()
    {
        //>> user feedback
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": no final details to receive");
        //<<

        Object[] details = new Object[8];
        details[0] = -1;
        details[1] = -1f;
        details[2] = new float[]{-1f, -1f};
        details[3] = "not available";
        details[4] = "not available";
        details[5] = "not available";
        details[6] = false;
        details[7] = null;

        return details;
    }

    /**
     * Cancels every running worker and drops the image, star and report data. The static pixel
     * buffers are cleared only when keepCache is false, and then for all instances at once; the
     * next initialiser must allocate them again.
     */
    public void close()
    {
        images = null;

        if (initialStarMapWorker != null)
        {
            initialStarMapWorker.cancel(true);
            initialStarMapWorker = null;
        }
        if (identifyStarsWorker != null)
        {
            identifyStarsWorker.cancel(true);
            identifyStarsWorker = null;
        }
        if (probeStarPositionsWorker != null)
        {
            probeStarPositionsWorker.cancel(true);
            probeStarPositionsWorker = null;
        }
        if (luminosityProfilesWorker != null)
        {
            luminosityProfilesWorker.cancel(true);
            luminosityProfilesWorker = null;
        }
        if (removeCloseStarsWorker != null)
        {
            removeCloseStarsWorker.cancel(true);
            removeCloseStarsWorker = null;
        }
        if (starDetailsWorker != null)
        {
            starDetailsWorker.cancel(true);
            starDetailsWorker = null;
        }

        ConsoleWindow.writeLine("3) ANALYSE STARS: " + imageName + ": closed");

        images = null;
        rawStars = null;
        stars = null;
        report = null;

        // clear cache
        if ( !keepCache ) {
            starMask = null;
            starLabels = null;
            scratchDistances = null;
            luminanceMap = null;
            cachedSize = -1;
        }

        sampleRegions = null;
    }
}
