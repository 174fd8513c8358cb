/*
 * Builds an RGB result image from just two single-band inputs, red and green, with the same
 * correction, mode-based mixing and optional HSV luminance step as the three-channel workers.
 * There is no blue input, so the blue output is made from the red and green terms through the
 * redToBlue and greenToBlue coefficients. The median scales divide by 2 because only two terms are
 * summed. doInBackground calls combineRows over rows startRow up to endRow, and done reports
 * failures.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fields and constructor match the three-channel workers; mode selects among TalbeVik.combineModes
 * entries 1 to 4.
 */
class CombineTwoChannelBufferedImageWorker extends SwingWorker {
  private int startRow;
  private int endRow;
  private String mode;
  final RgbCombiner combiner;

  CombineTwoChannelBufferedImageWorker(RgbCombiner combiner, int startRow, int endRow, String mode) {
    this.combiner = combiner;
    this.startRow = startRow;
    this.endRow = endRow;
    this.mode = mode;
  }

  /**
   * Writes into combiner.resultImage for its row range and returns null.
   */
  protected Void combineRows() {
    // Offset taken off each nonzero red and green sample along with its background.
    float negaMinRScaled = combiner.redMedianFactor * combiner.redMedian;
    float negaMinGScaled = combiner.greenMedianFactor * combiner.greenMedian;

    // Divisor 2: with both corrected channels at 0, each median term becomes targetMedian/2 and
    // the two sum to targetMedian. For example, targetMedian 0.3 and greenMedian 0.15 give
    // medianGScale 1.0.
    float medianBScale = combiner.targetMedian / (2.0F * combiner.redMedian);
    float medianGScale = combiner.targetMedian / (2.0F * combiner.greenMedian);

    // Mode 3 weights: targetAverage over each input channel's average.
    float avgRedScale = combiner.targetAverage / combiner.redAverage;
    float avgGreenScale = combiner.targetAverage / combiner.greenAverage;

    // Mode 4 factors fold the matrix coefficient into the average scale. The blue-output factors
    // come from redToBlue and greenToBlue, since there is no blue input.
    final float rgbRedScale = (combiner.redToRed * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenScale = (combiner.greenToRed * combiner.targetAverage) / combiner.greenAverage;
    final float rgbRedToGreenScale = (combiner.redToGreen * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenToGreenScale = (combiner.greenToGreen * combiner.targetAverage) / combiner.greenAverage;
    final float rgbBlueToGreenScale = (combiner.redToBlue * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenToBlueScale = (combiner.greenToBlue * combiner.targetAverage) / combiner.greenAverage;

    double[] originalRGB = new double[3];

    // Reads band 0 of element 1 of the red and green channel arrays for every column of each row
    // in range.
    for (int pixelY = startRow; pixelY < endRow; pixelY++) {
      for (int pixelX = 0; pixelX < combiner.width; pixelX++) {
        double redChannelPixel = ((BufferedImage)combiner.redChannel[1]).getRaster().getSampleDouble(pixelX, pixelY, 0);
        double greenChannelPixel = ((BufferedImage)combiner.greenChannel[1]).getRaster().getSampleDouble(pixelX, pixelY, 0);

        double rPixel = 0.0D;
        double gPixel = 0.0D;
        double bPixel = 0.0D;

        double rR = 0.0D;
        double rG = 0.0D;
        double rB = 0.0D;
        double gR = 0.0D;
        double gG = 0.0D;
        double gB = 0.0D;
        
        // Pixels where both inputs are exactly 0 are skipped, and their result samples keep what
        // resultImage held.
        if (redChannelPixel != 0.0D || greenChannelPixel != 0.0D) {
          // A zero sample stays 0 while the other channel is corrected. For example, raw 0.5,
          // background 0.05, median term 0.1 and gain 2 give 0.7.
          if (redChannelPixel != 0.0D)
            redChannelPixel = combiner.redGain * (redChannelPixel - combiner.redBackground - negaMinRScaled); 
          if (greenChannelPixel != 0.0D)
            greenChannelPixel = combiner.greenGain * (greenChannelPixel - combiner.greenBackground - negaMinGScaled); 

          if (mode.equals(TalbeVik.combineModes[1])) {
          
            // mix through the colour matrix, then add the target median
          
            rR = redChannelPixel * combiner.redToRed;
            rG = redChannelPixel * combiner.redToGreen;
            rB = redChannelPixel * combiner.redToBlue;
            gR = greenChannelPixel * combiner.greenToRed;
            gG = greenChannelPixel * combiner.greenToGreen;
            gB = greenChannelPixel * combiner.greenToBlue;
          
            // Each output is two matrix terms plus targetMedian, so zero corrected inputs land on
            // targetMedian.
            rPixel = rR + gR + combiner.targetMedian;
            gPixel = rG + gG + combiner.targetMedian;
            bPixel = rB + gB + combiner.targetMedian;
            
          } else if (mode.equals(TalbeVik.combineModes[2])) {
            
            // mix with the channel medians kept, normalised to the target median
            
            rR = redChannelPixel * combiner.redToRed + combiner.redMedian;
            rG = redChannelPixel * combiner.redToGreen + combiner.redMedian;
            rB = redChannelPixel * combiner.redToBlue + combiner.redMedian;
            gR = greenChannelPixel * combiner.greenToRed + combiner.greenMedian;
            gG = greenChannelPixel * combiner.greenToGreen + combiner.greenMedian;
            gB = greenChannelPixel * combiner.greenToBlue + combiner.greenMedian;
  
            // Two median-carrying terms, each scaled by its channel factor, so all-zero corrected
            // inputs give 2 × targetMedian/2.
            rPixel = (rR * medianBScale + gR * medianGScale);
            gPixel = (rG * medianBScale + gG * medianGScale);
            bPixel = (rB * medianBScale + gB * medianGScale);
          
          } else if (mode.equals(TalbeVik.combineModes[3])) {
            
            // mix scaled by the target average over the channel averages
            
            rR = redChannelPixel * combiner.redToRed;
            rG = redChannelPixel * combiner.redToGreen;
            rB = redChannelPixel * combiner.redToBlue;
            gR = greenChannelPixel * combiner.greenToRed;
            gG = greenChannelPixel * combiner.greenToGreen;
            gB = greenChannelPixel * combiner.greenToBlue;
            
            // Red and green terms are weighted by their average scales before targetMedian is
            // added.
            rPixel = (rR * avgRedScale + gR * avgGreenScale + combiner.targetMedian);
            gPixel = (rG * avgRedScale + gG * avgGreenScale + combiner.targetMedian);
            bPixel = (rB * avgRedScale + gB * avgGreenScale + combiner.targetMedian);

          } else if (mode.equals(TalbeVik.combineModes[4])) {
            
            // average-scaled mix with the channel medians kept, normalised to the target median
            
            rR = redChannelPixel * rgbRedScale + combiner.redMedian;
            rG = redChannelPixel * rgbRedToGreenScale + combiner.redMedian;
            rB = redChannelPixel * rgbBlueToGreenScale + combiner.redMedian;
            gR = greenChannelPixel * rgbGreenScale + combiner.greenMedian;
            gG = greenChannelPixel * rgbGreenToGreenScale + combiner.greenMedian;
            gB = greenChannelPixel * rgbGreenToBlueScale + combiner.greenMedian;
            
            // Mode 4 uses the same median normalisation as mode 2, applied to terms built with the
            // folded factors.
            rPixel = (rR * medianBScale + gR * medianGScale);
            gPixel = (rG * medianBScale + gG * medianGScale);
            bPixel = (rB * medianBScale + gB * medianGScale);
          }
          
          // The luminance term uses only the corrected red and green values.
          if (combiner.luminanceEnabled) {
            // rework the value channel in HSV with the weighted channel luminance
            double rScaledPixel = redChannelPixel * combiner.redLuminanceWeight;
            double gScaledPixel = greenChannelPixel * combiner.greenLuminanceWeight;
            
            double scaledPixel = 0.0D;
            if (rScaledPixel != 0.0D || gScaledPixel != 0.0D)
              scaledPixel = rScaledPixel + gScaledPixel; 
            
            // Clamped before conversion; only V is changed afterwards, so hue and saturation come
            // from the mix.
            originalRGB[0] = combiner.clamp(rPixel, combiner.maxValue);
            originalRGB[1] = combiner.clamp(gPixel, combiner.maxValue);
            originalRGB[2] = combiner.clamp(bPixel, combiner.maxValue);
            
            double[] hsv = ColorSpaceConverter.rgbToHsv(originalRGB);
            
            double scaledV = hsv[2];
            // For example, V 0.8, targetMedian 0.3, luminanceScale 0.5 and scaledPixel 0.1 give
            // 0.5 × 0.5 + 0.1 + 0.3 = 0.65, which is then clamped to maxValue.
            scaledV = combiner.luminanceScale * (scaledV - combiner.targetMedian) + scaledPixel + combiner.targetMedian;
            hsv[2] = combiner.clamp(scaledV, combiner.maxValue);
            
            // outputOffset is added after converting back, and each band is clamped again on
            // write.
            originalRGB = ChannelMapper.hsvToRgb(hsv, combiner.maxValue);
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 0, combiner.clamp(originalRGB[0] + combiner.outputOffset, combiner.maxValue));
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 1, combiner.clamp(originalRGB[1] + combiner.outputOffset, combiner.maxValue));
            combiner.resultImage.getRaster().setSample(pixelX, pixelY, 2, combiner.clamp(originalRGB[2] + combiner.outputOffset, combiner.maxValue));
            // Prevents the plain write below from overwriting the HSV result.
            continue;
          } 
          // Without the luminance step, the two-input mix plus outputOffset is clamped into bands
          // 0 to 2.
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 0, combiner.clamp(rPixel + combiner.outputOffset, combiner.maxValue));
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 1, combiner.clamp(gPixel + combiner.outputOffset, combiner.maxValue));
          combiner.resultImage.getRaster().setSample(pixelX, pixelY, 2, combiner.clamp(bPixel + combiner.outputOffset, combiner.maxValue));
        } 
      } 
    } 
    return null;
  }

  /**
   * get() surfaces a combineRows exception as ExecutionException, which is reported through
   * ErrorReporter with the label given here; interruption and cancellation are ignored.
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
   * Runs on a background thread and only delegates to combineRows.
   */
  @Override
  protected Object doInBackground() {
    return combineRows();
  }
}
