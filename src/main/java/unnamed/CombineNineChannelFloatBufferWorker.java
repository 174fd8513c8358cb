/*
 * Converts nine parallel per-sample channel arrays held by a shared ChannelProcessor into
 * interleaved three-component output samples, over a half-open index range fixed at construction.
 * Because the class is a SwingWorker, doInBackground runs the combination on a worker thread, and
 * done then passes any failure to ErrorReporter. For each sample, every channel gets a black and
 * gain correction, and one of four formulas, chosen by the mode string, mixes the channels into r,
 * g and b. When hasExtra is set, the values also pass through colour conversion, an extra term and
 * channel mapping. Each result goes to three consecutive slots of the processor's output buffer.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CombineNineChannelFloatBufferWorker
      extends SwingWorker
{
   /**
    * Shared source of the input arrays, the per-channel constants and the output buffer; it is
    * read throughout the loop and written only at the output indices of this worker's range.
    */
   final ChannelProcessor processor;

   /**
    * Half-open range of sample indices to process; the data arrays need at least endRow entries
    * and the output buffer at least 3 * endRow, and if startRow >= endRow nothing is written.
    */
   private int      startRow = 0;
   private int      endRow = 0;
   /**
    * Compared by equals against entries 1 to 4 of TalbeVik.combineModes; it must not be null once
    * any sample is non-zero, or equals throws and done reports the failure. A value matching none
    * of the four leaves r, g and b at zero.
    */
   private String   mode = null;

   /**
    * Only stores its arguments; no work happens until the worker is executed.
    */
   CombineNineChannelFloatBufferWorker(
      final ChannelProcessor proc, 
      final int startRow,
      final int endRow,
      final String mode
   ) {
      super();

      this.processor = proc;
      this.startRow = startRow;
      this.endRow = endRow;
      this.mode = mode;
   }

   /**
    * Combines the nine channel buffers into interleaved RGB samples
    * for the indices startRow (inclusive) to endRow (exclusive).
    */
   protected Void combineNineChannels()
   {
      double in1, in2, in3, in4, in5, in6, in7, in8, in9;
      double out1 = 0, out2 = 0, out3 = 0;
      double out4 = 0, out5 = 0, out6 = 0;
      double out7 = 0, out8 = 0, out9 = 0;
      // Per-channel gain times weight, subtracted together with the black level from each non-zero
      // input; computed once because it does not change per sample.
      float gw1 = processor.gain1 * processor.weight1; 
      float gw2 = processor.gain2 * processor.weight2; 
      float gw3 = processor.gain3 * processor.weight3; 
      float gw4 = processor.gain4 * processor.weight4; 
      float gw5 = processor.gain5 * processor.weight5; 
      float gw6 = processor.gain6 * processor.weight6; 
      float gw7 = processor.gain7 * processor.weight7; 
      float gw8 = processor.gain8 * processor.weight8; 
      float gw9 = processor.gain9 * processor.weight9; 
      double f1; 
      double f2; 
      double f3; 
      double f4; 
      double f5; 
      double f6; 
      double f7; 
      double f8; 
      double f9; 

      float coef1;
      float coef2;
      float coef3;
      float coef4;
      float coef5;
      float coef6;
      float coef7;
      float coef8;
      float coef9;
      float coef10;
      float coef11;
      float coef12;
      float coef13;
      float coef14;
      float coef15;
      float coef16;
      float coef17;
      float coef18;

      float coef19;
      float coef20;
      float coef21;
      float coef22;
      float coef23;
      float coef24;
      float coef25;
      float coef26;
      float coef27;

      // Scale factors for the combineModes[2] and [4] formulas: each channel term is multiplied by
      // baseLevel / (weight * 9). A zero corrected input leaves the term equal to weight, so it
      // contributes baseLevel / 9, and nine such terms add up to baseLevel; for example baseLevel
      // 90 and weight 2 give divisor 5, and 2 * 5 = 10 = 90 / 9. Float division by a zero weight
      // yields infinity or NaN, not an exception.
      float divisor1 = processor.baseLevel / (processor.weight1 * 9);
      float divisor2 = processor.baseLevel / (processor.weight2 * 9);
      float divisor3 = processor.baseLevel / (processor.weight3 * 9);
      float divisor4 = processor.baseLevel / (processor.weight4 * 9);
      float divisor5 = processor.baseLevel / (processor.weight5 * 9);
      float divisor6 = processor.baseLevel / (processor.weight6 * 9);
      float divisor7 = processor.baseLevel / (processor.weight7 * 9);
      float divisor8 = processor.baseLevel / (processor.weight8 * 9);
      float divisor9 = processor.baseLevel / (processor.weight9 * 9);

      // Per-channel scale / norm ratios, used only by the combineModes[3] formula, where each
      // coefficient product is multiplied by one of them.
      float divisor10 = processor.scale / processor.norm1; 
      float divisor11 = processor.scale / processor.norm2;
      float divisor12 = processor.scale / processor.norm3;
      float divisor13 = processor.scale / processor.norm4;
      float divisor14 = processor.scale / processor.norm5;
      float divisor15 = processor.scale / processor.norm6;
      float divisor16 = processor.scale / processor.norm7;
      float divisor17 = processor.scale / processor.norm8;
      float divisor18 = processor.scale / processor.norm9;

      // Coefficients pre-multiplied by scale / norm for the combineModes[4] formula, so coef1
      // equals coefA1 * divisor10; coef1 to coef9 feed r, coef10 to coef18 feed g and coef19 to
      // coef27 feed b.
      coef1 = (processor.coefA1 * processor.scale / processor.norm1);
      coef2 = (processor.coefA2 * processor.scale / processor.norm2);
      coef3 = (processor.coefA3 * processor.scale / processor.norm3);
      coef4 = (processor.coefA4 * processor.scale / processor.norm4);
      coef5 = (processor.coefA5 * processor.scale / processor.norm5);
      coef6 = (processor.coefA6 * processor.scale / processor.norm6);
      coef7 = (processor.coefA7 * processor.scale / processor.norm7);
      coef8 = (processor.coefA8 * processor.scale / processor.norm8);
      coef9 = (processor.coefA9 * processor.scale / processor.norm9);

      coef10 = (processor.coefB1 * processor.scale / processor.norm1);
      coef11 = (processor.coefB2 * processor.scale / processor.norm2);
      coef12 = (processor.coefB3 * processor.scale / processor.norm3);
      coef13 = (processor.coefB4 * processor.scale / processor.norm4);
      coef14 = (processor.coefB5 * processor.scale / processor.norm5);
      coef15 = (processor.coefB6 * processor.scale / processor.norm6);
      coef16 = (processor.coefB7 * processor.scale / processor.norm7);
      coef17 = (processor.coefB8 * processor.scale / processor.norm8);
      coef18 = (processor.coefB9 * processor.scale / processor.norm9);

      coef19 = (processor.coefC1 * processor.scale / processor.norm1);
      coef20 = (processor.coefC2 * processor.scale / processor.norm2);
      coef21 = (processor.coefC3 * processor.scale / processor.norm3);
      coef22 = (processor.coefC4 * processor.scale / processor.norm4);
      coef23 = (processor.coefC5 * processor.scale / processor.norm5);
      coef24 = (processor.coefC6 * processor.scale / processor.norm6);
      coef25 = (processor.coefC7 * processor.scale / processor.norm7);
      coef26 = (processor.coefC8 * processor.scale / processor.norm8);
      coef27 = (processor.coefC9 * processor.scale / processor.norm9);

      double r, g ,b;
      double cr, cg, cb;
      cr = 0;
      cg = 0;
      cb = 0;
      double hr, hg, hb;
      hr = 0;
      hg = 0;
      hb = 0;

      // Working triple for the extra path; it is rebound to the arrays returned by
      // ColorSpaceConverter.convert and ChannelMapper.map, so later samples write into whichever
      // array was returned last.
      double[] rgb = new double[3];

      // Each index is one sample across all nine channels; y addresses the data arrays directly
      // and the output buffer as y * 3.
      for (int y = this.startRow; y < endRow; y++) {
         in1 = processor.data1[y];
         in2 = processor.data2[y];
         in3 = processor.data3[y];
         in4 = processor.data4[y];
         in5 = processor.data5[y];
         in6 = processor.data6[y];
         in7 = processor.data7[y];
         in8 = processor.data8[y];
         in9 = processor.data9[y];

         // Reset for every sample, so that an all-zero sample or an unmatched mode yields zero r,
         // g and b rather than the previous sample's values.
         r = out1 = out2 = out3 = 0;
         g = out4 = out5 = out6 = 0;
         b = out7 = out8 = out9 = 0;

         f1 = f2 = f3 = f4 = f5 = f6 = f7 = f8 = f9 = 0f;
         cr = cg = cb = 0;
         hr = hg = hb = 0;

         // When all nine inputs are zero, correction and mixing are skipped and r, g and b stay
         // zero; in the plain path such a sample is written as outputOffset alone.
         if (
            in1 != 0 || 
            in2 != 0 || 
            in3 != 0 || 
            in4 != 0 || 
            in5 != 0 || 
            in6 != 0 || 
            in7 != 0 || 
            in8 != 0 || 
            in9 != 0
         ) {
            // Zero inputs stay zero, so a channel with no signal is not shifted by its black
            // level. Example: in1 500, black1 100, gw1 20 and factor1 1.5 give 1.5 * 380 = 570.
            if (in1 != 0) {
               in1 = processor.factor1 * (in1 - processor.black1 - gw1);
            }
   
            if (in2 != 0) {
               in2 = processor.factor2 * (in2 - processor.black2 - gw2);
            }
   
            if (in3 != 0) {
               in3 = processor.factor3 * (in3 - processor.black3 - gw3);
            }

            if (in4 != 0) {
               in4 = processor.factor4 * (in4 - processor.black4 - gw4);
            }

            if (in5 != 0) {
               in5 = processor.factor5 * (in5 - processor.black5 - gw5);
            }

            if (in6 != 0) {
               in6 = processor.factor6 * (in6 - processor.black6 - gw6);
            }

            if (in7 != 0) {
               in7 = processor.factor7 * (in7 - processor.black7 - gw7);
            }

            if (in8 != 0) {
               in8 = processor.factor8 * (in8 - processor.black8 - gw8);
            }

            if (in9 != 0) {
               in9 = processor.factor9 * (in9 - processor.black9 - gw9);
            }
   
            // Mode matching combineModes[1]: a linear mix with the raw A, B and C coefficients
            // feeding r, g and b, plus baseLevel once per component; f1 to f9 hold the products of
            // the first three channels.
            if (this.mode.equals(TalbeVik.combineModes[1])) {
               f1 = in1 * processor.coefA1;
               f2 = in1 * processor.coefB1;
               f3 = in1 * processor.coefC1;
   
               f4 = in2 * processor.coefA2;
               f5 = in2 * processor.coefB2;
               f6 = in2 * processor.coefC2;
   
               f7 = in3 * processor.coefA3;
               f8 = in3 * processor.coefB3;
               f9 = in3 * processor.coefC3;

               r = f1 + f4 + f7 +
                  in4 * processor.coefA4 + in5 * processor.coefA5 + in6 * processor.coefA6 +
                  in7 * processor.coefA7 + in8 * processor.coefA8 + in9 * processor.coefA9 +
                  processor.baseLevel;
               g = f2 + f5 + f8 +
                  in4 * processor.coefB4 + in5 * processor.coefB5 + in6 * processor.coefB6 +
                  in7 * processor.coefB7 + in8 * processor.coefB8 + in9 * processor.coefB9 +
                  processor.baseLevel;
               b = f3 + f6 + f9 +
                  in4 * processor.coefC4 + in5 * processor.coefC5 + in6 * processor.coefC6 +
                  in7 * processor.coefC7 + in8 * processor.coefC8 + in9 * processor.coefC9 +
                  processor.baseLevel;
            }
            else if (this.mode.equals(TalbeVik.combineModes[2])) {
               // Mode matching combineModes[2]: each channel contributes (input * coefficient +
               // weight) scaled by its divisor, so a zero corrected input still adds baseLevel / 9
               // rather than nothing.
               cr = (in1 * processor.coefA1 + processor.weight1);
               cg = (in1 * processor.coefB1 + processor.weight1);
               cb = (in1 * processor.coefC1 + processor.weight1);

               hr = (in2 * processor.coefA2 + processor.weight2);
               hg = (in2 * processor.coefB2 + processor.weight2);
               hb = (in2 * processor.coefC2 + processor.weight2);

               double mr = (in3 * processor.coefA3 + processor.weight3);
               double mg = (in3 * processor.coefB3 + processor.weight3);
               double mb = (in3 * processor.coefC3 + processor.weight3);

               double cr2 = (in4 * processor.coefA4 + processor.weight4);
               double cg2 = (in4 * processor.coefB4 + processor.weight4);
               double cb2 = (in4 * processor.coefC4 + processor.weight4);

               double hr2 = (in5 * processor.coefA5 + processor.weight5);
               double hg2 = (in5 * processor.coefB5 + processor.weight5);
               double hb2 = (in5 * processor.coefC5 + processor.weight5);

               double mr2 = (in6 * processor.coefA6 + processor.weight6);
               double mg2 = (in6 * processor.coefB6 + processor.weight6);
               double mb2 = (in6 * processor.coefC6 + processor.weight6);

               double cr3 = (in7 * processor.coefA7 + processor.weight7);
               double cg3 = (in7 * processor.coefB7 + processor.weight7);
               double cb3 = (in7 * processor.coefC7 + processor.weight7);

               double hr3 = (in8 * processor.coefA8 + processor.weight8);
               double hg3 = (in8 * processor.coefB8 + processor.weight8);
               double hb3 = (in8 * processor.coefC8 + processor.weight8);

               double mr3 = (in9 * processor.coefA9 + processor.weight9);
               double mg3 = (in9 * processor.coefB9 + processor.weight9);
               double mb3 = (in9 * processor.coefC9 + processor.weight9);

               r = cr * divisor1 + hr * divisor2 + mr * divisor3 +
                  cr2 * divisor4 + hr2 * divisor5 + mr2 * divisor6 +
                  cr3 * divisor7 + hr3 * divisor8 + mr3 * divisor9;
               g = cg * divisor1 + hg * divisor2 + mg * divisor3 +
                  cg2 * divisor4 + hg2 * divisor5 + mg2 * divisor6 +
                  cg3 * divisor7 + hg3 * divisor8 + mg3 * divisor9;
               b = cb * divisor1 + hb * divisor2 + mb * divisor3 +
                  cb2 * divisor4 + hb2 * divisor5 + mb2 * divisor6 +
                  cb3 * divisor7 + hb3 * divisor8 + mb3 * divisor9;
            }
            else if (this.mode.equals(TalbeVik.combineModes[3])) {
               // Mode matching combineModes[3]: the same as the [1] mix, except that each product
               // is also scaled by its channel's scale / norm before baseLevel is added.
               f1 = in1 * processor.coefA1; 
               f2 = in1 * processor.coefB1; 
               f3 = in1 * processor.coefC1; 
               f4 = in2 * processor.coefA2; 
               f5 = in2 * processor.coefB2; 
               f6 = in2 * processor.coefC2; 
               f7 = in3 * processor.coefA3; 
               f8 = in3 * processor.coefB3; 
               f9 = in3 * processor.coefC3; 

               r = (f1 * divisor10 + f4 * divisor11 + f7 * divisor12 +
                  in4 * processor.coefA4 * divisor13 + in5 * processor.coefA5 * divisor14 + in6 * processor.coefA6 * divisor15 +
                  in7 * processor.coefA7 * divisor16 + in8 * processor.coefA8 * divisor17 + in9 * processor.coefA9 * divisor18 +
                  processor.baseLevel);
               g = (f2 * divisor10 + f5 * divisor11 + f8 * divisor12 +
                  in4 * processor.coefB4 * divisor13 + in5 * processor.coefB5 * divisor14 + in6 * processor.coefB6 * divisor15 +
                  in7 * processor.coefB7 * divisor16 + in8 * processor.coefB8 * divisor17 + in9 * processor.coefB9 * divisor18 +
                  processor.baseLevel);
               b = (f3 * divisor10 + f6 * divisor11 + f9 * divisor12 +
                  in4 * processor.coefC4 * divisor13 + in5 * processor.coefC5 * divisor14 + in6 * processor.coefC6 * divisor15 +
                  in7 * processor.coefC7 * divisor16 + in8 * processor.coefC8 * divisor17 + in9 * processor.coefC9 * divisor18 +
                  processor.baseLevel);
            }
            else if (this.mode.equals(TalbeVik.combineModes[4])) {
               // Mode matching combineModes[4]: the [2] weighting applied to the scale / norm
               // adjusted coefficients computed before the loop.
               cr = in1 * coef1 + processor.weight1;
               cg = in1 * coef10 + processor.weight1;
               cb = in1 * coef19 + processor.weight1;

               hr = in2 * coef2 + processor.weight2; 
               hg = in2 * coef11 + processor.weight2; 
               hb = in2 * coef20 + processor.weight2; 

               double mr = in3 * coef3 + processor.weight3; 
               double mg = in3 * coef12 + processor.weight3; 
               double mb = in3 * coef21 + processor.weight3; 

               double cr2 = in4 * coef4 + processor.weight4;
               double cg2 = in4 * coef13 + processor.weight4;
               double cb2 = in4 * coef22 + processor.weight4;

               double hr2 = in5 * coef5 + processor.weight5; 
               double hg2 = in5 * coef14 + processor.weight5; 
               double hb2 = in5 * coef23 + processor.weight5; 

               double mr2 = in6 * coef6 + processor.weight6; 
               double mg2 = in6 * coef15 + processor.weight6; 
               double mb2 = in6 * coef24 + processor.weight6; 

               double cr3 = in7 * coef7 + processor.weight7;
               double cg3 = in7 * coef16 + processor.weight7;
               double cb3 = in7 * coef25 + processor.weight7;

               double hr3 = in8 * coef8 + processor.weight8; 
               double hg3 = in8 * coef17 + processor.weight8; 
               double hb3 = in8 * coef26 + processor.weight8; 

               double mr3 = in9 * coef9 + processor.weight9; 
               double mg3 = in9 * coef18 + processor.weight9; 
               double mb3 = in9 * coef27 + processor.weight9; 

               r = cr * divisor1 + hr * divisor2 + mr * divisor3 +
                  cr2 * divisor4 + hr2 * divisor5 + mr2 * divisor6 +
                  cr3 * divisor7 + hr3 * divisor8 + mr3 * divisor9;

               g = cg * divisor1 + hg * divisor2 + mg * divisor3 +
                  cg2 * divisor4 + hg2 * divisor5 + mg2 * divisor6 +
                  cg3 * divisor7 + hg3 * divisor8 + mg3 * divisor9;

               b = cb * divisor1 + hb * divisor2 + mb * divisor3 +
                  cb2 * divisor4 + hb2 * divisor5 + mb2 * divisor6 +
                  cb3 * divisor7 + hb3 * divisor8 + mb3 * divisor9;
            }
         }

         // With hasExtra set, the mixed values are clamped, colour converted, have their third
         // component adjusted and are channel mapped before output. This path also runs for
         // all-zero samples, where it uses the zero r, g and b and the unchanged zero inputs.
         if (processor.hasExtra) {
            double e1 = in1 * processor.extra1;
            double e2 = in2 * processor.extra2;
            double e3 = in3 * processor.extra3;
            double e4 = in4 * processor.extra4;
            double e5 = in5 * processor.extra5;
            double e6 = in6 * processor.extra6;
            double e7 = in7 * processor.extra7;
            double e8 = in8 * processor.extra8;
            double e9 = in9 * processor.extra9;

            double e;
            // e is the sum of each corrected input times its extra factor; for example, corrected
            // inputs 10 and 20 on channels 1 and 2, with extra1 0.5, extra2 0.25 and the rest
            // zero, give e = 5 + 5 = 10.
            if (
               e1 == 0 && 
               e2 == 0 && 
               e3 == 0 && 
               e4 == 0 && 
               e5 == 0 && 
               e6 == 0 && 
               e7 == 0 && 
               e8 == 0 && 
               e9 == 0
            ) {
               e = 0;
            }
            else {
               e = e1 + e2 + e3 + e4 + e5 + e6 + e7 + e8 + e9;
            }

            // Clamped to the range that clamp defines for bitDepth before conversion, so the
            // converter receives values within sample limits.
            rgb[0] = processor.clamp(r, processor.bitDepth);
            rgb[1] = processor.clamp(g, processor.bitDepth);
            rgb[2] = processor.clamp(b, processor.bitDepth);

            rgb = ColorSpaceConverter.convert(rgb);

            // The third converted component is scaled by extraGain about baseLevel, then e and
            // baseLevel are added and the result is clamped; for example, extraGain 2, baseLevel
            // 100, converted value 150 and e 10 give 2 * 50 + 10 + 100 = 210 before clamping.
            b = processor.extraGain * (rgb[2] - processor.baseLevel);
            rgb[2] = processor.clamp(b + e + processor.baseLevel, processor.bitDepth);

            // The mapping receives bitDepth, and its result supplies the r, g and b written below
            // after narrowing to float.
            rgb = ChannelMapper.map(rgb, processor.bitDepth);

            r = (float) rgb[0];
            g = (float) rgb[1];
            b = (float) rgb[2];

            // Three consecutive slots per sample, r then g then b, each offset by outputOffset and
            // converted by toOutputSample for bitDepth.
            processor.outputBuffer[y * 3] = processor.toOutputSample((float)r + processor.outputOffset, processor.bitDepth);
            processor.outputBuffer[y * 3 + 1] = processor.toOutputSample((float)g + processor.outputOffset, processor.bitDepth);
            processor.outputBuffer[y * 3 + 2] = processor.toOutputSample((float)b + processor.outputOffset, processor.bitDepth);
         }
         else {
            // Without the extra path, the mixed values are not clamped in this method before being
            // offset and passed to toOutputSample.
            processor.outputBuffer[y * 3] = processor.toOutputSample((float)r + processor.outputOffset, processor.bitDepth);
            processor.outputBuffer[y * 3 + 1] = processor.toOutputSample((float)g + processor.outputOffset, processor.bitDepth);
            processor.outputBuffer[y * 3 + 2] = processor.toOutputSample((float)b + processor.outputOffset, processor.bitDepth);
         }
      }

      // There is no result value; the work lives in the output buffer.
      return null;
   }

   /**
    * Runs on the Swing event dispatch thread after the background work ends.
    */
   @Override
   public void done()
   {
      // get rethrows any exception from doInBackground wrapped in ExecutionException.
      try {
         get();
      }
      catch(InterruptedException ignore) {}
      catch(ExecutionException e) {
         // The exception is reported under this worker's name; interruption and cancellation are
         // ignored.
         ErrorReporter.report(e, "CombineNineChannelFloatBufferWorker");
      }
      catch(CancellationException e) {

      }
   }

   /**
    * Runs on a SwingWorker background thread once the worker is executed, and returns the null
    * from the combination.
    */
   @Override 
   protected Object doInBackground()
   {
      return this.combineNineChannels();
   }
}
