/*
 * Runs as a background task over a range of flat pixel indices: for each index it reads one value
 * from each of five channel arrays, calibrates the non-zero ones, mixes them into red, green and
 * blue by the formula the mode string selects, and stores the three results interleaved in
 * outputFloats. All per-channel factors come from the shared combiner and are computed once before
 * the loop. Workers given non-overlapping index ranges write separate slots of the same output
 * array. An optional correction step converts, adjusts and maps the colour back, and done reports
 * any failure.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.SwingWorker;

// Combines five calibrated channel buffers into the interleaved RGB float buffer, one range of pixels per worker.
class CombineFiveChannelFloatBufferWorker extends SwingWorker {

  /**
   * Despite the names, startRow and endRow bound a half-open range of pixel indices into the flat
   * channel arrays, not rows; mode must equal one of combineModes entries 1 to 4 for a colour mix
   * to be computed.
   */
  private int startRow, endRow; private String mode; 
  /**
   * Shared holder of the calibration factors, the five input arrays and outputFloats; this worker
   * reads its fields and writes only its own output slots.
   */
  final ChannelCombiner combiner;
  /**
   * Only stores the arguments; the work starts when the worker is executed.
   */
  CombineFiveChannelFloatBufferWorker(ChannelCombiner combiner, int startRow, int endRow, String mode) {super(); this.combiner = combiner; this.startRow = startRow; this.endRow = endRow; this.mode = mode;}

  /**
   * Always returns null; the result is the side effect on combiner.outputFloats, and any exception
   * thrown here reaches done through get.
   */
  protected Void combineChannels() {
    
    // Reference subtracted from each non-zero value, refFactor times level, e.g. 0.5 × 100 = 50;
    // computed once because it depends on no pixel.
    float scaledBaseline1 = combiner.refFactor1 * combiner.level1;
    float scaledBaseline2 = combiner.refFactor2 * combiner.level2;
    float scaledBaseline3 = combiner.refFactor3 * combiner.level3;
    float scaledBaseline4 = combiner.refFactor4 * combiner.level4;
    float scaledBaseline5 = combiner.refFactor5 * combiner.level5;
    
    // Chosen so that level times this factor is baseline / 5, making five zero-calibrated channels
    // sum to baseline in modes 2 and 4: baseline 1000 and level 100 give 1000 / 500 = 2.
    float normLevel1 = combiner.baseline / (5 * combiner.level1);
    float normLevel2 = combiner.baseline / (5 * combiner.level2);
    float normLevel3 = combiner.baseline / (5 * combiner.level3);
    float normLevel4 = combiner.baseline / (5 * combiner.level4);
    float normLevel5 = combiner.baseline / (5 * combiner.level5);
    
    // Exposure over each channel's divisor, the extra multiplier in mode 3.
    float effExp1 = combiner.exposure / combiner.divisor1;
    float effExp2 = combiner.exposure / combiner.divisor2;
    float effExp3 = combiner.exposure / combiner.divisor3;
    float effExp4 = combiner.exposure / combiner.divisor4;
    float effExp5 = combiner.exposure / combiner.divisor5;
    
    // Mode 4 per-channel, per-band factor combining weight, exposure and divisor, e.g. 0.8 × 2 / 4
    // = 0.4.
    float RScale1 = (combiner.redCoef1 * combiner.exposure) / combiner.divisor1;
    float RScale2 = (combiner.redCoef2 * combiner.exposure) / combiner.divisor2;
    float RScale3 = (combiner.redCoef3 * combiner.exposure) / combiner.divisor3;
    float RScale4 = (combiner.redCoef4 * combiner.exposure) / combiner.divisor4;
    float RScale5 = (combiner.redCoef5 * combiner.exposure) / combiner.divisor5;

    float GScale1 = (combiner.greenCoef1 * combiner.exposure) / combiner.divisor1;
    float GScale2 = (combiner.greenCoef2 * combiner.exposure) / combiner.divisor2;
    float GScale3 = (combiner.greenCoef3 * combiner.exposure) / combiner.divisor3;
    float GScale4 = (combiner.greenCoef4 * combiner.exposure) / combiner.divisor4;
    float GScale5 = (combiner.greenCoef5 * combiner.exposure) / combiner.divisor5;
 
    float BScale1 = (combiner.blueCoef1 * combiner.exposure) / combiner.divisor1;
    float BScale2 = (combiner.blueCoef2 * combiner.exposure) / combiner.divisor2;
    float BScale3 = (combiner.blueCoef3 * combiner.exposure) / combiner.divisor3;
    float BScale4 = (combiner.blueCoef4 * combiner.exposure) / combiner.divisor4;
    float BScale5 = (combiner.blueCoef5 * combiner.exposure) / combiner.divisor5;
 
    // Work array for the correction path, reused across indices and replaced by the converter's
    // and mapper's results.
    double laLuneDuCafe[] = new double[3];
 	 
    // Each index y is one pixel; every channel array must hold at least endRow entries and
    // outputFloats at least 3 × endRow.
    for (int y = startRow; y < endRow; y ++) {
        double z1 = combiner.channelData1[y];
        double z2 = combiner.channelData2[y];
        double z3 = combiner.channelData3[y];
        double z4 = combiner.channelData4[y];
        double z5 = combiner.channelData5[y];

        double R = 0;
        double G = 0;
        double B = 0;
        double r1 = 0;
        double r2 = 0;
        double r3 = 0;
        double r4 = 0;
        double r5 = 0;
        double g1 = 0;
        double g2 = 0;
        double g3 = 0;
        double g4 = 0;
        double g5 = 0;
        double b1 = 0;
        double b2 = 0;
        double b3 = 0;
        double b4 = 0;
        double b5 = 0;

        // Indices where all five values are exactly zero are skipped, leaving their three output
        // slots unchanged.
        if ((z1 != 0 || z2 != 0 || z3 != 0 || z4 != 0 || z5 != 0)){
          // Zero values skip calibration and stay zero, so they add nothing in modes 1 and 3 but
          // still add their level in modes 2 and 4. Example: value 300, black 10, reference 50 and
          // gain 2 give 2 × (300 − 10 − 50) = 480.
          if (z1 == 0) {
          }
          else {
            z1 = combiner.gain1 * (z1 - combiner.black1 - scaledBaseline1);
          }

          if (z2 == 0) {
          }
          else {
            z2 = combiner.gain2 * (z2 - combiner.black2 - scaledBaseline2);
          }

          if (z3 == 0) {
          }
          else {
            z3 = combiner.gain3 * (z3 - combiner.black3 - scaledBaseline3);
          }

          if (z4 == 0) {
          }
          else {
            z4 = combiner.gain4 * (z4 - combiner.black4 - scaledBaseline4);
          }

          if (z5 == 0) {
          }
          else {
            z5 = combiner.gain5 * (z5 - combiner.black5 - scaledBaseline5);
          }
          
          // Mode 1: weighted sum plus baseline per band. An unmatched mode leaves R, G and B at
          // zero ahead of the offset and optional correction.
          if (mode.equals(TalbeVik.combineModes[1])){

            r1 = z1 * combiner.redCoef1;   
            g1 = z1 * combiner.greenCoef1;
            b1 = z1 * combiner.blueCoef1;
          
            r2 = z2 * combiner.redCoef2;   
            g2 = z2 * combiner.greenCoef2;
            b2 = z2 * combiner.blueCoef2;
    
            r3 = z3 * combiner.redCoef3;   
            g3 = z3 * combiner.greenCoef3;
            b3 = z3 * combiner.blueCoef3;
    
            r4 = z4 * combiner.redCoef4;
            g4 = z4 * combiner.greenCoef4;
            b4 = z4 * combiner.blueCoef4;

            r5 = z5 * combiner.redCoef5;
            g5 = z5 * combiner.greenCoef5;
            b5 = z5 * combiner.blueCoef5;

            R = r1 + r2 + r3 + r4 + r5;
            R += combiner.baseline;

            G = g1 + g2 + g3 + g4 + g5;
            G += combiner.baseline;

            B = b1 + b2 + b3 + b4 + b5;
            B += combiner.baseline;
          }
          
          else if (mode.equals(TalbeVik.combineModes[2])){

            // Mode 2: level lift, then normLevel scaling, e.g. (480 × 1 + 100) × 2 = 1160.
            r1 = (z1 * combiner.redCoef1) + combiner.level1;
            g1 = (z1 * combiner.greenCoef1) + combiner.level1;
            b1 = (z1 * combiner.blueCoef1) + combiner.level1;

            r2 = (z2 * combiner.redCoef2) + combiner.level2;
            g2 = (z2 * combiner.greenCoef2) + combiner.level2;
            b2 = (z2 * combiner.blueCoef2) + combiner.level2;

            r3 = (z3 * combiner.redCoef3) + combiner.level3;
            g3 = (z3 * combiner.greenCoef3) + combiner.level3;
            b3 = (z3 * combiner.blueCoef3) + combiner.level3;
	
            r4 = (z4 * combiner.redCoef4) + combiner.level4;
            g4 = (z4 * combiner.greenCoef4) + combiner.level4;
            b4 = (z4 * combiner.blueCoef4) + combiner.level4;

            r5 = (z5 * combiner.redCoef5) + combiner.level5;
            g5 = (z5 * combiner.greenCoef5) + combiner.level5;
            b5 = (z5 * combiner.blueCoef5) + combiner.level5;

            r1 *= normLevel1;
            g1 *= normLevel1;
            b1 *= normLevel1;

            r2 *= normLevel2;
            g2 *= normLevel2;
            b2 *= normLevel2;

            r3 *= normLevel3;
            g3 *= normLevel3;
            b3 *= normLevel3;

            r4 *= normLevel4;
            g4 *= normLevel4;
            b4 *= normLevel4;

            r5 *= normLevel5;
            g5 *= normLevel5;
            b5 *= normLevel5;

            R = r1 + r2 + r3 + r4 + r5;
            G = g1 + g2 + g3 + g4 + g5;
            B = b1 + b2 + b3 + b4 + b5;
          }

          else if (mode.equals(TalbeVik.combineModes[3])){

	    // Mode 3: as mode 1, with each channel scaled by exposure over its divisor before baseline
	    // is added.
	    r1 = z1 * combiner.redCoef1;   
            g1 = z1 * combiner.greenCoef1;
            b1 = z1 * combiner.blueCoef1;
          
            r2 = z2 * combiner.redCoef2;   
            g2 = z2 * combiner.greenCoef2;
            b2 = z2 * combiner.blueCoef2;
    
            r3 = z3 * combiner.redCoef3;   
            g3 = z3 * combiner.greenCoef3;
            b3 = z3 * combiner.blueCoef3;
    
            r4 = z4 * combiner.redCoef4;
            g4 = z4 * combiner.greenCoef4;
            b4 = z4 * combiner.blueCoef4;

            r5 = z5 * combiner.redCoef5;
            g5 = z5 * combiner.greenCoef5;
            b5 = z5 * combiner.blueCoef5;

            r1 *= effExp1;
            g1 *= effExp1;
            b1 *= effExp1;

            r2 *= effExp2;
            g2 *= effExp2;
            b2 *= effExp2;

            r3 *= effExp3;
            g3 *= effExp3;
            b3 *= effExp3;

            r4 *= effExp4;
            g4 *= effExp4;
            b4 *= effExp4;

            r5 *= effExp5;
            g5 *= effExp5;
            b5 *= effExp5;

            R = r1 + r2 + r3 + r4 + r5;
            R += combiner.baseline;

            G = g1 + g2 + g3 + g4 + g5;
            G += combiner.baseline;

            B = b1 + b2 + b3 + b4 + b5;
            B += combiner.baseline;
          }

          else if (mode.equals(TalbeVik.combineModes[4])){
	    // Mode 4: exposure-scaled weights from the precomputed factors, followed by the level lift
	    // and normLevel scaling of mode 2.
	    r1 = (z1 * RScale1) + combiner.level1;
            g1 = (z1 * GScale1) + combiner.level1;
            b1 = (z1 * BScale1) + combiner.level1;

            r2 = (z2 * RScale2) + combiner.level2;
            g2 = (z2 * GScale2) + combiner.level2;
            b2 = (z2 * BScale2) + combiner.level2;

            r3 = (z3 * RScale3) + combiner.level3;
            g3 = (z3 * GScale3) + combiner.level3;
            b3 = (z3 * BScale3) + combiner.level3;
	
            r4 = (z4 * RScale4) + combiner.level4;
            g4 = (z4 * GScale4) + combiner.level4;
            b4 = (z4 * BScale4) + combiner.level4;

            r5 = (z5 * RScale5) + combiner.level5;
            g5 = (z5 * GScale5) + combiner.level5;
            b5 = (z5 * BScale5) + combiner.level5;

            r1 *= normLevel1;
            g1 *= normLevel1;
            b1 *= normLevel1;

            r2 *= normLevel2;
            g2 *= normLevel2;
            b2 *= normLevel2;

            r3 *= normLevel3;
            g3 *= normLevel3;
            b3 *= normLevel3;

            r4 *= normLevel4;
            g4 *= normLevel4;
            b4 *= normLevel4;

            r5 *= normLevel5;
            g5 *= normLevel5;
            b5 *= normLevel5;

            R = r1 + r2 + r3 + r4 + r5;
            G = g1 + g2 + g3 + g4 + g5;
            B = b1 + b2 + b3 + b4 + b5;	   
          }

          // When colorCorrect is false the mixed values go straight to the output slots with only
          // the offset added.
          if (combiner.colorCorrect){

            // Weighted sum of the calibrated values, added below to the converted third component.
            double a1 = z1 * combiner.alpha1;
            double a2 = z2 * combiner.alpha2;
            double a3 = z3 * combiner.alpha3;
            double a4 = z4 * combiner.alpha4;
            double a5 = z5 * combiner.alpha5;

            double avgAlpha;
            if (a1 == 0 && a2 == 0 && a3 == 0 && a4 == 0 && a5 == 0){

              avgAlpha = 0;
            }
            else {
              
              avgAlpha = a1 + a2 + a3 + a4 + a5;
            }

            // Bands are clamped for colorSpace before conversion, again after the third component
            // is shifted, and a final time with clampFloat on output.
            laLuneDuCafe[0] = combiner.clampDouble(R, combiner.colorSpace);
            laLuneDuCafe[1] = combiner.clampDouble(G, combiner.colorSpace);
            laLuneDuCafe[2] = combiner.clampDouble(B, combiner.colorSpace);

            // rescale the third (luminance) component and add the weighted channel sum, then convert back
            laLuneDuCafe = ColorConverter.convert(laLuneDuCafe);
	    double luminance = combiner.lumaScale * (laLuneDuCafe[2] - combiner.baseline);
            laLuneDuCafe[2] = combiner.clampDouble(luminance + avgAlpha + combiner.baseline, combiner.colorSpace);
 			// ChannelMapper.map turns the adjusted triple back into output components for
 			// colorSpace; its result replaces the work array.
 			laLuneDuCafe = ChannelMapper.map(laLuneDuCafe, combiner.colorSpace);

            // Output is interleaved three floats per pixel: index 10 writes slots 30, 31 and 32.
            // Values are narrowed to float before the offset is added and clamped.
            combiner.outputFloats[y * 3] = combiner.clampFloat((float) laLuneDuCafe[0] + combiner.offset, combiner.colorSpace);
            combiner.outputFloats[y * 3 + 1] = combiner.clampFloat((float) laLuneDuCafe[1] + combiner.offset, combiner.colorSpace);
            combiner.outputFloats[y * 3 + 2] = combiner.clampFloat((float) laLuneDuCafe[2] + combiner.offset, combiner.colorSpace);
          }
          else {
            // Uncorrected path: the same narrowing, offset and clamp applied to R, G and B
            // directly.
            combiner.outputFloats[y * 3] = combiner.clampFloat((float) R + combiner.offset, combiner.colorSpace);
            combiner.outputFloats[y * 3 + 1] = combiner.clampFloat((float) G + combiner.offset, combiner.colorSpace);
            combiner.outputFloats[y * 3 + 2] = combiner.clampFloat((float) B + combiner.offset, combiner.colorSpace);
          }
        } 
      }
    // Null satisfies the Void return; nothing is passed back through get.
    return null;
  }

  /**
   * Runs once the background work ends; get rethrows any failure from combineChannels, while
   * interruption and cancellation are ignored.
   */
  @Override public void done() {
    try {
      get();
    }
    catch (InterruptedException e) {}
    catch (java.util.concurrent.ExecutionException e) {
      // Failures are reported under this class's name; slots written before the failure keep their
      // values.
      ErrorReporter.report(e, "CombineFiveChannelFloatBufferWorker");
    }
    catch (java.util.concurrent.CancellationException e) {}
  }

  /**
   * Worker-thread entry point; delegates to combineChannels and returns its null result.
   */
  @Override protected Object doInBackground() {
    return combineChannels();
  }
}
