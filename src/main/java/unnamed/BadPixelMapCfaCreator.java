/*
 * Builds an 8-bit grey bad pixel map from the CFA master frame in frames[1], handling the four
 * Bayer sites of each 2x2 cell as separate half-size planes. Each map pixel starts at 127. In dark
 * mode, each plane is median filtered on a shared executor, flattened against that filtered copy,
 * reduced by outlier rejection to a level, and run through a noise estimator on another executor;
 * samples above level plus sigmaFactor times noise become 255. In flat mode, each plane's rejected
 * level is scaled by thresholdScale, and samples below it become 0. Cancellation is polled
 * throughout, and null is returned whenever it is seen.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * Creates a bad pixel map image directly from a CFA master frame, treating each
 * channel of the Bayer pattern separately.
 * <br><br>
 * Every pixel of the map starts at 127. With a master dark, each channel is
 * median filtered (9x9), flattened and its noise is estimated; pixels above the
 * rejected channel level plus the sigma factor times the noise are marked 255 (hot).
 * With a master flat, pixels below the threshold scale times the channel level
 * are marked 0 (cold/defect).
 */
public class BadPixelMapCfaCreator extends SwingWorker {
    // The constructor's fields
    private Object[] frames;
    /**
     * Only "RGGB", "GBRG", "BGGR" and "GRBG" set offsets. Any other value leaves all four offsets
     * at 0, so every plane reads the top-left pixel of each 2x2 cell.
     */
    private String cfaPattern;
    /**
     * Multiplies the per-channel noise estimate in dark mode; a larger value raises the hot
     * threshold and marks fewer pixels.
     */
    private double sigmaFactor;
    /**
     * Fraction of the per-channel flat level below which a pixel is marked 0; for example, 0.5
     * with a level of 20000 gives a cutoff of 10000.
     */
    private double thresholdScale;
    /**
     * Checked before useMasterFlat, so when both are true only the dark analysis runs.
     */
    private boolean useMasterDark;
    /**
     * Used only when useMasterDark is false; when neither flag is set, the map stays uniformly
     * 127.
     */
    private boolean useMasterFlat;
    
    /**
     * The constructor with the fields that need to be pre-set prior to run.
     * <br>
     * @param frames the frames; the second element is the CFA master frame to analyse
     * @param cfaPattern the CFA pattern indicating Bayer pattern
     * @param sigmaFactor the sigma factor for hot/warm pixels
     * @param thresholdScale the threshold scale for cold/defect pixels
     * @param useMasterDark true if using a master dark frame
     * @param useMasterFlat true if using a master flat frame
     */
    protected BadPixelMapCfaCreator(Object[] frames, String cfaPattern, 
            double sigmaFactor, double thresholdScale, boolean useMasterDark, 
            boolean useMasterFlat) {

        // Only frames[1] is read, and it is cast to BufferedImage, so that slot must hold an image
        // or the background run fails with a ClassCastException.
        this.frames = frames;
        this.cfaPattern = cfaPattern;
        this.sigmaFactor = sigmaFactor;
        this.thresholdScale = thresholdScale;
        this.useMasterDark=useMasterDark;
        this.useMasterFlat=useMasterFlat;

    }
   
