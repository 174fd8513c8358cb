/*
 * Drives the bad pixel map step of calibration. It waits for the session to start and for pending
 * frames to settle, reads the frame table, and turns each selected master dark and master flat
 * into a per-frame map that it appends to CalibrationSession.frameResults. Each frame is loaded
 * with FrameInput and passed to a CFA or non-CFA map creator, and every helper is polled every 100
 * ms so that a console cancel request can stop it. When buildFinal is set, it then runs
 * BadPixelMapBuilderTask over frameResults, and done() submits the resulting files to a
 * FitsFileWriter.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

 public class BadPixelMapTask
   extends SwingWorker
   implements PropertyChangeListener
 {
   /**
    * When false, the dark pass only counts the matching selected rows into darkCount instead of
    * building maps.
    */
   private boolean fromDarks;
   private boolean fromFlats;
   /**
    * Chooses whether the final merge and save run at the end of createBadPixelMaps.
    */
   private boolean buildFinal;
   private boolean finalRequested;
   
   /**
    * finished is cleared only for a run that does not build the final map. finalRequested always
    * mirrors buildFinal and decides in done() whether badPixelMapDone is set.
    */
   public BadPixelMapTask(boolean fromDarks, boolean fromFlats, boolean buildFinal)
   {
     if (!buildFinal) {
       CalibrationSession.finished = false;
     }
     this.fromDarks = fromDarks;
     this.fromFlats = fromFlats;
     this.buildFinal = buildFinal;
     if (!this.buildFinal) {
       this.finalRequested = false;
     } else {
       this.finalRequested = true;
     }
   }
   
   @Override
   public void propertyChange(PropertyChangeEvent event)
   {
     if ("progress" == event.getPropertyName())
     {
       int progress = ((Integer)event.getNewValue()).intValue();
       ConsoleHub.log.setPercent(progress);
       String message = String.format("Completed %d%% \n", new Object[] { Integer.valueOf(progress) });
       ConsoleHub.log.append(message);
       if ((ConsoleHub.log.isCancelRequested()) || (isDone())) {
         if (ConsoleHub.log.isCancelRequested()) {
           cancel(true);
         } else if (isDone()) {}
       }
     }
   }
   
   /**
    * Returns the saved map files only when buildFinal is set and every step succeeds. It returns
    * null after any interrupt, cancellation or loader failure, and also when buildFinal is false.
    * Progress marks within this step are 0.01 after start, 0.05 once the table is read, 0.10 up to
    * under 0.50 across the darks, 0.50 up to under 0.90 across the flats, 0.95 before the merge
    * and 1.0 at the end.
    */
   protected File[] createBadPixelMaps()
   {
     try
     {
       // Blocks the worker thread until CalibrationSession.started is set elsewhere; an interrupt
       // ends the task with null.
       while (!CalibrationSession.started) {
         Thread.sleep(100L);
       }
     }
     catch (InterruptedException e)
     {
       return null;
     }
     ConsoleHub.log.logLine("2) CALIBRATE: Creating bad pixel map(s)...");
     if (isCancelled()) {
       return null;
     }
     // This step's progress band starts at (stepIndex-1)*stepWeight. With stepWeight 0.25 and
     // stepIndex 2, the 0.01 mark gives (0.0025+0.25)*90 = 22.725, reported as 22. Math.min caps
     // the value at 100.
     CalibrationSession.stepIndex++;
     setProgress(
       Math.min(
       (int)((0.01D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 
       100));
     String message;
     // wait until no frames are pending any more
     try
     {
       // A zero count alone does not end the wait; sealed must also be set. An interrupt ends the
       // task with null.
       while ((!PendingFrameCounter.sealed) || (PendingFrameCounter.count() != 0)) {
         Thread.sleep(100L);
       }
     }
     catch (InterruptedException e)
     {
       return null;
     }
     // Columns used below: 0 is the selected flag, 1 the type label, 2 the source File, 12 the
     // group key, 15 the CFA flag or pattern, and 16 the frame name.
     Object[][] frameTable = FrameTableReader.read(ExecutorHub.frameTable);
     if (isCancelled()) {
       return null;
     }
     setProgress(
       Math.min(
       (int)((0.05D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 
       100));
     if (this.fromDarks)
     {
       message = "2) CALIBRATE: creating Bad Pixel Map from MasterDarks...";
       talbeVik.ConsoleWindow.writeLine(message);
       ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 
         0, 0);
       // The first pass counts the matching rows so that progress can be scaled. A row matches
       // when it is selected, its type starts with TalbeVik.labels[8] and it does not contain
       // TalbeVik.labels[12]. The second pass uses the same condition, so total is at least 1
       // whenever the division below runs.
       int count = 0;
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[8])) && 
           (!((String)frameTable[row][1]).contains(TalbeVik.labels[12])) && 
           (((Boolean)frameTable[row][0]).booleanValue()))
         {
           count++;
         }
       }
       int total = count;count = 0;
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[8])) && 
           (!((String)frameTable[row][1]).contains(TalbeVik.labels[12])) && 
           (((Boolean)frameTable[row][0]).booleanValue()))
         {
           if (isCancelled()) {
             return null;
           }
           String frameName = (String)frameTable[row][16];
           String cfaFlag = (String)frameTable[row][15];
           String cfaPattern = "";
           String groupKey = (String)frameTable[row][12];
           // any value other than "yes"/"no" is the CFA pattern itself
           if ((!cfaFlag.equals("no")) && (!cfaFlag.equals("yes")))
           {
             cfaPattern = cfaFlag;
             cfaFlag = "yes";
           }
           // useCfa overrides the per-row flag: the session default pattern is used instead, and
           // the first entry of TalbeVik.cfaPatterns is replaced by RGGB.
           if (CalibrationSession.useCfa)
           {
             cfaFlag = "yes";
             cfaPattern = CalibrationSession.defaultCfa;
             if (cfaPattern.equals(TalbeVik.cfaPatterns[0])) {
               cfaPattern = "RGGB";
             }
           }
           // The loader runs through its own execute() rather than a shared executor. A loader
           // failure or interruption returns null at once without calling cancel().
           FrameInput loader = new FrameInput(frameName, "rawLinearImage", false, (File)frameTable[row][2], 1.0D, 1.0D, 
             1.0D, false, CalibrationSession.sourceDir, cfaPattern, CalibrationSession.useCfa, false, false, null, null, 
             false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, CalibrationSession.binning, 
             CalibrationSession.gain, CalibrationSession.offset, false, false, false, 1.0D, 1.0D, null, false, 
             AppState.frameCache, null, null, null, "getComposition", false, 0.0D, TalbeVik.labels[8], false, null, 
             false, TalbeVik.nullValue, TalbeVik.nullValue, false, 1.0D, false, 1.0D, false, 1.0D);
           loader.execute();
           while (!loader.isDone()) {
             try
             {
               Thread.sleep(100L);
             }
             catch (InterruptedException e) {}
             if (ConsoleHub.log.isCancelRequested()) {
               cancel(true);
             }
             if (isCancelled())
             {
               loader.cancel(true);
               return null;
             }
           }
           Object[] loadedFrame = null;
           try
           {
             loadedFrame = (Object[])loader.get();
           }
           catch (InterruptedException e)
           {
             return null;
           }
           catch (ExecutionException e)
           {
             ErrorReporter.report(e, "GeneralImageLoader");
             return null;
           }
           catch (CancellationException e)
           {
             return null;
           }
           // Slot 32 of the loaded frame, when present, adds to the session dark count, which
           // later reaches BadPixelMapBuilderTask as its variant argument.
           if (loadedFrame[32] != null) {
             CalibrationSession.darkCount += ((Integer)loadedFrame[32]).intValue();
           }
           // count is incremented only after reporting, so with total 4 the dark frames report 10,
           // 20, 30 and 40 percent of this step.
           setProgress(
             Math.min(
             (int)(((int)(10.0D + 40.0D * ((double)count / total)) / 100.0D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 
             100));count++;
           BufferedImage badPixelImage = null;
           // After the normalization above, the flag is yes or no, so one creator runs. The two
           // trailing booleans are true,false for darks and false,true for flats.
           if (cfaFlag.equals("yes"))
           {
             BadPixelMapCfaCreator cfaCreator = new BadPixelMapCfaCreator(loadedFrame, cfaPattern, 
               CalibrationSession.sigmaFactor, CalibrationSession.thresholdScale, true, false);
             AppState.workers.submit(cfaCreator);
             while (!cfaCreator.isDone()) {
               try
               {
                 Thread.sleep(100L);
               }
               catch (InterruptedException e) {}
               if (ConsoleHub.log.isCancelRequested()) {
                 cancel(true);
               }
               if (isCancelled())
               {
                 cfaCreator.cancel(true);
                 return null;
               }
             }
             // A failure from get() cancels this task instead of returning at once. badPixelImage
             // stays null, nothing is recorded, and the isCancelled() check after the row returns
             // null.
             try
             {
               badPixelImage = (BufferedImage)cfaCreator.get();
             }
             catch (InterruptedException e)
             {
               cancel(true);
             }
             catch (ExecutionException e)
             {
               ErrorReporter.report(e, "BadPixelMapCFACreator");
               cancel(true);
             }
             catch (CancellationException e)
             {
               cancel(true);
             }
           }
           else if (cfaFlag.equals("no"))
           {
             BadPixelMapCreator creator = new BadPixelMapCreator(loadedFrame, 
               CalibrationSession.sigmaFactor, CalibrationSession.thresholdScale, true, false);
             AppState.workers.submit(creator);
             while (!creator.isDone()) {
               try
               {
                 Thread.sleep(100L);
               }
               catch (InterruptedException e) {}
               if (ConsoleHub.log.isCancelRequested()) {
                 cancel(true);
               }
               if (isCancelled())
               {
                 creator.cancel(true);
                 return null;
               }
             }
             try
             {
               badPixelImage = (BufferedImage)creator.get();
             }
             catch (InterruptedException e)
             {
               cancel(true);
             }
             catch (ExecutionException e)
             {
               ErrorReporter.report(e, "BadPixelMapCreator");
               cancel(true);
             }
             catch (CancellationException e)
             {
               cancel(true);
             }
           }
           if (badPixelImage != null)
           {
             // Slot 1 of the loaded frame is replaced by the bad pixel image. The record {frame,
             // group key, width, height} is the entry shape that BadPixelMapBuilderTask groups and
             // merges.
             loadedFrame[1] = badPixelImage;
             Object[] result = { loadedFrame, groupKey, Integer.valueOf(badPixelImage.getWidth()), 
               Integer.valueOf(badPixelImage.getHeight()) };
             CalibrationSession.frameResults.add(result);
           }
         }
         if (isCancelled()) {
           return null;
         }
       }
     }
     else
     {
       // Without the dark pass, each selected row whose type starts with TalbeVik.labels[2] adds
       // one to darkCount.
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[2])) && 
           (((Boolean)frameTable[row][0]).booleanValue()))
         {
           CalibrationSession.darkCount += 1;
           if (isCancelled()) {
             return null;
           }
         }
       }
     }
     if (isCancelled()) {
       return null;
     }
     // Marks the dark half as finished at 0.5 of this step, whether or not darks were processed.
     setProgress(
       Math.min(
       (int)((0.5D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 100));
     // Same sequence as the dark pass, but for selected rows whose type starts with
     // TalbeVik.labels[7], with slot 33 feeding flatCount and progress running from 50 percent
     // towards 90 percent of this step.
     if (this.fromFlats)
     {
       message = "2) CALIBRATE: creating Bad Pixel Map from MasterFlats...";
       talbeVik.ConsoleWindow.writeLine(message);
       ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 
         0, 0);
       int count = 0;
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[7])) && 
           (((Boolean)frameTable[row][0]).booleanValue())) {
           count++;
         }
       }
       int total = count;count = 0;
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[7])) && 
           (((Boolean)frameTable[row][0]).booleanValue()))
         {
           if (isCancelled()) {
             return null;
           }
           String frameName = (String)frameTable[row][16];
           String cfaFlag = (String)frameTable[row][15];
           String cfaPattern = "";
           String groupKey = (String)frameTable[row][12];
           if ((!cfaFlag.equals("no")) && (!cfaFlag.equals("yes")))
           {
             cfaPattern = cfaFlag;
             cfaFlag = "yes";
           }
           if (CalibrationSession.useCfa)
           {
             cfaFlag = "yes";
             cfaPattern = CalibrationSession.defaultCfa;
             if (cfaPattern.equals(TalbeVik.cfaPatterns[0])) {
               cfaPattern = "RGGB";
             }
           }
           FrameInput loader = new FrameInput(frameName, "rawLinearImage", false, (File)frameTable[row][2], 1.0D, 1.0D, 
             1.0D, false, CalibrationSession.sourceDir, cfaPattern, CalibrationSession.useCfa, false, false, null, null, 
             false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, CalibrationSession.binning, 
             CalibrationSession.gain, CalibrationSession.offset, false, false, false, 1.0D, 1.0D, null, false, 
             AppState.frameCache, null, null, null, "getComposition", false, 0.0D, TalbeVik.labels[7], false, null, 
             false, TalbeVik.nullValue, TalbeVik.nullValue, false, 1.0D, false, 1.0D, false, 1.0D);
           loader.execute();
           while (!loader.isDone()) {
             try
             {
               Thread.sleep(100L);
             }
             catch (InterruptedException e) {}
             if (ConsoleHub.log.isCancelRequested()) {
               cancel(true);
             }
             if (isCancelled())
             {
               loader.cancel(true);
               return null;
             }
           }
           Object[] loadedFrame = null;
           try
           {
             loadedFrame = (Object[])loader.get();
           }
           catch (InterruptedException e)
           {
             return null;
           }
           catch (ExecutionException e)
           {
             ErrorReporter.report(e, "GeneralImageLoader");
             return null;
           }
           catch (CancellationException e)
           {
             return null;
           }
           if (loadedFrame[33] != null) {
             CalibrationSession.flatCount += ((Integer)loadedFrame[33]).intValue();
           }
           // With total 2, the flats report 50 and 70 percent of this step.
           setProgress(
             Math.min(
             (int)(((int)(50.0D + 40.0D * ((double)count / total)) / 100.0D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 
             100));count++;
           BufferedImage badPixelImage = null;
           if (cfaFlag.equals("yes"))
           {
             BadPixelMapCfaCreator cfaCreator = new BadPixelMapCfaCreator(loadedFrame, cfaPattern, 
               CalibrationSession.sigmaFactor, CalibrationSession.thresholdScale, false, true);
             AppState.workers.submit(cfaCreator);
             while (!cfaCreator.isDone()) {
               try
               {
                 Thread.sleep(100L);
               }
               catch (InterruptedException e) {}
               if (ConsoleHub.log.isCancelRequested()) {
                 cancel(true);
               }
               if (isCancelled())
               {
                 cfaCreator.cancel(true);
                 return null;
               }
             }
             try
             {
               badPixelImage = (BufferedImage)cfaCreator.get();
             }
             catch (InterruptedException e)
             {
               cancel(true);
             }
             catch (ExecutionException e)
             {
               ErrorReporter.report(e, "BadPixelMapCFACreator");
               cancel(true);
             }
             catch (CancellationException e)
             {
               cancel(true);
             }
           }
           else if (cfaFlag.equals("no"))
           {
             BadPixelMapCreator creator = new BadPixelMapCreator(loadedFrame, 
               CalibrationSession.sigmaFactor, CalibrationSession.thresholdScale, false, true);
             AppState.workers.submit(creator);
             while (!creator.isDone()) {
               try
               {
                 Thread.sleep(100L);
               }
               catch (InterruptedException e) {}
               if (ConsoleHub.log.isCancelRequested()) {
                 cancel(true);
               }
               if (isCancelled())
               {
                 creator.cancel(true);
                 return null;
               }
             }
             try
             {
               badPixelImage = (BufferedImage)creator.get();
             }
             catch (InterruptedException e)
             {
               cancel(true);
             }
             catch (ExecutionException e)
             {
               ErrorReporter.report(e, "BadPixelMapCreator");
               cancel(true);
             }
             catch (CancellationException e)
             {
               cancel(true);
             }
           }
           if (badPixelImage != null)
           {
             loadedFrame[1] = badPixelImage;
             Object[] result = { loadedFrame, groupKey, Integer.valueOf(badPixelImage.getWidth()), 
               Integer.valueOf(badPixelImage.getHeight()) };
             CalibrationSession.frameResults.add(result);
           }
         }
         if (isCancelled()) {
           return null;
         }
       }
     }
     else
     {
       // Without the flat pass, each selected row whose type starts with TalbeVik.labels[1] adds
       // one to flatCount.
       for (int row = 0; row < frameTable.length; row++) {
         if ((((String)frameTable[row][1]).startsWith(TalbeVik.labels[1])) && 
           (((Boolean)frameTable[row][0]).booleanValue()))
         {
           CalibrationSession.flatCount += 1;
           if (isCancelled()) {
             return null;
           }
         }
       }
     }
     if (isCancelled()) {
       return null;
     }
     setProgress(
       Math.min(
       (int)((0.95D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 100));
     // Stays null when buildFinal is false, so done() then writes nothing.
     File[] files = null;
     if (this.buildFinal)
     {
       try
       {
         // The final merge waits for the flat and dark tasks so that frameResults is complete. An
         // interrupt returns null.
         while (!CalibrationSession.flatTaskFinished || !CalibrationSession.darkDone) {
           Thread.sleep(100L);
         }
       }
       catch (InterruptedException e)
       {
         return null;
       }
       message = "2) CALIBRATE: constructing the final Bad Pixel Map...";
       talbeVik.ConsoleWindow.writeLine(message);
       ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 
         0, 0);
       // The flat count goes into the filterMode slot and the dark count into the variant slot,
       // and both end up in the saved analysis. The builder works directly on the shared
       // frameResults list.
       BadPixelMapBuilderTask builder = new BadPixelMapBuilderTask(this, 
         CalibrationSession.frameResults, CalibrationSession.flatCount, CalibrationSession.darkCount);
       AppState.mapExecutor.submit(builder);
       while (!builder.isDone()) {
         try
         {
           Thread.sleep(100L);
         }
         catch (InterruptedException e) {}
         if (ConsoleHub.log.isCancelRequested()) {
           cancel(true);
         }
         if (isCancelled())
         {
           builder.cancel(true);
           return null;
         }
       }
       // As with the creators, a failure here cancels the task, and the check below returns null.
       try
       {
         files = (File[])builder.get();
       }
       catch (InterruptedException e)
       {
         cancel(true);
       }
       catch (ExecutionException e)
       {
         ErrorReporter.report(e, "CreateTheActualBPMsTask");
         cancel(true);
       }
       catch (CancellationException e)
       {
         cancel(true);
       }
       if (isCancelled()) {
         return null;
       }
     }
     if (isCancelled()) {
       return null;
     }
     // Reaches the end of this step's band: with stepWeight 0.25 and stepIndex 2, the value is
     // (0.25+0.25)*90 = 45.
     setProgress(
       Math.min(
       (int)((1.0D * CalibrationSession.stepWeight + (CalibrationSession.stepIndex - 1.0D) * CalibrationSession.stepWeight) * 90.0D), 100));
     
     return files;
   }
   
   /**
    * Runs on the event dispatch thread after createBadPixelMaps returns or is cancelled. A
    * non-null result goes to a FitsFileWriter on AppState.fitsExecutor, registered as its own
    * listener; a null result writes nothing.
    */
   @Override
   public void done()
   {
     try
     {
       File[] files = (File[])get();
       if (files != null)
       {
         FitsFileWriter writer = new FitsFileWriter(false, files, 
           TalbeVik.labels[6], false, false, false, false, false, null, null);
         writer.addPropertyChangeListener(writer);
         AppState.fitsExecutor.submit(writer);
       }
     }
     catch (InterruptedException e) {
       // Interruption, failure and cancellation each set both flags regardless of finalRequested,
       // call CalibrationSession.reset() and pass the step label to AppState.reportStep. Execution
       // then continues to the lines after the catch blocks.
       CalibrationSession.finished = true;CalibrationSession.badPixelMapDone = true;
       CalibrationSession.reset();
       AppState.reportStep("2) CALIBRATE");
     }
     catch (ExecutionException e)
     {
       CalibrationSession.finished = true;CalibrationSession.badPixelMapDone = true;
       CalibrationSession.reset();
       ErrorReporter.report(e, "CreateBadPixelMapTask");
       AppState.reportStep("2) CALIBRATE");
     }
     catch (CancellationException e)
     {
       CalibrationSession.finished = true;CalibrationSession.badPixelMapDone = true;
       CalibrationSession.reset();
       AppState.reportStep("2) CALIBRATE");
     }
     // Runs on every path, including after the catch blocks. badPixelMapDone is also set whenever this
     // task was asked to build the final map, whatever the outcome.
     CalibrationSession.finished = true;
     if (this.finalRequested) {
       CalibrationSession.badPixelMapDone = true;
     }
   }
   
   /**
    * The whole step runs on the worker thread, and done() handles the result.
    */
   @Override
   protected Object doInBackground()
   {
     return createBadPixelMaps();
   }
 }
