package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/*
 * Analyzes the stars for all selected input frames and saves results into memory.
 */

class StarAnalysisWorker extends SwingWorker<Object,Object> {

	/**
	 * Shared with the caller. running is checked once at the start, and console is used throughout
	 * and released in done().
	 */
	final NormalizationFlags settings;

	//constructor
	StarAnalysisWorker(NormalizationFlags settings) {

		//call superclass
		super();
		
		//save settings
		this.settings = settings;
	}

	/**
	 * Returns one row per frameTable row with 8 columns, index 7 holding the frame file, or null
	 * once cancellation is seen. The steps run in order: wait for calibration and pending frames,
	 * verify or rematch the calibration masters, load and analyse each frame, then pick a
	 * reference frame.
	 */
	protected Object[][] analyseStars() {

		//check if running
		if (!settings.running) this.cancel(true);

		//check if cancelled
		if (this.isCancelled()) return null;

		//set progress
		setProgress(Math.min(1, 100));

		//wait until calibration is done
		while (!CalibrationSettings.running) {
			try {
				// This polls every 100 ms with no timeout; an interrupt ends the whole analysis
				// with null.
				Thread.sleep(100);}
			catch(InterruptedException ignore) {
				return null;
			}
		}

		//wait until pending frames are processed
		while (!PendingFrameCounter.ready || PendingFrameCounter.pendingCount() != 0) {
			try {
				Thread.sleep(100);}
			catch(InterruptedException ignore) {
				return null;
			}
		}

		//check if calibration was stopped
		if (CalibrationSession.stopped) {

			//write to console
			ConsoleWindow.writeLine("3) ANALYSE STARS: CALIBRATE was stopped, cancelling star analysis task as well");

			//cancel worker
			this.cancel(true);
		}

		//check if calibration masters are matched
		VerifyCalibrationMastersTask verifyCalibrationMastersTask = new VerifyCalibrationMastersTask();
		// The task listens to itself; the listener is removed once its result has been read.
		verifyCalibrationMastersTask.addPropertyChangeListener(verifyCalibrationMastersTask);
		verifyCalibrationMastersTask.execute();
		// Waits until the verify task reports finished and no frames are pending.
		while(!VerifyCalibrationMastersTask.done || !PendingFrameCounter.ready || PendingFrameCounter.pendingCount() != 0) {

			try {
				// An interrupt only cuts the sleep short; the loop keeps polling.
				Thread.sleep(100);
			} catch(InterruptedException ignore) {
			}

			//check if analysis must be cancelled
			if (this.isCancelled()) {
				verifyCalibrationMastersTask.cancel(true);
				verifyCalibrationMastersTask.removePropertyChangeListener(verifyCalibrationMastersTask);
				verifyCalibrationMastersTask = null;
				return null;
			}
		}

		//verification result
		boolean verify = false;

		//get verify flag
		try {

			//get result
			verify = (boolean)verifyCalibrationMastersTask.get();

		} catch(InterruptedException ignore) {

			// Any failure of the verify task cancels this worker, which then returns null at the
			// next check.
			cancel(true);

		} catch(ExecutionException e) {

			//report error
			ErrorReporter.report(e, "VerifyCalibrationMasters");
			cancel(true);

		} catch(CancellationException ignore) {

			//cancel worker
			this.cancel(true);

		} 

		//release listener
		verifyCalibrationMastersTask.removePropertyChangeListener(verifyCalibrationMastersTask);
		verifyCalibrationMastersTask = null;

		//check if cancelled
		if (this.isCancelled()) return null;

		//rematch calibration masters if verification failed
		if (!verify) {

			//rematch calibration master files
			ReMatchCalibrationMastersTask rematchCalibrationMastersTask = new ReMatchCalibrationMastersTask();
			// verify also stays false when get() failed, but those paths cancel this worker and
			// return above. Rematching therefore runs only when verification returned false.
			rematchCalibrationMastersTask.addPropertyChangeListener(rematchCalibrationMastersTask);
			rematchCalibrationMastersTask.execute();
			while(!ReMatchCalibrationMastersTask.done || !PendingFrameCounter.ready || PendingFrameCounter.pendingCount() != 0) {

				try {
					Thread.sleep(100);
				} catch(InterruptedException ignore) {
				}

				//check if analysis must be cancelled
				if (this.isCancelled()) {
					rematchCalibrationMastersTask.cancel(true);
					rematchCalibrationMastersTask = null;
				}
			}

			//match calibration master files
			try {

				// The rematch result is unused; get() is called only to surface failure or
				// cancellation.
				rematchCalibrationMastersTask.get();

			} catch(InterruptedException ignore) {

				cancel(true);

			} catch(ExecutionException e) {

				//report error
				ErrorReporter.report(e, "ReMatchCalibrationMasters");
				cancel(true);

			} catch(CancellationException ignore) {

				//cancel worker
				this.cancel(true);

			} 

			//release listener
			rematchCalibrationMastersTask.removePropertyChangeListener(rematchCalibrationMastersTask);
			rematchCalibrationMastersTask = null;

			//check if cancelled
			if (this.isCancelled()) return null;
		}

		//clear current console
		settings.console.clear();

		//write to console and view
		String message = "3) ANALYSE STARS: starting...";
		settings.console.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
		ConsoleWindow.writeLine(message);

		//check if cancelled
		if (this.isCancelled()) return null;

		//get frame table
		Object[][] frameTable = FrameTableReader.read(AppState.frameTable);

		//get calibration table
		Object[][] calibrationTable = FrameTableReader.read(AppState.calibrationTable);

		//update counter
		int fcount = 0;

		//set step size
		double delta = (double)1/(double)(AppState.stepCount);	

		//make object for star result array
		Object[][] starResults = new Object[frameTable.length][8];

		//check if cancelled
		if (this.isCancelled()) return null;

		//update progress
		setProgress(Math.min(5, 100));

		//make image loader array
		FrameInput[] generalImageWorker = new FrameInput[frameTable.length];

		//make counter
		int generalImageCount = 0;

		// Only enabled rows whose type contains imageTags[0] get a loader. The loader array is
		// indexed like frameTable, and all other slots stay null. The start loop uses the same
		// test, so it only waits on filled slots.
		for (int j = 0; j < frameTable.length; j++) {

			//check if enabled and a frame
			if (((String)frameTable[j][1]).contains(TalbeVik.imageTags[0]) && (boolean)frameTable[j][0]) {

				//check if cancelled
				if (this.isCancelled()) return null;

				//check if calibration frames are set to be loaded
				File bias = null;
				// These defaults mean a frame without linked calibration files is loaded with no
				// per-frame bias, dark, flat or other frame.
				String biasTag = null;
				boolean createBias = false;
				File dark = null;
				String darkTag = null;
				boolean createDark = false;
				boolean darkFlag = false;
				double[] pedestalCurve = null;
				File flat = null;
				String flatTag = null;
				boolean createFlat = false;
				File other = null;
				String otherTag = null;
				boolean createOther = false;
				Object[] frameLinkReturn = LightFrameCalibrator.findCalibrationMasters((File)frameTable[j][2]); 
				// The return layout used here is: 1/2 bias file and tag; 3/4 dark file and tag,
				// with 9 the dark flag and 10 an optional pedestal curve; 5/6 flat; 7/8 other. A
				// pair is used only when its file is non-null. A null return leaves every create
				// flag false.
				if (frameLinkReturn !=  null) {

					//read out array
					if (frameLinkReturn[1] != null) {
						bias = (File)frameLinkReturn[1];
						biasTag = (String)frameLinkReturn[2];
						createBias = true;
					}
					if (frameLinkReturn[3] != null) {
						dark = (File)frameLinkReturn[3];
						darkTag = (String)frameLinkReturn[4];
						darkFlag = (boolean)frameLinkReturn[9];
						if (frameLinkReturn[10] != null) pedestalCurve = (double[])frameLinkReturn[10];
						createDark = true;
					}
					if (frameLinkReturn[5] != null) {
						flat = (File)frameLinkReturn[5];
						flatTag = (String)frameLinkReturn[6];
						createFlat = true;
					}
					if (frameLinkReturn[7] != null) {
						other = (File)frameLinkReturn[7];
						otherTag = (String)frameLinkReturn[8];
						createOther = true;
					}
				}

				//check if cancelled
				if (this.isCancelled()) return null;

				//get name for the image loader
				String physicalName = frameTable[j][16].toString();

				//set general image loader
				generalImageCount = generalImageCount + 1;
				generalImageWorker[j] = new FrameInput(physicalName,
						"linearImage", //tag to add to the metadata
						false,
						(File)frameTable[j][2], //image file to load
						settings.biasPath,
						settings.darkPath,
						settings.flatPath,
						settings.badPixelPath,
						settings.pedestalCurve,
						settings.lastReference,
						settings.dimensions,
						false,
						createDark, //create dark frame
						dark, //dark calibration frame
						darkTag, //dark calibration frame naming tag
						createOther, //create other frame
						other, //other calibration frame
						otherTag, //other calibration frame naming tag
						createBias, //create bias frame
						bias, //bias calibration frame
						biasTag, //bias calibration frame naming tag
						createFlat, //create flat frame
						flat, //flat calibration frame
						flatTag, //flat calibration frame naming tag
						false,
						(Object[][][])null,
						0,
						settings.sampleSettings,
						settings.subpathSetting,
						settings.subregion,
						settings.scaleOption,
						false,
						false,
						1.0,
						1.0,
						null,
						false,
						AppState.targetName, //the target name
						null,
						null,
						null,
						"getComposition",
						false,
						0.0,
						TalbeVik.imageTags[0],
						darkFlag, //darkFlag
						pedestalCurve, //pedestalCurve
						settings.iterations,
						TalbeVik.defaultPixelShift,
						TalbeVik.defaultPixelShift,
						settings.width,
						settings.residuals,
						settings.bandCount,
						settings.threshold,
						settings.cropStart,
						settings.mode
						);

			}
		}

		//update console
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + generalImageCount +  " image loaders created...");

