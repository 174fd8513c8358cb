/*
 * Merges per-frame bad pixel maps into one map for each distinct combination of group key, width
 * and height, then analyses each merged map and saves it as a FITS image. buildBadPixelMaps first
 * collects the distinct keys from the entry list. For each key it overlays the matching entries in
 * list order, runs a BadPixelMapAnalyser on the result, and hands the map and the analysis to a
 * GeneralImageSaver. Both helpers run on AppState executors and are polled every 100 ms, so a
 * console cancel request or cancel() on this task stops the run and cancels the helper in flight.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

 class BadPixelMapBuilderTask
   extends SwingWorker
 {
   /**
    * Each element is an Object[] of {frame array, group key String, width Integer, height
    * Integer}, and slot 1 of the frame array holds the BufferedImage that is merged.
    */
   private ArrayList entries;
   /**
    * Written into slot 12 of the analysis array; BadPixelMapTask passes the session flat count
    * here.
    */
   private int filterMode;
   /**
    * Written into slot 11 of the analysis array; BadPixelMapTask passes the session dark count
    * here.
    */
   private int variant;
   final BadPixelMapTask parentTask;
   
   /**
    * Only stores its arguments and logs the step; the entry list is held by reference, not copied.
    */
   BadPixelMapBuilderTask(BadPixelMapTask parentTask, ArrayList entries, int filterMode, int variant)
   {
     this.parentTask = parentTask;
     this.entries = entries;
     this.filterMode = filterMode;
     this.variant = variant;
     ConsoleHub.log.logLine("2) CALIBRATE: constructing Bad Pixel Map(s)");
   }
   
   /**
    * Returns null as soon as cancellation is seen at any checkpoint, otherwise one File per
    * distinct key. Three entries keyed A/100x80, A/100x80 and B/100x80 give two groups, because
    * each entry is compared against every key collected so far.
    */
   protected File[] buildBadPixelMaps()
   {
     if (isCancelled()) {
       return null;
     }
     // collect the distinct (key, width, height) combinations
     ArrayList groups = new ArrayList();
     for (int index = 0; index < this.entries.size(); index++)
     {
       if (isCancelled()) {
         return null;
       }
       Object[] entry = (Object[])this.entries.get(index);
       Object[] key = new Object[3];
       key[0] = ((String)entry[1]);
       key[1] = Integer.valueOf(((Integer)entry[2]).intValue());
       key[2] = Integer.valueOf(((Integer)entry[3]).intValue());
       int found = 0;
       for (int other = 0; other < groups.size(); other++)
       {
         if (isCancelled()) {
           return null;
         }
         Object[] existing = (Object[])groups.get(other);
         if ((((String)key[0]).equals((String)existing[0])) && 
           (((Integer)key[1]).intValue() == ((Integer)existing[1]).intValue()) && 
           (((Integer)key[2]).intValue() == ((Integer)existing[2]).intValue()))
         {
           found = 1;
           break;
         }
       }
       if (found == 0) {
         groups.add(key);
       }
     }
     // Indexed like groups, so files[i] is the saved map of the i-th distinct key, in first-seen
     // order.
     File[] files = new File[groups.size()];
     for (int index = 0; index < groups.size(); index++)
     {
       if (isCancelled()) {
         return null;
       }
       Object[] group = (Object[])groups.get(index);
       int width = ((Integer)group[1]).intValue();
       int height = ((Integer)group[2]).intValue();
       Object[] merged = null;
       for (int other = 0; other < this.entries.size(); other++)
       {
         if (isCancelled()) {
           return null;
         }
         Object[] entry = (Object[])this.entries.get(other);
         Object[] entryKey = new Object[3];
         entryKey[0] = ((String)entry[1]);
         entryKey[1] = Integer.valueOf(((Integer)entry[2]).intValue());
         entryKey[2] = Integer.valueOf(((Integer)entry[3]).intValue());
         if ((!((String)group[0]).equals((String)entryKey[0])) || 
           (((Integer)group[1]).intValue() != ((Integer)entryKey[1]).intValue()) || 
           (((Integer)group[2]).intValue() != ((Integer)entryKey[2]).intValue())) {
           continue;
         }
         Object[] frame = (Object[])entry[0];
         if (merged == null)
         {
           // The first matching frame array itself becomes the merged map, so later overlays write
           // into that entry's image in place rather than into a copy.
           merged = frame;
         }
         else
         {
           // 127 is the neutral value; every other sample is copied into the merged map
           for (int y = 0; y < height; y++)
           {
             for (int x = 0; x < width; x++)
             {
               // Later entries win. A pixel that is 127 in the first entry and 0 in the second
               // ends up 0, and a later 127 never undoes an earlier mark. Only band 0 is read and
               // written.
               int sample = ((BufferedImage)frame[1]).getRaster().getSample(x, y, 0);
               if (sample != 127) {
                 ((BufferedImage)merged[1]).getRaster().setSample(x, y, 0, sample);
               }
             }
             if (isCancelled()) {
               return null;
             }
           }
         }
       }
       // Every group was built from some entry, so at least one entry matches and merged is set by
       // the time this check runs.
       if (merged != null)
       {
         // The analyser is polled rather than joined so that cancellation can be checked between
         // sleeps; an interrupted sleep is ignored and polling continues.
         BadPixelMapAnalyser analyser = new BadPixelMapAnalyser(merged);
         AppState.analyserExecutor.submit(analyser);
         while (!analyser.isDone()) {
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
             analyser.cancel(true);
             return null;
           }
         }
         // Any failure from get() cancels this task, so the isCancelled() check below returns
         // before the still-null analysis is written to.
         Object[] analysis = null;
         try
         {
           analysis = (Object[])analyser.get();
         }
         catch (InterruptedException e)
         {
           cancel(true);
         }
         catch (ExecutionException e)
         {
           ErrorReporter.report(e, "BadPixelMapAnalyser");
           cancel(true);
         }
         catch (CancellationException e)
         {
           cancel(true);
         }
         if (isCancelled()) {
           return null;
         }
         // Slots 9 to 12 of the analysis record the session sigma factor and threshold scale, then
         // variant and filterMode, alongside the saved map.
         analysis[9] = CalibrationSession.sigmaFactor;
         analysis[10] = CalibrationSession.thresholdScale;
         analysis[11] = this.variant;
         analysis[12] = this.filterMode;
         String groupName = (String)group[0];
         // With group key A and a 100x80 map, the saver's name argument becomes BPM-A-100x80.
         String size = Integer.toString(width) + "x" + Integer.toString(height);
         GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, "BPM-" + groupName + "-" + size, false, 
           merged, TalbeVik.labels[6], "no", "", null, 0.0D, groupName, 0.0D, null, null, 
           null, null, null, (double[][])null, false, true, (Object[][])null, (Object[][])null, analysis, null, (double[][])null, 
           null, null, null);
         saver.addPropertyChangeListener(saver);
         AppState.imageExecutor.submit(saver);
         while (!saver.isDone()) {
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
             saver.cancel(true);
             return null;
           }
         }
         try
         {
           files[index] = ((File)saver.get());
         }
         catch (InterruptedException e)
         {
           cancel(true);
         }
         catch (ExecutionException e)
         {
           ErrorReporter.report(e, "GeneralImageSaver");
           cancel(true);
         }
         catch (CancellationException e)
         {
           cancel(true);
         }
         // The saver is released and unhooked after every outcome of get(), before the
         // cancellation check.
         saver.release();
         saver.removePropertyChangeListener(saver);
         if (isCancelled()) {
           return null;
         }
       }
     }
     return files;
   }
   
   /**
    * Calls get() only so that an exception from buildBadPixelMaps reaches ErrorReporter;
    * interruption and cancellation are ignored. Clearing the field drops this task's reference,
    * but the list object itself is not emptied.
    */
   @Override
   public void done()
   {
     try
     {
       get();
     }
     catch (InterruptedException e) {}catch (ExecutionException e)
     {
       ErrorReporter.report(e, "CreateTheActualBPMsTask");
     }
     catch (CancellationException e) {}
     this.entries = null;
   }
   
   @Override
   protected Object doInBackground()
   {
     return buildBadPixelMaps();
   }
 }
