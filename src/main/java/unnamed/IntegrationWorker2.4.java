package unnamed;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

public class IntegrationWorker2 extends SwingWorker
      implements PropertyChangeListener {

   /**
    * 2^8 - 1 = 255.
    */
   private static final short UNSIGNED_BYTE_MAX = ( short )
         ( Math.pow( 2, 8 ) - 1 );

   float[][] imageData;

   float[][] energy;

   public static int imageWidth = 0;

   public static int height = 0;

   public static int depth = 0;

   private Object[] results;

   private boolean keepData;

   private FloatPixelCalculator[] chunkIntegrators;

   private FloatPixelReader[] pipelines;

   float[][][] channelData;

   short[] frameWeights;

   int index;

   short[][] outputRows;

   public static FileMapper stackB;

   static String logPrefix;

   public static FileMapper integrationMap;

   short[][] integratedWeights;

   float[][] grid;

   @Override
   public void done() {

      // get() rethrows the background outcome, so each end state is logged separately.
      try {

         get();

         talbeVik.ConsoleWindow.writeLine(
               logPrefix + " integration task has completed" );

      }
      catch ( InterruptedException e ) {

         talbeVik.ConsoleWindow.writeLine(
               logPrefix + " integration task was interrupted" );

      }
      catch ( final ExecutionException e ) {

         talbeVik.ConsoleWindow.writeLine( logPrefix
               + " integration task encountered an execution exception" );

         ErrorReporter.report( e, new String( "Integrator" ) );

      }
      catch ( CancellationException e ) {

         talbeVik.ConsoleWindow.writeLine( logPrefix + " integration task was cancelled" );
      }

      // Runs whatever the outcome above, since no catch returns; with keepData false the shared
      // static mappers are released and cleared so later users find null.
      if ( !keepData ) {

         if ( integrationMap != null ) {

            integrationMap.release();

            integrationMap = null;
         }

         if ( stackB != null ) {

            stackB.release();

            stackB = null;
         }
      }

      cancelFrameTasks();

      cancelAllTasks();

      frameWeights = null;

      imageData = null;

      energy = null;

      outputRows = null;

      integratedWeights = null;

      pipelines = null;

      chunkIntegrators = null;

      talbeVik.ConsoleWindow.writeLine( logPrefix + " integration task finished" );

      System.gc();

   }

   private static float weightedStdDev( final float[][] data, float mean ) {

      // Fewer than four rows yields 0. Column 0 holds the value and column 1 its weight.
      if ( data.length < 4 ) return 0;

      float sumWeights = 0;
      int validPoints = 0;

      for ( int i = 0; i < data.length; i++ ) {

         if ( data[i][1] != 0 ) {

            sumWeights += data[i][1];

            validPoints++;
         }
      }

      float sigma;

      // All-zero weights return 0 instead of dividing by zero. Example: values 1, 3, 1, 3 with
      // weight 1 and mean 2 give sqrt(4 / 4) = 1.
      if ( validPoints > 0 ) {

         sigma = 0f;

         for ( int i = 0; i < data.length; i++ ) {

            float f = data[i][0] - mean;

            sigma += data[i][1] * f * f;
         }

         sigma /= sumWeights;

         sigma = ( float ) Math.sqrt( sigma );

      }
      else {

         sigma = 0f;
      }

      return sigma;
   }

   private static float stdDev( final float[] data, float mean ) {

      if ( data.length < 4 ) return 0;

      float sigma = 0f;

      // NaN entries are dropped from the divisor, giving the population deviation of the remaining
      // values; all-NaN input gives 0.
      int realLength = data.length;

      for ( int i = 0; i < data.length; i++ ) {

         float f = data[i] - mean;

         if ( !Float.isNaN( f ) ) sigma += f * f;
         
         else realLength--;
      }

      if ( realLength > 0 ) {

         sigma /= realLength;

         sigma = ( float ) Math.sqrt( sigma );
      }
      
      return sigma;
   }

   private static double[] computeCentroid(Object[] result) {
      long integratedSum = 0;
      double minX = Integer.MAX_VALUE;
      double maxX = 0;
      double minY = Integer.MAX_VALUE;
      double maxY = 0;
      for (int b = 0; b < depth; b++) {
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < imageWidth; x++) {
               if (((BufferedImage) result[1]).getRaster().getSampleDouble(x, y, b) > 0) {
                  integratedSum++;
                  if (x < minX) {
                     minX = x;
                  }
                  if (x > maxX) {
                     maxX = x;
                  }
                  if (y < minY) {
                     minY = y;
                  }
                  if (y > maxY) {
                     maxY = y;
                  }
               }  
            }
         }
      }
      // Midpoint of the bounding box of positive samples across all bands, not an intensity
      // centroid; positive x from 2 to 7 gives 4.5.
      double xCentroid = (minX + ((maxX  - minX) / 2));
      double yCentroid = (minY + ((maxY  - minY) / 2));
      // Positive-sample count averaged over bands; depth 0 gives NaN.
      double frameCentroid = ((double) integratedSum) / depth;
      return new double[] {
            xCentroid, yCentroid, frameCentroid,
      };
   }
   
   // Retries the match with the preceding name-table entry until one succeeds
   // or the first entry has been tried.
   private static int findWithFallback(int r, String subject, double[][] cache) {
       int score = -1;
       
       while (score == -1) {            
           score = Matcher.match(imageWidth, height, r, subject, cache);
           if (score == -1) {
               for (int i = 0; i < NameTable.names.length; i++) {
                   if (subject.equals(NameTable.names[i]) && i > 0) {
                       subject = NameTable.names[i - 1];
                       break;
                   }
               }            
           }
           // Tested after each attempt, so the first entry is matched once before the loop exits
           // with its score, which may still be -1.
           if (subject.equals(NameTable.names[0])) {
               break;
           }              
       }
       return score;
   }
   
   @Override
   protected Object doInBackground() {
       return runIntegration();
   }
}
