/*
 * Runs repeated local normalization corrections over every frame held in the shared
 * IntegrationWorker2.integrationMap. Each iteration has three stages. First, each frame's channel
 * slices are loaded into the raster of images[1] and a LocationScaleEstimator produces one scaling
 * object per frame. Second, a NameTable task fits a correction and per-channel RMS from those
 * objects. Third, LocalNormalizationBandAdjuster tasks apply the correction slice by slice, and
 * the slices are written back. All tasks run on ExecutorHub pools while this worker polls them
 * every 100 ms, so a cancel is noticed between steps. Thresholds on settings.bufferBytes choose
 * between a one-frame-at-a-time path and a paired path that overlaps reading or writing one frame
 * with computing another.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Runs as a SwingWorker: doInBackground delegates to runLocalNormalization on a worker thread, and
 * done reports the outcome to both consoles afterwards.
 */
class LocalNormalizationWorker extends SwingWorker {

	/**
	 * Compared against settings.bufferBytes to choose the overlapping paths. Example: a
	 * memoryBudget of 1000 gives 300. With bufferBytes 600 and depth 3, reading stays sequential
	 * (600 is not below 300), but writing overlaps (600 / 3 = 200 is below 300).
	 */
	private double simultaneousThreshold = 0.30 * TalbeVik.memoryBudget;  // max. free heap memory to allow simultaneous read and write operations
	/**
	 * Element 1 is cast to BufferedImage, and its raster receives each loaded frame; the whole
	 * array is handed to the estimator as input.
	 */
	private Object[] images;
	/**
	 * Passed unchanged to every LocationScaleEstimator created here.
	 */
	private int referenceIndex;
	/**
	 * Handed to each NameTable fit; set to null when LNC is switched off and again in done.
	 */
	private double[][] coefficients;
	/**
	 * Shared with the caller; this worker changes settings.lncDegree when downgrading the model
	 * and clears settings.clipped to switch LNC off, so the caller sees both changes.
	 */
	final IntegrationWorker2   settings;

	/**
	 * Keeps the given references as they are; nothing is computed until the worker is executed.
	 */
	LocalNormalizationWorker(IntegrationWorker2 settings, Object[] images, int referenceIndex, double[][] coefficients) {
		super();
		this.settings = settings;
		this.images = images;
		this.referenceIndex = referenceIndex;
		this.coefficients = coefficients;
	}

	/**
	 * Returns null whenever cancellation is seen, otherwise the three-slot statistics array. Its
	 * slots stay null if no iteration ever produced an accepted result.
	 */
	protected Object[] runLocalNormalization() {
		if (this.isCancelled()) { return null; }

		// best RMS per channel so far
		double[] cycleLncRms = new double[IntegrationWorker2.depth];
		// Starting at Double.MAX_VALUE makes the first finite RMS the fit returns for a channel
		// count as an improvement, so the first result is accepted.
		java.util.Arrays.fill(cycleLncRms, Double.MAX_VALUE);

		// This same array is returned on every non-cancelled exit, including the early ones, so
		// callers must allow for null slots.
		Object[] lncCycleStatistics = new Object[3]; //0 = RMS, 1 = modelName, 2 = cycle no iitial element will remain NULL
		boolean simultaneous_read_analyse = false;
		// The read/analyse overlap keeps two frames in memory at once, so it is allowed only when
		// the whole buffer is below the threshold.
		if(this.settings.bufferBytes<this.simultaneousThreshold) {
			simultaneous_read_analyse = true;  // simultaneous read and analyse of data
		}
		boolean simultaneous_write_apply = false;
		// The write/apply step works on one channel slice at a time, so the buffer is divided by
		// depth before comparing.
		if((this.settings.bufferBytes/IntegrationWorker2.depth)<this.simultaneousThreshold) {
			simultaneous_write_apply = true;  // simultaneous write of scaled light frame
		}

		String strg =  IntegrationWorker2.logPrefix + " LNC: Starting Local Normalization Corrections with " + this.settings.iterations + " iterations...";
		strg += System.lineSeparator() + IntegrationWorker2.logPrefix + " LNC: allow simultaneous read/analyse = " + simultaneous_read_analyse;
		strg += System.lineSeparator() + IntegrationWorker2.logPrefix + " LNC: allow simultaneous write/apply = " + simultaneous_write_apply;
		ConsoleWindow.writeLine(strg);
		// Every progress message is written both to the local ConsoleWindow and through
		// ConsoleLog.sender, using the matching command string.
		ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,strg,null,0,0);