  /**
    * Builds the bad pixel map: hot pixels from a master dark or cold/defect
    * pixels from a master flat, per CFA channel.
    * 
    * @return the bad pixel map image, or null when cancelled
    */
    protected BufferedImage createBadPixelMap()  {
        // Runs on the SwingWorker background thread through doInBackground; a null return here and
        // at each later cancellation check becomes the worker's result.
        if(isCancelled()) return null;
        
        // Each progress line is written to ConsoleWindow and also passed to ConsoleLog.console
        // through sendToWorker with a fixed argument set; the same pair of calls repeats at every
        // stage below.
        String consoleOut="2) CALIBRATE: starting BadPixelMap creator for CFA frame...";
        ConsoleWindow.writeLine(consoleOut);
        ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
        Object dummyConsole=null;
        
        // the master frame to analyse is the second element
        int width=((BufferedImage)this.frames[1]).getWidth();
        // Width and height are taken from the raster of frames[1], so the map has exactly the same
        // size as the master frame.
        int height=((BufferedImage)this.frames[1]).getHeight();
        // size/4 is used below as the length of each channel plane; for even dimensions it equals
        // the number of 2x2 cells, for example 6000x4000 gives 6,000,000.
        int size=width*height;
        // Each offset is the distance from the top-left pixel of a 2x2 cell to that colour's site:
        // +1 is the next column, +width the next row, and width+1 the diagonal.
        int redOffset=0, greenOffset1=0, greenOffset2=0, blueOffset=0;
        
        if(cfaPattern.equals("RGGB")) {
            // With width 6, the cell at index 0 has red at 0, green1 at 1, green2 at 6 and blue at
            // 7.
            redOffset=0; greenOffset1=1; greenOffset2=width; blueOffset=width+1;
        } else if(cfaPattern.equals("GBRG")) {
            redOffset=width; greenOffset1=width+1; greenOffset2=0; blueOffset=1;
        } else if(cfaPattern.equals("BGGR")) {
            redOffset=width+1; greenOffset1=width; greenOffset2=1; blueOffset=0;
        } else if(cfaPattern.equals("GRBG")) {
            redOffset=1; greenOffset1=0; greenOffset2=width+1; blueOffset=width;
        }
        
        // Even-rounded dimensions give the plane size handed to the filter and noise workers:
        // widthNew/2 by heightNew/2.
        int heightNew=height;
        if(heightNew%2==1) heightNew=heightNew-1;
        int widthNew=width;
        if(widthNew%2==1) widthNew=widthNew-1;
       
        double[] values=new double[width*height];
        ((BufferedImage)this.frames[1]).getRaster().getSamples(0, 0, width, height, 0, values); // Get a copy
        double redMuGlobal=0.0, green1MuGlobal=0.0, green2MuGlobal=0.0, blueMuGlobal=0.0;
        double[] result=new double[width*height];
        // 127 marks a pixel as good. Later passes overwrite it with 255 for hot or 0 for cold, so
        // any pixel not visited or not flagged stays 127.
        for(int i=0; i<width*height; i++) {
            if(isCancelled()) return null;
            
            result[i]=127.0;
        }
        int widthForWorker, heightForWorker;
        
        if(isCancelled()) return null;
        // The cell loops stop on even bounds because the offsets reach one column and one row
        // ahead. For example, width 5 gives i = 0 and 2, so the last cell uses columns 2 and 3,
        // and column 4 is never visited.
        if(width%2==1) widthForWorker=width-1; else widthForWorker=width;
        if(height%2==1) heightForWorker=height-1; else heightForWorker=height;
        
        if(useMasterDark) {
            consoleOut="2) CALIBRATE: BadPixelMap CFA: detecting hot pixels and bad columns from MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;        
            
            // Dimensions of one colour plane; for a 4x4 frame each plane is 2x2, and k below runs
            // 0 to 3 in row-major cell order.
            int heightCFA=heightNew/2; int widthCFA=widthNew/2;
            
            // Gathers one sample per 2x2 cell in row-major cell order, so k maps one-to-one to the
            // cell at (i, j) and back to frame index i + width*j + redOffset.
            double[] redChennel=new double[size/4];
            int k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+redOffset;
                    redChennel[k]=values[index]; k++;
                }
            }
            
