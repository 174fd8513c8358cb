/*
 * Renders band 0 of the image at sourceImages[1] into three bands of the processor's output image,
 * pixel by pixel over a half-open row range and the full width. It uses the same correction, four
 * mode formulas and optional extra path as the nine-channel worker, reduced to one channel, so
 * every mode uses only the first channel's A, B and C coefficients. Because the class is a
 * SwingWorker, doInBackground renders off the event thread and done reports any failure. Pixels
 * whose source sample is zero are left unchanged in the output image.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CombineThreeChannelBufferedImageWorker2
      extends SwingWorker
{
   final ChannelProcessor processor;

   private int      startRow = 0;
   private int      endRow = 0;
   private String   mode = null;

   CombineThreeChannelBufferedImageWorker2(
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
    * Renders band 0 of source image 1 as RGB into the output image
    * for the rows startRow (inclusive) to endRow (exclusive).
    */
   protected Void combineThreeChannels()
   {
      // Gain times weight for channel 1, subtracted together with black1 from each non-zero
      // sample.
      float gw1 = processor.gain1 * processor.weight1; 
      float coef1;
      // Single-channel form of the combineModes[2] and [4] scale: baseLevel / weight1, without the
      // division by nine, so a zero corrected sample yields weight1 * divisor1 = baseLevel; for
      // example, baseLevel 100 and weight1 4 give 25.
      float divisor1 = processor.baseLevel / processor.weight1;
      float divisor10 = processor.scale / processor.norm1; 
      float coef2;
      float coef3;

      // Coefficients for the combineModes[4] formula, pre-scaled by scale / norm1 for r, g and b.
      coef1 = processor.coefA1 * processor.scale / processor.norm1;
      coef2 = processor.coefB1 * processor.scale / processor.norm1;
      coef3 = processor.coefC1 * processor.scale / processor.norm1;

      double[] rgb = new double[3];

      for (int y = this.startRow; y < endRow; y++) {
         // Rows from startRow up to endRow and columns 0 to width - 1; all of them must lie inside
         // both the source image and the output image.
         for (int x = 0; x < processor.width; x++) {
            // sourceImages[1] must be a BufferedImage; the sample is read as a double from band 0.
            double in1 = ((BufferedImage) processor.sourceImages[1]).getRaster().getSampleDouble(x, y, 0);

            double outRed = 0;
            double outGreen = 0;
            double r = 0;
            double g = 0;
            double b = 0;

            // A zero sample skips all work, so that output pixel is not written and keeps its
            // previous contents.
            if (in1 != 0) {
               in1 = processor.factor1 * (in1 - processor.black1 - gw1);
   
               if (this.mode.equals(TalbeVik.combineModes[1])) {
                  outRed = r = (in1 * processor.coefA1 + processor.baseLevel);
                  outGreen = g = (in1 * processor.coefB1 + processor.baseLevel);
                  b = (in1 * processor.coefC1 + processor.baseLevel);
               }
               else if (this.mode.equals(TalbeVik.combineModes[2])) {
                  outRed = r = (in1 * processor.coefA1 + processor.weight1) * divisor1;
                  outGreen = g = (in1 * processor.coefB1 + processor.weight1) * divisor1;
                  b = (in1 * processor.coefC1 + processor.weight1) * divisor1;
               }
               else if (this.mode.equals(TalbeVik.combineModes[3])) {
                  outRed = r = (in1 * processor.coefA1 * divisor10 + processor.baseLevel);
                  outGreen = g = (in1 * processor.coefB1 * divisor10 + processor.baseLevel);
                  b = (in1 * processor.coefC1 * divisor10 + processor.baseLevel);
               }
               else if (this.mode.equals(TalbeVik.combineModes[4])) {
                  outRed = r = (in1 * coef1 + processor.weight1) * divisor1;
                  outGreen = g = (in1 * coef2 + processor.weight1) * divisor1;
                  b = (in1 * coef3 + processor.weight1) * divisor1;
               }
   
               // On the extra path, e is the corrected sample times extra1, followed by the same
               // clamping, conversion, third-component adjustment and mapping as in the
               // nine-channel worker.
               if (processor.hasExtra) {
                  double e1 = in1 * processor.extra1;
   
                  double e;
                  if (e1 == 0) {
                     e = 0;
                  }
                  else {
                     e = e1;
                  }
   
                  rgb[0] = processor.clamp(r, processor.bitDepth);
                  rgb[1] = processor.clamp(g, processor.bitDepth);
                  rgb[2] = processor.clamp(b, processor.bitDepth);
   
                  rgb = ColorSpaceConverter.convert(rgb);
   
                  // The value is rescaled by extraGain about the target base level, and baseLevel
                  // is added back after e.
                  b = processor.extraGain * (rgb[2] - processor.baseLevel);
                  rgb[2] = processor.clamp(b + e + processor.baseLevel, processor.bitDepth);
   
                  rgb = ChannelMapper.map(rgb, processor.bitDepth);
   
                  r = rgb[0];
                  g = rgb[1];
                  b = rgb[2];
   
                  // Each component is offset by outputOffset, clamped again for bitDepth and
                  // written to bands 0, 1 and 2 of the output raster.
                  processor.outputImage.getRaster().setSample(x, y, 0, processor.clamp(r + processor.outputOffset, processor.bitDepth));
                  processor.outputImage.getRaster().setSample(x, y, 1, processor.clamp(g + processor.outputOffset, processor.bitDepth));
                  processor.outputImage.getRaster().setSample(x, y, 2, processor.clamp(b + processor.outputOffset, processor.bitDepth));
               }
               else {
                  processor.outputImage.getRaster().setSample(x, y, 0, processor.clamp(r + processor.outputOffset, processor.bitDepth));
                  processor.outputImage.getRaster().setSample(x, y, 1, processor.clamp(g + processor.outputOffset, processor.bitDepth));
                  processor.outputImage.getRaster().setSample(x, y, 2, processor.clamp(b + processor.outputOffset, processor.bitDepth));
               }
            }
         }
      }

      return null;
   }

   /**
    * Runs on the event dispatch thread; failures from the background run arrive as
    * ExecutionException and go to ErrorReporter, while interruption and cancellation are ignored.
    */
   @Override
   public void done()
   {
      try {
         get();
      }
      catch(InterruptedException ignore) {}
      catch(ExecutionException e) {
         ErrorReporter.report(e, "CombineThreeChannelBufferedImageWorker");
      }
      catch(CancellationException e) {

      }
   }

   /**
    * Runs on a SwingWorker background thread once the worker is executed, and returns the null
    * from the rendering.
    */
   @Override 
   protected Object doInBackground()
   {
      return this.combineThreeChannels();
   }

}