		// These fixed arguments are passed identically to every LocationScaleEstimator in both
		// read paths.
		double[][] scalePars = null; // scaling parameter array
		String distribution = TalbeVik.estimatorNames[1]; // distribution model for scaling
		String method = TalbeVik.estimatorModes[0]; // method for scale parameter estimation
		boolean logt = true; // alt. scaling parameter: method parameter
		boolean apply_scaling = false;

		if (this.isCancelled()) { return null; }
		
		// One reusable slice buffer; each readSlice call overwrites it before it is copied into a
		// raster or handed to an adjuster.
		float[]   normalisedPixels = new float[IntegrationWorker2.pixelsPerFrame];
		
		// Each pass re-analyses all frames, so a correction written back in one iteration is
		// measured again in the next.
		for (int iter = 0; iter < this.settings.iterations; iter++) {

			if (this.isCancelled()) { return null; }

			ConsoleWindow.writeLineAndGetStart( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1));
			ConsoleLog.sender.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1),null,0,0);

			// One row per frame, indexed by frame number, filled with estimator results and then
			// handed to NameTable.
			Object[][] scalingObjects = new Object[this.settings.frameCount][2];

			if (this.isCancelled()) { return null; }

			//analyzing each light frame for scaling
			if(!simultaneous_read_analyse) {
				// Sequential path: load all channel slices of one frame, run the estimator, and
				// wait for it before touching the next frame.
				for (int light = 0; light < this.settings.frameCount; light++ ) {

					if (this.isCancelled()) { return null; }
					//analyzing each light frame for scaling

					ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1));
					ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1),null,0,0);

					//read pixels
					for (int slice = 0; slice < IntegrationWorker2.depth; slice++) {

						if (this.isCancelled()) { return null; }
						
						// Channel slices sit back to back inside a frame, so slice s starts at s *
						// pixelsPerFrame. Example: with 1000 pixels per frame, slice 2 starts at
						// offset 2000. Each slice goes into the band of the same number.
						IntegrationWorker2.integrationMap.readSlice(slice*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light, normalisedPixels);
						((BufferedImage)this.images[1]).getRaster().setSamples( 0, 0, IntegrationWorker2.imageWidth, IntegrationWorker2.height, slice, normalisedPixels);
					}

					// The estimator reads the same image array whose raster was just filled with
					// this frame.
					Object[] scalingInput = (Object[])(this.images);

					//calculating scaling cloefficients
					LocationScaleEstimator lsest = new LocationScaleEstimator(scalingInput, scalePars, distribution, method, true, this.referenceIndex, -1, -1, logt, 0, null, apply_scaling);
					ExecutorHub.executor.submit(lsest);
					// checking if succesfully terminated
					while (!lsest.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							// Swallow interrupted exceptions
						}
						if (this.isCancelled()) {
							lsest.cancel(true);
							lsest = null; scalingInput = null; return null;
						}
					}
					// get does not wait here because isDone is already true. Any failure marks
					// this worker cancelled, so the check below returns null.
					try {
						lsest.get(); //wait for completion of the background task and get the results of the background task.
					} catch (InterruptedException iex) {
						this.cancel(true);
					} catch (java.util.concurrent.ExecutionException eex) {
						ErrorReporter.report(eex,"LokationAndScaleEstimateWorker");
						this.cancel(true);
					} catch (java.util.concurrent.CancellationException cex) {
						this.cancel(true);
					}
					if (this.isCancelled()) { return null; }
					// Stored at the frame index so that row n of scalingObjects always describes
					// frame n.
					scalingObjects[light] = lsest.getResult();
					scalingInput = null; lsest.clear(); lsest = null;
				}
			}
			else {
				// compute image statistics simultaneously with reading image data into memory
				Object[] bufferedImages = ChannelSelector.select(this.images, false);
				LocationScaleEstimator lsest = null;
				// Paired path: each pass handles frame light and, when it exists, frame light+1.
				// Example with 5 frames: the passes at light 0, 2 and 4 fill rows 0, then 1 and 2,
				// then 3 and 4.
				for (int light = 0; light < this.settings.frameCount; light+=2 ) {

					//calculating scaling cloefficients
					if (light-1 > 0 && (light-1<this.settings.frameCount)) {
						lsest = new LocationScaleEstimator(bufferedImages, scalePars, distribution, method, true, this.referenceIndex, -1, -1, logt, 0, null, apply_scaling);
						ExecutorHub.executor.submit(lsest);
					}

					if (this.isCancelled()) { return null; }
					//analyzing each light frame for scaling
					ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1));
					ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1),null,0,0);

					//read pixels
					for (int slice = 0; slice < IntegrationWorker2.depth; slice++) {

						if (this.isCancelled()) { return null; }

						IntegrationWorker2.integrationMap.readSlice(slice*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light, normalisedPixels);
						((BufferedImage)this.images[1]).getRaster().setSamples( 0, 0,IntegrationWorker2.imageWidth, IntegrationWorker2.height, slice, normalisedPixels);
					}

					if (light-1 > 0 && (light-1<this.settings.frameCount)) {
						// checking if succesfully terminated
						while (!lsest.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								// Swallow interrupted exceptions
							}
							if (this.isCancelled()) {
								lsest.cancel(true);
								lsest = null; bufferedImages = null; return null;
							}
						}
						try {
							lsest.get(); //wait for completion of the background task and get the results of the background task.
						} catch (InterruptedException iex) {
							this.cancel(true);
						} catch (java.util.concurrent.ExecutionException eex) {
							ErrorReporter.report(eex,"LokationAndScaleEstimateWorker");
							this.cancel(true);
						} catch (java.util.concurrent.CancellationException cex) {
							this.cancel(true);
						}
						if (this.isCancelled()) { return null; }
						// Row light-1 is filled here, one pass after that frame was read.
						scalingObjects[light-1] = lsest.getResult();
						lsest.clear(); lsest = null;
					}
					// Estimates frame light from images while the next frame is read into the
					// raster of bufferedImages[1].
					lsest = new LocationScaleEstimator(this.images, scalePars, distribution, method, true, this.referenceIndex, -1, -1, logt, 0, null, apply_scaling);
					ExecutorHub.executor.submit(lsest);
					if (light+1 < this.settings.frameCount) {
						ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1+1));
						ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " analysing light " + (light+1+1),null,0,0);

						for (int slice = 0; slice < IntegrationWorker2.depth; slice++) {

							if (this.isCancelled()) { return null; }

							IntegrationWorker2.integrationMap.readSlice(slice*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light+1, normalisedPixels);
							((BufferedImage)bufferedImages[1]).getRaster().setSamples( 0, 0, IntegrationWorker2.imageWidth, IntegrationWorker2.height, slice, normalisedPixels);
						}
					}
					while (!lsest.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							// Swallow interrupted exceptions
						}
						if (this.isCancelled()) {
							lsest.cancel(true);
							lsest = null; bufferedImages = null; return null;
						}
					}
					try {
						lsest.get(); //wait for completion of the background task and get the results of the background task.
					} catch (InterruptedException iex) {
						this.cancel(true);
					} catch (java.util.concurrent.ExecutionException eex) {
						ErrorReporter.report(eex,"LokationAndScaleEstimateWorker");
						this.cancel(true);
					} catch (java.util.concurrent.CancellationException cex) {
						this.cancel(true);
					}
					if (this.isCancelled()) { return null; }
					// Row light is filled only after the read of light+1 finishes, so the estimate
					// and the read overlap.
					scalingObjects[light] = lsest.getResult();
					lsest.clear(); lsest = null;

					// With an even frame count, the last frame is read as light+1 but no later
					// pass estimates it. Example with 4 frames: at light 2, 3 equals 4 - 1, so row
					// 3 is filled here.
					if (light + 1 == (this.settings.frameCount-1)) {
						lsest = new LocationScaleEstimator(bufferedImages, scalePars, distribution, method, true, this.referenceIndex, -1, -1, logt, 0, null, apply_scaling);
						ExecutorHub.executor.submit(lsest);
						// checking if succesfully terminated
						while (!lsest.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								// Swallow interrupted exceptions
							}
							if (this.isCancelled()) {
								lsest.cancel(true);
								lsest = null; bufferedImages = null; return null;
							}
						}
						try {
							lsest.get(); //wait for completion of the background task and get the results of the background task.
						} catch (InterruptedException iex) {
							this.cancel(true);
						} catch (java.util.concurrent.ExecutionException eex) {
							ErrorReporter.report(eex,"LokationAndScaleEstimateWorker");
							this.cancel(true);
						} catch (java.util.concurrent.CancellationException cex) {
							this.cancel(true);
						}
						if (this.isCancelled()) { return null; }
						scalingObjects[light+1] = lsest.getResult();
						lsest.clear(); lsest = null;
						
					}

				}
				// Drops this path's reference to the selected images before the fit starts.
				bufferedImages = null;
			}

			// Requests garbage collection between the analysis and the fit, since large per-frame
			// data has just been released.
			System.gc();

			ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " performing LNC calculation...");
			ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " performing LNC calculation...",null,0,0);

			if (this.isCancelled()) { return null; }

			// A null correction from the fit leads to retrying with the next lower model name
			// until one succeeds or the lowest is reached.
			boolean search_downgraded_model = true; //downgrade the model to find at least one model...

			double[][][] correction = null;
			String model = null;
			double[] rms = null;

			// If settings.clipped is false, the body never runs, correction stays null, and the
			// apply step below is skipped for this iteration.
			while (search_downgraded_model & this.settings.clipped) { //until a model is found or LNC is switched off

				// Fits the correction for the current lncDegree. Its output array holds the
				// correction at 0, per-channel RMS at 1 and the model name at 2.
				NameTable lnc = new NameTable(scalingObjects, this.settings.frameIndex, this.coefficients, IntegrationWorker2.depth, IntegrationWorker2.imageWidth, IntegrationWorker2.height, this.settings.lncDegree);

				ExecutorHub.lncExecutor.submit(lnc);

				Object[] lncOutput = null;
				// checking if succesfully terminated
				while (!lnc.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						// Swallow interrupted exceptions
					}
					// Same 100 ms polling as the estimators, on the separate lncExecutor pool.
					if (this.isCancelled()) {
						lnc.cancel(true);
						lnc = null; lncOutput = null; return null;
					}
				}

				try {
					lncOutput = (Object[])lnc.get(); //wait for completion of the background task and get the results of the background task.
				} catch (InterruptedException iex) {
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException eex) {
					ErrorReporter.report(eex,"LocalNormalizationCorrectionWorker");
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException cex) {
					this.cancel(true);
				}

				if (this.isCancelled()) { return null; }

				// Reached only when get succeeded, because every failure above cancels this worker
				// and returns first.
				correction = (double[][][])lncOutput[0];
				model = (String)lncOutput[2];

				// No correction means the chosen model could not be fitted, so the degree is
				// stepped down.
				if (correction == null) {
					ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " no LNC result, trying to downgrade model");
					ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " no LNC result, trying to downgrade model",null,0,0);

					if (this.isCancelled()) { return null; }

					// Moves lncDegree one entry back in NameTable.modelNames. Example: if it
					// equals modelNames[2] it becomes modelNames[1]. An entry at index 0 is never
					// replaced.
					for (int i = 0; i<NameTable.modelNames.length; i++) {
						if (this.settings.lncDegree.equals(NameTable.modelNames[i]) && i>0) {
							this.settings.lncDegree = NameTable.modelNames[i-1];
							ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " downgrade IC model to " + this.settings.lncDegree);
							ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " downgrade IC model to " + this.settings.lncDegree,null,0,0);
							break;
						}
					}
					// Reaching the first model name switches LNC off for the caller via
					// settings.clipped and returns whatever statistics were accepted before.
					if (this.settings.lncDegree.equals(NameTable.modelNames[0])) {
						ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " LNC turned of");
						ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " LNC turned of",null,0,0);
						
						this.settings.clipped = false;
						scalingObjects = null; this.coefficients = null; lnc = null; lncOutput = null; correction = null; rms = null;
						return lncCycleStatistics; //bail out
					}
				}
				else {
					if (this.isCancelled()) { return null; }
					search_downgraded_model=false;
					ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " received LNC result");
					ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " received LNC result",null,0,0);

					//eventually stop in case  have converged and don´t need further LNC eventually 
					boolean get_new_lnc = false;            
					// One RMS value per channel from the fit just received.
					rms = (double[])lncOutput[1];

					// A single improved channel is enough to continue. Example: previous RMS {5,
					// 4, 3} and new RMS {6, 3.9, 3.5}; channel 2 improved, so the result is
					// accepted.
					for (int channel = 0 ; channel < IntegrationWorker2.depth; channel++) {
						if (rms[channel] < cycleLncRms[channel]) {
							get_new_lnc = true; // RMS improved for this channel
						}
					}
					// Without improvement, this iteration's correction is discarded unapplied and
					// the last accepted statistics are returned.
					if (!get_new_lnc) { //no improvement so bail out
						ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " no further improvement in LNC RMS error, so quitting...");
						ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0, IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " no further improvement in LNC RMS error, so quitting...",null,0,0);
						scalingObjects = null; lnc = null; lncOutput = null; correction = null; rms = null;
						return lncCycleStatistics;
					}
					// Records the accepted RMS array, the model name and the one-based iteration
					// number.
					lncCycleStatistics[0]=(double[])lncOutput[1];
					lncCycleStatistics[1]=(String)lncOutput[2];
					lncCycleStatistics[2]=iter+1;
					// The whole new RMS array becomes the reference, so a channel that got worse
					// raises its own bar for the next iteration.
					cycleLncRms = rms;
				}
				lnc = null; lncOutput = null;
			}
			if (this.isCancelled()) { return null; }
			System.gc();

			// Non-null only when the fit succeeded and improved RMS, so only accepted corrections
			// are written into the map.
			if (correction != null) {
				if (this.isCancelled()) { return null; }

				String strg2 = "";
				// The second dimension of correction is taken as the channel count when printing
				// the RMS lines.
				for (int channel = 0; channel < correction[0].length; channel++) {
					strg2 = strg2 + IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " channel " + (channel+1) + " RMS " + NumberFormatter.format(rms[channel], 10) + System.lineSeparator();
				}
				ConsoleWindow.writeLine(strg2);
				ConsoleWindow.writeLineAndGetStart(IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... ");
				ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,strg2,null,0,0);
				ConsoleLog.sender.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... ",null,0,0);
				strg2=null;

				// Sequential apply: read one channel slice, let the adjuster work on the buffer,
				// then write that same buffer back to the same offset.
				if(!simultaneous_write_apply) {
					for ( int light = 0; light < correction.length; light++) {
						for ( int channel = 0; channel < correction[light].length; channel++) {

							if (this.isCancelled()) { return null; }

							ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1) + " channel " + (channel+1));
							ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1) + " channel " + (channel+1),null,0,0);

							IntegrationWorker2.integrationMap.readSlice(channel*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light, normalisedPixels);

							// The adjuster receives the whole correction together with the frame
							// and channel, and picks the part it needs from those indices.
							LocalNormalizationBandAdjuster lncba = new LocalNormalizationBandAdjuster(normalisedPixels, IntegrationWorker2.imageWidth, correction, light, channel, model, this.settings.integrationArea);
							ExecutorHub.bandPool.submit(lncba);
							// checking if succesfully terminated
							while (!lncba.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									// Swallow interrupted exceptions
								}
								if (this.isCancelled()) {
									lncba.cancel(true);
									lncba = null; return null;
								}
							}
							try {
								lncba.get(); //wait for completion of the background task and get the results of the background task.
							} catch (InterruptedException iex) {
								this.cancel(true);
							} catch (java.util.concurrent.ExecutionException eex) {
								ErrorReporter.report(eex,"LocalNormalizationCorrectionBandAdjusterWorker");
								this.cancel(true);
							} catch (java.util.concurrent.CancellationException cex) {
								this.cancel(true);
							}
							lncba = null;

							if (this.isCancelled()) { return null; }
							// Writes to the offset the slice was read from, so the corrected slice
							// replaces the original in place.
							IntegrationWorker2.integrationMap.writeSlice(channel*IntegrationWorker2.pixelsPerFrame, normalisedPixels, light);

							if (this.isCancelled()) { return null; }
						}
					}
				}
				else {  // simultaneous read/write
					// A second buffer lets one frame's slice be adjusted while the next frame's
					// slice is read into the other buffer.
					float[] normalisedPixels1 = new float[IntegrationWorker2.pixelsPerFrame];
					LocalNormalizationBandAdjuster lncba = null;
					// Channels form the outer loop and frames are processed in pairs within each
					// channel.
					for (int channel = 0; channel < correction[0].length; channel++) {
						for ( int light = 0; light < correction.length; light+=2) {

							//write scaling
							if (light-1 > 0 && (light-1<this.settings.frameCount))  {
								lncba = new LocalNormalizationBandAdjuster(normalisedPixels1, IntegrationWorker2.imageWidth, correction, light-1, channel, model, this.settings.integrationArea);
								ExecutorHub.bandPool.submit(lncba);
							}

							if (this.isCancelled()) { return null; }

							ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1) + " channel " + (channel+1));
							ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1) + " channel " + (channel+1),null,0,0);

							//read
							IntegrationWorker2.integrationMap.readSlice(channel*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light, normalisedPixels);	
							// checking if succesfully terminated

							//  inspect previous scaling result - exists ?
							if (light-1 > 0 && (light-1<this.settings.frameCount)) {
								while (!lncba.isDone()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
										// Swallow interrupted exceptions
									}
									if (this.isCancelled()) {
										lncba.cancel(true);
										lncba = null; return null;
									}
								}
								try {
									lncba.get(); //wait for completion of the background task and get the results of the background task.
								} catch (InterruptedException iex) {
									this.cancel(true);
								} catch (java.util.concurrent.ExecutionException eex) {
									ErrorReporter.report(eex,"LocalNormalizationCorrectionBandAdjusterWorker");
									this.cancel(true);
								} catch (java.util.concurrent.CancellationException cex) {
									this.cancel(true);
								}
								lncba = null;

								// everything ok ?
								if (this.isCancelled()) { return null; }
								// write previous data
								IntegrationWorker2.integrationMap.writeSlice(channel*IntegrationWorker2.pixelsPerFrame, normalisedPixels1, light-1);

								if (this.isCancelled()) { return null; }
							}

							//calculate scaling
							lncba = new LocalNormalizationBandAdjuster(normalisedPixels, IntegrationWorker2.imageWidth, correction, light, channel, model, this.settings.integrationArea );
							ExecutorHub.bandPool.submit(lncba);
							if (light+1 < this.settings.frameCount) {
								ConsoleWindow.replaceLastLine( IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1+1) + " channel " + (channel+1));
								ConsoleLog.sender.sendToWorker("replaceLastLineOfConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: iter " + (iter+1) + " applying LNC... " + " light " + (light+1+1) + " channel " + (channel+1),null,0,0);

								//read next
								IntegrationWorker2.integrationMap.readSlice(channel*IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, light+1, normalisedPixels1);
							}
							// checking if succesfully terminated
							while (!lncba.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									// Swallow interrupted exceptions
								}
								if (this.isCancelled()) {
									lncba.cancel(true);
									lncba = null; return null;
								}
							}
							try {
								lncba.get(); //wait for completion of the background task and get the results of the background task.
							} catch (InterruptedException iex) {
								this.cancel(true);
							} catch (java.util.concurrent.ExecutionException eex) {
								ErrorReporter.report(eex,"LocalNormalizationCorrectionBandAdjusterWorker");
								this.cancel(true);
							} catch (java.util.concurrent.CancellationException cex) {
								this.cancel(true);
							}
							lncba = null;

							if (this.isCancelled()) { return null; }
							//write
							IntegrationWorker2.integrationMap.writeSlice(channel*IntegrationWorker2.pixelsPerFrame, normalisedPixels, light);

							if (this.isCancelled()) { return null; }

							//the last light has no following pass that would process it, so it is handled here

							if (light + 1 == (this.settings.frameCount-1)) {
								lncba = new LocalNormalizationBandAdjuster(normalisedPixels1, IntegrationWorker2.imageWidth, correction, light+1, channel, model, this.settings.integrationArea);
								ExecutorHub.bandPool.submit(lncba);

								while (!lncba.isDone()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
										// Swallow interrupted exceptions
									}
									if (this.isCancelled()) {
										lncba.cancel(true);
										lncba = null; return null;
									}
								}
								try {
									lncba.get(); //wait for completion of the background task and get the results of the background task.
								} catch (InterruptedException iex) {
									this.cancel(true);
								} catch (java.util.concurrent.ExecutionException eex) {
									ErrorReporter.report(eex,"LocalNormalizationCorrectionBandAdjusterWorker");
									this.cancel(true);
								} catch (java.util.concurrent.CancellationException cex) {
									this.cancel(true);
								}

								lncba = null;

								//write
								if (this.isCancelled()) { return null; }
								IntegrationWorker2.integrationMap.writeSlice(channel*IntegrationWorker2.pixelsPerFrame, normalisedPixels1, light+1);

								if (this.isCancelled()) { return null; }
							}
						}
					}
                    // Drops the last adjuster reference once every channel is done.
                    lncba = null;
				}
			}
			// Releases this iteration's scaling, correction and RMS arrays before the next
			// iteration rebuilds them.
			scalingObjects = null; correction = null; rms = null;
			System.gc();
		}
		// Reached when all iterations ran; the array holds the statistics of the last accepted
		// iteration, or nulls if none was accepted.
		return lncCycleStatistics;
	}

	/**
	 * Called by SwingWorker after doInBackground ends. get rethrows the background outcome, so
	 * each catch logs a different ending; the returned statistics are not used here.
	 */
	@Override
	public void done() {

		try {
			get(); //wait for completion of the background task and get the results of the background task.
			ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: finished succesfully");
			ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: finished succesfully",null,0,0);

		} catch (InterruptedException iex) {
			ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: was interrupted");
			ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: was interrupted",null,0,0);

		} catch (java.util.concurrent.ExecutionException eex) {
			ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: encountered an execution exeption");
			ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: encountered an execution exeption",null,0,0);

			ErrorReporter.report(eex, "LNCWorker");
		} catch (java.util.concurrent.CancellationException cex) {
			ConsoleWindow.writeLine( IntegrationWorker2.logPrefix + " LNC: was cancelled");
			ConsoleLog.sender.sendToWorker("writeLineToConsoleString",0,0,IntegrationWorker2.logPrefix + " LNC: was cancelled",null,0,0);
		}
		// Releases the image and coefficient arrays whatever the outcome was.
		this.images = null; this.coefficients = null;
	}

	/**
	 * Runs on the SwingWorker thread; its return value is what get yields in done.
	 */
	@Override
	protected Object doInBackground() {
		return runLocalNormalization();
	}
}