            consoleOut="2) CALIBRATE: BadPixelMap CFA : filtering masterdark Red channel 9x with a 9x9 median filter...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            // The filter receives a copy; redChennel itself is read again in the flattening step
            // below.
            double[] previousResult=DoubleArrays.copyArray(redChennel);
            // A 9 by 9 window on the half-size plane spans 18 by 18 pixels of the full frame,
            // because neighbouring same-colour sites are two pixels apart.
            MedianDoubleFilter worker3= new MedianDoubleFilter(previousResult, widthCFA, heightCFA, 9, 9, false);
            ExecutorHub.filterExecutor.submit(worker3);
            // The wait polls every 50 ms rather than blocking on get(), so a cancel of this worker
            // is noticed while the filter is still running; the filter task is then cancelled and
            // released before returning null.
            while(!worker3.isDone()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if(isCancelled()) {
                    worker3.cancel(true);
                    worker3.release();
                    Object nullObj = null;
                    worker3 = (MedianDoubleFilter) nullObj; // points to null
                    return null;
                }
            }
            // get() is called once the task is done to surface its outcome; an interrupt, failure
            // or cancellation cancels this worker as well, and a failure is passed to
            // ErrorReporter first.
            try {
                worker3.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MedianDoubleFilter");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            double[] redChennel2 = worker3.getResult();
            worker3.release();
            Object nullObj2 = null;
            worker3 = (MedianDoubleFilter) nullObj2; // points to null
            
            if(isCancelled()) return null;
            // The value computed from the filtered plane is added back during flattening, so the
            // flattened samples keep roughly the plane's overall level.
            double redMuGlobal2 = FrameAreaCalculator.compute(redChennel2, true);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Red channel: creating a flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;        
            
            double[] redChennel3 = new double[size/4];
            // Subtracting the filtered value removes large-scale structure around each site. For
            // example, a raw 130 over a filtered 105 with a level of 100 becomes 125, while a
            // smooth area where raw equals filtered becomes exactly the level.
            for(int i=0; i<size/4; i++) {
                redChennel3[i]=redChennel[i]-redChennel2[i]+redMuGlobal2;
            }
            redChennel=null; //gc
            redChennel2=null; //gc
            
            // Outlier rejection is run on the flattened plane with arguments 40, 3 and 3, and its
            // output gives muRed, the baseline for the hot threshold. The noise worker below still
            // receives the full flattened plane, redChennel3.
            double[] redChennel1 = OutlierRejection.reject(TalbeVik.rejectionContexts[1], redChennel3, 40, 3D, 3D, true);
            double muRed = FrameAreaCalculator.compute(redChennel1, true);
            if(isCancelled()) return null;            
            
            consoleOut="2) CALIBRATE: BadPixelMap: Red Channel: analysing noise in flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;        
                        
            Object nullObj = null;
            // The noise worker runs on the noise executor with the flattened plane and its
            // half-size dimensions; the wait below polls every 100 ms and cancels the task if this
            // worker is cancelled.
            MultiResolutionSupportGaussianNoiseEstimateWorker worker = 
                    new MultiResolutionSupportGaussianNoiseEstimateWorker(null, redChennel3, 
                    widthCFA, heightCFA, 0, true);
            ExecutorHub.noiseExecutor.submit(worker);
            while(!worker.isDone()) {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if (isCancelled()) {
                    worker.cancel(true);
                    nullObj=null;
                    worker=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
                    return null;
                }
            }
            Object[] estimates = null;
            try {
                estimates = (Object[])worker.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            nullObj=null;
            worker=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
            // The cancellation check must come before reading estimates, because every failure
            // path above cancels this worker and leaves estimates null.
            if (isCancelled()) 
                return null;
            // The worker returns an Object[] whose first element is a double[]; its first entry is
            // used as the channel's noise level.
            double[] noiseEstimate = (double[])estimates[0];
            double noiseEstimateRed=noiseEstimate[0];
            // Example: muRed 100, sigmaFactor 5 and noise 2 give 110, so a flattened sample of 111
            // is hot and 110 is not.
            double threshHotRed=muRed+(sigmaFactor*noiseEstimateRed);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Red channel: detecting hot pixels...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
            
            // The loop walks the cells in the same order as the extraction, so redChennel3[k] is
            // compared and written back to the red site of that same cell.
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;                
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+redOffset;
                    // Pixels are only raised to 255 here; nothing is reset, so a site stays 127
                    // unless it is above the threshold.
                    if(redChennel3[k]>threshHotRed) result[index]=255.0;
                    k++;
                }
            }
            // All red plane references are dropped before the next channel is gathered, so at most
            // one channel's working arrays are held at a time besides values and result.
            nullObj=null;
            redChennel=(double[]) nullObj;
            redChennel2=(double[]) nullObj;
            redChennel3=(double[]) nullObj;
            redChennel1=(double[]) nullObj;