		//send to console
		settings.console.sendToWorker("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: " + generalImageCount + " image loaders created...", null, 0, 0);

		//update counter
		int generalStarCount = generalImageCount;		

		//update counters
		int workerNumber = 0;
		// Loaders are started one frame ahead. Before waiting on frame j, the next non-null loader
		// after j is executed, so the next frame loads while frame j is analysed. workerNumber
		// only guards the very first start; every later loader is started once, by the iteration
		// of the frame before it.
		int workersFinished = 0;

		//set workers running
		for (int j = 0; j < frameTable.length; j++) {

			//check if enabled and a frame
			if (((String)frameTable[j][1]).contains(TalbeVik.imageTags[0]) && (boolean)frameTable[j][0]) {

				//check if this is the first worker to be started
				if (generalImageWorker[j] != null && workerNumber == 0) {

					//set worker running
					generalImageWorker[j].execute();
					workerNumber = 1;
				}

				//start next worker
				if (j < frameTable.length-1) for (int k = j + 1; k < frameTable.length; k++) {
					if (generalImageWorker[k] != null) {

						//set worker running
						generalImageWorker[k].execute();
						break;
					}
				}

				//wait for this worker to finish
				while (!generalImageWorker[j].isDone()) {

					// While waiting, the loop also polls the console cancel request every 100 ms.
					// On cancel, every remaining loader is cancelled and dropped.
					try {
						Thread.sleep(100);}
					catch(InterruptedException ignore){
					}

					//check if cancel was requested
					if (settings.console.isCancelRequested()) {

						//cancel worker
						this.cancel(true);
					}

					//check if canceled
					if (this.isCancelled()) {

						//cancel any running workers
						for (int k = 0; k < frameTable.length; k++) {
							if (generalImageWorker[k] != null) {
								generalImageWorker[k].cancel(true);
								generalImageWorker[k] = null;
							}
						}
						return null;
					}	
				}

				//check if canceled after finishing of the worker
				if (this.isCancelled()) {

					//cancel any running workers
					for (int k = 0; k < frameTable.length; k++) {
						if (generalImageWorker[k] != null) {
							generalImageWorker[k].cancel(true);
							generalImageWorker[k] = null;
						}
					}

					//report cancellation
					return null;
				}

				//get completion of frame
				Object[] frameWorkerReturn = null;

				try {

					//get return object
					frameWorkerReturn = (Object[])generalImageWorker[j].get();

					//check if loading was successful
					if (generalImageWorker[j].isSuccessful()) {

						//get pedestal settings
						double[] pedestalCurve = null;
						// Index 42 of the loader's return holds the pedestal curve. When it is
						// null, null is still written into the matching frameRows entry, replacing
						// what was there.
						if (frameWorkerReturn[42] != null) pedestalCurve = (double[])frameWorkerReturn[42];

						//get loaded file
						File file = null;
						file = (File)generalImageWorker[j].getFile();

						//loop over all file to get correct entry
						int frameRows = AppState.frameRecords.length;
						// Rows are matched by path string against column 0 of AppState.frameRecords;
						// only the first match is updated.
						for (int k = 0; k < frameRows; k++) {

							//get corresponding entry file name
							File workerFile = (File)AppState.frameRecords[k][0];							

							//compare name and add pedestal settings
							if (file.toString().equals(workerFile.toString())) {

								//add data to object
								AppState.frameRecords[k][10] = pedestalCurve;

								//clear objects
								workerFile = null;
								pedestalCurve = null;

								//break search
								break;
							}

							//clear object
							workerFile = null;
						}

						//clear objects
						file = null;
					}

				} catch(InterruptedException ignore) {

					//cancel worker	
					this.cancel(true);

				} catch(ExecutionException e) {

					//report error
					ErrorReporter.report(e,"GeneralImageLoader");

					//cancel worker	
					this.cancel(true);

				} catch(CancellationException ignore) {

					//cancel worker
					this.cancel(true);
				} 

				//remove worker
				generalImageWorker[j] = null;

				//check if cancelled
				if (this.isCancelled()) {

					//cancel any running workers
					for (int k = 0; k < frameTable.length; k++) {
						if (generalImageWorker[k] != null) {
							generalImageWorker[k].cancel(true);
							generalImageWorker[k] = null;
						}
					}

					//report cancellation
					return null;
				}

				//update console and view
				ConsoleWindow.writeLine("3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() + " : starting analysis of stars in frame ");
				settings.console.sendToWorker("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() + " : starting analysis of stars in frame ", null, 0, 0);
				String frameName = ((File)frameTable[j][2]).getName().toString();

				//make StarAnalysisTask
				StarAnalysisTask starAnalysisTask = new StarAnalysisTask(
						frameWorkerReturn, //image object
						settings.starSettings,
						frameName, //consoleLabel
						settings.analysisOptions,
						settings.report,
						0 //startValue
						);

				//clear object
				frameWorkerReturn = null;

				//set listener
				starAnalysisTask.addPropertyChangeListener(starAnalysisTask); 

				//run task
				AppState.executor.submit(starAnalysisTask);

				//wait for the task to finish
				while (!starAnalysisTask.isDone()) {

					//update progress
					setProgress(Math.min((int)(delta * 15.0 + starAnalysisTask.getProgress() * delta * 0.75 + fcount * delta * 90.0 + 5.0), 100));

					//wait
					try {
						// The progress set above is delta * 15 + taskProgress * delta * 0.75 +
						// fcount * delta * 90 + 5, capped at 100. With stepCount 10 (delta 0.1),
						// fcount 2 and task progress 40: 1.5 + 3.0 + 18.0 + 5 = 27.5, stored as
						// 27. Each 50 ms poll also rechecks the console cancel request.
						Thread.sleep(50);
					} catch(InterruptedException ignore) {
					}

					//check if cancel was requested
					if (settings.console.isCancelRequested()) {

						//cancel worker
						this.cancel(true);
					}

					//check if canceled
					if (this.isCancelled()) {

						//cancel worker
						starAnalysisTask.cancel(true);

						//release listener
						starAnalysisTask.removePropertyChangeListener(starAnalysisTask);
						// On cancel this returns at once, without fetching this frame's result.
						starAnalysisTask = null;

						//report cancellation
						return null;
					}	
				}

				//check if cancelled
				if (this.isCancelled()) return null;

				//update counter 
				workersFinished++;

				//get result
				try {

					//get result
					starResults[j] = ((Object[][])starAnalysisTask.get())[0];

					//get result for this frame
					int starCount = (int)starResults[j][0];
					// The task result row is read as: 0 star count (int), 1 quality (float), 2
					// FWHM {min, max} (float[]), 6 success flag. These casts require exactly those
					// types. Index 7 is set to the frame file afterwards.
					float quality = (float)starResults[j][1];
					float[] fwhmRange = (float[])starResults[j][2];
					boolean succesful = (boolean)starResults[j][6];

					//write to console
					String generalMessage = "";
					if (succesful) {
						generalMessage = "3) ANALYSE STARS: " + "# stars " + starCount + System.lineSeparator()
						+ "3) ANALYSE STARS: " + "quality score " + TalbeVik.decimalFormat.format(quality) + System.lineSeparator()
						+ "3) ANALYSE STARS: " + "Full Width at Half Maximum of the average analyzed star" + System.lineSeparator()							
						+ "3) ANALYSE STARS: " + "FWHM minimum: " + 	TalbeVik.decimalFormat.format(fwhmRange[0]) + System.lineSeparator()
						+ "3) ANALYSE STARS: " + "FWHM maximum: " + TalbeVik.decimalFormat.format(fwhmRange[1]);

					} else {
						generalMessage = "3) ANALYSE STARS: analysis failed";
					}

					//update console
					message = "3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() + " : received star analysis results of frame " + 
							System.lineSeparator() + generalMessage + System.lineSeparator() + 
							"3) ANALYSE STARS: " + 
							"received " + workersFinished + 
							" of " + 
							 generalStarCount + 
							" frames to analyse" + System.lineSeparator() + "3) ANALYSE STARS:";

					//write to console
					ConsoleWindow.writeLine(message);

					//send to console
					settings.console.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);

					//clear objects
					generalMessage = null;
					message = null;

				} catch(InterruptedException ignore) {

					//cancel worker
					cancel(true);

				} catch(ExecutionException e) {

					//report error
					ErrorReporter.report(e, "StarAnalysisTask");
					cancel(true);

				} catch(CancellationException ignore) {

					//cancel worker
					cancel(true);

				} 

				//release starAnalysis worker
				starAnalysisTask.removePropertyChangeListener(starAnalysisTask);
				// fcount counts only analysed frames and drives the progress formula above.
				starAnalysisTask = null;

				//update counter
				fcount++;

				//check if cancelled
				if (this.isCancelled()) return null;

			} else {

				//mark frame as not analysed
				starResults[j][0] = "-";
				// Rows that are not analysed get "-" and false so that every row holds a boolean
				// at index 6. The reference search below and done() cast index 6 to boolean.
				starResults[j][1] = "-";
				starResults[j][2] = "-";
				starResults[j][3] = "-";
				starResults[j][4] = "-";
				starResults[j][5] = "-";
				starResults[j][6] = false;

				//check if cancelled
				if (this.isCancelled()) return null;
			}

			//store frame file
			starResults[j][7] = (File)frameTable[j][2];

			//check if cancelled
			if (this.isCancelled()) return null;
		}

		//initialize object for storing reference arrays
		ArrayList<Object[]> selectReferenceEntries = new ArrayList<Object[]>();

		//check if reference set is set
		if (AppState.referenceSet != null) {

			//update console
			ConsoleWindow.writeLine("3) ANALYSE STARS: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "3) ANALYSE STARS: bases on used instruments/camera's, image dimensions and channels...");

			//get image dimensions in pixel count and channel
			for (int j = 0; j < frameTable.length; j++) {

				//check if star analysis was a success
				if ((boolean)starResults[j][6]) {

					//get file
					String file = ((File)frameTable[j][2]).toString();

					//get instrument
					String instrument = (String)frameTable[j][12];

					//get dimensions
					int[] dimenensions = (int[])frameTable[j][14];

					//compute pixel count
					long pixelCount = (long)dimenensions[0] * (long)dimenensions[1];
					// The long casts in the pixel count keep the product from overflowing int:
					// 50000 x 50000 = 2,500,000,000, which exceeds 2,147,483,647.
					dimenensions = null;

					//get channel
					String channel = "";
					// The channel key joins every channel of each calibration row whose path
					// matches this frame, each prefixed by a space: {"R", "G"} gives " R G". With
					// no match or no channels it stays "". The reference search rebuilds the key
					// the same way, and both builds must stay identical to compare equal.
					for (int k = 0; k < calibrationTable.length; k++) {

						//match table files
						if (file.equals(((File)calibrationTable[k][0]).toString())) {

							//check if channels are set
							if (calibrationTable[k][1] != null) {

								//get array with channels
								String[] channels = (String[])calibrationTable[k][1];

								//travers channels
								for (int i = 0; i < channels.length; i++) {
									channel = channel + " " + channels[i]; 
								}

								//clear object
								channels = null;
							}
						}
					}

					//check if these settings are already present in the selectReferenceEntries array
					boolean exists = false;
					// With a reference set, each entry is {instrument, channel string, pixel
					// count}; without one it is {instrument, pixel count}. Entries are unique on
					// that key. The selection further down reads index 2 or index 1 to match this
					// layout.
					for (int k = 0; k < selectReferenceEntries.size(); k++) {

						//get entries
						Object[] selectReferenceArray = selectReferenceEntries.get(k);
						String instrumentEntry = (String)selectReferenceArray[0];
						String channelEntry = (String)selectReferenceArray[1];
						Long pixelEntry = (Long)selectReferenceArray[2];

						//compare entries
						if (instrument.equals(instrumentEntry) && pixelCount == pixelEntry && channel.equals(channelEntry)) {

							//break and set exists to true
							exists = true;
							break;
						}

						//clear objects
						instrumentEntry = null;
						channelEntry = null;
						pixelEntry = null;
					}

					//add to array list if not added before
					if (!exists) {
						Object[] tempArray = new Object[3];
						tempArray[0] = instrument;
						tempArray[1] = channel;
						tempArray[2] = pixelCount;
						selectReferenceEntries.add(tempArray);
						tempArray = null;
					}

					//clear objects
					file = null;
					instrument = null;
					channel = null;
				}
			}

		} else {

			//update console
			ConsoleWindow.writeLine("3) ANALYSE STARS: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "3) ANALYSE STARS: bases on used instruments/camera's and image dimensions...");

			//get image dimensions in pixel count
			for (int j = 0; j < frameTable.length; j++) {

				//check if star analysis was a success
				if ((boolean)starResults[j][6]) {

					//get instrument
					String instrument = (String)frameTable[j][12];

					//get dimensions
					int[] dimenensions = (int[])frameTable[j][14];

					//compute pixel count
					long pixelCount = (long)dimenensions[0] * (long)dimenensions[1];
					dimenensions = null;

					//check if these settings are already present in the selectReferenceEntries array
					boolean exists = false;
					for (int k = 0; k < selectReferenceEntries.size(); k++) {

						//get entries
						Object[] selectReferenceArray = selectReferenceEntries.get(k);
						String instrumentEntry = (String)selectReferenceArray[0];
						Long pixelEntry = (Long)selectReferenceArray[1];

						//compare entries
						if (instrument.equals(instrumentEntry) && pixelCount == pixelEntry) {

							//break and set exists to true
							exists = true;
							break;
						}

						//clear objects
						instrumentEntry = null;
						pixelEntry = null;
					}

					//add to array list if not added before
					if (!exists) {
						// Without a reference set, the key is {instrument, pixel count} and the
						// channel plays no part.
						Object[] tempArray = new Object[2];
						tempArray[0] = instrument;
						tempArray[1] = pixelCount;
						selectReferenceEntries.add(tempArray);
						tempArray = null;
					}

					//clear objects
					instrument = null;
				}
			}
		}

		// This must take the same branch as the one that built the entries, because the pixel
		// count sits at index 2 here and at index 1 in the other layout.
		if (AppState.referenceSet != null) {

			//check if there are any reference entry arrays
			if (selectReferenceEntries.size() > 0) {

				//get the largest pixel count
				String lrgInstrument = null;
				String lrgChannel = null;
				long lrgPixelCount = 0;
				// A strict > keeps the first entry among equal pixel counts, and that entry's
				// channel is the default if no preferred channel is found below. Entries with a
				// pixel count of 0 are never picked, which leaves lrgInstrument null and no
				// reference chosen.
				for (int k = 0; k<selectReferenceEntries.size(); k++) {

					//get reference frame entries
					Object[] selectReferenceArray = selectReferenceEntries.get(k);

					//get pixel count 
					long pixelCount = (long)selectReferenceArray[2];

					//check if pixel count is larger
					if (pixelCount > lrgPixelCount) {
						lrgInstrument = (String)selectReferenceArray[0];
						lrgChannel = (String)selectReferenceArray[1];
						lrgPixelCount = pixelCount;
					}

					//clear objects
					selectReferenceArray = null;
				}

				//collect channels of entries with the largest pixel count
				ArrayList<String> channels = new ArrayList<String>();				
				// Channels are gathered from every entry with the largest pixel count, regardless
				// of instrument.
				for (int k = 0; k < selectReferenceEntries.size(); k++) {

					//get reference frame entries
					Object[] selectReferenceArray = selectReferenceEntries.get(k);					

					//check if pixel count equals the largest
					if ((long)selectReferenceArray[2] == lrgPixelCount) {

						//fill array
						channels.add((String)selectReferenceArray[1]);
					}

					//clear objects
					selectReferenceArray = null;
				}

				//check if there is a luminance channel. if so, use this
				boolean foundLuminance = false;
				// The channel preference is luminance, then green, then hydrogen alpha. Each is
				// matched case-insensitively against AppState.channelNames or a spelled form, and
				// the first channel in the list that matches wins.
				for (String channel : channels) {
					if (channel.toLowerCase().contains(AppState.channelNames[0].toLowerCase()) || channel.toLowerCase().contains("lum") || channel.toLowerCase().equals("l")) {

						//set largest pixel result channel
						lrgChannel = channel;

						//set flag
						foundLuminance = true;
						break;
					}
				}

				//in absence of a luminance channel, check if there is a green channel. If so, use this as that is closes to the luminance
				if (!foundLuminance) for (String channel : channels) {
					if (channel.toLowerCase().contains(AppState.channelNames[2].toLowerCase()) || channel.toLowerCase().contains("gr") || channel.toLowerCase().equals("g")) {

						//set largest pixel result channel
						lrgChannel = channel;

						//set flag
						foundLuminance = true;
						break;
					}
				}

				//if green channel is not found, use the h-alpha channel
				if (!foundLuminance) for (String channel : channels) {
					// Mixing | and || gives the same result here, since every operand is a
					// String.contains call without side effects; | only forces all operands to be
					// evaluated.
					if (channel.toLowerCase().contains(AppState.channelNames[4].toLowerCase()) || channel.toLowerCase().contains("h-alpha") || channel.toLowerCase().contains("h a") || channel.toLowerCase().contains("h-a") || channel.toLowerCase().contains("hydrogen-alfa")| channel.toLowerCase().contains("hydrogen-a") | channel.toLowerCase().contains("hydrogen alpha")| channel.toLowerCase().contains("hydrogen alfa") | channel.toLowerCase().contains("hydrogen a")) {

						//set largest pixel result channel
						lrgChannel = channel;

						//set flag
						foundLuminance = true;
						break;
					}
				}

				//clear arrays
				channels = null;

				//check if all necessary data is available
				if (lrgInstrument != null && lrgChannel != null) {

					//initialize reference selection
					float tempRef = -1;
					// refNo 999999 marks that no reference was found. A frame qualifies only if
					// its instrument, pixel count and channel all equal the chosen key. It must
					// then beat refPick with a strict >, so its quality must exceed 0, and the
					// first frame with the highest quality wins ties.
					float refPick = 0;
					int refNo = 999999;

					//select reference frame out of frame table
					for (int j = 0; j < frameTable.length; j++) {

						//check if a frame
						if (((String)frameTable[j][1]).contains(TalbeVik.imageTags[0])) {

							//check if star analysis was a success
							if ((boolean)starResults[j][6]) {

								//get instrument
								String instrument = (String)frameTable[j][12];

								//get file
								File file = null;
								file = (File)frameTable[j][2];

								//get dimensions
								int[] dimenensions = (int[])frameTable[j][14];

								//compute pixel count
								long pixelCount = (long)dimenensions[0] * (long)dimenensions[1];
								dimenensions = null;

								//get channel
								String channel = "";
								for (int k = 0; k < calibrationTable.length; k++) {

									//match table files
									if (file.toString().equals(((File)calibrationTable[k][0]).toString())) {

										//check if channels are set
										if (calibrationTable[k][1] != null) {

											//get array with channels
											String[] channelArray = (String[])calibrationTable[k][1];

											//travers channels
											for (int i = 0; i < channelArray.length; i++) {
												channel = channel + " " + channelArray[i]; 
											}

											//clear object
											channelArray = null;
										}
									}
								}

								//compare instrument and pixel count, select new largest pixel count frame as reference
								if (instrument.equals(lrgInstrument) && pixelCount == lrgPixelCount && channel.equals(lrgChannel)) tempRef = (float)starResults[j][1];
								else tempRef = -1;

								//clear objects
								instrument = null;
								dimenensions = null;
								file = null;

							} else tempRef = -1;
						}

						//check if reference needs to be updated
						if (tempRef > refPick) {

							//update reference
							refPick = tempRef;

							//update array number
							refNo = j;
						}
					}

					//check if a reference frame was found
					if (refNo != 999999) {

						//set new best reference frame
						ExecutorHub.referenceFile = (File)frameTable[refNo][2];

						//write to console
						long mgPx = Math.round(lrgPixelCount/1E06);
						// 1E06 is a double, so the division is done in floating point before
						// rounding: 6000 x 4000 = 24,000,000 pixels gives 24.
						ConsoleWindow.writeLine("3) ANALYSE STARS: setting a new reference frame: from instrument " + lrgInstrument + System.lineSeparator() + "3) ANALYSE STARS: setting a new reference frame: from pixelcount " + mgPx + " megapixels" + System.lineSeparator() + "3) ANALYSE STARS: setting a new reference frame: from channel " + lrgChannel + System.lineSeparator() + "3) ANALYSE STARS: setting a new reference frame: based on star analysis results: " + ((File)frameTable[refNo][2]).getName());

						//clear variable
						mgPx = 0;
					}
				}
			}

		} else {

			//check if there are any reference entry arrays
			if (selectReferenceEntries.size() > 0) {

				//get the largest pixel count
				String lrgInstrument = null;
				long lrgPixelCount = 0;

				for (int k = 0; k < selectReferenceEntries.size(); k++) {

					//get entries
					Object[] selectReferenceArray = selectReferenceEntries.get(k);

					//get pixel count 
					long pixelCount = (long)selectReferenceArray[1];

					//check if pixel count is larger
					if (pixelCount > lrgPixelCount) {
						lrgInstrument = (String)selectReferenceArray[0];
						lrgPixelCount = pixelCount;
					}

					//clear objects
					selectReferenceArray = null;
				}

				//check if all necessary data is available
				if (lrgInstrument != null) {

					//initialize reference selection
					float tempRef = -1;
					float refPick = 0;
					int refNo = 999999;

					//select reference frame out of frame table
					for (int j = 0; j < frameTable.length; j++) {

						//check if a frame
						if (((String)frameTable[j][1]).contains(TalbeVik.imageTags[0])) {

							//check if star analysis was a success
							if ((boolean)starResults[j][6]) {

								//get instrument
								String instrument = (String)frameTable[j][12];

								//get dimensions
								int[] dimenensions = (int[])frameTable[j][14];

								//compute pixel count
								long pixelCount = (long)dimenensions[0] * (long)dimenensions[1];
								dimenensions = null;

								//compare instrument and pixel count, select new largest pixel count frame as reference
								if (instrument.equals(lrgInstrument) && pixelCount == lrgPixelCount) tempRef = (float)starResults[j][1];
								else tempRef = -1;

								//clear objects
								instrument = null;
								dimenensions = null;

							} else tempRef = -1;
						}

						//check if reference needs to be updated
						if (tempRef > refPick) {

							//update reference
							refPick = tempRef;

							//update array number
							refNo = j;
						}
					}

					//check if a reference frame was found
					if (refNo != 999999) {

						//set new best reference frame
						ExecutorHub.referenceFile = (File)frameTable[refNo][2];

						//write to console
						long mgPx = Math.round(lrgPixelCount/1E06);
						ConsoleWindow.writeLine("3) ANALYSE STARS: setting a new reference frame: from instrument " + lrgInstrument + System.lineSeparator() + "3) ANALYSE STARS: setting a new reference frame: from pixelcount " + mgPx + " megapixels" + System.lineSeparator() + "3) ANALYSE STARS: setting a new reference frame: based on star analysis results: " + ((File)frameTable[refNo][2]).getName());

						//clear variable
						mgPx = 0;
					}
				}
			}
		}

		//clear objects
		selectReferenceEntries = null;

		//update console
		message = "3) ANALYSE STARS: finished";
		ConsoleWindow.writeLine(message);

		//clear buffers
		StarAnalyzer.clearBuffers();

		//send to console
		settings.console.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
		message = null;

		//set progress to 100%
		setProgress(Math.min(100, 100));

		//return star results
		return starResults;
	}

