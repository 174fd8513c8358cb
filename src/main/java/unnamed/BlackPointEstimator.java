/*
 * Computes two values from a set of frames in the background. A LocationScaleEstimator is run on
 * the shared hot-pixel executor and polled. From the per-band lows and scales it returns, the
 * smallest low and the largest scale are kept.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BlackPointEstimator extends SwingWorker {
   /**
    * Element 1 must be a BufferedImage, because its band count sets how many estimate entries are
    * read; done clears this reference.
    */
   private Object[] frames;
 // constructor
   public BlackPointEstimator(Object[] frames) {
      //definition of different variables into private fields
      this.frames = frames;
   }
   // main method
   protected double[] estimateBlackPoint() {
      if(isCancelled()) {
         return null;
      }
      setProgress(1);
      setProgress(20);
      // estimate location and scale per channel with LocationScaleEstimator
      LocationScaleEstimator lse = new LocationScaleEstimator(frames, null, "lokationForBlackPointCalculation", "scaleNegativeSideForBlackPointCalculation", false, 128, -1, -1, false, 64, (int[][])null,false);
      ExecutorHub.hotPixelExecutor.submit(lse);
      // Polls every 100 ms and maps the estimator's progress of 0–100 onto 20–95; for example, 40
      // gives 20 + 30 = 50. Cancelling this worker cancels the estimator too.
      while(!lse.isDone()) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException ex)  {}
         if(isCancelled()) {
            lse.cancel(true);
            lse = null;
            return null;
         }
         setProgress((int)(20.0d + (0.75d * lse.getProgress())));
      }
      double[][] ests=(double[][])null;
      try {
         ests = (double[][])lse.get();
      } catch (InterruptedException ignore) {
         this.cancel(true);
      } catch (ExecutionException e) {
         ErrorReporter.report(e, "LokationAndScaleEstimateWorker");
         this.cancel(true);
      } catch (CancellationException ignore) {
         this.cancel(true);
      }
      lse = null;
      // A failed get cancels this worker, so this check returns null before the estimates are
      // read.
      if(isCancelled()) {
         return null;
      }
      double[] lows = ests[0];
      double[] scales = ests[1];
      double blackPoint = Double.MAX_VALUE;
      double whitePoint = 0;
      ests = null;
      double[] blackAndWhitePoints;
      int colorSpace = ((BufferedImage)frames[1]).getRaster().getNumBands();
      if(colorSpace == 1) {
         blackPoint = lows[0];
         whitePoint = scales[0];
      } else  {
         // With lows {10, 8, 12} and scales {5, 9, 7}, blackPoint becomes 8 and whitePoint becomes
         // 9.
         for(int i = 0; i<colorSpace; i++) {
              if(lows[i]<blackPoint) {
               blackPoint = lows[i];
            }
            if(scales[i]>whitePoint) {
               whitePoint = scales[i];
            }
         }
      }
      lows = null;
      scales = null;
      setProgress(100);
      blackAndWhitePoints = new double[2];
      blackAndWhitePoints[0] = blackPoint;
      blackAndWhitePoints[1] = whitePoint;
         return blackAndWhitePoints;
   }
   // method to excecute upon completion
   @Override
   public void done() {
      // Calling get rethrows any background failure so it can be reported.
      try {
               get();
      } catch (InterruptedException ignore) {}
      catch (ExecutionException e) {
         ErrorReporter.report(e ,"AutomaticDDPBlackPointCalculation");
      } catch (CancellationException ignore) {}
      frames = null;
   }
   // automatically exectues
   @Override
   protected Object doInBackground() {
      return estimateBlackPoint();
   }
}
