/*
 * Combines three single-band images, red, green and blue, into the RGB result image held by a
 * shared RgbCombiner, working on one band of rows as a SwingWorker. doInBackground calls
 * combineRows, and done reports any failure. The scales that are the same for every pixel are
 * worked out once from the combiner's medians, averages and mixing coefficients. Each pixel is
 * then background-corrected and gained, mixed into red, green and blue by the mode picked from
 * TalbeVik.combineModes, optionally reworked through HSV, offset, clamped and written into
 * resultImage. The worker reads and writes only the rows from startRow up to, but not including,
 * endRow.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CombineThreeChannelBufferedImageWorker extends SwingWorker {
  /**
   * First row this worker handles, inclusive.
   */
  private int startRow;
  /**
   * End of the row range, exclusive; rows outside startRow to endRow are neither read nor written
   * here.
   */
  private int endRow;
  /**
   * Compared with TalbeVik.combineModes entries 1 to 4. Any other value leaves the three mixed
   * values at 0, so without the luminance step those pixels get only the clamped outputOffset.
   */
  private String mode;
  /**
   * Holds every parameter, the input channel images and resultImage. The scale fields are read
   * once per call of combineRows, and the rest are read again for each pixel.
   */
  final RgbCombiner combiner;

  CombineThreeChannelBufferedImageWorker(RgbCombiner combiner, int startRow, int endRow, String mode) {
    this.combiner = combiner;
    this.startRow = startRow;
    this.endRow = endRow;
    this.mode = mode;
  }

  /**
   * Writes straight into combiner.resultImage and returns null, so callers see results only
   * through the shared image. The loop runs column by column across each row of the range.
   */
  protected Void combineRows() {
    // Extra amount taken off each sample on top of the background. For example, redMedian 0.2 with
    // redMedianFactor 0.5 gives 0.1.
    float negaMinRScaled = combiner.redMedianFactor * combiner.redMedian;
    float negaMinGScaled = combiner.greenMedianFactor * combiner.greenMedian;
    float negaMinBScaled = combiner.blueMedianFactor * combiner.blueMedian;

    // Scales for modes 2 and 4, in which each term carries its channel median. A term equal to its
    // median scales to targetMedian/3, so three such terms sum to targetMedian: targetMedian 0.3
    // and redMedian 0.1 give 1.0. The division is float, so a zero median gives an infinite or NaN
    // scale rather than an exception.
    float medianBScale = combiner.targetMedian / (3.0F * combiner.redMedian);
    float medianGScale = combiner.targetMedian / (3.0F * combiner.greenMedian);
    float medianRScale = combiner.targetMedian / (3.0F * combiner.blueMedian);

    // Mode 3 scales are targetAverage over each channel average. For example, 0.25 / 0.5 gives
    // 0.5, which halves that channel's share of every output.
    float avgRedScale = combiner.targetAverage / combiner.redAverage;
    float avgGreenScale = combiner.targetAverage / combiner.greenAverage;
    float avgBlueScale = combiner.targetAverage / combiner.blueAverage;

    // Mode 4 folds each matrix coefficient and its channel's average scale into one factor, so
    // each term costs one multiply per pixel. For example, redToRed 1, targetAverage 0.25 and
    // redAverage 0.5 give 0.5.
    float rgbRedScale = (combiner.redToRed * combiner.targetAverage) / combiner.redAverage;
    float rgbGreenScale = (combiner.greenToRed * combiner.targetAverage) / combiner.greenAverage;
    float rgbBlueScale = (combiner.blueToRed * combiner.targetAverage) / combiner.blueAverage;
    float rgbRedToGreenScale = (combiner.redToGreen * combiner.targetAverage) / combiner.redAverage;
    float rgbGreenToGreenScale = (combiner.greenToGreen * combiner.targetAverage) / combiner.greenAverage;
    float rgbBlueToGreenScale = (combiner.blueToGreen * combiner.targetAverage) / combiner.blueAverage;
    float rgbRedToBlueScale = (combiner.redToBlue * combiner.targetAverage) / combiner.redAverage;
    float rgbGreenToBlueScale = (combiner.greenToBlue * combiner.targetAverage) / combiner.greenAverage;
    float rgbBlueToBlueScale = (combiner.blueToBlue * combiner.targetAverage) / combiner.blueAverage;

    // Reused as the HSV input. After the first luminance pixel it points at the array returned by
    // hsvToRgb, and later pixels fill that array instead.
    double[] originalRGB = new double[3];

    for (int pixelY = startRow; pixelY < endRow; pixelY++) {
      for (int pixelX = 0; pixelX < combiner.width; pixelX++) {
        // Reads band 0 of element 1 of each channel array as a BufferedImage. The raster is
        // fetched again for every sample.
        double redChannelPixel = ((BufferedImage)combiner.redChannel[1]).getRaster().getSampleDouble(pixelX, pixelY, 0);
        double greenChannelPixel = ((BufferedImage)combiner.greenChannel[1]).getRaster().getSampleDouble(pixelX, pixelY, 0);
        double blueChannelPixel = ((BufferedImage)combiner.blueChannel[1]).getRaster().getSampleDouble(pixelX, pixelY, 0);

        // These stay 0 when mode matches none of the four entries.
        double rPixel = 0.0D;
        double gPixel = 0.0D;
        double bPixel = 0.0D;
        
        double rR = 0.0D;
        double rG = 0.0D;
        double rB = 0.0D;
        double gR = 0.0D;
        double gG = 0.0D;
        double gB = 0.0D;
        double bR = 0.0D;
        double bG = 0.0D;
        double bB = 0.0D;
        
        // A pixel whose three raw samples are all exactly 0 is skipped, so its result samples keep
        // whatever resultImage already held.
        if (redChannelPixel != 0.0D || greenChannelPixel != 0.0D || blueChannelPixel != 0.0D) {
          // A zero sample is not corrected, so it stays 0 while the other channels are corrected.
          // For example, raw 0.5, background 0.05, median term 0.1 and gain 2 give 2 × (0.5 − 0.05
          // − 0.1) = 0.7.
          if (redChannelPixel != 0.0D)
            redChannelPixel = combiner.redGain * (redChannelPixel - combiner.redBackground - negaMinRScaled); 
          if (greenChannelPixel != 0.0D)
            greenChannelPixel = combiner.greenGain * (greenChannelPixel - combiner.greenBackground - negaMinGScaled); 
          if (blueChannelPixel != 0.0D)
            blueChannelPixel = combiner.blueGain * (blueChannelPixel - combiner.blueBackground - negaMinBScaled); 
          
          // Mode 1 adds the matrix-weighted sum of the corrected channels to targetMedian, so a
          // pixel corrected to 0 in every channel lands on targetMedian.
          if (mode.equals(TalbeVik.combineModes[1])) {
          
            // mix through the colour matrix, then add the target median
            
            rR = redChannelPixel * combiner.redToRed;
            rG = redChannelPixel * combiner.redToGreen;
            rB = redChannelPixel * combiner.redToBlue;
            gR = greenChannelPixel * combiner.greenToRed;
            gG = greenChannelPixel * combiner.greenToGreen;
            gB = greenChannelPixel * combiner.greenToBlue;
            bR = blueChannelPixel * combiner.blueToRed;
            bG = blueChannelPixel * combiner.blueToGreen;
            bB = blueChannelPixel * combiner.blueToBlue;
            
            rPixel = rR + gR + bR + combiner.targetMedian;
            gPixel = rG + gG + bG + combiner.targetMedian;
            bPixel = rB + gB + bB + combiner.targetMedian;
            
          } else if (mode.equals(TalbeVik.combineModes[2])) {

            // mix with the channel medians kept, normalised to the target median
            
            rR = redChannelPixel * combiner.redToRed + combiner.redMedian;
            rG = redChannelPixel * combiner.redToGreen + combiner.redMedian;
            rB = redChannelPixel * combiner.redToBlue + combiner.redMedian;
            gR = greenChannelPixel * combiner.greenToRed + combiner.greenMedian;
            gG = greenChannelPixel * combiner.greenToGreen + combiner.greenMedian;
            gB = greenChannelPixel * combiner.greenToBlue + combiner.greenMedian;
            bR = blueChannelPixel * combiner.blueToRed + combiner.blueMedian;
            bG = blueChannelPixel * combiner.blueToGreen + combiner.blueMedian;
            bB = blueChannelPixel * combiner.blueToBlue + combiner.blueMedian;
            
            // Each term is scaled by its input channel's median factor. With every corrected
            // channel at 0, the three terms give 3 × targetMedian/3 = targetMedian.
            rPixel = (rR * medianBScale + gR * medianGScale + bR * medianRScale);
            gPixel = (rG * medianBScale + gG * medianGScale + bG * medianRScale);
            bPixel = (rB * medianBScale + gB * medianGScale + bB * medianRScale);
          
          } else if (mode.equals(TalbeVik.combineModes[3])) {
            
            // mix scaled by the target average over the channel averages
            
            rR = redChannelPixel * combiner.redToRed;
            rG = redChannelPixel * combiner.redToGreen;
            rB = redChannelPixel * combiner.redToBlue;
            gR = greenChannelPixel * combiner.greenToRed;
            gG = greenChannelPixel * combiner.greenToGreen;
            gB = greenChannelPixel * combiner.greenToBlue;
            bR = blueChannelPixel * combiner.blueToRed;
            bG = blueChannelPixel * combiner.blueToGreen;
            bB = blueChannelPixel * combiner.blueToBlue;
            
            // Same matrix as mode 1, but each input channel is first weighted by targetAverage
            // over its own average before targetMedian is added.
            rPixel = (rR * avgRedScale + gR * avgGreenScale + bR * avgBlueScale + combiner.targetMedian);
            gPixel = (rG * avgRedScale + gG * avgGreenScale + bG * avgBlueScale + combiner.targetMedian);
            bPixel = (rB * avgRedScale + gB * avgGreenScale + bB * avgBlueScale + combiner.targetMedian);

          } else if (mode.equals(TalbeVik.combineModes[4])) {
            
            // average-scaled mix with the channel medians kept, normalised to the target median
            
            rR = redChannelPixel * rgbRedScale + combiner.redMedian;
            rG = redChannelPixel * rgbRedToGreenScale + combiner.redMedian;
            rB = redChannelPixel * rgbRedToBlueScale + combiner.redMedian;
            gR = greenChannelPixel * rgbGreenScale + combiner.greenMedian;
            gG = greenChannelPixel * rgbGreenToGreenScale + combiner.greenMedian;
            gB = greenChannelPixel * rgbGreenToBlueScale + combiner.greenMedian;
            bR = blueChannelPixel * rgbBlueScale + combiner.blueMedian;
            bG = blueChannelPixel * rgbBlueToGreenScale + combiner.blueMedian;
            bB = blueChannelPixel * rgbBlueToBlueScale + combiner.blueMedian;
            
            // Mode 4 uses the same median normalisation as mode 2, but its terms were built with
            // the average-folded factors.
            rPixel = (rR * medianBScale + gR * medianGScale + bR * medianRScale);
            gPixel = (rG * medianBScale + gG * medianGScale + bG * medianRScale);
            bPixel = (rB * medianBScale + gB * medianGScale + bB * medianRScale);
          }
          
          // The luminance term uses the corrected channel values from before the mix, not the
          // mixed outputs.
          if (combiner.luminanceEnabled) {
            // rework the value channel in HSV with the weighted channel luminance
            double rScaledPixel = redChannelPixel * combiner.redLuminanceWeight;
            double gScaledPixel = greenChannelPixel * combiner.greenLuminanceWeight;
            double bScaledPixel = blueChannelPixel * combiner.blueLuminanceWeight;
            
            double scaledPixel = 0.0D;
            // When all three weighted terms are 0, scaledPixel stays 0 and V is only stretched
            // about targetMedian.
            if (rScaledPixel != 0.0D || gScaledPixel != 0.0D || bScaledPixel != 0.0D)
              scaledPixel = rScaledPixel + gScaledPixel + bScaledPixel; 
            
            // The mixed values are clamped before conversion. Only V, index 2 of the HSV triple,
            // is then changed, so hue and saturation come straight from the mix.
            originalRGB[0] = combiner.clamp(rPixel, combiner.maxValue);
            originalRGB[1] = combiner.clamp(gPixel, combiner.maxValue);
            originalRGB[2] = combiner.clamp(bPixel, combiner.maxValue);
            
            double[] hsv = ColorSpaceConverter.rgbToHsv(originalRGB);
            
            double scaledV = hsv[2];
            // Stretches V about targetMedian by luminanceScale, then lifts it by the weighted
            // luminance. For example, V 0.8, targetMedian 0.3, luminanceScale 0.5 and scaledPixel
            // 0.1 give 0.5 × 0.5 + 0.1 + 0.3 = 0.65.
            scaledV = combiner.luminanceScale * (scaledV - combiner.targetMedian) + scaledPixel + combiner.targetMedian;
            hsv[2] = combiner.clamp(scaledV, combiner.maxValue);
            
            // Converts back using maxValue. outputOffset is added only after this conversion, and
            // each sample is clamped again before it is written.
            originalRGB = ChannelMapper.hsvToRgb(hsv, combiner.maxValue);
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 0, combiner.clamp(originalRGB[0] + combiner.outputOffset, combiner.maxValue));
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 1, combiner.clamp(originalRGB[1] + combiner.outputOffset, combiner.maxValue));
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 2, combiner.clamp(originalRGB[2] + combiner.outputOffset, combiner.maxValue));
            // Skips the plain write below, which would otherwise replace the HSV result with the
            // unadjusted mix.
            continue;
          } 
          // Without the luminance step, the mix plus outputOffset is clamped and written to bands
          // 0, 1 and 2.
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 0, combiner.clamp(rPixel + combiner.outputOffset, combiner.maxValue));
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 1, combiner.clamp(gPixel + combiner.outputOffset, combiner.maxValue));
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 2, combiner.clamp(bPixel + combiner.outputOffset, combiner.maxValue));
        } 
      } 
    } 

    return null;
  }

  /**
   * Runs once doInBackground has finished. get() rethrows any exception from combineRows wrapped
   * in ExecutionException, which goes to ErrorReporter; interruption and cancellation are ignored.
   */
  @Override
  public void done() {
    try {
      get();
    } catch (InterruptedException interruptedException) {
    
    } catch (ExecutionException e) {
      ErrorReporter.report(e, "CombineThreeChannelBufferedImageWorker");
    } catch (CancellationException cancellationException) {}
  }

  /**
   * Runs off the event thread and delegates to combineRows; its null result carries no data.
   */
  @Override
  protected Object doInBackground() {
    return combineRows();
  }
}