	/**
	 * Runs on the event dispatch thread after doInBackground. Results are copied into
	 * AppState.frameTable: column 6 gets the star count, 9 the FWHM text and 10 the quality, while
	 * 7, 8 and 11 are reset to "-". The file writer, console release and completed flag run
	 * whether the analysis succeeded, failed or was cancelled.
	 */
	@Override
    public void done() {

		// get() throws CancellationException if this worker was cancelled, so a cancelled run sets
		// the failure flag instead of storing results.
		try {

			//get star results
			ExecutorHub.starData = (Object[][])get();

			//save star results to frame table
			float[] qualities = new float[AppState.frameTable.length];
			// This is set only for enabled frames whose analysis failed. Disabled frames show "not
			// selected" and do not trigger the warning.
			boolean analysisFailed = false;
			for (int j = 0; j < AppState.frameTable.length; j++) {

				//check if a frame
				if (((String)AppState.frameTable[j][1]).contains(TalbeVik.imageTags[0])) {

					//check if star analyisis was successful, otherwise report error
					if ((boolean)ExecutorHub.starData[j][6]) {

						//store number of stars
						AppState.frameTable[j][6] = TalbeVik.countFormat.format(ExecutorHub.starData[j][0]);

						//get fwhm range 
						float[] fwhmRange = (float[])ExecutorHub.starData[j][2];
						float averageFWHM = (fwhmRange[0] + fwhmRange[1]) / 2f;
						// Column 9 holds the minimum, the maximum and their mean, separated by
						// spaces.
						AppState.frameTable[j][9] = TalbeVik.decimalFormat.format(fwhmRange[0]) + " " + TalbeVik.decimalFormat.format(fwhmRange[1]) + " " + TalbeVik.decimalFormat.format(averageFWHM);
						averageFWHM = 0;

						//compute quality
						qualities[j] = qualities[j] + (float)ExecutorHub.starData[j][1];

						//store quality
						AppState.frameTable[j][10] = TalbeVik.decimalFormat.format(qualities[j]);

					} else {

						//set quality to zero
						qualities[j] = 0;

						//store no analysis
						if ((boolean)AppState.frameTable[j][0]) {

							//report failed analysis
							AppState.frameTable[j][6] = "star analysis failed";
							AppState.frameTable[j][9] = "star analysis failed";
							AppState.frameTable[j][10] = "star analysis failed";
							analysisFailed = true;

						} else {

							//report not selected
							AppState.frameTable[j][6] = "not selected";
							AppState.frameTable[j][9] = "not selected";
							AppState.frameTable[j][10] = "not selected";
						}
					}

				} else {

					//set report
					AppState.frameTable[j][10] = "-";
					AppState.frameTable[j][9] = "-";
					AppState.frameTable[j][6] = "-";
				}

				//empty fields
				AppState.frameTable[j][7] = "-";
				AppState.frameTable[j][8] = "-";
				AppState.frameTable[j][11] = "-";
			}

			//report star analysis could not be done for some frames
			if (analysisFailed) {

				//set failure flag
				NormalizationFlags.failed = true;

				//report failure
				JTextArea text = new JTextArea();
				text.append(System.lineSeparator() + System.lineSeparator());
				text.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
				text.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
				text.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
				text.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
				text.append("helpdesk@imaging-app.example" + System.lineSeparator() + System.lineSeparator());
				MessageDialog warningMessage = new MessageDialog();
				warningMessage.showMessage(text);

				//clear objects
				text = null;
				warningMessage = null;
			}

			//clear objects
			qualities = null;

			//write to console
			String message = "3) ANALYSE STARS: received all results";
			ConsoleWindow.writeLine(message);
			settings.console.sendToWorker("writeLineToConsoleString", 0, 0, message , null, 0, 0);

			//clear objects
			message = null;

		} catch (InterruptedException ignore) {

			//write to console
			ConsoleWindow.writeLine("3) ANALYSE STARS: was interrupted");

			//set failure flag
			NormalizationFlags.cancelled = true;

			//report failure
			AppState.reportFailure("3) ANALYSE STARS");

		} catch(ExecutionException e) {

			//write to console
			ConsoleWindow.writeLine("3) ANALYSE STARS: encountered an execution exception");

			//set failure flag
			NormalizationFlags.cancelled = true;

			//report error
			ErrorReporter.report(e, "StarAnalysisActionListener");

			//report failure
			AppState.reportFailure("3) ANALYSE STARS");

		} catch (CancellationException ignore) {

			//write to console
			ConsoleWindow.writeLine("3) ANALYSE STARS: was cancelled");

			//set failure flag
			NormalizationFlags.cancelled = true;

			//report failure
			AppState.reportFailure("3) ANALYSE STARS");

		}

		//start file writer task
		FitsFileWriter table = new FitsFileWriter(
				false,
				null,
				null,
				settings.fitsOutput,
				false,
				false,
				true,
				true,
				null,
				null);

		//set property listener
		table.addPropertyChangeListener(table); 

		//add to executor
		AppState.backgroundExecutor.submit(table);

		//force garbage collector
		System.gc();

		//release console
		settings.console.release();
		// The console is released and nulled here, so nothing after this point may use
		// settings.console.
		settings.console = null;

		//report completion
		String message = "3) ANALYSE STARS: finished..." ;
		AppState.reportDone(message);

		//clear objects
		message = null;

		//update flag
		NormalizationFlags.ready = true;
	}

	/**
	 * Runs off the event thread; the returned array, or null, is what get() yields in done().
	 */
	@Override
	protected Object doInBackground() {

		//perform star analysis
		return analyseStars();
	}


}
