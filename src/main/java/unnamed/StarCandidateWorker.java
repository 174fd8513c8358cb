/*
 * Finds star candidates in an image in several passes; each pass splits the rows between the top
 * and bottom edge margins into bands, runs one band task per band on TalbeVik.executor, and then
 * waits for all of them while watching for cancellation. Band tasks are given this worker, and the
 * shared counter and both histograms live here. The static StarAnalyzer.starLabels buffer and the
 * counter are reset before every pass. Size passes turn the size histogram into a size estimate
 * stored in parameters.noiseLevel, the level histogram read after the second step sets the
 * threshold for the third step, and the final count becomes parameters.starCount. doInBackground
 * runs the whole sequence off the event thread, and done logs the outcome.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

/**
 * A raw SwingWorker whose background result is the Boolean from identifyStars, or null when the
 * run stops early because of cancellation or a failed band task.
 */
public class StarCandidateWorker extends SwingWorker{
    /**
     * Shared settings and outputs: identifyStars reads height, margins, pixelCount, isColor,
     * maxStars and residualNoise here, and writes noiseLevel, initialFwhm, pixelStep, hasSeedStars
     * and the star counts back.
     */
    final StarAnalyzer parameters;
    /**
     * Created at the start of identifyStars and set to zero before each pass, so after a pass it
     * holds that pass's total only; it is atomic so threads can update it at the same time.
     */
    AtomicInteger candidateCount;
    /**
     * Bins 0 to 2000; every size pass gets a fresh array, and identifyStars reads it from a lower
     * bin upward, using the square root of each bin index as a size.
     */
    private int[] sizeHistogram;
    /**
     * 300000 bins, allocated only in the constructor and set to null after being read, so
     * identifyStars can complete only once per instance.
     */
    int[] levelHistogram;

    /**
     * Both histograms are allocated up front; identifyStars replaces the size histogram anyway
     * before its first pass.
     */
    public StarCandidateWorker(StarAnalyzer parameters) {
            this.sizeHistogram = new int[2001];

            this.levelHistogram = new int[300000];
            this.parameters = parameters;
    }