            // Green1 repeats the red sequence exactly (gather, filter, flatten, reject, estimate
            // noise, threshold), using greenOffset1.
            double[] green1Chennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset1;
                    green1Chennel[k]=values[index]; k++;
                }
            }
            
            double[] previousResult1=DoubleArrays.copyArray(green1Chennel);
            consoleOut="2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green1 channel 9x with a 9x9 median filter...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            // The worker3 variable is reused for a new filter task; the earlier one was released
            // and set to null after its result was read.
            worker3 = new MedianDoubleFilter(previousResult1, widthCFA, heightCFA, 9, 9, false);
            ExecutorHub.filterExecutor.submit(worker3);
            while(!worker3.isDone()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if(isCancelled()) {
                    worker3.cancel(true);
                    worker3.release();
                    nullObj = null;
                    worker3 = (MedianDoubleFilter) nullObj; // points to null
                    return null;
                }
            }
            try {
                worker3.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MedianDoubleFilter");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            double[] greenChennel1F = worker3.getResult();
            worker3.release();
            nullObj = null;
            worker3 = (MedianDoubleFilter) nullObj; // points to null
            // Level of the filtered Green1 plane, added back during flattening so values stay near
            // the channel's own background.
            double greenMuGlobal1F = FrameAreaCalculator.compute(greenChennel1F, true);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Green1 channel: creating a flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
            
            double[] green1Chennel1F = new double[size/4];
            for(int i=0; i<size/4; i++) {
                // Same flattening as red: raw minus filtered plus the filtered level.
                green1Chennel1F[i]=green1Chennel[i]-greenChennel1F[i]+greenMuGlobal1F;
            }
            green1Chennel=null; //gc
            greenChennel1F=null; //gc

            // The rejection output only feeds the level; the noise estimate and threshold test
            // below use green1Chennel1F.
            double[] green1Chennel2F = OutlierRejection.reject(TalbeVik.rejectionContexts[1], green1Chennel1F, 40, 3D, 3D, true);
            double mugreen1Chennel2F = FrameAreaCalculator.compute(green1Chennel2F, true);
            if(isCancelled()) return null;
            
            consoleOut="2) CALIBRATE: BadPixelMap: Green1 Channel: analysing noise in flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
                        
            nullObj = null;
            // A separate noise worker instance is used for each channel; each is submitted and
            // awaited in turn, so the four channels are processed one after another.
            MultiResolutionSupportGaussianNoiseEstimateWorker worker2 = 
                    new MultiResolutionSupportGaussianNoiseEstimateWorker(null, green1Chennel1F, 
                    widthCFA, heightCFA, 0, true);
            ExecutorHub.noiseExecutor.submit(worker2);
            while(!worker2.isDone()) {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if (isCancelled()) {
                    worker2.cancel(true);
                    nullObj=null;
                    worker2=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
                    return null;
                }
            }
            Object[] estimates1 = null;
            try {
                estimates1 = (Object[])worker2.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            nullObj=null;
            worker2=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
            // Returning on cancellation before reading estimates1 avoids indexing a null result
            // when get() failed.
            if (isCancelled()) 
                return null;
            double[] noiseEstimate1 = (double[])estimates1[0];
            double noiseEstimateGreen1=noiseEstimate1[0];
            // The Green1 threshold is set independently of the other green site, so the two green
            // sites of a cell can have different cutoffs.
            double threshHotGreen1=mugreen1Chennel2F+(sigmaFactor*noiseEstimateGreen1);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Green1 channel: detecting hot pixels...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
            
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset1;
                    // Same k-to-index mapping as the Green1 gather, so each flagged value lands on
                    // that cell's greenOffset1 pixel.
                    if(green1Chennel1F[k]>threshHotGreen1) result[index]=255.0;
                    k++;
                }
            }
            nullObj=null;
            green1Chennel=(double[]) nullObj;
            greenChennel1F=(double[]) nullObj;
            green1Chennel1F=(double[]) nullObj;
            green1Chennel2F=(double[]) nullObj;
            
            // Green2 uses greenOffset2 and otherwise follows the same steps as Green1, with its
            // own filter result, level and noise estimate.
            double[] green2Chennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset2;
                    green2Chennel[k]=values[index]; k++;
                }
            }
            
            double[] previousResult2=DoubleArrays.copyArray(green2Chennel);
            consoleOut="2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green2 channel 9x with a 9x9 median filter...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            worker3 = new MedianDoubleFilter(previousResult2, widthCFA, heightCFA, 9, 9, false);
            ExecutorHub.filterExecutor.submit(worker3);
            while(!worker3.isDone()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if(isCancelled()) {
                    worker3.cancel(true);
                    worker3.release();
                    nullObj = null;
                    worker3 = (MedianDoubleFilter) nullObj; // points to null
                    return null;
                }
            }
            try {
                worker3.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MedianDoubleFilter");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            double[] greenChennel2F = worker3.getResult();
            worker3.release();
            nullObj = null;
            worker3 = (MedianDoubleFilter) nullObj; // points to null
            double greenMuGlobal2F = FrameAreaCalculator.compute(greenChennel2F, true);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Green2 channel: creating a flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;            
            
            double[] green2Chennel2F = new double[size/4];
            for(int i=0; i<size/4; i++) {
                // The flattened Green2 plane is tested against the threshold below and also handed
                // to the noise worker.
                green2Chennel2F[i]=green2Chennel[i]-greenChennel2F[i]+greenMuGlobal2F;
            }
            green2Chennel=null;
            greenChennel2F=null;
            
            // Only the mean comes from the rejected array green2Chennel3F.
            double[] green2Chennel3F = OutlierRejection.reject(TalbeVik.rejectionContexts[1], green2Chennel2F, 40, 3D, 3D, true);
            double mugreen2Chennel3F = FrameAreaCalculator.compute(green2Chennel3F, true);
            if(isCancelled()) return null;
            
            consoleOut="2) CALIBRATE: BadPixelMap: Green2 Channel: analysing noise in flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
                        
            nullObj = null;
            MultiResolutionSupportGaussianNoiseEstimateWorker worker4 = 
                    new MultiResolutionSupportGaussianNoiseEstimateWorker(null, green2Chennel2F, 
                    widthCFA, heightCFA, 0, true);
            ExecutorHub.noiseExecutor.submit(worker4);
            while(!worker4.isDone()) {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if (isCancelled()) {
                    worker4.cancel(true);
                    nullObj=null;
                    worker4=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
                    return null;
                }
            }
            Object[] estimates2 = null;
            try {
                estimates2 = (Object[])worker4.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            nullObj=null;
            worker4=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
            if (isCancelled()) 
                return null;
            double[] noiseEstimate2 = (double[])estimates2[0];
            double noiseEstimateGreen2=noiseEstimate2[0];
            // Example: a level of 500, sigmaFactor 4 and noise 10 give 540.
            double threshHotGreen2=mugreen2Chennel3F+(sigmaFactor*noiseEstimateGreen2);

            consoleOut="2) CALIBRATE: BadPixelMap: Green2 channel: detecting hot pixels...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset2;
                    // Writes only at greenOffset2 sites, so hot marks from the other channels stay
                    // in place.
                    if(green2Chennel2F[k]>threshHotGreen2) result[index]=255.0;
                    k++;
                }
            }
            nullObj=null;
            green2Chennel=(double[]) nullObj;
            greenChennel2F=(double[]) nullObj;
            green2Chennel2F=(double[]) nullObj;
            green2Chennel3F=(double[]) nullObj;

            // Blue is the last channel in dark mode; it follows the same steps with blueOffset.
            double[] blueChennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+blueOffset;
                    blueChennel[k]=values[index]; k++;
                }
            }

            double[] previousResult3=DoubleArrays.copyArray(blueChennel);
            consoleOut="2) CALIBRATE: BadPixelMap CFA : filtering masterdark Blue channel 9x with a 9x9 median filter...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            worker3 = new MedianDoubleFilter(previousResult3, widthCFA, heightCFA, 9, 9, false);
            ExecutorHub.filterExecutor.submit(worker3);
            while(!worker3.isDone()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if(isCancelled()) {
                    worker3.cancel(true);
                    worker3.release();
                    nullObj = null;
                    worker3 = (MedianDoubleFilter) nullObj; // points to null
                    return null;
                }
            }
            try {
                worker3.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MedianDoubleFilter");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            double[] blueChennel4F = worker3.getResult();
            worker3.release();
            nullObj = null;
            worker3 = (MedianDoubleFilter) nullObj; // points to null
            // Level of the filtered blue plane, used for flattening just as in the other channels.
            double blueMuGlobal4F = FrameAreaCalculator.compute(blueChennel4F, true);

            consoleOut="2) CALIBRATE: BadPixelMap: Blue channel: creating a flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            double[] blueChennel5F = new double[size/4];
            for(int i=0; i<size/4; i++) {
                // Flattened blue samples are both thresholded and passed to the noise worker.
                blueChennel5F[i]=blueChennel[i]-blueChennel4F[i]+blueMuGlobal4F;
            }
            blueChennel=null; //gc
            blueChennel4F=null; //gc
            // Unlike the other three channels, no cancellation check follows the blue rejection;
            // the next check comes in the noise wait loop.
            double[] blueChennel6F = OutlierRejection.reject(TalbeVik.rejectionContexts[1], blueChennel5F, 40, 3D, 3D, true);
            double muBlue = FrameAreaCalculator.compute(blueChennel6F, true);

            consoleOut="2) CALIBRATE: BadPixelMap: Blue Channel: analysing noise in flattened MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            nullObj = null;
            MultiResolutionSupportGaussianNoiseEstimateWorker worker5 = 
                    new MultiResolutionSupportGaussianNoiseEstimateWorker(null, blueChennel5F, 
                    widthCFA, heightCFA, 0, true);
            ExecutorHub.noiseExecutor.submit(worker5);
            while(!worker5.isDone()) {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ignore) {
                    // Do nothing
                }
                if (isCancelled()) {
                    worker5.cancel(true);
                    nullObj=null;
                    worker5=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
                    return null;
                }
            }
            Object[] estimates5 = null;
            try {
                estimates5 = (Object[])worker5.get();
            } catch(java.lang.InterruptedException e) {
                this.cancel(true);
            } catch(java.util.concurrent.ExecutionException e) {
                ErrorReporter.report(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                this.cancel(true);
            } catch(CancellationException e1) {
                this.cancel(true);
            }
            nullObj=null;
            worker5=(MultiResolutionSupportGaussianNoiseEstimateWorker) nullObj;
            if (isCancelled()) 
                return null;
            double[] noiseEstimate5 = (double[])estimates5[0];
            double noiseEstimateBlue=noiseEstimate5[0];
            // Computed after the cancellation check above, which guarantees estimates5 is not null
            // here.
            double threshHotBlue =muBlue+(sigmaFactor*noiseEstimateBlue);
            
            consoleOut="2) CALIBRATE: BadPixelMap: Blue channel: detecting hot pixels...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
            
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+blueOffset;
                    // This is the last write to result in dark mode; result then holds only 127
                    // and 255.
                    if(blueChennel5F[k]>threshHotBlue) result[index]=255.0;
                    k++;
                }
            }
            nullObj=null;
            blueChennel=(double[]) nullObj;
            blueChennel4F=(double[]) nullObj;
            blueChennel5F=(double[]) nullObj;
            blueChennel6F=(double[]) nullObj;

            consoleOut="2) CALIBRATE: BadPixelMap CFA: finished detecting hot pixels from MasterDark...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;
            
        } else if(useMasterFlat) {
            consoleOut="2) CALIBRATE: BadPixelMap CFA: Red Channel: detecting cold/defect pixels from MasterFlat...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            //first do RED channel
            double[] redChennel=new double[size/4];
            int k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+redOffset;
                    redChennel[k]=values[index]; k++;
                }
            }
            // Rejection on raw flat samples uses arguments 3, 3 and 3 with false, unlike the dark
            // branch; the rejected array only feeds the level.
            double[] redChennel1D = OutlierRejection.reject(TalbeVik.rejectionContexts[1], redChennel, 3, 3D, 3D, false);
            // The level is computed only if the rejection output exists and holds more than 4096
            // samples; otherwise redMuGlobal stays 0.0, which later disables all cold marking.
            if((redChennel1D!=null) && (redChennel1D.length>4096)){
                redMuGlobal=FrameAreaCalculator.compute(redChennel1D, false);
            }

            consoleOut="2) CALIBRATE: BadPixelMap CFA: Green1 Channel: detecting cold/defect pixels from MasterFlat...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            double[] green1Chennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset1;
                    green1Chennel[k]=values[index]; k++;
                }
            }
            double[] green1Chennel1D = OutlierRejection.reject(TalbeVik.rejectionContexts[1], green1Chennel, 3, 3D, 3D, false);
            // Same guard as red: a null or small result leaves green1MuGlobal at 0.0.
            if((green1Chennel1D!=null) && (green1Chennel1D.length>4096)){
                green1MuGlobal=FrameAreaCalculator.compute(green1Chennel1D, false);
            }

            consoleOut="2) CALIBRATE: BadPixelMap CFA: Green2 Channel: detecting cold/defect pixels from MasterFlat...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            double[] green2Chennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+greenOffset2;
                    green2Chennel[k]=values[index]; k++;
                }
            }
            double[] green2Chennel1D = OutlierRejection.reject(TalbeVik.rejectionContexts[1], green2Chennel, 3, 3D, 3D, false);
            // Same guard for Green2, whose level defaults to 0.0.
            if((green2Chennel1D!=null) && (green2Chennel1D.length>4096)){
                green2MuGlobal=FrameAreaCalculator.compute(green2Chennel1D, false);
            }
            
            consoleOut="2) CALIBRATE: BadPixelMap CFA: Blue Channel: detecting cold/defect pixels from MasterFlat...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            //now do BLUE channel
            double[] blueChennel=new double[size/4];
            k=0;
            for(int j=0; j<heightForWorker; j=j+2) {
                if(isCancelled()) return null;
                int index1=width*j;
                for(int i=0; i<widthForWorker; i=i+2) {
                    int index=i+index1+blueOffset;
                    blueChennel[k]=values[index]; k++;
                }
            }
            // Blue is gathered and reduced in the same way as the other flat channels.
            double[] blueChennel1D = OutlierRejection.reject(TalbeVik.rejectionContexts[1], blueChennel, 3, 3D, 3D, false);
            if((blueChennel1D!=null) && (blueChennel1D.length>4096)){
                blueMuGlobal=FrameAreaCalculator.compute(blueChennel1D, false);
            }

            consoleOut="2) CALIBRATE: BadPixelMap CFA: assigning cold/defect pixels from MasterFlat to Bad Pixel Map...";
            ConsoleWindow.writeLine(consoleOut);
            ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
            dummyConsole=null;

            // Cold marking needs a nonzero level for all four channels; if any one failed its
            // guard above, no pixel is set to 0 and the map stays at 127.
            if((redMuGlobal!=0.0) && (green1MuGlobal!=0.0) && (green2MuGlobal!=0.0) && (blueMuGlobal!=0.0)) {
                // Each cutoff is a fraction of that channel's level. For example, thresholdScale
                // 0.3 and a red level of 30000 give 9000, so a red sample of 8999 is marked 0.
                double redDead=thresholdScale*redMuGlobal;
                double green1Dead=thresholdScale*green1MuGlobal;
                double green2Dead=thresholdScale*green2MuGlobal;
                double blueDead=thresholdScale*blueMuGlobal;
                // One pass tests all four sites of each cell against the raw values, not a
                // flattened plane, so any large-scale gradient in the flat affects which pixels
                // fall below the cutoff.
                for(int j=0; j<heightForWorker; j=j+2) {
                    if(isCancelled()) return null;
                    int index1=width*j;
                    for(int i=0; i<widthForWorker; i=i+2) {
                        int pixel=i+index1;
                        int indexRed=pixel+redOffset;
                        int index1Green=pixel+greenOffset1;
                        int index2Green=pixel+greenOffset2;
                        int indexBlue=pixel+blueOffset;
                        if(values[indexRed]<redDead) result[indexRed]=0.0;
                        if(values[index1Green]<green1Dead) result[index1Green]=0.0;
                        if(values[index2Green]<green2Dead) result[index2Green]=0.0;
                        if(values[indexBlue]<blueDead) result[indexBlue]=0.0;
                    }
                }
            }
        }
        
        // TYPE_BYTE_GRAY has one 8-bit band, and result holds only 0, 127 or 255, all within that
        // range.
        BufferedImage biOut = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        biOut.getRaster().setSamples(0, 0, width, height, 0, result);
        
        // Written at the end whichever branch ran, including when neither flag was set.
        consoleOut="2) CALIBRATE: BadPixelMap CFA: finished detecting cold/defect pixels from MasterFlat...";
        ConsoleWindow.writeLine(consoleOut);
        ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, consoleOut, null, 0, 0);
        dummyConsole=null;

        // The same width and height as frames[1], so pixel positions match the master frame one
        // for one.
        return biOut;
    }
    
    /**
     * Nullify the fields and clean up immediately after done.
     */
    @Override
    public void done() {
        // Calling get() on the event thread brings out failures from doInBackground; an
        // ExecutionException is reported, while interruption and cancellation are ignored.
        try {
            Object o = this.get();
        } catch (InterruptedException e) {
            // ignored
        } catch (java.util.concurrent.ExecutionException e) {
            ErrorReporter.report(e, "BadPixelMapCFACreator");
        } catch (CancellationException e) {
            // Do nothing
        }
        // The frame array and pattern are cleared after completion, so this worker cannot be run
        // again with them; the numeric settings and flags are kept.
        this.frames=null;
        this.cfaPattern=null;
    }

    /**
     * The implementation of the method abstract to SwingWorker that does the
     * heavy processing in this Thread-Worker class.
     */
    @Override
    protected Object doInBackground()  {
        // The result is the BufferedImage from createBadPixelMap, or null if cancellation was seen
        // at any check.
        return createBadPixelMap();
    }
}
