/*
 * Applies the per-pixel correction, mode-based mixing and optional HSV luminance step of the image
 * workers to flat float arrays held by the shared RgbCombiner, as a SwingWorker. combineRows reads
 * one value per pixel from redData, greenData and blueData, and writes three interleaved floats
 * per pixel into resultData. Each mixed or HSV value is cast to float before outputOffset is added
 * and clampFloat bounds it. doInBackground runs combineRows, and done reports any failure.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CombineThreeChannelFloatBufferWorker extends SwingWorker {
  /**
   * Despite the names, these bound flat pixel indices, not rows: startRow is inclusive and endRow
   * exclusive.
   */
  private int startRow;
  private int endRow;
  /**
   * Matched against TalbeVik.combineModes entries 1 to 4. Without the luminance step, an unmatched
   * value writes only the clamped outputOffset for each nonzero pixel.
   */
  private String mode;
  final RgbCombiner combiner;

  CombineThreeChannelFloatBufferWorker(RgbCombiner combiner, int startRow, int endRow, String mode) {
    this.combiner = combiner;
    this.startRow = startRow;
    this.endRow = endRow;
    this.mode = mode;
  }

  /**
   * Fills resultData for its index range and returns null; all output goes into the combiner's
   * shared array.
   */
  protected Void combineRows() {
    // Offset taken off each nonzero sample after the background: the median factor times the
    // channel median.
    float negaMinRScaled = combiner.redMedianFactor * combiner.redMedian;
    float negaMinGScaled = combiner.greenMedianFactor * combiner.greenMedian;
    float negaMinBScaled = combiner.blueMedianFactor * combiner.blueMedian;

    // Modes 2 and 4 sum three median-carrying terms, hence the divisor 3: a term equal to its
    // median becomes targetMedian/3. A zero median gives a float infinity or NaN, not an
    // exception.
    float medianBScale = combiner.targetMedian / (3.0F * combiner.redMedian);
    float medianGScale = combiner.targetMedian / (3.0F * combiner.greenMedian);
    float medianRScale = combiner.targetMedian / (3.0F * combiner.blueMedian);

    // Per-channel weights for mode 3: targetAverage over the channel average.
    float avgRedScale = combiner.targetAverage / combiner.redAverage;
    float avgGreenScale = combiner.targetAverage / combiner.greenAverage;
    float avgBlueScale = combiner.targetAverage / combiner.blueAverage;

    // Mode 4 factors are matrix coefficient × targetAverage / channel average, computed once so
    // each pixel needs a single multiply per term.
    final float rgbRedScale = (combiner.redToRed * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenScale = (combiner.greenToRed * combiner.targetAverage) / combiner.greenAverage;
    final float rgbBlueScale = (combiner.blueToRed * combiner.targetAverage) / combiner.blueAverage;
    final float rgbRedToGreenScale = (combiner.redToGreen * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenToGreenScale = (combiner.greenToGreen * combiner.targetAverage) / combiner.greenAverage;
    final float rgbBlueToGreenScale = (combiner.blueToGreen * combiner.targetAverage) / combiner.blueAverage;
    final float rgbRedToBlueScale = (combiner.redToBlue * combiner.targetAverage) / combiner.redAverage;
    final float rgbGreenToBlueScale = (combiner.greenToBlue * combiner.targetAverage) / combiner.greenAverage;
    final float rgbBlueToBlueScale = (combiner.blueToBlue * combiner.targetAverage) / combiner.blueAverage;

    // Reused for the HSV input, then replaced by the array that hsvToRgb returns.
    double[] originalRGB = new double[3];

    // redData, greenData and blueData must each have at least endRow entries, and resultData at
    // least 3 × endRow, or an index goes out of bounds.
    for (int pixel = startRow; pixel < endRow; pixel++) {
      double redChannelPixel = combiner.redData[pixel];
      double greenChannelPixel = combiner.greenData[pixel];
      double blueChannelPixel = combiner.blueData[pixel];

      // These stay 0 when mode matches no entry.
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
        
      // Pixels with all three inputs exactly 0 are skipped, and their three resultData entries are
      // left untouched.
      if (redChannelPixel != 0.0D || greenChannelPixel != 0.0D || blueChannelPixel != 0.0D) {
        // Only nonzero samples are corrected, so a zero in one channel stays 0 while the others
        // shift. For example, raw 0.5, background 0.05, median term 0.1 and gain 2 give 0.7.
        if (redChannelPixel != 0.0D)
          redChannelPixel = combiner.redGain * (redChannelPixel - combiner.redBackground - negaMinRScaled); 
        if (greenChannelPixel != 0.0D)
          greenChannelPixel = combiner.greenGain * (greenChannelPixel - combiner.greenBackground - negaMinGScaled); 
        if (blueChannelPixel != 0.0D)
          blueChannelPixel = combiner.blueGain * (blueChannelPixel - combiner.blueBackground - negaMinBScaled); 
        
        // Mode 1 adds the matrix mix to targetMedian, so all-zero corrected inputs map to
        // targetMedian.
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
          
          // Each term is scaled by its input channel's median factor, so all-zero corrected inputs
          // give 3 × targetMedian/3.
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
          
          // Mode 3 weights each input channel by its average scale before adding targetMedian.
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
          
          rPixel = (rR * medianBScale + gR * medianGScale + bR * medianRScale);
          gPixel = (rG * medianBScale + gG * medianGScale + bG * medianRScale);
          bPixel = (rB * medianBScale + gB * medianGScale + bB * medianRScale);
        }
        
        // The luminance term is built from the corrected inputs, not the mixed outputs.
        if (combiner.luminanceEnabled) {
          // rework the value channel in HSV with the weighted channel luminance
          double rScaledPixel = redChannelPixel * combiner.redLuminanceWeight;
          double gScaledPixel = greenChannelPixel * combiner.greenLuminanceWeight;
          double bScaledPixel = blueChannelPixel * combiner.blueLuminanceWeight;
          
          double scaledPixel = 0.0D;
          if (rScaledPixel != 0.0D || gScaledPixel != 0.0D || bScaledPixel != 0.0D)
            scaledPixel = rScaledPixel + gScaledPixel + bScaledPixel; 
          
          // Clamped before conversion. Only the V component is altered, so hue and saturation come
          // from the mix.
          originalRGB[0] = combiner.clamp(rPixel, combiner.maxValue);
          originalRGB[1] = combiner.clamp(gPixel, combiner.maxValue);
          originalRGB[2] = combiner.clamp(bPixel, combiner.maxValue);
          
          double[] hsv = ColorSpaceConverter.rgbToHsv(originalRGB);
          
          double scaledV = hsv[2];
          // Stretches V about targetMedian by luminanceScale, then adds the weighted luminance.
          // For example, V 0.8, targetMedian 0.3, luminanceScale 0.5 and scaledPixel 0.1 give
          // 0.65, which is then clamped to maxValue.
          scaledV = combiner.luminanceScale * (scaledV - combiner.targetMedian) + scaledPixel + combiner.targetMedian;
          hsv[2] = combiner.clamp(scaledV, combiner.maxValue);
          
          originalRGB = ChannelMapper.hsvToRgb(hsv, combiner.maxValue);
          // Interleaved layout, so pixel 5 writes indices 15, 16 and 17. The converted double is
          // cast to float before outputOffset is added.
          combiner.resultData[pixel * 3] = combiner.clampFloat((float)originalRGB[0] + combiner.outputOffset, combiner.maxValue);
          combiner.resultData[pixel * 3 + 1] = combiner.clampFloat((float)originalRGB[1] + combiner.outputOffset, combiner.maxValue);
          combiner.resultData[pixel * 3 + 2] = combiner.clampFloat((float)originalRGB[2] + combiner.outputOffset, combiner.maxValue);
        } else {
          // Without the luminance step, the mixed values plus outputOffset are clamped and stored
          // directly.
          combiner.resultData[pixel * 3] = combiner.clampFloat((float)rPixel + combiner.outputOffset, combiner.maxValue);
          combiner.resultData[pixel * 3 + 1] = combiner.clampFloat((float)gPixel + combiner.outputOffset, combiner.maxValue);
          combiner.resultData[pixel * 3 + 2] = combiner.clampFloat((float)bPixel + combiner.outputOffset, combiner.maxValue);
        } 
      } 
    } 

    return null;
  }

  /**
   * get() rethrows a combineRows exception as ExecutionException, which is passed to
   * ErrorReporter; interruption and cancellation are ignored.
   */
  @Override
  public void done() {
    try {
      get();
    } catch (InterruptedException interruptedException) {
    
    } catch (ExecutionException e) {
      ErrorReporter.report(e, "CombineThreeChannelFloatBufferWorker");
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