    /**
     * Returns true when at least six final candidates remain; false when a size pass leaves five
     * or fewer samples or the final count is below six; null when the worker is cancelled,
     * including after a band task throws.
     */
    protected Boolean identifyStars()
    {
        ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates...");

        int workingSegments = TalbeVik.threadCount;
        // Despite the name this is a row count: the image height minus one edge margin at the top
        // and one at the bottom.
        int pixels = parameters.height-parameters.edgeMargin-parameters.edgeMargin;
        int remainder;
        int i;
        // split the rows between the margins into one band per thread
        int z = pixels/workingSegments;
	        int m = pixels%workingSegments;
	        int[][] segmentIndices = new int[workingSegments][2];
        
	        int realSegments = 1;
	        // The first m bands take one extra row, so bands are contiguous and the last one ends
	        // exactly at height - edgeMargin. Example: height 100, edgeMargin 10 and 3 threads
	        // give 80 rows, z 26, m 2, and bands [10,37), [37,64), [64,90). With fewer rows than
	        // threads the loop stops early: 2 rows over 4 threads gives [10,11) and [11,12), and
	        // realSegments becomes 2, so no empty bands are started.
	        for (i=0;i<workingSegments;i++) {
	            if (i==0) {
	                segmentIndices[i][0] = parameters.edgeMargin;
	            } else {
	                segmentIndices[i][0] = segmentIndices[i-1][1];
	            }
	            if (m>0) {
	                segmentIndices[i][1] = segmentIndices[i][0] + z + 1;
	                m--;
	            } else {
	                segmentIndices[i][1] = segmentIndices[i][0] + z;
	            }
	            if (segmentIndices[i][1]==parameters.height-parameters.edgeMargin) {
	                realSegments = i + 1;
	                break;
	            }
	        }

	        // A new counter for this run; the band tasks created below are handed this worker.
	        candidateCount = new AtomicInteger(0);
	        remainder = -1;
	        this.sizeHistogram = new int[2001];

	        // The label buffer is static and spans the whole image, so it must be cleared before
	        // any band task starts writing into it.
	        for (i=0;i<parameters.pixelCount;i++) {
	            StarAnalyzer.starLabels[i] = 0;
	        }
        
	        IdentifyStarsStepOneWorker[] starWorker = new IdentifyStarsStepOneWorker[workingSegments];
	        // Only realSegments tasks are created; the remaining array slots stay null, and the
	        // cancellation sweeps skip them.
	        for (i=0;i<realSegments;i++) {
	            starWorker[i]=new IdentifyStarsStepOneWorker(this, segmentIndices[i][0],segmentIndices[i][1],false);
	            TalbeVik.executor.submit(starWorker[i]);
	        }
        
	        for (i=0;i<realSegments;i++) {
	            // Polls every 10 ms rather than blocking in get, so a cancellation of this worker
	            // is noticed while a band is still running; an interrupt during the sleep is
	            // swallowed and the loop simply polls again.
	            while (starWorker[i].isDone()==false) {
	                try {
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	                    //do nothing
	                }

	                // On cancellation every unfinished band task is cancelled with interruption
	                // and all references are dropped before returning null.
	                if (this.isCancelled()) {
	                    if (starWorker!=null) {
	                        for (int k=0;k<starWorker.length;k++) {
	                            if (starWorker[k]!=null) {
	                                if (starWorker[k].isDone()==false) {
	                                    starWorker[k].cancel(true);
	                                }
	                                starWorker[k] = null;
	                            }
	                        }
	                        starWorker = null;
	                    }
	                    return null;
	                }
	            }
            
	            try {
	                // The task is already done, so get only rethrows its failure. Any failure
	                // cancels this worker, and the check below then aborts the whole run.
	                starWorker[i].get();
	                starWorker[i] = null;
	            } catch (InterruptedException ex) {
	                cancel(true);
	            } catch (ExecutionException ex) {
	                ErrorReporter.report(ex, "IdentifyStarsWorkerStepOneWorker");
	                cancel(true);
	            } catch (CancellationException ex) {
	                cancel(true);
	            }

	            if (this.isCancelled()) {
	                if (starWorker!=null) {
	                    for (int k=0;k<starWorker.length;k++) {
	                        if (starWorker[k]!=null) {
	                            if (starWorker[k].isDone()==false) {
	                                starWorker[k].cancel(true);
	                            }
	                            starWorker[k] = null;
	                        }
	                    }
	                    starWorker = null;
	                }
	                return null;
	            }

	        }
	        starWorker = null;
        
	        // The first-pass candidate count drives the initialFwhm choice before the second pass.
	        int preliminaryCount = candidateCount.get();
        
	        // Both branches give 10, so for the first estimate bins 0 to 9 are ignored for colour
	        // and mono images alike.
	        int i2 = 10;
	        if (parameters.isColor==true) {
	            i2 = 10;
	        }
	        long n = 0;
	        for (i=i2;i<this.sizeHistogram.length;i++) {
	            n=n+this.sizeHistogram[i];
	        }
        
	        // Each histogram entry becomes one size sample: sqrt of the bin index, pulled down
	        // below 8 and capped at 30. Example: bin 16 gives 4 - (8-4)/4 = 3; bin 10 gives 3.162
	        // - 1.209 = 1.95, raised to 2; bin 100 stays 10; bin 1000 gives 31.6, capped at 30.
	        double[] starSizes = new double[(int)n];
	        int it = 0;
	        for (i=i2;i<sizeHistogram.length;i++) {
	            for (int j=0;j<this.sizeHistogram[i];j++) {
	                starSizes[it] = Math.sqrt(i);
	                if (starSizes[it]<8) {
	                    starSizes[it] = starSizes[it]-((8 - starSizes[it])/4);
	                    if (starSizes[it]<2) {
	                        starSizes[it] = 2;
	                    }
	                } else if (starSizes[it]>30) {
	                    starSizes[it] = 30;
	                }
	                it += 1;
	            }
	        }
	        // The estimate goes into noiseLevel, which the next line logs as the initial FWHM in
	        // pixels.
	        parameters.noiseLevel = (float)FrameAreaCalculator.estimateFwhm(starSizes);
        
	        ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates: initial FWHM estimate: " + TalbeVik.decimalFormat.format(parameters.noiseLevel) + " pixels");
        
	        // Kept so each later estimate can be compared with the one before it.
	        float fwhmPrior = parameters.noiseLevel;
        
	        // Fresh histogram, labels and count so the second pass does not add onto first-pass
	        // results.
	        this.sizeHistogram = new int[2001];
	        for (i=0;i<parameters.pixelCount;i++) {
	            StarAnalyzer.starLabels[i] = 0;
	        }
	        candidateCount.set(0);

	        // More first-pass candidates give a larger seed: 1600 or more gives 7, halving the
	        // count lowers it by one, and fewer than 100 gives 2.
	        if (preliminaryCount>=1600) {
	            parameters.initialFwhm = 7;
	        } else if (preliminaryCount>=800 && preliminaryCount<1600) {
	            parameters.initialFwhm = 6;
	        } else if (preliminaryCount>=400 && preliminaryCount<800) {
	            parameters.initialFwhm = 5;
	        } else if (preliminaryCount>=200 && preliminaryCount<400) {
	            parameters.initialFwhm = 4;
	        } else if (preliminaryCount>=100 && preliminaryCount<200) {
	            parameters.initialFwhm = 3;
	        } else {
	            parameters.initialFwhm = 2;
	        }

	        // Same bands and flag as the first pass; between the two passes only the reset state
	        // and parameters.initialFwhm have changed.
	        starWorker = new IdentifyStarsStepOneWorker[workingSegments];
	        for (i=0;i<realSegments;i++) {
	            starWorker[i]=new IdentifyStarsStepOneWorker(this, segmentIndices[i][0],segmentIndices[i][1],false);
	            TalbeVik.executor.submit(starWorker[i]);
	        }
        
	        for (i=0;i<realSegments;i++) {
	            while (starWorker[i].isDone()==false) {
	                try {
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	                    //do nothing
	                }

	                if (this.isCancelled()) {
	                    if (starWorker!=null) {
	                        for (int k=0;k<starWorker.length;k++) {
	                            if (starWorker[k]!=null) {
	                                if (starWorker[k].isDone()==false) {
	                                    starWorker[k].cancel(true);
	                                }
	                                starWorker[k] = null;
	                            }
	                        }
	                        starWorker = null;
	                    }
	                    return null;
	                }
	            }
            
	            try {
	                starWorker[i].get();
	                starWorker[i] = null;
	            } catch (InterruptedException ex) {
	                cancel(true);
	            } catch (ExecutionException ex) {
	                ErrorReporter.report(ex, "IdentifyStarsWorkerStepOneWorker");
	                cancel(true);
	            } catch (CancellationException ex) {
	                cancel(true);
	            }

	            if (this.isCancelled()) {
	                if (starWorker!=null) {
                    for (int k=0;k<starWorker.length;k++) {
	                        if (starWorker[k]!=null) {
	                            if (starWorker[k].isDone()==false) {
	                                starWorker[k].cancel(true);
	                            }
	                            starWorker[k] = null;
	                        }
	                    }
	                    starWorker = null;
	                }
	                return null;
	            }

	        }
	        starWorker = null;
        
	        preliminaryCount = candidateCount.get();
				 
	        // Lowest bin to sample: the square of three quarters of the current estimate, floored,
	        // and then raised to at least 10 for colour or 4 for mono. Example: an estimate of 4
	        // gives floor(3 squared) = 9, kept for mono and raised to 10 for colour.
	        i2 = (int)Math.floor(Math.pow(parameters.noiseLevel-(parameters.noiseLevel/4.0 ),2));
	        if (parameters.isColor==true) {
	            if (i2<10) {
	                i2 = 10;
	            }
	        } else {
	            if (i2<4) {
	                i2 = 4;
	            }
	        }
	        n = 0;
	        for (i=i2;i<this.sizeHistogram.length;i++) {
	            n=n+this.sizeHistogram[i];
	        }
        
	        starSizes = new double[(int)n];
	        it = 0;
	        for (i=i2;i<sizeHistogram.length;i++) {
	            for (int j=0;j<this.sizeHistogram[i];j++) {
	                starSizes[it] = Math.sqrt(i);
	                if (starSizes[it]<8) {
	                    starSizes[it] = starSizes[it]-((8 - starSizes[it])/4);
	                    if (starSizes[it]<2) {
	                        starSizes[it] = 2;
	                    }
	                } else if (starSizes[it]>30) {
	                    starSizes[it] = 30;
	                }
	                it += 1;
	            }
	        }
	        // Five or fewer samples above the cutoff end the run with false before an estimate is
	        // taken.
	        if (starSizes.length<=5) {
	            return false;
	        }
	        parameters.noiseLevel = (float)FrameAreaCalculator.estimateFwhm(starSizes);
        
	        i2 = (int)Math.floor(Math.pow(parameters.noiseLevel-(parameters.noiseLevel/4.0 ),2));
	        if (parameters.isColor==true) {
	            if (i2<10) {
	                i2 = 10;
	            }
	        } else {
	            if (i2<4) {
	                i2 = 4;
	            }
	        }
	        // h compares the new estimate with the previous one; a value below 0.995 means it
	        // shrank by more than half a percent.
	        float h = parameters.noiseLevel / fwhmPrior;
	        fwhmPrior = parameters.noiseLevel;
	        // The refinement loop only recomputes the estimate from the second-pass histogram with
	        // an updated cutoff; it starts no band tasks, and count limits it to two extra
	        // estimates. Example: 4.0 then 3.6 gives h = 0.9, so one more estimate is made with a
	        // cutoff of floor(2.7 squared) = 7.
	        int count = 0;
	        int i22;
	        // refine the estimate until it stops shrinking noticeably
	        while (h<0.995 && count<2) {
	            count += 1;
	            n = 0;
	            for (i=i2;i<this.sizeHistogram.length;i++) {
	                n=n+this.sizeHistogram[i];
	            }
				
	            starSizes = new double[(int)n];
	            it = 0;
	            for (i=i2;i<sizeHistogram.length;i++) {
	                for (int j=0;j<this.sizeHistogram[i];j++) {
	                    starSizes[it] = Math.sqrt(i);
	                    if (starSizes[it]<8) {
	                        starSizes[it] = starSizes[it]-((8 - starSizes[it])/4);
	                        if (starSizes[it]<2) {
	                            starSizes[it] = 2;
	                        }
	                    } else if (starSizes[it]>30) {
	                        starSizes[it] = 30;
	                    }
	                    it += 1;
	                }
	            }
	            if (starSizes.length<=5) {
	                return false;
	            }

	            parameters.noiseLevel = (float)FrameAreaCalculator.estimateFwhm(starSizes);

	            i2 = (int)Math.floor(Math.pow(parameters.noiseLevel-(parameters.noiseLevel/4.0 ),2));
	            if (parameters.isColor==true) {
	                if (i2<10) {
	                    i2 = 10;
	                }
	            } else {
	                if (i2<4) {
	                    i2 = 4;
	                }
	            }
	            h = parameters.noiseLevel / fwhmPrior;
	            fwhmPrior = parameters.noiseLevel;
	        }
        
        
	        // Mono images with a small estimate, or with a cutoff below bin 8, take a separate
	        // pass meant for small stars; colour images never enter this branch.
	        if (!parameters.isColor && (parameters.noiseLevel<3.5 || i2<8)) {
	            ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates: possibly undersampled stars detected...");
	            this.sizeHistogram = new int[2001];
	            for (i=0;i<parameters.pixelCount;i++) {
	                StarAnalyzer.starLabels[i] = 0;
	            }
	            candidateCount.set(0);

	            // This is the same count-to-seed table as before, lowered by one step and never
	            // going below 2; it uses the second-pass count.
	            if (preliminaryCount>=1600) {
	                parameters.initialFwhm = 6;
	            } else if (preliminaryCount>=800 && preliminaryCount<1600) {
	                parameters.initialFwhm = 5;
	            } else if (preliminaryCount>=400 && preliminaryCount<800) {
	                parameters.initialFwhm = 4;
	            } else if (preliminaryCount>=200 && preliminaryCount<400) {
	                parameters.initialFwhm = 3;
	            } else if (preliminaryCount>=100 && preliminaryCount<200) {
	                parameters.initialFwhm = 2;
	            } else {
	                parameters.initialFwhm = 2;
	            }

	            starWorker = new IdentifyStarsStepOneWorker[workingSegments];
	            for (i=0;i<realSegments;i++) {
	                // The only band run started with the flag set to true.
	                starWorker[i]=new IdentifyStarsStepOneWorker(this, segmentIndices[i][0],segmentIndices[i][1],true);
	                TalbeVik.executor.submit(starWorker[i]);
	            }
        
	            for (i=0;i<realSegments;i++) {
	                while (starWorker[i].isDone()==false) {
	                    try {
	                        Thread.sleep(10);
	                    } catch (InterruptedException e) {
	                        //do nothing
	                    }

	                    if (this.isCancelled()) {
	                        if (starWorker!=null) {
	                            for (int k=0;k<starWorker.length;k++) {
	                                if (starWorker[k]!=null) {
	                                    if (starWorker[k].isDone()==false) {
	                                        starWorker[k].cancel(true);
	                                    }
	                                    starWorker[k] = null;
	                                }
	                            }
	                            starWorker = null;
	                        }
	                        return null;
	                    }
	                }
            
	                try {
	                    starWorker[i].get();
	                    starWorker[i] = null;
	                } catch (InterruptedException ex) {
	                    cancel(true);
	                } catch (ExecutionException ex) {
	                    ErrorReporter.report(ex, "IdentifyStarsWorkerStepOneWorker");
	                    cancel(true);
	                } catch (CancellationException ex) {
	                    cancel(true);
	                }

	                if (this.isCancelled()) {
	                    if (starWorker!=null) {
	                        for (int k=0;k<starWorker.length;k++) {
	                            if (starWorker[k]!=null) {
	                                if (starWorker[k].isDone()==false) {
	                                    starWorker[k].cancel(true);
	                                }
	                                starWorker[k] = null;
	                            }
	                        }
	                        starWorker = null;
	                    }
	                    return null;
	                }
	            }
	            starWorker = null;
            
	            preliminaryCount = candidateCount.get();

	            // This pass samples from bin 3 upward, far lower than the usual cutoff of at least
	            // 4.
	            i22 = 3;

	            n = 0;
	            for (i=i22;i<this.sizeHistogram.length;i++) {
	                n=n+this.sizeHistogram[i];
	            }
				
	            starSizes = new double[(int)n];
	            it = 0;
	            for (i=i22;i<sizeHistogram.length;i++) {
	                for (int j=0;j<this.sizeHistogram[i];j++) {
	                    starSizes[it] = Math.sqrt(i);
	                    if (starSizes[it]<8) {
	                        starSizes[it] = starSizes[it]-((8 - starSizes[it])/4);
	                        if (starSizes[it]<2) {
	                            starSizes[it] = 2;
	                        }
	                    } else if (starSizes[it]>30) {
	                        starSizes[it] = 30;
	                    }
	                    it += 1;
	                }
	            }
	            if (starSizes.length<=5) {
	                return false;
	            }

	            parameters.noiseLevel = (float)FrameAreaCalculator.estimateFwhm(starSizes);

	            // Marks that the small-star pass ran; this decides pixelStep below.
	            parameters.hasSeedStars = true;
	        }
			 
	        // The size passes are finished, and any later addToSizeHistogram call would throw a
	        // NullPointerException.
	        sizeHistogram = null;
        
	        if (parameters.isColor==true) {
	            if (parameters.pixelStep<10) {
	                parameters.pixelStep = 10;
	            }
	        } else {
	            if (parameters.pixelStep<4) {
	                parameters.pixelStep = 4;
	            }
	        }
        
	        // Without the small-star pass, pixelStep grows by 2 per pixel of estimate above 5 for
	        // colour or 3 for mono. Example: a mono estimate of 4.6 gives floor(4 + 3.2) = 7, and
	        // a colour estimate of 6.25 gives floor(10 + 2.5) = 12. After the small-star pass it
	        // is fixed at 3.
	        if (!parameters.hasSeedStars) {
	            if (parameters.isColor) {
	                parameters.pixelStep = 10;
	                if (parameters.noiseLevel>=5) {
	                    parameters.pixelStep = (int)Math.floor(10+((parameters.noiseLevel-5) * 2));
	                }
	            } else {
	                parameters.pixelStep = 4;
	                if (parameters.noiseLevel>=3) {
	                    parameters.pixelStep = (int)Math.floor(4+((parameters.noiseLevel-3) * 2));
	                }
	            }
	        } else {
	            parameters.pixelStep = 3;
	        }
		 
	        // The labels and the count are reset again before the step-two tasks.
	        for (i=0;i<parameters.pixelCount;i++) {
	            StarAnalyzer.starLabels[i] = 0;
	        }
        
	        candidateCount.set(0);
	        // Step-two tasks get only their band; the level histogram they can add to is still the
	        // one allocated in the constructor.
	        IdentifyStarsStepTwoWorker[] magWorker = new IdentifyStarsStepTwoWorker[workingSegments];
	        for (i=0;i<realSegments;i++) {
	            magWorker[i]=new IdentifyStarsStepTwoWorker(this, segmentIndices[i][0],segmentIndices[i][1]);
	            TalbeVik.executor.submit(magWorker[i]);
	        }
        
	        for (i=0;i<realSegments;i++) {
	            while (magWorker[i].isDone()==false) {
	                try {
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	                    //do nothing
	                }

	                if (this.isCancelled()) {
	                    if (magWorker!=null) {
	                        for (int k=0;k<magWorker.length;k++) {
	                            if (magWorker[k]!=null) {
	                                if (magWorker[k].isDone()==false) {
	                                    magWorker[k].cancel(true);
	                                }
	                                magWorker[k] = null;
	                            }
	                        }
	                        magWorker = null;
	                    }
	                    return null;
	                }
	            }
            
	            try {
	                magWorker[i].get();
	                magWorker[i] = null;
	            } catch (InterruptedException ex) {
	                cancel(true);
	            } catch (ExecutionException ex) {
	                ErrorReporter.report(ex, "IdentifyStarsWorkerStepTwoWorker");
	                cancel(true);
	            } catch (CancellationException ex) {
	                cancel(true);
	            }

	            if (this.isCancelled()) {
	                if (magWorker!=null) {
	                    for (int k=0;k<magWorker.length;k++) {
	                        if (magWorker[k]!=null) {
	                            if (magWorker[k].isDone()==false) {
	                                magWorker[k].cancel(true);
	                            }
	                            magWorker[k] = null;
	                        }
	                    }
	                    magWorker = null;
	                }
	                return null;
	            }

	        }
        
	        magWorker = null;
        
	        // walk down the level histogram until more than maxStars entries lie above the level
	        n = 0;
	        // The walk stops at bin 2, so bins 0 and 1 are never counted, and f stays 2 when the
	        // total never exceeds maxStars. Example: with maxStars 500, if the running total from
	        // the top first passes 500 at bin 45, f becomes 45.
	        i = this.levelHistogram.length;
	        float f = 2;
	        for (int j=i-1;j>=f;j--) {
	            n=n+this.levelHistogram[j];
	            if (n>parameters.maxStars) {
	                f = j;
	                break;
	            }
			 
	        }
        
	        // Released once read; this is why the method cannot run a second time on the same
	        // instance.
	        this.levelHistogram = null;
        
	        // The brightness threshold for step three is f times the residual noise; for example,
	        // f 45 and residualNoise 0.01 give 0.45.
	        float shapeSizeThresholdLevel = f * parameters.residualNoise;
	        ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates: target noise level is at kappa " + f + System.lineSeparator() + "3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates: target luminosity of stars is " + NumberFormatter.format(shapeSizeThresholdLevel,10));
        
	        // Step three starts from empty labels and a zero count, so the final total is its own.
	        for (i=0;i<parameters.pixelCount;i++) {
	            StarAnalyzer.starLabels[i] = 0;
	        }
	        candidateCount.set(0);
        
	        // Each step-three task gets its band and the threshold computed above.
	        IdentifyStarsStepThreeWorker[] shapeWorker = new IdentifyStarsStepThreeWorker[workingSegments];
	        for (i=0;i<realSegments;i++) {
	            shapeWorker[i]=new IdentifyStarsStepThreeWorker(this,segmentIndices[i][0],segmentIndices[i][1], shapeSizeThresholdLevel);
	            TalbeVik.executor.submit(shapeWorker[i]);
	        }
        
	        for (i=0;i<realSegments;i++) {
	            while (shapeWorker[i].isDone()==false) {
	                try {
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	                    //do nothing
	                }

	                if (this.isCancelled()) {
	                    if (shapeWorker!=null) {
	                        for (int k=0;k<shapeWorker.length;k++) {
	                            if (shapeWorker[k]!=null) {
	                                if (shapeWorker[k].isDone()==false) {
	                                    shapeWorker[k].cancel(true);
	                                }
	                                shapeWorker[k] = null;
	                            }
	                        }
	                        shapeWorker = null;
	                    }
	                    return null;
	                }
	            }
            
	            try {
	                shapeWorker[i].get();
	                shapeWorker[i] = null;
	            } catch (InterruptedException ex) {
	                cancel(true);
	            } catch (ExecutionException ex) {
	                ErrorReporter.report(ex, "IdentifyStarsWorkerStepThreeWorker");
	                cancel(true);
	            } catch (CancellationException ex) {
	                cancel(true);
	            }

	            if (this.isCancelled()) {
	                if (shapeWorker!=null) {
	                    for (int k=0;k<shapeWorker.length;k++) {
	                        if (shapeWorker[k]!=null) {
	                            if (shapeWorker[k].isDone()==false) {
	                                shapeWorker[k].cancel(true);
	                            }
	                            shapeWorker[k] = null;
	                        }
	                    }
	                    shapeWorker = null;
	                }
	                return null;
	            }

	        }
	        shapeWorker = null;
        
	        // Both star counts start from the same step-three total.
	        parameters.starCount = candidateCount.get();
	        parameters.luminousStarCount = parameters.starCount;
	        ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates: initially identified " + parameters.starCount + " of possible star candidates");

	        // Fewer than six candidates counts as a failed run, and done logs it as too few stars.
	        if (parameters.starCount<6) {
	            return false;
	        }

	        return true;
    }
    
