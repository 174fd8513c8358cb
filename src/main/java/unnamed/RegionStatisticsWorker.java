/*
 * Computes statistics for one region, chosen by index, for every channel in a SamplingSettings.
 * For each channel it sizes a reusable float buffer in GridBuilder.buffers[band][channel] to the
 * region's area. It then fills that buffer with RegionSampler.sample, using either the
 * multi-channel image at that channel or the mono image at its monoChannel. The result of
 * RegionStatistics.compute is stored in settings.regionStats[channel][index]. band only selects
 * which row of shared buffers is used, so workers that run at the same time need different band
 * values.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RegionStatisticsWorker extends SwingWorker<Void, Void> {

    /**
     * Column of regions and of regionStats that this worker reads and writes.
     */
    private int index;
    private int band;
    
    final SamplingSettings settings;
    
    RegionStatisticsWorker(SamplingSettings settings, int index, int band) {
        
        this.settings = settings;
        this.index = index;
        this.band = band;
    }
    
    protected Void computeRegions() {
        
        // Cancellation is checked for each channel twice, before sampling and again before the
        // statistics are computed.
        for (int channel = 0; channel < settings.channelCount ; channel++) {
            
               if (isCancelled()) {
                   return null;
               }

              
                if(settings.multiChannel) {
                    
                    // Entries 0 and 1 bound the width and entries 2 and 3 the height, both
                    // inclusive, so bounds 10 to 19 give 10.
                    int widthSmall = settings.regions[index][1] - settings.regions[index][0] + 1;
                    int heightSmall = settings.regions[index][3] - settings.regions[index][2] + 1;

                   
                    int size = widthSmall*heightSmall;

                    // The buffer is replaced only when its length differs from the region area, so
                    // regions of the same size reuse it; the slot must already hold an array, or
                    // reading .length throws.
                    if (size != GridBuilder.buffers[band][channel].length) {

                        GridBuilder.buffers[band][channel] = null;
                        GridBuilder.buffers[band][channel] = new float[widthSmall*heightSmall];

                    }
                    

                    RegionSampler.sample(settings.regions[index][0], 
                            settings.regions[index][1], 
                            settings.regions[index][2], 
                            settings.regions[index][3], 
                            settings.image, 
                            channel, 
                            GridBuilder.buffers[band][channel]);

                }
                else {
                    
                  
                    int widthSmall = settings.regions[index][1] - settings.regions[index][0] + 1;
                    int heightSmall = settings.regions[index][3] - settings.regions[index][2] + 1;

                   
                    int size = widthSmall*heightSmall;

                    if (size != GridBuilder.buffers[band][channel].length) {

                        GridBuilder.buffers[band][channel] = null;
                        GridBuilder.buffers[band][channel] = new float[widthSmall*heightSmall];
        
                    }
                    
                    // In mono mode every channel pass samples the same monoChannel of monoImage,
                    // each into its own buffer.
                    RegionSampler.sample(settings.regions[index][0], 
                            settings.regions[index][1], 
                            settings.regions[index][2], 
                            settings.regions[index][3], 
                            settings.monoImage, 
                            settings.monoChannel, 
                            GridBuilder.buffers[band][channel]);
                }

                // The width and height passed to compute match the buffer's length, width times
                // height.
                int width = settings.regions[index][1] - settings.regions[index][0] + 1;
                int height = settings.regions[index][3] - settings.regions[index][2] + 1;


                if (isCancelled()) {
                   return null;
                }

                // Each worker writes only its own index column, so workers for different regions
                // do not overwrite each other's results.
                settings.regionStats[channel][index] = RegionStatistics.compute(GridBuilder.buffers[band][channel], width, height, settings.statisticsMode);
            
        }
       
              
        return null;
    }//compute regions
    
      /**
       * Interruption and cancellation are ignored here; execution failures are reported.
       */
      @Override
      public void done() {

        try {
            Object ignore = get();
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "RegionStatisticsWorker");
        } catch (InterruptedException | CancellationException ignore) {
           
    }

    
}
      
      @Override
      protected Void doInBackground() {
        
       // Returns null after all channels are done or as soon as cancellation is seen.
       return computeRegions();
       
      }
      
      
    
}//end of class