    /**
     * It runs on the event dispatch thread after doInBackground returns. The null that
     * identifyStars returns after cancellation never reaches the true/false test, because get on a
     * cancelled worker throws CancellationException.
     */
    @Override
    public void done() {
        // A false result from identifyStars logs that too few stars were found. An exception
        // or a cancellation takes the other branches.
        try {
            if (Boolean.TRUE.equals(get())) {
                ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identified star candidates successfully");
            } else {
                ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates found too few stars");
            }
        } catch (InterruptedException ignore) {
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates was interrupted");
        } catch (ExecutionException e) {
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates encountered an execution exception");
            ErrorReporter.report(e,"IdentifyStarsWorker");
        } catch (java.util.concurrent.CancellationException ignore) {
            ConsoleWindow.writeLine("3) ANALYSE STARS: " + parameters.imageName + ": identifying star candidates was cancelled");
	        }
    }
    
    /**
     * Synchronized on this worker so increments from several threads are not lost. A bin outside 0
     * to 2000 throws ArrayIndexOutOfBoundsException, and any call after the size passes meets a
     * null array.
     */
    final synchronized void addToSizeHistogram(int i) {
        this.sizeHistogram[i]=this.sizeHistogram[i]+1;
    }
    
    /**
     * Same locking as the size histogram; valid bins are 0 to 299999, and the array is null once
     * identifyStars has read it.
     */
    final synchronized void addToLevelHistogram(int j) {
        this.levelHistogram[j]=this.levelHistogram[j]+1;
    }
    
    /**
     * The returned Boolean, or null, is what done later receives through get.
     */
    @Override
    protected Object doInBackground() {
        return identifyStars();
    }
}
