/*
 * Registers the stackable frames of a session against a reference frame on a SwingWorker
 * background thread, then publishes the per-frame results to shared static tables.
 * computeFramePairs first waits on static flags of star analysis and the frame queue, checks the
 * calibration masters and chooses a reference, then runs the normal, mosaic or no-registration
 * path named by listener.registrationMode. Star matching, rotation fitting, calibration and
 * distortion solving run as separate tasks in shared pools; this worker polls them every 50 or 100
 * ms, so a cancel request on listener.console can end the run. done() copies the result into
 * ExecutorHub tables, shows dialogs and starts a FITS writer.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground returns the Object[][][] built by computeFramePairs, or null
 * when a step stops the run, and done() reads it back through get(). Nothing is published in
 * between; the only live feedback is setProgress, which moves through fixed milestones per stage
 * and always stays in the 0 to 100 range.
 */
class RegistrationTask extends SwingWorker {
	/**
	 * Settings and UI handle for the whole run. Registration mode, model type, distortion
	 * switches, matching thresholds and mosaic scale are read from it, its console receives
	 * progress lines and cancel requests, and done() releases and then clears its cache, so this
	 * object must stay valid until done() has finished.
	 */
	final CalibrationFlags listener;

	/**
	 * Only stores the settings object; no work starts until the worker is executed or handed to an
	 * executor.
	 */
	RegistrationTask(CalibrationFlags listener) {
		this.listener = listener;
	}

	/**
	 * Builds one record per frame-table row, framePairs[i][0], with 16 slots: 0 and 1 matched
	 * source and target star positions, 2 status text, 3 file, 4 registered flag, 5 display text,
	 * 6 and 7 frame size, 8 and 9 forward and inverse alignment models, 10 residual, 11
	 * correspondence count, 12 adjusted quality, 13 scaled FWHM, 14 star density, 15 file it was
	 * registered to. Returns null whenever it stops because this worker is cancelled.
	 */
	protected Object[][][] computeFramePairs() {
		// Both guards only mark this worker cancelled; the return itself happens at the
		// isCancelled check below. cancelRequested is cleared first so that the next run does not
		// start out already cancelled.
		if (!listener.active) {
			cancel(true);//cancel background task
		}
		if (listener.cancelRequested) {
			listener.cancelRequested = false;
			cancel(true);//cancel background task
		}
		if (isCancelled()) return null;
		// Math.min keeps every progress value inside the 0 to 100 range that
		// SwingWorker.setProgress accepts; in this call it simply yields 1.
		setProgress(Math.min(1, 100));//progress 1%
		//wait until star analysis is ready
		while ((NormalizationFlags.ready) == false) {
			// Polls the static ready flag of the star analysis stage every 100 ms. An interrupt
			// during the sleep ends the run by returning null without calling cancel here.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				return null;
			}
		}
		//wait until the frame queue is finished and empty
		while ((FrameQueue.finished && FrameQueue.size()==0) != true) {
			// Both conditions must hold at the same time: a queue that reports finished but still
			// holds entries keeps this loop waiting, as does an empty queue that is not finished.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				return null;
			}
		}
		// A cancelled star analysis only marks this worker cancelled here; the later isCancelled
		// checks see that state.
		if (NormalizationFlags.cancelled) {
			ConsoleWindow.writeLine("4) REGISTER: 3) ANALYSE STARS was cancelled, cancelling registration task as well");
			cancel(true);
		}
		//verify the calibration masters before registration starts
		VerifyCalibrationMastersTask verifyCalibrationMastersTask = new VerifyCalibrationMastersTask();
		// The verification task is its own property change listener and starts through execute().
		// Its end is detected through the static VerifyCalibrationMastersTask.done flag, combined
		// again with the drained frame queue, rather than through isDone(), and interrupts during
		// this sleep are ignored.
		verifyCalibrationMastersTask.addPropertyChangeListener(verifyCalibrationMastersTask);
		verifyCalibrationMastersTask.execute();
		while ((VerifyCalibrationMastersTask.done == true && FrameQueue.finished && FrameQueue.size()==0) != true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {}
			if (isCancelled()) {
				//kill SwingWorker task
				verifyCalibrationMastersTask.cancel(true);
				verifyCalibrationMastersTask = null;
			}
		}
		//get result of VerifyCalibrationMastersTask
		boolean restoreFiles = false;
		// The verification result is a Boolean; false sends the run through re-matching of the
		// calibration masters below. Every failure of get() marks this worker cancelled, and the
		// isCancelled check after the listener is removed returns null.
		try {
			restoreFiles = (Boolean) verifyCalibrationMastersTask.get();
		} catch (InterruptedException e) {
			//Task interrupted
			cancel(true);//cancel background task
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "VerifyCalibrationMasters");
			cancel(true);//cancel background task
		} catch (CancellationException e) {
			cancel(true);//cancel background task
		}
		verifyCalibrationMastersTask.removePropertyChangeListener(verifyCalibrationMastersTask);
		//kill SwingWorker task
		verifyCalibrationMastersTask = null;
		if (isCancelled()) return null;
		if (restoreFiles == false) {
			// Follows the same start, wait and collect sequence as the verification task, keyed on
			// the static ReMatchCalibrationMastersTask.done flag. Its return value is not used,
			// only its completion and any failure, which cancels this worker.
			ReMatchCalibrationMastersTask reMatchCalibrationMastersTask = new ReMatchCalibrationMastersTask();
			reMatchCalibrationMastersTask.addPropertyChangeListener(reMatchCalibrationMastersTask);
			reMatchCalibrationMastersTask.execute();
			while ((ReMatchCalibrationMastersTask.done == true && FrameQueue.finished && FrameQueue.size()==0) != true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
				if (isCancelled()) {
					//kill SwingWorker task
					reMatchCalibrationMastersTask.cancel(true);
					reMatchCalibrationMastersTask = null;
				}
			}
			try {
				reMatchCalibrationMastersTask.get();
			} catch (InterruptedException e) {
				//Task interrupted
				cancel(true);//cancel background task
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "ReMatchCalibrationMasters");
				cancel(true);//cancel background task
			} catch (CancellationException e) {
				cancel(true);//cancel background task
			}
			reMatchCalibrationMastersTask.removePropertyChangeListener(reMatchCalibrationMastersTask);
			//kill SwingWorker task
			reMatchCalibrationMastersTask = null;
			if (isCancelled()) return null;
		}
		// From here on progress lines go both to the panel console, through sendToWorker with a
		// command name plus zero and null for its other arguments, and to ConsoleWindow.
		listener.console.clear();
		listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: starting...", null, 0, 0);
		ConsoleWindow.writeLine("4) REGISTER: starting...");
		if (isCancelled()) return null;
		Object [][][] framePairs = null;
		// Integer.MAX_VALUE marks that no reference row is chosen yet; every branch below that
		// indexes with it relies on one of the selection steps having replaced it.
		int referenceIndex = Integer.MAX_VALUE;
		// A single identity instance is reused for reference models and for all no-registration
		// models, so every model that stores it holds the same array object and a write into it
		// would change all of them.
		double[][] identity = new double[3][3];
		identity[0][0] = 1.0;
		identity[1][1] = 1.0;
		identity[2][2] = 1.0;
		//frameTable columns used: 1 type, 2 file, 10 reference marker, 12 instrument, 14 dimensions
		//frameFlags columns used: 0 star count, 1 quality score, 2 FWHM, 3 stars, 4 width, 5 height, 6 stackable
		//channelTable columns: 0 file, 1 channels
		Object [][] frameTable = GenericMatrix.copyTable(ExecutorHub.frameTable);
		Object [][] frameFlags = GenericMatrix.copyTable(ExecutorHub.starData);
		Object [][] channelTable = GenericMatrix.copyTable(ExecutorHub.calibrationTable);
		//record distinct frame pixelcounts and instruments found among frames
		//if no instrument data available use only pixelcount
		ArrayList<Object []> instrumentPixelCount = new ArrayList<>();
		// Collects the distinct capture setups among stackable frames. With instrument names each
		// entry is {instrument, channel string, Long pixel count}; without them it is {instrument,
		// Long pixel count}. Every later read picks the layout by the same ExecutorHub.instruments
		// null test, so the two layouts and their readers must stay in step.
		if (ExecutorHub.instruments!=null) {
			//instrument names available
			for (int i=0; i < frameTable.length; i++) {
				if ((boolean)frameFlags[i][6] == true) {	//if stackable
					String key = ((File)frameTable[i][2]).toString(); //file
					String instrument = (String)frameTable[i][12]; //instrument
					int[] dim = (int[])frameTable[i][14]; //dimension
					// The cast to long comes before the multiply so large sensors cannot overflow
					// int: 50000 by 50000 gives 2,500,000,000, which is above Integer.MAX_VALUE of
					// 2,147,483,647.
					long pixelCount = (long)dim[0] * dim[1];
					// Puts a space before each channel name of every channelTable row for this
					// file, so channels {L} give " L" and {R, G} give " R G"; a file without a
					// channel row gives an empty string. Every comparison elsewhere rebuilds the
					// string the same way, so equal setups match exactly.
					String channelsString = "";
					for (int j=0; j < channelTable.length; j++) {
						if (key.equals(((File)channelTable[j][0]).toString()) && channelTable[j][1] != null) { //file match
							String[] channels = (String[])channelTable[j][1];
							for (int k=0; k<channels.length;k++)
								channelsString+=" " + channels[k];
						}
					}
					// Linear scan for an entry with equal instrument, unboxed pixel count and
					// channel string, so the list never holds two equal combinations and its size
					// is the number of distinct setups.
					boolean addNew = true;
					for (int j=0; j < instrumentPixelCount.size(); j++) {//unique combinations
						Object [] ipc = instrumentPixelCount.get(j);
						String instrumentA = (String)ipc[0];
						String channelsStringA = (String)ipc[1];
						Long pixelCountA = (Long)ipc[2];
						if (instrument.equals(instrumentA) && pixelCount == pixelCountA.longValue() && channelsString.equals(channelsStringA)) {
							addNew = false;
							break;
						}
					}
					if (addNew) {
						//add instrument description entry for this file
						Object [] ipc = new Object[3];
						ipc[0]=instrument;
						ipc[1]=channelsString;
						// The long value is boxed to Long here, which is what the later (Long) and
						// (long) casts on this slot expect.
						ipc[2]=pixelCount;
						instrumentPixelCount.add(ipc);
					}
				}
			}
		} else {
			//use only frames pixelcount
			for (int i=0; i < frameTable.length; i++) {
				if ((boolean)frameFlags[i][6] == true) {	//if stackable
					// In this branch the key is the instrument column, so entries differ only by
					// instrument and pixel count.
					String key = (String)frameTable[i][12]; //instrument
					int[] dim = (int[])frameTable[i][14]; //dimension
					long pixelCount = (long)dim[0] * dim[1];
					boolean addNew = true;
					for (int j=0; j < instrumentPixelCount.size(); j++) {//unique combinations
						Object [] ipc = instrumentPixelCount.get(j);
						String keyA = (String)ipc[0];
						Long pixelCountA = (Long)ipc[1];
						if (key.equals(keyA) && pixelCount == pixelCountA.longValue()) {
							addNew = false;
							break;
						}
					}
					if (addNew) {
						//add instrument description entry for this file
						Object [] ipc = new Object[2];
						ipc[0]=key;
						ipc[1]=pixelCount;
						instrumentPixelCount.add(ipc);
					}
				}
			}
		}
		//try to find reference frame among frameTable array
		boolean referenceFound = false;
		// The first stackable row whose column 10 text contains " REF" becomes the reference and
		// the scan stops, so any later marked rows are ignored.
		for (int i=0; i < frameTable.length; i++) {
			if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
				if (isCancelled()) return null;
				if (((String)frameTable[i][10]).contains(" REF")) {
					referenceIndex = i;
					referenceFound = true;
					ConsoleWindow.writeLine("4) REGISTER: reference frame found: " + ((File)frameTable[i][2]).getName());
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: reference frame found: " + ((File)frameTable[i][2]).getName(), null, 0, 0);
					break;
				}
			}
		}
		// Without a marked frame the choice goes by setup: the combination with the largest pixel
		// count, then among all combinations of that size a luminance channel, else green, else
		// h-alpha, else the first largest one. Example: (camA, " L", 20M), (camA, " R", 20M) and
		// (camB, " L", 12M) give maxPixelCount 20M, candidates " L" and " R", and " L" wins in the
		// luminance pass.
		if (!referenceFound) {
			//prefer the set of light frames with the most megapixels when setting a new reference frame
			if (ExecutorHub.instruments!=null) { //instrument names available
				if (instrumentPixelCount.size()>0) {
					String bestInstrument = null;
					String bestChannels = null;
					// maxPixelCount starts at 0 with a strict comparison, so the first entry with
					// the largest count wins ties and an entry with zero pixels is never picked.
					long maxPixelCount = 0;
					for (int i=0; i<instrumentPixelCount.size();i++) {
						Object [] ipc = instrumentPixelCount.get(i);
						long pixelCount = (long)ipc[2];
						if (pixelCount > maxPixelCount) {
							bestInstrument = (String)ipc[0];
							bestChannels = (String)ipc[1];
							maxPixelCount = pixelCount;
						}
					}
					//look for luminance, green or h-alpha channel frames
					ArrayList<String> channels = new ArrayList<>();
					ArrayList<String> channelInstruments = new ArrayList<>();
					for (int i=0; i<instrumentPixelCount.size();i++) {
						Object [] ipc = instrumentPixelCount.get(i);
						if (((Long)ipc[2]).longValue() == maxPixelCount) {
							channels.add((String)ipc[1]);
							channelInstruments.add((String)ipc[0]);
						}
					}
					//find one with luminance
					boolean channelFound = false;
					for (int i=0; i<channels.size(); i++) {
						String channel = channels.get(i);
						// The configured luminance keyword is tried together with the literal
						// "lum" and a bare "l"; the bare-letter test trims the leading space that
						// every channel string carries.
						if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[0].toLowerCase()) || channel.toLowerCase().contains("lum") || channel.trim().toLowerCase().equals("l")) {
							bestChannels = channel;
							bestInstrument = channelInstruments.get(i);
							channelFound = true;
							break; //luminance found
						}
					}
					// The green pass only runs when no luminance channel matched; "gr" and a bare
					// "g" are its literal fallbacks.
					if (channelFound == false) {
						//find one with green
						for (int i=0; i<channels.size(); i++) {
							String channel = channels.get(i);
							if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[2].toLowerCase())|| channel.toLowerCase().contains("gr") || channel.trim().toLowerCase().equals("g")) {
								bestChannels = channel;
								bestInstrument = channelInstruments.get(i);
								channelFound = true;
								break; //green found
							}
						}
					}
					if (channelFound == false) {
						//find one with h-alpha
						for (int i=0; i<channels.size(); i++) {
							String channel = channels.get(i);
							// h-alpha spellings are matched as substrings of the lowercased
							// channel text; this pass leaves channelFound unchanged because no
							// later pass reads it.
							if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[4].toLowerCase())|| channel.toLowerCase().contains("h-alpha") || channel.toLowerCase().contains("h a")
									 || channel.toLowerCase().contains("h-a") || channel.toLowerCase().contains("hydrogen-alfa") |
									  channel.toLowerCase().contains("hydrogen-a")|
									  channel.toLowerCase().contains("hydrogen alpha")|
									  channel.toLowerCase().contains("hydrogen alfa")|
									  channel.toLowerCase().contains("hydrogen a")) {
								bestChannels = channel;
								bestInstrument = channelInstruments.get(i);
								break; //h-alpha found
							}
						}
					}
					channels = null;
					// Scores light frames of the chosen combination by frameFlags column 1 and
					// keeps the highest. maxScore starts at 0 with a strict test, so only a
					// positive score can be picked and ties keep the earliest row; index keeps
					// 999999 when no frame qualifies. Example: scores 0.8, 1.2 and 1.2 pick the
					// first row scoring 1.2.
					if (bestInstrument!=null && bestChannels != null) {
						float score = -1;
						float maxScore = 0;
						int index = 999999;
						for (int i=0;i<frameTable.length; i++) {
							if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) { //light frames only
								if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
									String instrument = (String)frameTable[i][12];
									String key = ((File)frameTable[i][2]).toString(); //file
									int[] dim = (int[])frameTable[i][14]; //dimension
									long pixelCount = (long)dim[0] * dim[1];
									String channelsString = "";
									for (int j=0; j < channelTable.length; j++) {
										if (key.equals(((File)channelTable[j][0]).toString()) && channelTable[j][1] != null) { //file match
											String[] aChannels = (String[])channelTable[j][1];
											for (int k=0; k<aChannels.length;k++)
												channelsString+=" " + aChannels[k];
										}
									}
									// The channel string is rebuilt for each candidate row exactly
									// as when the list was filled, so it compares equal to
									// bestChannels for frames of that setup.
									if (instrument.equals(bestInstrument) && pixelCount == maxPixelCount && channelsString.equals(bestChannels)) {
										score = (float)frameFlags[i][1];
									} else {
										score = -1;
									}
								}
								else score = -1;
							}
							if (score > maxScore) {
								maxScore = score;
								index = i;
							}
						}
						if (index != 999999) {
							referenceIndex = index;
							ExecutorHub.referenceFile = (File)frameTable[referenceIndex][2];
							// The pixel count is shown in rounded megapixels: 4656 by 3520 is
							// 16,389,120 pixels, and Math.round(16.38912) gives 16.
							String s = "4) REGISTER: setting a new reference frame: from instrument "+ bestInstrument + System.lineSeparator()
							+ "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(maxPixelCount/1000000.0) + " megapixels" +
							System.lineSeparator() + "4) REGISTER: setting a new reference frame: from channel "+ bestChannels + System.lineSeparator() +
							"4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File)frameTable[referenceIndex][2]).getName();
							ConsoleWindow.writeLine(s);
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, s, null, 0, 0);
							s=null;
						} else {
							//fatal: without a reference frame stacking is impossible
							ConsoleWindow.writeLine("4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame", null, 0, 0);
							// cancel runs just before the test, so this path always returns null.
							cancel(true);
							if (isCancelled()) return null;
						}
					}
				}
			} else {
				//instrument names not available
				//find only largest pixel count
				if (instrumentPixelCount.size()>0) {
					// Without instrument names only the largest pixel count decides; the
					// instrument comes from the first entry of that size, and frames are scored as
					// above but without any channel check.
					String bestInstrument = null;
					long maxPixelCount = 0;
					for (int i=0; i<instrumentPixelCount.size();i++) {
						Object [] ipc = instrumentPixelCount.get(i);
						long pixelCount = (long)ipc[1];
						if (pixelCount > maxPixelCount) {
							bestInstrument = (String)ipc[0];
							maxPixelCount = pixelCount;
						}
					}
					if (bestInstrument!=null) {
						float score = -1;
						float maxScore = 0;
						int index = 999999;
						for (int i=0;i<frameTable.length; i++) {
							if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) { //light frames only
								if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
									String instrument = (String)frameTable[i][12];
									int[] dim = (int[])frameTable[i][14]; //dimension
									long pixelCount = (long)dim[0] * dim[1];
									if (instrument.equals(bestInstrument) && pixelCount == maxPixelCount) {
										score = (float)frameFlags[i][1];
									} else {
										score = -1;
									}
								}
								else score = -1;
							}
							if (score > maxScore) {
								maxScore = score;
								index = i;
							}
						}
						if (index != 999999) {
							referenceIndex = index;
							ExecutorHub.referenceFile = (File)frameTable[referenceIndex][2];
							String s = "4) REGISTER: setting a new reference frame: from instrument "+ bestInstrument + System.lineSeparator()
							+ "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(maxPixelCount/1000000.0) + " megapixels" +
							System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File)frameTable[referenceIndex][2]).getName();
							ConsoleWindow.writeLine(s);
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, s, null, 0, 0);
							s=null;
						} else {
							//fatal: without a reference frame stacking is impossible
							ConsoleWindow.writeLine("4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame", null, 0, 0);
							cancel(true);
							if (isCancelled()) return null;
						}
					}
				}
			}
		}
		// width and height hold the reference frame size. They go into every alignment model and
		// set the reference area used for the adjusted quality and star density at the end.
		int width = 0;
		int height = 0;
		// Normal mode registers every stackable frame directly to one reference. When some frames
		// fail, the loop retries with a reference from another capture setup and keeps the pass
		// that registered the most frames.
		if (listener.registrationMode.equals(TalbeVik.registrationModes[0])) { //normal registration mode
			int bestReferenceIndex = referenceIndex;
			// maxRegistered starts at -1 so that the first finished pass always becomes the best,
			// even when it registers nothing.
			int maxRegistered = -1;
			Object [][][] bestFramePairs = null;
			//try new reference frames until all frames register, keep the result with the most registered frames
			boolean newReferenceFound = true;
			// Each pass first removes the current reference's setup from instrumentPixelCount.
			// Because every later reference is chosen from the setups still listed, each pass
			// removes one entry, so the loop runs at most once per distinct setup.
			while (newReferenceFound) {
				//remove the combination of the current reference frame from the candidate list
				if (ExecutorHub.instruments!=null) { //instrument names available
					// The setup key is rebuilt from the reference row exactly as when the list was
					// filled, channel string included, so the equality test finds its entry.
					String instrument = (String)frameTable[referenceIndex][12];
					String key = ((File)frameTable[referenceIndex][2]).toString(); //file
					int[] dim = (int[])frameTable[referenceIndex][14]; //dimension
					long pixelCount = (long)dim[0] * dim[1];
					String channelsString = "";
					for (int j=0; j < channelTable.length; j++) {
						if (key.equals(((File)channelTable[j][0]).toString()) && channelTable[j][1] != null) { //file match
							String[] channels = (String[])channelTable[j][1];
							for (int k=0; k<channels.length;k++)
								channelsString+=" " + channels[k];
						}
					}
					for (int j=0; j < instrumentPixelCount.size(); j++) {//unique combinations
						Object [] ipc = instrumentPixelCount.get(j);
						String instrumentA = (String)ipc[0];
						String channelsStringA = (String)ipc[1];
						long pixelCountA = (Long)ipc[2];
						if (instrument.equals(instrumentA) && pixelCount == pixelCountA && channelsString.equals(channelsStringA)) {
							instrumentPixelCount.remove(j);
							break;
						}
					}
				} else {//only if instrument names not available
					String instrument = (String)frameTable[referenceIndex][12];
					int[] dim = (int[])frameTable[referenceIndex][14]; //dimension
					long pixelCount = (long)dim[0] * dim[1];
					for (int j=0; j < instrumentPixelCount.size(); j++) {//unique combinations
						Object [] ipc = instrumentPixelCount.get(j);
						String instrumentA = (String)ipc[0];
						long pixelCountA = (Long)ipc[1];
						if (instrument.equals(instrumentA) && pixelCount == pixelCountA) {
							instrumentPixelCount.remove(j);
							break;
						}
					}
				}
				// Allocated afresh each pass: framePairs holds one 16-slot record per row,
				// framePairsA[a][b] holds the record of frame b registered to frame a, and the
				// distortion and camera arrays receive per-frame solutions further below.
				framePairs = new Object[frameTable.length][1][16]; //to hold references to all frames
				Object[][][][] framePairsA = new Object[frameTable.length][frameTable.length][1][]; //to hold references to all frame pairs
				double[][] distortionParamsA = new double[frameTable.length][];
				double[][][] cameraMatrixA = new double[frameTable.length][][];
				boolean allRegistered = true;
				ConsoleWindow.writeLine("4) REGISTER: starting normal registration mode");
				listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: starting normal registration mode...", null, 0, 0);
				listener.console.writeLineAndGetStart("4) REGISTER: normal registration: creating reference pattern recognition descriptors...");
				// The int casts unbox the Integer stored in frameFlags columns 4 and 5; any other
				// boxed type there would throw ClassCastException.
				width = (int)frameFlags[referenceIndex][4];
				height = (int)frameFlags[referenceIndex][5];
				if (isCancelled()) return null;
				setProgress(Math.min(5, 100));//progress 5%
				//set star positions of reference frame first
				float[][] starsFwhmStarColor = (float[][])frameFlags[referenceIndex][3];
				//use only x and y positions of stars for transformation
				float[][] starPairs = new float[starsFwhmStarColor.length][2];
				// Only columns 1 and 2 of each star row, the x and y positions, are kept for
				// matching; the other star columns stay in frameFlags.
				for (int i=0;i<starsFwhmStarColor.length;i++) {
					starPairs[i][0] = starsFwhmStarColor[i][1];//starX
					starPairs[i][1] = starsFwhmStarColor[i][2];//starY
				}
				// The reference record uses its own star positions as both source and target, so
				// it maps onto itself and carries the registered flag from the start.
				framePairs[referenceIndex][0][0] = starPairs;
				framePairs[referenceIndex][0][1] = starPairs;
				framePairs[referenceIndex][0][2] = "referenceFrameString";
				framePairs[referenceIndex][0][3] = frameTable[referenceIndex][2];
				framePairs[referenceIndex][0][4] = true;
				framePairs[referenceIndex][0][5] = "ref";
				starsFwhmStarColor = null;
				starPairs = null;
				String filterName = (String)frameTable[referenceIndex][12];
				String referenceName = ((File)frameTable[referenceIndex][2]).getName();
				// A pattern recognition task with the second argument true and no reference
				// descriptors builds the reference descriptors; the per-frame tasks below receive
				// those descriptors and return a matched record instead.
				PatternRecognitionTask task = new PatternRecognitionTask(frameFlags[referenceIndex], true, null, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, filterName, null, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, referenceName);
				//must be set before the task starts
				task.addPropertyChangeListener(task);
				// Submitted to TalbeVik.workerPool instead of execute(), then polled every 50 ms.
				// Its 0 to 100 progress is mapped onto 5 to 9 percent: progress 50 gives 50 * 0.04
				// + 5 = 7.
				TalbeVik.workerPool.submit(task);
				while (task.isDone() == false) {
					setProgress(Math.min((int)(task.getProgress()*0.04 + 5.0), 100));//progress 5-9% of 100%
					try {
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						// Here an interrupt during the sleep cancels the run, unlike the
						// verification loops above, which ignore it.
						cancel(true);
					}
					// A cancel request on listener.console ends the registration.
					if (listener.console.isCancelRequested()) {
						cancel(true);
					}
					if (isCancelled()) {
						//kill SwingWorker task
						task.removePropertyChangeListener(task);
						task.cancel(true);
						task = null;
					}
				}
				if (isCancelled()) return null;
				//get returned result from task
				Object [] referenceDescriptors = null;
				try {
					// The descriptor array is passed unchanged to every 2-view task. Any failure
					// of get() marks this worker cancelled, and the check after the listener is
					// removed returns null.
					referenceDescriptors = (Object[])task.get();
					ConsoleWindow.writeLine("4) REGISTER: created pattern recognition descriptors of the reference frame");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: created pattern recognition descriptors of the reference frame", null, 0, 0);
				} catch (InterruptedException e) {
					//Task interrupted
					ConsoleWindow.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was interrrupted");
					cancel(true);
				} catch (ExecutionException e) {
					ConsoleWindow.writeLine("4) REGISTER: creation of reference pattern recognition descriptors encountered an execution exception");
					ErrorReporter.report(e, "RegistrationTask");
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
					ConsoleWindow.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was cancelled");
				}
				task.removePropertyChangeListener(task);
				//kill SwingWorker task
				task = null;
				if (isCancelled()) return null;
				setProgress(Math.min(10, 100));//progress 10%
				listener.console.writeLineAndGetStart("4) REGISTER: normal registration: creating 2-view registration tasks...");
				// Indexed by frame row; entries for the reference and for frames that are not
				// stackable stay null, and the collection loop below skips exactly those rows by
				// the same two tests.
				PatternRecognitionTask[] viewTasks = new PatternRecognitionTask[frameTable.length];
				int counter = 0;
				// All tasks are submitted before any result is awaited, so they run concurrently
				// in TalbeVik.workerPool. Results are then collected in row order.
				for (int i=0; i < frameTable.length; i++) { //frameTable and frameFlags have same length
					if (i != referenceIndex) {
						if (isCancelled()) return null;
						if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
							if (isCancelled()) return null;
							String registrationFileName = ((File)frameTable[i][2]).getName();
							String instrument = (String)frameTable[i][12];
							// All frames share the reference's filter name and descriptors; only
							// the frame's own star data, instrument and file name change from task
							// to task.
							viewTasks[i] = new PatternRecognitionTask(frameFlags[i], false, referenceDescriptors, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, filterName, instrument, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, registrationFileName);
							counter++;
							//submit swingworker task for execution
							TalbeVik.workerPool.submit(viewTasks[i]);
						}
					}
				}
				// counter only feeds the log lines; completion is counted separately in viewPair.
				int viewPairs = counter;
				ConsoleWindow.writeLine("4) REGISTER: " + viewPairs + " 2-View registration tasks are created");
				listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: " + viewPairs + " 2-View registration tasks are created", null, 0, 0);
				listener.console.writeLineAndGetStart("4) REGISTER: normal registration: calculating 2-view registration tasks...");
				int viewPair = 0;
				// Rows are collected in order, so a slow task for an early row holds up the
				// collection of later rows whose tasks may already be done.
				for (int i=0; i < frameTable.length; i++) { //frameTable and frameFlags have same length
					if (isCancelled()) {
						for (int j=0;j<viewTasks.length; j++) {
							if (viewTasks[j]!=null) {
								viewTasks[j].cancel(true);
								viewTasks[j]=null;
							}
						}
						viewTasks = null;
						return null;
					}
					if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
						if (isCancelled()) {
							for (int j=0;j<viewTasks.length; j++) {
								if (viewTasks[j]!=null) {
									viewTasks[j].cancel(true);
									viewTasks[j]=null;
								}
							}
							viewTasks = null;
							return null;
						}
						if (i != referenceIndex) {
							while (viewTasks[i].isDone() == false) {
								// Each of n frames owns a 45/n share of the 10 to 55 percent
								// range, filled in by its task progress. With n = 10, row i = 4
								// and task progress 50: 50 * 0.1 * 0.45 + 4 * 4.5 + 10 = 30.25,
								// shown as 30.
								setProgress(Math.min((int)(viewTasks[i].getProgress() * (1.0/frameTable.length) * 0.45 + i * 45.0/frameTable.length + 10.0),100));//progress 10-55% of 100%
								try {
									Thread.sleep(50);
								} catch (InterruptedException ignore) {
									cancel(true);
								}
								if (listener.console.isCancelRequested()) {
									cancel(true);
								}
								if (isCancelled()) {
									//kill SwingWorker tasks
									for (int j=0;j<viewTasks.length; j++) {
										if (viewTasks[j]!=null) {
											viewTasks[j].cancel(true);
											viewTasks[j]=null;
										}
									}
									viewTasks = null;
								}
							}
							if (isCancelled()) {
								for (int j=0;j<viewTasks.length; j++) {
									if (viewTasks[j]!=null) {
										viewTasks[j].cancel(true);
										viewTasks[j]=null;
									}
								}
								viewTasks = null;
								return null;
							}
							//get received twoView descriptors
							try {
								// A successful task replaces the whole record array of this row;
								// later steps write slots up to 15 into it, so the returned array
								// must hold at least 16 entries.
								framePairs[i][0] = (Object[])viewTasks[i].get();
								ConsoleWindow.writeLine("4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received");
								listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received", null, 0, 0);
							} catch (InterruptedException e) {
								//Task interrupted
								ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " was interrupted");
								listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " was interrupted", null, 0, 0);
								// Failed rows get the common unregistered marker: "-" for both
								// star sets, the status text, an empty File, flag false and "N/A"
								// as display text; slot 3 gets the real file right after this
								// block.
								framePairs[i][0][0] = "-";
								framePairs[i][0][1] = "-";
								framePairs[i][0][2] = "notRegisteredString";
								framePairs[i][0][3] = new File("");
								framePairs[i][0][4] = false;
								framePairs[i][0][5] = "N/A";
							} catch (ExecutionException e) {
								ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " encountered an execution exception");
								listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " encountered an execution exception", null, 0, 0);
								ErrorReporter.report(e, "RegistrationTask");
								framePairs[i][0][0] = "-";
								framePairs[i][0][1] = "-";
								framePairs[i][0][2] = "notRegisteredString";
								framePairs[i][0][3] = new File("");
								framePairs[i][0][4] = false;
								framePairs[i][0][5] = "N/A";
							} catch (CancellationException e) {
								ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " was cancelled");
								listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " was cancelled", null, 0, 0);
								framePairs[i][0][0] = "-";
								framePairs[i][0][1] = "-";
								framePairs[i][0][2] = "notRegisteredString";
								framePairs[i][0][3] = new File("");
								framePairs[i][0][4] = false;
								framePairs[i][0][5] = "N/A";
							}
							// Dropping the finished task lets the clean-up loops below skip it.
							viewTasks[i] = null;
							if (isCancelled()) {
								for (int j=0;j<viewTasks.length; j++) {
									if (viewTasks[j]!=null) {
										viewTasks[j].cancel(true);
										viewTasks[j]=null;
									}
								}
								viewTasks = null;
								return null;
							}
							viewPair++;
							ConsoleWindow.writeLine("4) REGISTER: completed " + viewPair + " of " + viewPairs + "  2-View registration tasks ");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: completed " + viewPair + " of " + viewPairs + "  2-View registration tasks ", null, 0, 0);
						}
					} else {
						if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) {//if light frame
							ConsoleWindow.writeLine("4) REGISTER: frame " + ((File)frameTable[i][2]).getName() + " of type " + (String)frameTable[i][1] + " can't be registered");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: frame " + ((File)frameTable[i][2]).getName() + " of type " + (String)frameTable[i][1] + " can't be registered", null, 0, 0);
						}
						// Rows that are not stackable get the same marker; only light frames among
						// them are reported as not registrable.
						framePairs[i][0][0] = "-";
						framePairs[i][0][1] = "-";
						framePairs[i][0][2] = "notRegisteredString";
						framePairs[i][0][3] = new File("");
						framePairs[i][0][4] = false;
						framePairs[i][0][5] = "N/A";
					}
					// Every row, registered or not, ends with its own file in slot 3, which
					// replaces any empty-File placeholder.
					framePairs[i][0][3] = frameTable[i][2];
					if (isCancelled()) {
						for (int j=0;j<viewTasks.length; j++) {
							if (viewTasks[j]!=null) {
								viewTasks[j].cancel(true);
								viewTasks[j]=null;
							}
						}
						viewTasks = null;
						return null;
					}
				}
				//make sure all View Tasks are cleared and memory is freed
				for (int j=0;j<viewTasks.length; j++)
					if (viewTasks[j]!=null) {
						// Any task still referenced is cancelled before the array is dropped.
						viewTasks[j].cancel(true);
						viewTasks[j]=null;
					}
				viewTasks = null;
				ConsoleWindow.writeLine("4) REGISTER: normal registration: received all 2-view registration results...");
				if (isCancelled()) return null;
				setProgress(Math.min(55, 100));//progress 55%
				//collect all index pairs for which registration was successful
				listener.console.writeLineAndGetStart("4) REGISTER: normal registration: collecting 2-view registration results...");
				listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: normal registration: collecting 2-view registration results...", null, 0, 0);
				// One row per frame, {reference row, frame row, correspondence count}. The
				// reference points to itself with count 0; frames that failed or are not stackable
				// keep all zeros.
				int[][] frameIndexPairs = new int[frameTable.length][3]; //reference index (column 0), registered frame index (column 1), correspondences (column 2)
				for (int s=0;s< frameTable.length;s++) {
					if (s==referenceIndex) {
						frameIndexPairs[s][0]=s;
						frameIndexPairs[s][1]=s;
						frameIndexPairs[s][2]=0;
						framePairs[s][0][15] = frameTable[referenceIndex][2];
						framePairsA[s][s]=framePairs[s];
					} else {
						if (isCancelled()) return null;
						if ((boolean)frameFlags[s][6] == true) {	//if stackable, process files only
							if ((boolean)framePairs[s][0][4] == true) { //if registration successful
								frameIndexPairs[s][0]=referenceIndex;
								frameIndexPairs[s][1]=s;
								// The correspondence count is the number of matched star rows in
								// the record's source set.
								frameIndexPairs[s][2]=((double[][])framePairs[s][0][0]).length;
								framePairs[s][0][15] = frameTable[referenceIndex][2];
								// This assigns the frame's record array itself, so
								// framePairsA[referenceIndex][s] and framePairs[s] refer to the
								// same object and later writes through framePairs[s][0] show up in
								// the pair matrix too.
								framePairsA[referenceIndex][s]=framePairs[s];
							} else {
								//registration was unsuccessful
								framePairsA[referenceIndex][s][0] = new Object[framePairs[0][0].length];
								framePairsA[referenceIndex][s][0][0] = "-";
								framePairsA[referenceIndex][s][0][1] = "-";
								framePairsA[referenceIndex][s][0][2] = "notRegisteredString";
								framePairsA[referenceIndex][s][0][3] = new File("");
								framePairsA[referenceIndex][s][0][4] = false;
								framePairsA[referenceIndex][s][0][5] = "N/A";
							}
						} else {
							// Rows that are not stackable get the same marker in the reference's
							// row of the pair matrix.
							framePairsA[referenceIndex][s][0] = new Object[framePairs[0][0].length];
							framePairsA[referenceIndex][s][0][0] = "-";
							framePairsA[referenceIndex][s][0][1] = "-";
							framePairsA[referenceIndex][s][0][2] = "notRegisteredString";
							framePairsA[referenceIndex][s][0][3] = new File("");
							framePairsA[referenceIndex][s][0][4] = false;
							framePairsA[referenceIndex][s][0][5] = "N/A";
						}
					}
				}
				if (isCancelled()) return null;
				setProgress(Math.min(57, 100));//progress 57%
				// Chooses the distortion source for the models: a multiple-view solution when
				// distortionCorrection is set, the fixed listener parameters for every frame when
				// only simpleDistortion is set, otherwise null for every frame.
				if (listener.distortionCorrection == true) {
					//compute multi-view corrections
					double[][][] initialHomographies = new double[frameTable.length][][];
					double[][][] initialCameraMatrices = new double[frameTable.length][][];
					double[][][] initialRotations = new double[frameTable.length][][];
					double[][] initialDistortion = new double[frameTable.length][];
					ConsoleWindow.writeLine("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: normal registration: calculating multiple view dynamic distortion correction", null, 0, 0);
					listener.console.writeLineAndGetStart("4) REGISTER: normal registration: calculating multiple view dynamic distortion correction");
					// The four initial arrays are allocated empty and passed along. The result is
					// read as [0] per-frame camera matrices and [1] per-frame distortion
					// parameters.
					MultipleViewDistortionAndCalibrationTask distortionTask = new MultipleViewDistortionAndCalibrationTask(listener.projectionSettings, frameIndexPairs, frameTable, frameFlags, framePairsA, referenceIndex, listener.distortionTerms, listener.calibrationTerms, listener.registrationMode, initialHomographies, listener.mosaicScale, initialCameraMatrices, initialRotations, initialDistortion);
					ExecutorHub.mainPool.submit(distortionTask);
					//wait for completion
					while (distortionTask.isDone() == false) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ignore) {}
						if (listener.console.isCancelRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							//kill SwingWorker task
							distortionTask.cancel(true);
						}
					}
					Object [] results = null;
					try {
						//get task results
						results = (Object[])distortionTask.get();
						ConsoleWindow.writeLine("4) REGISTER: received Multiple View, dynamic distortion correction, results");
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: received Multiple View, dynamic distortion correction, results", null, 0, 0);
					} catch (InterruptedException e) {
						//Task interrupted
						ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
						cancel(true);
					} catch (ExecutionException e) {
						ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
						ErrorReporter.report(e, "MultipleViewDistortionAndCalibrationTask");
						cancel(true);
					} catch (CancellationException e) {
						ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
						cancel(true);
					}
					distortionTask = null;//frees memory
					// A null result is treated like a failure and cancels the run before results
					// is indexed.
					if (results == null) {
						cancel(true);
					}
					if (isCancelled()) return null;
					distortionParamsA = (double[][])results[1];
					cameraMatrixA = (double[][][])results[0];
				} else if (listener.simpleDistortion) {
					// Every frame shares the same listener arrays, so the parameters are identical
					// across frames.
					for (int i=0;i<frameTable.length;i++) {
						distortionParamsA[i] = listener.distortionParams;
						cameraMatrixA[i] = listener.distortionMatrix;
					}
				} else {
					for (int i=0;i<frameTable.length;i++) {
						distortionParamsA[i] = null;
						cameraMatrixA[i] = null;
					}
				}
				if (isCancelled()) return null;
				setProgress(Math.min(75, 100));//progress 75%
				// For each stackable registered frame two 15-slot model arrays are built: the one
				// in slot 8 maps the frame onto the reference, the one in slot 9 maps back. In
				// each, index 0 names the model, 1 and 2 hold the reference size, 3 the distortion
				// parameters and 4 the 3x3 matrix.
				if (listener.modelType.equals(TalbeVik.modelTypes[0])) {
					//projective model
					listener.console.writeLineAndGetStart("4) REGISTER: normal registration: calculating final projective registration model parameters...");
					for (int i=0;i < frameTable.length;i++) {
						// Both flags are read from boxed values, so every row must carry a Boolean
						// in frameFlags column 6 and in record slot 4 by now.
						if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) { //if stackable and registered
							ConsoleWindow.writeLine("4) REGISTER: calculating final projective registration model parameters of frame "+ ((File)frameTable[i][2]).getName());
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating final projective registration model parameters of frame "+ ((File)frameTable[i][2]).getName(), null, 0, 0);
							if (i==referenceIndex) {
								if (listener.distortionCorrection | listener.simpleDistortion) {
									if (isCancelled()) return null;
									Object[] alignmentModelParams1 = new Object[15];
									Object[] alignmentModelParams2 = new Object[15];
									// The model name follows the length of the reference's
									// distortion array: 20 values select the radial name and 32
									// the radial-tangential name; any other length leaves slot 0
									// unset.
									if (distortionParamsA[referenceIndex].length == 20) {
										alignmentModelParams1[0]="projective radialUndistortion undistortionTransformation";
									} else if (distortionParamsA[referenceIndex].length == 32) {
										alignmentModelParams1[0]="projective radialTangentialUndistortion undistortionTransformation";
									}
									alignmentModelParams1[1]=width;
									alignmentModelParams1[2]=height;
									alignmentModelParams1[3]=distortionParamsA[referenceIndex];
									alignmentModelParams1[4]=identity;//transformationMatrix
									if (distortionParamsA[referenceIndex].length == 20) {
										alignmentModelParams2[0]="projective radialUndistortion undistortionTransformation";
									} else if (distortionParamsA[referenceIndex].length == 32) {
										alignmentModelParams2[0]="projective radialTangentialUndistortion undistortionTransformation";
									}
									alignmentModelParams2[1]=width;
									alignmentModelParams2[2]=height;
									alignmentModelParams2[3]=distortionParamsA[referenceIndex];
									alignmentModelParams2[4]=identity;//transformationMatrix
									// The reference keeps the identity matrix in both directions,
									// shows "ref" and reports a residual and a correspondence
									// count of 0.
									framePairs[i][0][8] = alignmentModelParams1;
									framePairs[i][0][9] = alignmentModelParams2;
									framePairs[i][0][5] = "ref";
									framePairs[i][0][10] = 0;
									framePairs[i][0][11] = 0;
								} else {
									if (isCancelled()) return null;
									Object[] alignmentModelParams1 = new Object[15];
									Object[] alignmentModelParams2 = new Object[15];
									// Without distortion handling the model name is plain
									// "projective" and slot 3 stays empty.
									alignmentModelParams1[0]="projective";
									alignmentModelParams1[1]=width;
									alignmentModelParams1[2]=height;
									alignmentModelParams1[4]=identity;//transformationMatrix
									alignmentModelParams2[0]="projective";
									alignmentModelParams2[1]=width;
									alignmentModelParams2[2]=height;
									alignmentModelParams2[4]=identity;//transformationMatrix
									framePairs[i][0][8] = alignmentModelParams1;
									framePairs[i][0][9] = alignmentModelParams2;
									framePairs[i][0][5] = "ref";
									framePairs[i][0][10] = 0;
									framePairs[i][0][11] = 0;
								}
							} else if (listener.distortionCorrection | listener.simpleDistortion) {
								if (isCancelled()) return null;
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams1[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams1[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								alignmentModelParams1[3]=distortionParamsA[i];
								//undistort both star sets before the homography is calculated
								double[][] sourceStarPairsC = new double[((double[][])framePairs[i][0][0]).length][2];
								// Both star sets are undistorted first, the frame's with its own
								// parameters and the reference's with the reference's, so the
								// homography relates undistorted positions.
								Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], sourceStarPairsC);
								double[][] targetStarPairsC = new double[((double[][])framePairs[i][0][1]).length][2];
								Undistortion.apply(distortionParamsA[referenceIndex], (double[][])framePairs[i][0][1], targetStarPairsC);
								double[][] base = Homography.estimate(sourceStarPairsC, targetStarPairsC);
								alignmentModelParams1[4]=base;//transformationMatrix
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams2[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams2[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								double[][] transformedSource = new double[sourceStarPairsC.length][2];
								Homography.apply(base, sourceStarPairsC, transformedSource);
								// The residual is the RMS distance between the mapped frame stars
								// and the reference stars after the fit.
								double avgResidualRMS = TransformationsJAMA.rms(transformedSource, targetStarPairsC);
								// The inverse model is fitted again from the mapped positions back
								// to the undistorted source positions instead of inverting base.
								alignmentModelParams2[4]=Homography.estimate(transformedSource, sourceStarPairsC);//inverse transformationMatrix
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								// Display text is the residual formatted with
								// TalbeVik.format, then " - " and the number of matched
								// stars.
								framePairs[i][0][5] = TalbeVik.format.format(avgResidualRMS) + " - " + targetStarPairsC.length;
								framePairs[i][0][10] = avgResidualRMS;
								framePairs[i][0][11] = targetStarPairsC.length;
							} else {
								if (isCancelled()) return null;
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								alignmentModelParams1[0]="projective";
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								// Without distortion handling the homography is fitted on the raw
								// matched positions, and the inverse is again fitted from the
								// mapped points back to the source points.
								double[][] base = Homography.estimate((double[][])framePairs[i][0][0], (double[][])framePairs[i][0][1]);
								alignmentModelParams1[4]=base;//transformationMatrix
								alignmentModelParams2[0]="projective";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								double[][] newSourceStarPairsC = new double[((double[][])framePairs[i][0][0]).length][2];
								Homography.apply(base, (double[][])framePairs[i][0][0], newSourceStarPairsC);
								int correspondences = newSourceStarPairsC.length;
								double avgResidualRMS = TransformationsJAMA.rms(newSourceStarPairsC, (double[][])framePairs[i][0][1]);
								alignmentModelParams2[4]=Homography.estimate(newSourceStarPairsC, (double[][])framePairs[i][0][0]);//inverse transformationMatrix
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = TalbeVik.format.format(avgResidualRMS) + " - " + correspondences;
								framePairs[i][0][10] = avgResidualRMS;
								framePairs[i][0][11] = correspondences;
							}
						}
						if (isCancelled()) return null;
						setProgress(Math.min((int)(75.0 + 20.0*((i+1.0)/frameTable.length)),100));//progress 75-95% of 100%
					}
				} else if (listener.modelType.equals(TalbeVik.modelTypes[1])) {
					//full calibrated model
					listener.console.writeLineAndGetStart("4) REGISTER: normal registration: calculating final calibrated projective registration model parameters...");
					// In the calibrated model the matrix comes from camera matrices and a
					// rotation, targetCamera * rotation * inverse(sourceCamera), the mapping that
					// a pure camera rotation induces between two images.
					for (int i=0;i < frameTable.length;i++) {
						if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) { //if stackable and registered
							ConsoleWindow.writeLine("4) REGISTER: calculating final calibrated projective registration model parameters of frame "+ ((File)frameTable[i][2]).getName());
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating final calibrated projective registration model parameters of frame "+ ((File)frameTable[i][2]).getName(), null, 0, 0);
							// For the reference, frame and target camera are the same matrix and
							// the rotation is identity, so the product reduces to the identity up
							// to rounding.
							if (i==referenceIndex) {
								if (listener.distortionCorrection | listener.simpleDistortion) {
									if (isCancelled()) return null;
									Object[] alignmentModelParams1 = new Object[15];
									Object[] alignmentModelParams2 = new Object[15];
									alignmentModelParams1[0]="calibratedProjective radialUndistortion undistortionTransformation";
									alignmentModelParams1[1]=width;
									alignmentModelParams1[2]=height;
									alignmentModelParams1[3]=distortionParamsA[referenceIndex];
									//rotation of the reference frame is the identity matrix
									double[][] rotation = GenericMatrix.identity(3);
									double[][] targetCamera = cameraMatrixA[referenceIndex];
									double[][] sourceCamera = cameraMatrixA[referenceIndex];
									double[][] inverseSourceCamera = GenericMatrix.inverse(sourceCamera);
									double[][] inverseTargetCamera = GenericMatrix.inverse(targetCamera);
									// A camera matrix without an inverse marks the frame as not
									// registered and moves to the next row; continue also skips
									// this row's progress update at the end of the loop body.
									if (inverseSourceCamera==null || inverseTargetCamera == null) { //inverse matrices undefined
										framePairs[i][0][0] = "-";
										framePairs[i][0][1] = "-";
										framePairs[i][0][2] = "notRegisteredString";
										framePairs[i][0][3] = new File("");
										framePairs[i][0][4] = false;
										framePairs[i][0][5] = "N/A";
										continue;
									}
									double[][] matrix = GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(rotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
									alignmentModelParams1[4]=matrix;//transformationMatrix
									//projection scale from the average focal length
									double[][] camera = cameraMatrixA[referenceIndex];
									// Scale from the mean focal length f = sqrt((fx^2 + fy^2) /
									// 2): the angle of one pixel is atan(1 / f) converted to
									// degrees, and the scale is its reciprocal. With fx = fy =
									// 1000, atan(0.001) is about 0.0573 degrees, giving about
									// 17.45.
									double registrationProjectionScale = 1.0 / (Math.atan(1.0/Math.sqrt((camera[0][0]*camera[0][0]+camera[1][1]*camera[1][1])/2.0))/(2*Math.PI) * 360.0);
									alignmentModelParams1[8]=sourceCamera;
									alignmentModelParams1[9]=inverseSourceCamera;
									alignmentModelParams1[10]=rotation;
									alignmentModelParams1[11]=targetCamera;
									alignmentModelParams1[12]=registrationProjectionScale;
									alignmentModelParams1[13]=inverseTargetCamera;
									alignmentModelParams2[0]="calibratedProjective radialUndistortion undistortionTransformation";
									alignmentModelParams2[1]=width;
									alignmentModelParams2[2]=height;
									alignmentModelParams2[3]=distortionParamsA[referenceIndex];
									alignmentModelParams2[4]=matrix;
									alignmentModelParams2[8]=sourceCamera;
									alignmentModelParams2[9]=inverseSourceCamera;
									alignmentModelParams2[10]=rotation;
									alignmentModelParams2[11]=targetCamera;
									alignmentModelParams2[12]=registrationProjectionScale;
									alignmentModelParams2[13]=inverseTargetCamera;
									framePairs[i][0][8] = alignmentModelParams1;
									framePairs[i][0][9] = alignmentModelParams2;
									framePairs[i][0][5] = "ref";
									framePairs[i][0][10] = 0;
									framePairs[i][0][11] = 0;
								}
							} else if (listener.distortionCorrection | listener.simpleDistortion) {
								// Each frame's rotation comes from two stages on
								// ExecutorHub.alignmentPool: an estimate from the undistorted star
								// pairs and both cameras, then a refinement started from that
								// estimate. RotationMath.fromEulerAngles turns the refined values
								// into a matrix.
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								alignmentModelParams1[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								alignmentModelParams1[3]=distortionParamsA[i];
								double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
								Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], source);
								double[][] target = new double[((double[][])framePairs[i][0][1]).length][2];
								Undistortion.apply(distortionParamsA[referenceIndex], (double[][])framePairs[i][0][1], target);
								//estimate the rotation between both views
								double[] rotationEstimate = null;
								// The estimate worker takes the frame stars as source and the
								// reference stars as target, with the cameras in the same order.
								RotationAlignmentEstimateWorker estimateWorker = new RotationAlignmentEstimateWorker(source, target, cameraMatrixA[i], cameraMatrixA[referenceIndex]);
								ExecutorHub.alignmentPool.submit(estimateWorker);
								while (!estimateWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException ignore) {}
									if (listener.console.isCancelRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										estimateWorker.cancel(true);
										return null;
									}
								}
								try {
									rotationEstimate = (double[])estimateWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								estimateWorker = null;
								//refine the rotation
								double[] rotationParams = null;
								// The refinement also receives the reference size, and starts from
								// rotationEstimate.
								RotationAlignmentWorker alignmentWorker = new RotationAlignmentWorker(source, target, width, height, cameraMatrixA[i], cameraMatrixA[referenceIndex], rotationEstimate);
								ExecutorHub.alignmentPool.submit(alignmentWorker);
								while (!alignmentWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException ignore) {}
									if (listener.console.isCancelRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										alignmentWorker.cancel(true);
										return null;
									}
								}
								try {
									rotationParams = (double[])alignmentWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentWorker");
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								alignmentWorker = null;
								double[] inverseRotationEstimate = null;
								// The forward matrix uses the frame's camera as source and the
								// reference camera as target, in the same product as for the
								// reference frame.
								double[][] rotation = RotationMath.fromEulerAngles(rotationParams);
								double[][] targetCamera = cameraMatrixA[referenceIndex];
								double[][] sourceCamera = cameraMatrixA[i];
								double[][] inverseSourceCamera = GenericMatrix.inverse(sourceCamera);
								double[][] inverseTargetCamera = GenericMatrix.inverse(targetCamera);
								if (inverseSourceCamera == null || inverseTargetCamera == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams1[4] = GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(rotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
								double[][] camera = cameraMatrixA[referenceIndex];
								double registrationProjectionScale = 1.0 / (Math.atan(1.0/Math.sqrt((camera[0][0]*camera[0][0]+camera[1][1]*camera[1][1])/2.0))/(2*Math.PI) * 360.0);
								alignmentModelParams1[8]=sourceCamera;
								alignmentModelParams1[9]=inverseSourceCamera;
								alignmentModelParams1[10]=rotation;
								alignmentModelParams1[11]=targetCamera;
								alignmentModelParams1[12]=registrationProjectionScale;
								alignmentModelParams1[13]=inverseTargetCamera;
								alignmentModelParams2[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								double[][] projectedSource = new double[source.length][2];
								double[] projectionOut1 = new double[3];
								double[] projectionOut2 = new double[3];
								// The undistorted frame stars are projected with the fitted
								// rotation and cameras, and the RMS against the reference stars
								// becomes the residual shown for the frame.
								ProjectionTransforms.projectPoints(inverseSourceCamera, rotation, targetCamera, registrationProjectionScale, source, projectedSource, TalbeVik.calibratedProjectionOption, projectionOut1, projectionOut2);
								double avgResidualRMS = TransformationsJAMA.rms(projectedSource, target);
								//inverse direction: estimate rotation from projected source back to source
								RotationAlignmentEstimateWorker inverseEstimateWorker = new RotationAlignmentEstimateWorker(projectedSource, source, cameraMatrixA[referenceIndex], cameraMatrixA[i]);
								// The inverse model gets its own rotation, estimated and refined
								// from the projected points back to the frame's stars with the
								// cameras swapped, instead of transposing the forward rotation.
								ExecutorHub.alignmentPool.submit(inverseEstimateWorker);
								while (!inverseEstimateWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException ignore) {}
									if (listener.console.isCancelRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										inverseEstimateWorker.cancel(true);
										return null;
									}
								}
								try {
									inverseRotationEstimate = (double[])inverseEstimateWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								inverseEstimateWorker = null;
								RotationAlignmentWorker inverseAlignmentWorker = new RotationAlignmentWorker(projectedSource, source, width, height, cameraMatrixA[referenceIndex], cameraMatrixA[i], inverseRotationEstimate);
								ExecutorHub.alignmentPool.submit(inverseAlignmentWorker);
								while (!inverseAlignmentWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException ignore) {}
									if (listener.console.isCancelRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										inverseAlignmentWorker.cancel(true);
										return null;
									}
								}
								try {
									rotationParams = (double[])inverseAlignmentWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentWorker");
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								inverseAlignmentWorker = null;
								double[][] inverseRotation = RotationMath.fromEulerAngles(rotationParams);
								// The reference camera must be invertible again here, because the
								// inverse product below is built from it.
								double[][] inverseReference = GenericMatrix.inverse(cameraMatrixA[referenceIndex]);
								if (inverseReference == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								// The inverse matrix is frameCamera * inverseRotation *
								// inverse(referenceCamera), the forward formula with the roles
								// swapped.
								alignmentModelParams2[4] = GenericMatrix.multiply(cameraMatrixA[i], GenericMatrix.multiply(inverseRotation, inverseReference, null, false, false, false), null, false, false, false);
								double[][] inverseSource2 = GenericMatrix.inverse(cameraMatrixA[i]);
								double[][] inverseTarget2 = GenericMatrix.inverse(cameraMatrixA[referenceIndex]);
								if (inverseSource2 == null || inverseTarget2 == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams2[8]=cameraMatrixA[i];
								alignmentModelParams2[9]=inverseSource2;
								alignmentModelParams2[10]=inverseRotation;
								alignmentModelParams2[11]=cameraMatrixA[referenceIndex];
								alignmentModelParams2[12]=registrationProjectionScale;
								alignmentModelParams2[13]=inverseTarget2;
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = TalbeVik.format.format(avgResidualRMS) + " - " + target.length;
								framePairs[i][0][10] = avgResidualRMS;
								framePairs[i][0][11] = target.length;
							}
						}
						if (isCancelled()) return null;
						setProgress(Math.min((int)(75.0 + 20.0*((i+1.0)/frameTable.length)),100));//progress 75-95% of 100%
					}
				}
				//count registered frames of this reference frame
				int registeredCount = 0;
				// allRegistered turns false on any stackable frame whose flag is false;
				// registeredCount counts the others.
				for (int i=0;i < frameTable.length;i++) {
					if ((boolean)frameFlags[i][6] == true) {
						if (!(boolean)framePairs[i][0][4]) {
							allRegistered = false;
						} else {
							registeredCount++;
						}
					}
				}
				// The test is strict, so among passes with equal counts the earliest is kept.
				if (registeredCount > maxRegistered) {
					//store the best result so far
					maxRegistered = registeredCount;
					bestReferenceIndex = referenceIndex;
					// The final result of normal mode is taken from this stored value after the
					// loop, not from the last pass's framePairs.
					bestFramePairs = GenericMatrix.copyFramePairs(framePairs);
				}
				// Chooses the next reference from the setups still listed, using the same size,
				// channel and score rules as the first choice; when no setup or no frame
				// qualifies, newReferenceFound ends the loop.
				if (allRegistered == false) {
					//try to register all frames by trying a new reference frame
					if (ExecutorHub.instruments!=null) { //instrument names available
						if (instrumentPixelCount.size()>0) {
							newReferenceFound = true;
							String bestInstrument = null;
							String bestChannels = null;
							long maxPixelCount = 0;
							for (int i=0; i<instrumentPixelCount.size();i++) {
								Object [] ipc = instrumentPixelCount.get(i);
								long pixelCount = (long)ipc[2];
								if (pixelCount > maxPixelCount) {
									bestInstrument = (String)ipc[0];
									bestChannels = (String)ipc[1];
									maxPixelCount = pixelCount;
								}
							}
							ArrayList<String> channels = new ArrayList<>();
							ArrayList<String> channelInstruments = new ArrayList<>();
							for (int i=0; i<instrumentPixelCount.size();i++) {
								Object [] ipc = instrumentPixelCount.get(i);
								if (((Long)ipc[2]).longValue() == maxPixelCount) {
									channels.add((String)ipc[1]);
									channelInstruments.add((String)ipc[0]);
								}
							}
							//find one with luminance
							boolean channelFound = false;
							for (int i=0; i<channels.size(); i++) {
								String channel = channels.get(i);
								if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[0].toLowerCase()) || channel.toLowerCase().contains("lum") || channel.trim().toLowerCase().equals("l")) {
									bestChannels = channel;
									bestInstrument = channelInstruments.get(i);
									channelFound = true;
									break; //luminance found
								}
							}
							if (channelFound == false) {
								//find one with green
								for (int i=0; i<channels.size(); i++) {
									String channel = channels.get(i);
									if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[2].toLowerCase()) || channel.toLowerCase().contains("gr") || channel.trim().toLowerCase().equals("g")) {
										bestChannels = channel;
										bestInstrument = channelInstruments.get(i);
										channelFound = true;
										break; //green found
									}
								}
							}
							if (channelFound == false) {
								//find one with h-alpha
								for (int i=0; i<channels.size(); i++) {
									String channel = channels.get(i);
									if (channel.toLowerCase().contains(ExecutorHub.channelKeywords[4].toLowerCase())
											|| channel.toLowerCase().contains("h-alpha") || channel.toLowerCase().contains("h a")
											|| channel.toLowerCase().contains("h-a") || channel.toLowerCase()
											.contains("hydrogen-alfa") | channel.toLowerCase().contains("hydrogen-a")
											| channel.toLowerCase().contains("hydrogen alpha")
											| channel.toLowerCase().contains("hydrogen alfa")
											| channel.toLowerCase().contains("hydrogen a")) {
										bestChannels = channel;
										bestInstrument = channelInstruments.get(i);
										break; //h-alpha found
									}
								}
							}
							channels = null;
							if (bestInstrument!=null && bestChannels != null) {
								// Scoring repeats the first selection, so the highest positive
								// score among light frames of the chosen setup wins and 999999
								// means none.
								float score = -1;
								float maxScore = 0;
								int index = 999999;
								for (int i=0;i<frameTable.length; i++) {
									if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) { //light frames only
										if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
											String instrument = (String)frameTable[i][12];
											String key = ((File)frameTable[i][2]).toString(); //file
											int[] dim = (int[])frameTable[i][14]; //dimension
											long pixelCount = (long)dim[0] * dim[1];
											String channelsString = "";
											for (int j=0; j < channelTable.length; j++) {
												if (key.equals(((File)channelTable[j][0]).toString()) && channelTable[j][1] != null) { //file match
													String[] aChannels = (String[])channelTable[j][1];
													for (int k=0; k<aChannels.length;k++)
														channelsString+=" " + aChannels[k];
												}
											}
											if (instrument.equals(bestInstrument) && pixelCount == maxPixelCount && channelsString.equals(bestChannels)) {
												score = (float)frameFlags[i][1];
											} else {
												score = -1;
											}
										}
										else score = -1;
									}
									if (score > maxScore) {
										maxScore = score;
										index = i;
									}
								}
								if (index != 999999) {
									//set the new reference frame
									referenceIndex = index;
									ExecutorHub.referenceFile = (File)frameTable[referenceIndex][2];
									String s = "4) REGISTER: setting a new reference frame: from instrument "+ bestInstrument + System.lineSeparator()
									+ "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(maxPixelCount/1000000.0) + " megapixels" +
									System.lineSeparator() + "4) REGISTER: setting a new reference frame: from channel "+ bestChannels + System.lineSeparator() +
									"4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File)frameTable[referenceIndex][2]).getName();
									ConsoleWindow.writeLine(s);
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, s, null, 0, 0);
									s=null;
								} else newReferenceFound = false;
							} else newReferenceFound = false;
						} else {
							//no candidates left, use the best result
							newReferenceFound = false;
						}
					} else {
						//instrument names not available
						if (instrumentPixelCount.size()>0) {
							// Without instrument names the next reference is chosen by pixel count
							// and score only, as in the first selection.
							newReferenceFound = true;
							String bestInstrument = null;
							long maxPixelCount = 0;
							for (int i=0; i<instrumentPixelCount.size();i++) {
								Object [] ipc = instrumentPixelCount.get(i);
								long pixelCount = (long)ipc[1];
								if (pixelCount > maxPixelCount) {
									bestInstrument = (String)ipc[0];
									maxPixelCount = pixelCount;
								}
							}
							if (bestInstrument!=null) {
								float score = -1;
								float maxScore = 0;
								int index = 999999;
								for (int i=0;i<frameTable.length; i++) {
									if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) { //light frames only
										if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
											String instrument = (String)frameTable[i][12];
											int[] dim = (int[])frameTable[i][14]; //dimension
											long pixelCount = (long)dim[0] * dim[1];
											if (instrument.equals(bestInstrument) && pixelCount == maxPixelCount) {
												score = (float)frameFlags[i][1];
											} else {
												score = -1;
											}
										}
										else score = -1;
									}
									if (score > maxScore) {
										maxScore = score;
										index = i;
									}
								}
								if (index != 999999) {
									//set the new reference frame
									referenceIndex = index;
									ExecutorHub.referenceFile = (File)frameTable[referenceIndex][2];
									String s = "4) REGISTER: setting a new reference frame: from instrument "+ bestInstrument + System.lineSeparator()
									+ "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(maxPixelCount/1000000.0) + " megapixels" +
									System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File)frameTable[referenceIndex][2]).getName();
									ConsoleWindow.writeLine(s);
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, s, null, 0, 0);
									s=null;
								} else newReferenceFound = false;
							} else newReferenceFound = false;
						} else {
							//no candidates left, use the best result
							newReferenceFound = false;
						}
					}
				} else newReferenceFound = false;//all frames successfully registered
			} //end of while setting new reference loop
			// The best pass's records stand, with its reference and size, whichever pass ended the loop.
			framePairs = GenericMatrix.copyFramePairs(bestFramePairs);
			// Only width, height and ExecutorHub.referenceFile are read after this branch, so
			// these three lines tie the output to the best pass's reference.
			ExecutorHub.referenceFile = (File)frameTable[bestReferenceIndex][2];
			width = (int)frameFlags[bestReferenceIndex][4];
			height = (int)frameFlags[bestReferenceIndex][5];
		} else if (listener.registrationMode.equals(TalbeVik.registrationModes[1])) { //mosaic mode
			// Mosaic mode registers frames to the reference and then to each other, grows a tree
			// of best-matching pairs that links each reachable frame to the reference, and chains
			// transforms along each frame's path unless the multiple-view solver returns a
			// complete solution.
			framePairs = new Object[frameTable.length][1][16]; //to hold references to all frames
			Object [][][][] framePairsA = new Object[frameTable.length][frameTable.length][1][]; //to hold references to all frame pairs
			double[][] distortionParamsA = new double[frameTable.length][];
			double[][][] cameraMatrixA = new double[frameTable.length][][];
			// Filled only when the multiple-view solver reports a complete solution; otherwise
			// mosaicResidual stays -1.0 and mosaicSolved stays false.
			double[][][] mosaicHomographies = new double[frameTable.length][][];
			double[][][] mosaicRotations = new double[frameTable.length][][];
			double mosaicResidual = -1.0;
			int mosaicCorrespondences = -1;
			boolean mosaicSolved = false;
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: starting mosaic registration mode...", null, 0, 0);
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: creating reference pattern recognition descriptors...");
			ConsoleWindow.writeLine("4) REGISTER: mosaic registration mode");
			//path of every frame to the reference frame, -1 if not connected
			int[][] mosaicLevelsList = new int[frameTable.length][];
			// Each mosaicLevelsList entry is the path from a frame towards the reference: its
			// parent first, then the parent's path, ending at the reference. Example: frame A
			// attached to reference R gets {R}, frame B attached to A gets {A, R}; the reference
			// holds {R} and frames not reached hold {-1}.
			for (int i=0;i < frameTable.length;i++) {
				mosaicLevelsList[i] = new int[]{-1};
			}
			width = (int)frameFlags[referenceIndex][4];
			height = (int)frameFlags[referenceIndex][5];
			// A mosaic scale of 0 is replaced by the reference width, and the new value stays on
			// the listener after this run.
			if (listener.mosaicScale == 0.0) {
				listener.mosaicScale = width;
			}
			if (isCancelled()) return null;
			setProgress(Math.min(5, 100));//progress 5%
			float[][] starsFwhmStarColorReference = (float[][])frameFlags[referenceIndex][3];
			//use only x and y positions of stars for transformation
			float[][] referenceObject = new float[starsFwhmStarColorReference.length][2];
			for (int i=0;i<starsFwhmStarColorReference.length;i++) {
				referenceObject[i][0] = starsFwhmStarColorReference[i][1];//starX
				referenceObject[i][1] = starsFwhmStarColorReference[i][2];//starY
			}
			// The reference record goes only into the pair matrix; framePairs is filled from the
			// tree further below.
			framePairsA[referenceIndex][referenceIndex][0] = new Object [framePairs[0][0].length];
			framePairsA[referenceIndex][referenceIndex][0][0] = referenceObject;
			framePairsA[referenceIndex][referenceIndex][0][1] = referenceObject;
			framePairsA[referenceIndex][referenceIndex][0][2] = "referenceFrameString";
			framePairsA[referenceIndex][referenceIndex][0][3] = frameTable[referenceIndex][2];
			framePairsA[referenceIndex][referenceIndex][0][4] = true;
			framePairsA[referenceIndex][referenceIndex][0][5] = "ref";
			starsFwhmStarColorReference = null;
			referenceObject = null;
			// Giving the reference itself as its path marks it as attached, so the tree growth
			// below starts from it.
			mosaicLevelsList[referenceIndex] = new int[1];
			mosaicLevelsList[referenceIndex][0] = referenceIndex;
			String filterName = (String)frameTable[referenceIndex][12];
			String referenceName = ((File)frameTable[referenceIndex][2]).getName();
			PatternRecognitionTask task = new PatternRecognitionTask(frameFlags[referenceIndex], true, null, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, filterName, null, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, referenceName);
			//must be set before the task starts
			task.addPropertyChangeListener(task);
			TalbeVik.workerPool.submit(task);
			while (task.isDone() == false) {
				setProgress(Math.min((int)(task.getProgress()*0.04 + 5.0), 100));//progress 5-9% of 100%
				try {
					Thread.sleep(50);
				} catch (InterruptedException ignore) {
					cancel(true);
				}
				if (listener.console.isCancelRequested()) {
					cancel(true);
				}
				if (isCancelled()) {
					//kill SwingWorker task
					task.removePropertyChangeListener(task);
					task.cancel(true);
					task = null;
				}
			}
			if (isCancelled()) return null;
			// Descriptors per frame row, so a frame's descriptors are built at most once when it
			// later acts as a reference; the main reference's entry is stored here.
			Object[][] referenceDescriptors = new Object[frameTable.length][];
			//get returned result from task
			Object [] referenceDescriptor = null;
			try {
				referenceDescriptor = (Object[])task.get();
				referenceDescriptors[referenceIndex] = referenceDescriptor;
				ConsoleWindow.writeLine("4) REGISTER: created pattern recognition descriptors of the reference frame");
				listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: created pattern recognition descriptors of the reference frame", null, 0, 0);
			} catch (InterruptedException e) {
				//Task interrupted
				ConsoleWindow.writeLine("4) REGISTER:  creation of reference pattern recognition descriptors was interrrupted");
				cancel(true);
			} catch (ExecutionException e) {
				ConsoleWindow.writeLine("4) REGISTER: creation of reference pattern recognition descriptors encountered an execution exception");
				cancel(true);
				ErrorReporter.report(e, "RegistrationTask");
			} catch (CancellationException e) {
				cancel(true);
				ConsoleWindow.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was cancelled");
			}
			task.removePropertyChangeListener(task);
			//kill SwingWorker task
			task = null;
			if (isCancelled()) return null;
			setProgress(Math.min(10, 100));//progress 10%
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: creating 2-view registration tasks relative to the reference frame...");
			// matchFound records whether any frame other than the reference registered in this
			// first phase.
			boolean matchFound = false;
			int counter = 0;
			PatternRecognitionTask[] viewTasks = new PatternRecognitionTask[frameTable.length];
			// Task creation mirrors normal mode, with the same reference descriptors and filter
			// name for every frame.
			for (int i=0; i < frameTable.length; i++) { //frameTable and frameFlags have same length
				if (i != referenceIndex) {
					if (isCancelled()) return null;
					if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
						if (isCancelled()) return null;
						String registrationFileName = ((File)frameTable[i][2]).getName();
						String instrument = (String)frameTable[i][12];
						counter++;
						viewTasks[i] = new PatternRecognitionTask(frameFlags[i], false, referenceDescriptor, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, filterName, instrument, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, registrationFileName);
						//submit swingworker task for execution
						TalbeVik.workerPool.submit(viewTasks[i]);
					}
				}
			}
			int viewPairs = counter;
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: " + viewPairs + " 2-View registration tasks relative to the reference frame are created", null, 0, 0);
			ConsoleWindow.writeLine("4) REGISTER: " + viewPairs + " 2-View registration tasks relative to the reference frame are created");
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: calculating " + viewPairs + " 2-view registration tasks relative to the reference frame...");
			int viewPair = 0;
			for (int i=0; i < frameTable.length; i++) { //frameTable and frameFlags have same length
				if (isCancelled()) {
					for (int j=0;j<viewTasks.length; j++) {
						if (viewTasks[j]!=null) {
							viewTasks[j].cancel(true);
							viewTasks[j]=null;
						}
					}
					viewTasks = null;
					return null;
				}
				if ((boolean)frameFlags[i][6] == true) {	//if stackable, process files only
					if (isCancelled()) {
						for (int j=0;j<viewTasks.length; j++) {
							if (viewTasks[j]!=null) {
								viewTasks[j].cancel(true);
								viewTasks[j]=null;
							}
						}
						viewTasks = null;
						return null;
					}
					if (i != referenceIndex) {
						if (isCancelled()) {
							for (int j=0;j<viewTasks.length; j++) {
								if (viewTasks[j]!=null) {
									viewTasks[j].cancel(true);
									viewTasks[j]=null;
								}
							}
							viewTasks = null;
							return null;
						}
						while (viewTasks[i].isDone() == false) {
							// This phase fills 10 to 30 percent, and frame i owns a 20/n share of
							// it.
							setProgress(Math.min((int)(viewTasks[i].getProgress() * (1.0/frameTable.length) * 0.2 + i * 20.0/frameTable.length + 10.0),100));//progress 10-30% of 100%
							try {
								Thread.sleep(50);
							} catch (InterruptedException ignore) {
								cancel(true);
							}
							if (listener.console.isCancelRequested()) {
								cancel(true);
							}
							if (isCancelled()) {
								//kill SwingWorker tasks
								for (int j=0;j<viewTasks.length; j++) {
									if (viewTasks[j]!=null) {
										viewTasks[j].cancel(true);
										viewTasks[j]=null;
									}
								}
								viewTasks = null;
							}
						}
						if (isCancelled()) {
							for (int j=0;j<viewTasks.length; j++) {
								if (viewTasks[j]!=null) {
									viewTasks[j].cancel(true);
									viewTasks[j]=null;
								}
							}
							viewTasks = null;
							return null;
						}
						//get received twoView descriptors
						try {
							// Results go into the reference's row of the pair matrix; framePairs
							// is not touched in this phase.
							framePairsA[referenceIndex][i][0] = (Object[])viewTasks[i].get();
							ConsoleWindow.writeLine("4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received with reference frame " + ((File)frameTable[referenceIndex][2]).getName());
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received with reference frame " + ((File)frameTable[referenceIndex][2]).getName(), null, 0, 0);
						} catch (InterruptedException e) {
							//Task interrupted
							ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " was interrupted");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " was interrupted", null, 0, 0);
							// In this mode failures get a new marker record in the pair matrix
							// instead of writing into framePairs.
							framePairsA[referenceIndex][i][0] = new Object [framePairs[0][0].length];
							framePairsA[referenceIndex][i][0][0] = "-";
							framePairsA[referenceIndex][i][0][1] = "-";
							framePairsA[referenceIndex][i][0][2] = "notRegisteredString";
							framePairsA[referenceIndex][i][0][3] = new File("");
							framePairsA[referenceIndex][i][0][4] = false;
							framePairsA[referenceIndex][i][0][5] = "N/A";
						} catch (ExecutionException e) {
							ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " encountered an execution exception");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " encountered an execution exception", null, 0, 0);
							ErrorReporter.report(e, "RegistrationTask");
							framePairsA[referenceIndex][i][0] = new Object [framePairs[0][0].length];
							framePairsA[referenceIndex][i][0][0] = "-";
							framePairsA[referenceIndex][i][0][1] = "-";
							framePairsA[referenceIndex][i][0][2] = "notRegisteredString";
							framePairsA[referenceIndex][i][0][3] = new File("");
							framePairsA[referenceIndex][i][0][4] = false;
							framePairsA[referenceIndex][i][0][5] = "N/A";
						} catch (CancellationException e) {
							ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " was cancelled");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[referenceIndex][2]).getName() + " was cancelled", null, 0, 0);
							framePairsA[referenceIndex][i][0] = new Object [framePairs[0][0].length];
							framePairsA[referenceIndex][i][0][0] = "-";
							framePairsA[referenceIndex][i][0][1] = "-";
							framePairsA[referenceIndex][i][0][2] = "notRegisteredString";
							framePairsA[referenceIndex][i][0][3] = new File("");
							framePairsA[referenceIndex][i][0][4] = false;
							framePairsA[referenceIndex][i][0][5] = "N/A";
						}
						viewTasks[i] = null;
						if (isCancelled()) {
							for (int j=0;j<viewTasks.length; j++) {
								if (viewTasks[j]!=null) {
									viewTasks[j].cancel(true);
									viewTasks[j]=null;
								}
							}
							viewTasks = null;
							return null;
						}
						viewPair++;
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: completed " + viewPair + " of " + viewPairs + " 2-view registration tasks relative to the reference frame", null, 0, 0);
					}
				} else {
					if (((String)frameTable[i][1]).contains(TalbeVik.frameTypes[0])) {//if light frame
						ConsoleWindow.writeLine("4) REGISTER: frame " + ((File)frameTable[i][2]).getName() + " of type " + (String)frameTable[i][1] + " can't be registered");
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: frame " + ((File)frameTable[i][2]).getName() + " of type " + (String)frameTable[i][1] + " can't be registered", null, 0, 0);
					}
					framePairsA[referenceIndex][i][0] = new Object [framePairs[0][0].length];
					framePairsA[referenceIndex][i][0][0] = "-";
					framePairsA[referenceIndex][i][0][1] = "-";
					framePairsA[referenceIndex][i][0][2] = "notRegisteredString";
					framePairsA[referenceIndex][i][0][3] = new File("");
					framePairsA[referenceIndex][i][0][4] = false;
					framePairsA[referenceIndex][i][0][5] = "N/A";
				}
				// Slot 3 of the pair record gets the frame's own file for every row.
				framePairsA[referenceIndex][i][0][3] = frameTable[i][2];
				if (isCancelled()) {
					for (int j=0;j<viewTasks.length; j++) {
						if (viewTasks[j]!=null) {
							viewTasks[j].cancel(true);
							viewTasks[j]=null;
						}
					}
					viewTasks = null;
					return null;
				}
				// At least one frame other than the reference must register, otherwise the run
				// stops with a dialog.
				if (i != referenceIndex && (boolean)framePairsA[referenceIndex][i][0][4]) {
					matchFound = true;
				}
			}
			if (!matchFound) {
				//no frame could be registered to the reference frame
				JTextArea bm = new JTextArea();
				bm.append(System.lineSeparator());
				bm.append("            APP couldn't register any frame to the reference frame               " + System.lineSeparator() + System.lineSeparator());
				bm.append(((File)frameTable[referenceIndex][2]).toString() + System.lineSeparator() + System.lineSeparator());
				bm.append("                  Please choose another reference frame or,                      " + System.lineSeparator());
				bm.append("               adjust star analysis paramters to increase the                    " + System.lineSeparator());
				bm.append("                         amount of detected stars.                               " + System.lineSeparator());
				// The dialog shows the reference file path and is followed by cancel, so the check
				// after it returns null.
				new ErrorDialog().show(bm);
				bm = null;
				cancel(true);
				if (isCancelled()) return null;
			}
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: collecting 2-view registration results relative to reference frame...");
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: collecting 2-view registration results relative to reference frame...", null, 0, 0);
			// frameIndexPairs[a][b] holds {a, b, correspondences} for frame b registered to frame
			// a; a count of 0, including entries never written, means no usable connection.
			int[][][] frameIndexPairs = new int[frameTable.length][frameTable.length][3]; //source index (column 0), destination index (column 1), correspondences (column 2)
			for (int s=0;s< frameTable.length;s++) {
				if (s==referenceIndex) {
					frameIndexPairs[s][s][0]=s;
					frameIndexPairs[s][s][1]=s;
					frameIndexPairs[s][s][2]=0;
				} else {
					if (isCancelled()) return null;
					if ((boolean)frameFlags[s][6] == true) {	//if stackable, process files only
						// Only the reference's row is filled here; the rows of other frames are
						// filled in the second phase.
						if ((boolean)framePairsA[referenceIndex][s][0][4] == true) { //if registration successful
							frameIndexPairs[referenceIndex][s][0]=referenceIndex;
							frameIndexPairs[referenceIndex][s][1]=s;
							frameIndexPairs[referenceIndex][s][2]=((double[][])framePairsA[referenceIndex][s][0][0]).length;
						} else {
							//registration was unsuccessful
							frameIndexPairs[referenceIndex][s][0]=referenceIndex;
							frameIndexPairs[referenceIndex][s][1]=s;
							frameIndexPairs[referenceIndex][s][2]=0;
						}
					}
				}
			}
			if (isCancelled()) return null;
			setProgress(Math.min(33, 100));//progress 33%
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frames...");
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frames...", null, 0, 0);
			// Second phase: each stackable frame p in turn acts as a reference for frames in later
			// rows whose pair record is still missing, which skips pairs already computed from the
			// main reference's row. A frame whose descriptors cannot be built is skipped by
			// continue, together with its progress update.
			for (int p=0;p < frameTable.length;p++) {
				if ((boolean)frameFlags[p][6]==true) {
					int countRegistered = 0;
					String referenceInstrument = (String)frameTable[p][12];
					Object[] referenceD;
					if (referenceDescriptors[p]!=null) {
						referenceD = referenceDescriptors[p];
					} else {
						listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frame " + ((File)frameTable[p][2]).getName());
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: starting 2-View registration tasks of all frames with new reference frame " + ((File)frameTable[p][2]).getName(), null, 0, 0);
						ConsoleWindow.writeLine("4) REGISTER: starting 2-View registration tasks of all frames with new reference frame " + ((File)frameTable[p][2]).getName());
						String registrationFileName = ((File)frameTable[p][2]).getName();
						// Descriptors for p use p's own instrument as filter name and are cached
						// in referenceDescriptors once built.
						PatternRecognitionTask task1 = new PatternRecognitionTask(frameFlags[p], true, null, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, referenceInstrument, null, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, registrationFileName);
						//must be set before the task starts
						task1.addPropertyChangeListener(task1);
						TalbeVik.workerPool.submit(task1);
						while (task1.isDone() == false) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException ignore) {
								cancel(true);
							}
							if (listener.console.isCancelRequested()) {
								cancel(true);
							}
							if (isCancelled()) {
								//kill SwingWorker task
								task1.removePropertyChangeListener(task1);
								task1.cancel(true);
								task1 = null;
							}
						}
						if (isCancelled()) return null;
						//get returned result from task
						try {
							referenceD = (Object[])task1.get();
							referenceDescriptors[p] = (Object[])task1.get();
							ConsoleWindow.writeLine("4) REGISTER: created pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName());
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: created pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName(), null, 0, 0);
						} catch (InterruptedException e) {
							//Task interrupted
							ConsoleWindow.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " was interrrupted");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " was interrrupted", null, 0, 0);
							continue;
						} catch (ExecutionException e) {
							ConsoleWindow.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " encountered an execution exception");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " encountered an execution exception", null, 0, 0);
							ErrorReporter.report(e, "RegistrationTask");
							continue;
						} catch (CancellationException e) {
							ConsoleWindow.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " was cancelled");
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER:  creation of pattern recognition descriptors of new reference frame " + ((File)frameTable[p][2]).getName() + " was cancelled", null, 0, 0);
							continue;
						}
						task1.removePropertyChangeListener(task1);
						//kill SwingWorker task
						task1 = null;
						if (isCancelled()) return null;
					}
					listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: creating 2-view registration tasks relative to reference frame: " + ((File)frameTable[p][2]).getName());
					int created = 0;
					PatternRecognitionTask[] pairTasks = new PatternRecognitionTask[frameTable.length];
					// Only rows after p are tried, so each pair is computed once, from the lower
					// row to the higher, except pairs with the main reference, which were done
					// from the reference's row.
					for (int i=p+1; i < frameTable.length;i++) {
						if (isCancelled()) return null;
						// The null test is what skips pairs already computed; a record stored by
						// an earlier phase keeps its task from being created.
						if ((boolean)frameFlags[i][6]==true && framePairsA[p][i][0]==null) {
							String registrationFileName = ((File)frameTable[i][2]).getName();
							String instrument = (String)frameTable[i][12];
							created++;
							pairTasks[i] = new PatternRecognitionTask(frameFlags[i], false, referenceD, listener.projectionSettings, listener.distortionCorrection, listener.simpleDistortion, listener.distortionParams, listener.useCalibration, referenceInstrument, instrument, listener.starSampling, listener.threshold.floatValue(), listener.matchTolerance, listener.filterName, registrationFileName);
							//submit swingworker task for execution
							TalbeVik.workerPool.submit(pairTasks[i]);
						}
					}
					int pairs = created;
					ConsoleWindow.writeLine("4) REGISTER: " + pairs + " 2-View registration tasks relative to the new reference frame " + ((File)frameTable[p][2]).getName() + " are created");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: " + pairs + " 2-View registration tasks relative to the new reference frame " + ((File)frameTable[p][2]).getName() + " are created", null, 0, 0);
					listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: calculating " + pairs + " 2-view registration tasks relative to reference frame: " + ((File)frameTable[p][2]).getName());
					int completed = 0;
					// Collection runs in row order and mirrors the creation test, so only rows
					// that got a task wait here.
					for (int i=p+1; i < frameTable.length;i++) {
						if (isCancelled()) {
							if (pairTasks!=null) {
								for (int j=0;j<pairTasks.length; j++) {
									if (pairTasks[j]!=null) {
										pairTasks[j].cancel(true);
										pairTasks[j]=null;
									}
								}
								pairTasks = null;
							}
							return null;
						}
						if ((boolean)frameFlags[i][6]==true) {
							if (framePairsA[p][i][0] == null) {
								//wait for corresponding frame to be complete
								while (pairTasks[i].isDone() == false) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException ignore) {
										cancel(true);
									}
									if (listener.console.isCancelRequested()) {
										cancel(true);
									}
									if (isCancelled() && pairTasks!=null) {
										//kill SwingWorker tasks
										for (int j=0;j<pairTasks.length; j++) {
											if (pairTasks[j]!=null) {
												pairTasks[j].cancel(true);
												pairTasks[j]=null;
											}
										}
										pairTasks = null;
									}
								}
								if (isCancelled()) {
									if (pairTasks!=null) {
										for (int j=0;j<pairTasks.length; j++) {
											if (pairTasks[j]!=null) {
												pairTasks[j].cancel(true);
												pairTasks[j]=null;
											}
										}
										pairTasks = null;
									}
									return null;
								}
								try {
									// A failed get() leaves the pair record null, and the success
									// test below treats null as unsuccessful.
									framePairsA[p][i][0] = (Object[])pairTasks[i].get();
									ConsoleWindow.writeLine("4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received with reference frame " + ((File)frameTable[p][2]).getName());
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration results of frame " + ((File)frameTable[i][2]).getName() + " received with reference frame " + ((File)frameTable[p][2]).getName(), null, 0, 0);
								} catch (InterruptedException e) {
									//Task interrupted
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " was interrupted", null, 0, 0);
									ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " was interrupted");
								} catch (ExecutionException e) {
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " encountered an execution exception", null, 0, 0);
									ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " encountered an execution exception");
									ErrorReporter.report(e, "RegistrationTask");
								} catch (CancellationException e) {
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " was cancelled", null, 0, 0);
									ConsoleWindow.writeLine("4) REGISTER: 2-View registration of frame " + ((File)frameTable[i][2]).getName() + " with reference frame " + ((File)frameTable[p][2]).getName() + " was cancelled");
								}
								pairTasks[i] = null;
								completed++;
								listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: completed " + completed + " of " + pairs + " 2-view registration tasks relative to reference frame" + ((File)frameTable[p][2]).getName(), null, 0, 0);
							}
							if (isCancelled()) {
								if (pairTasks!=null) {
									for (int j=0;j<pairTasks.length; j++) {
										if (pairTasks[j]!=null) {
											pairTasks[j].cancel(true);
											pairTasks[j]=null;
										}
									}
									pairTasks = null;
								}
								return null;
							}
							// Records already present from the reference's row count as successes
							// too, so the limit below also applies when p is the main reference.
							if (framePairsA[p][i][0] != null && (boolean)framePairsA[p][i][0][4] == true) {
								//registration successful
								frameIndexPairs[p][i][0]=p;
								frameIndexPairs[p][i][1]=i;
								frameIndexPairs[p][i][2]=((double[][])framePairsA[p][i][0][0]).length;
								// After 9 successful registrations to p the remaining tasks for p
								// are cancelled and the loop moves on, which bounds the work per
								// frame to the first 9 matches found in row order.
								if (++countRegistered >= 9) {
									ConsoleWindow.writeLine("4) REGISTER: Reference frame " + ((File)frameTable[p][2]).getName() + " has " + countRegistered + " frames that could be registered to it, checking next reference");
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: Reference frame " + ((File)frameTable[p][2]).getName() + " has " + countRegistered + " frames that could be registered to it, checking next reference", null, 0, 0);
									if (pairTasks!=null) {
										for (int j=0;j<pairTasks.length; j++) {
											if (pairTasks[j]!=null) {
												pairTasks[j].cancel(true);
												pairTasks[j]=null;
											}
										}
										pairTasks = null;
									}
									break;
								}
							} else {
								//registration unsuccessful
								frameIndexPairs[p][i][0]=p;
								frameIndexPairs[p][i][1]=i;
								frameIndexPairs[p][i][2]=0;
							}
						}
					}
					if (pairTasks!=null) {
						for (int j=0;j<pairTasks.length; j++) {
							if (pairTasks[j]!=null) {
								pairTasks[j].cancel(true);
								pairTasks[j]=null;
							}
						}
						pairTasks = null;
					}
				}
				// This phase spans 33 to 75 percent in proportion to p.
				setProgress(Math.min((int)(33.0 + 42.0*((double)p/frameTable.length)), 100));//progress 33-75% of 100%
			}
			listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: building mosaic structure...");
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: building mosaic structure...", null, 0, 0);
			ConsoleWindow.writeLine("4) REGISTER: building mosaic structure...");
			//collect all successful 2-view connections
			int connectionCount = 0;
			// Counts pairs with j greater than i and a positive count, then copies them into
			// connections as {source, destination, count}; this list is what the calibration and
			// multiple-view steps receive.
			for (int i=0;i<frameIndexPairs.length; i++) {
				for (int j=i+1;j<frameIndexPairs[i].length; j++) {
					if (frameIndexPairs[i][j][2]>0) {
						connectionCount++;
					}
				}
			}
			int[][] connections = new int[connectionCount][3];
			int connection = 0;
			for (int i=0;i<frameIndexPairs.length; i++) {
				for (int j=i+1;j<frameIndexPairs[i].length; j++) {
					if (frameIndexPairs[i][j][2]>0) {
						connections[connection][0] = frameIndexPairs[i][j][0];
						connections[connection][1] = frameIndexPairs[i][j][1];
						connections[connection][2] = frameIndexPairs[i][j][2];
						connection++;
					}
				}
			}
			setProgress(Math.min(77, 100));//progress 77%
			//attach the unconnected frame with the most correspondences to a connected frame until no frame can be attached
			boolean running = true;
			// Greedy tree growth: each round scans unattached frames against attached ones and
			// attaches the strongest link, ties keeping the first found. Example with reference 0
			// and counts [0][1]=40, [0][2]=12, [1][2]=30: round one attaches 1 to 0 with 40, round
			// two attaches 2 to 1 with 30, giving frame 2 the path {1, 0}.
			while (running) {
				int maxCorrespondences = 0;
				int parentIndex = -1;
				int childIndex = -1;
				running = false;
				for (int i=0;i<framePairsA.length; i++) {
					if (mosaicLevelsList[i][0]==-1) {
						for (int j=0;j<framePairsA.length; j++) {
							if ((j != i) & (mosaicLevelsList[j][0] != -1)) {
								int forward = frameIndexPairs[i][j][2];
								int backward = frameIndexPairs[j][i][2];
								int correspondences = -1;
								// The forward count [i][j] is used when positive, otherwise the
								// backward [j][i]; the two are never added.
								if (forward > 0) {
									correspondences = forward;
								} else if (backward > 0) {
									correspondences = backward;
								}
								if (correspondences > maxCorrespondences) {
									maxCorrespondences = correspondences;
									parentIndex = j;
									childIndex = i;
									running = true;
								}
							}
						}
					}
				}
				// When no unattached frame has a positive count to an attached one, the rest stay
				// at -1 and are marked not registered below.
				if (!running) {
					break;
				}
				// A child of the reference keeps its one-element array and only replaces the -1
				// with the reference row.
				if (parentIndex == referenceIndex) {
					mosaicLevelsList[childIndex][0] = parentIndex;
					continue;
				}
				// Other children get a new array: the parent row followed by the parent's full
				// path.
				mosaicLevelsList[childIndex] = new int[1 + mosaicLevelsList[parentIndex].length];
				mosaicLevelsList[childIndex][0] = parentIndex;
				for (int k=0;k<mosaicLevelsList[parentIndex].length;k++) {
					mosaicLevelsList[childIndex][k+1] = mosaicLevelsList[parentIndex][k];
				}
			}
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: building mosaic structure finished", null, 0, 0);
			ConsoleWindow.writeLine("4) REGISTER: mosaic registration: building mosaic structure finished");
			setProgress(Math.min(79, 100));//progress 79%
			//store the 2-view result of every frame relative to its parent frame
			for (int i=0;i<framePairsA.length;i++) {
				// Picks each attached frame's record relative to its parent; the reference is its
				// own parent and takes its self record.
				if (mosaicLevelsList[i][0] != -1) {
					int parent = mosaicLevelsList[i][0];
					// The record from the parent's row is used when it exists and is registered;
					// otherwise the reverse record from the frame's row is used with its star sets
					// swapped, and without a reverse record the frame is marked not registered.
					if (framePairsA[parent][i][0] == null || !(boolean)framePairsA[parent][i][0][4]) {
						if (framePairsA[i][parent][0] != null) {
							//swap source and target of the reverse pair
							Object[] pair = framePairsA[i][parent][0];
							double[][] source = (double[][])pair[0];
							double[][] target = (double[][])pair[1];
							// The swap copies the slot references into a new array, so the reverse
							// record in the pair matrix keeps its original order.
							Object[] swapped = new Object[pair.length];
							for (int k=0;k<pair.length;k++) {
								swapped[k] = pair[k];
							}
							swapped[0] = null;
							swapped[1] = null;
							swapped[0] = target;
							swapped[1] = source;
							framePairs[i][0] = swapped;
						} else {
							framePairs[i][0][0] = "-";
							framePairs[i][0][1] = "-";
							framePairs[i][0][2] = "notRegisteredString";
							framePairs[i][0][3] = new File("");
							framePairs[i][0][4] = false;
							framePairs[i][0][5] = "N/A";
						}
					} else {
						framePairs[i][0] = framePairsA[parent][i][0];
					}
					// For attached frames slot 15 names the parent's file, not the mosaic
					// reference.
					framePairs[i][0][15] = frameTable[parent][2];
				} else {
					// Frames the tree never reached are marked not registered.
					framePairs[i][0][0] = "-";
					framePairs[i][0][1] = "-";
					framePairs[i][0][2] = "notRegisteredString";
					framePairs[i][0][3] = new File("");
					framePairs[i][0][4] = false;
					framePairs[i][0][5] = "N/A";
				}
				framePairs[i][0][3] = frameTable[i][2];
			}
			ConsoleWindow.writeLine("4) REGISTER: mosaic registration: completed all 2-View results");
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: completed all 2-View results", null, 0, 0);
			if (isCancelled()) return null;
			setProgress(Math.min(80, 100));//progress 80%
			// Only distortionCorrection runs the initial-parameter and multiple-view stages;
			// simpleDistortion copies the listener parameters instead.
			if (listener.distortionCorrection) {
				double[][][] initialHomographies = new double[frameTable.length][][];
				double[][][] initialCameraMatrices = new double[frameTable.length][][];
				double[][][] initialRotations = new double[frameTable.length][][];
				double[][] initialDistortion = new double[frameTable.length][];
				// Projective initial homographies chain the steps of the path: the first step maps
				// the frame to its parent, and each later step left-multiplies the next parent's
				// homography. For path {A, R} of frame B, H = H(A to R) * H(B to A).
				if (listener.modelType.equals(TalbeVik.modelTypes[0])) {
					listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: calculating initial projective registration model parameters");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: calculating initial projective registration model parameters", null, 0, 0);
					for (int i=0;i<frameTable.length;i++) {
						if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating initial projective registration model parameters of frame " + ((File)frameTable[i][2]).getName(), null, 0, 0);
							ConsoleWindow.writeLine("4) REGISTER: calculating initial projective registration model parameters of frame " + ((File)frameTable[i][2]).getName());
							if (i == referenceIndex) {
								if (isCancelled()) return null;
								initialHomographies[i] = identity;
							} else {
								if (isCancelled()) return null;
								int[] path = mosaicLevelsList[i];
								double[][] homography = null;
								//chain the homographies along the path to the reference frame
								for (int k=0;k<path.length;k++) {
									if (k == 0) {
										homography = Homography.estimate((double[][])framePairs[i][0][0], (double[][])framePairs[i][0][1]);
									} else {
										// framePairs[path[k-1]] is the record of that ancestor
										// relative to its own parent, which is path[k].
										homography = GenericMatrix.multiply(Homography.estimate((double[][])framePairs[path[k-1]][0][0], (double[][])framePairs[path[k-1]][0][1]), homography, null, false, false, false);
									}
								}
								initialHomographies[i] = homography;
								// Falls back to identity, with a warning, when the chain produced
								// no matrix.
								if (initialHomographies[i] == null) {
									initialHomographies[i] = identity;
									ConsoleWindow.writeLine("4) REGISTER: WARNING, initial homography can't be determined" + ((File)frameTable[i][2]).getName());
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: WARNING, initial homography can't be determined" + ((File)frameTable[i][2]).getName(), null, 0, 0);
								}
							}
						}
					}
				} else if (listener.modelType.equals(TalbeVik.modelTypes[1])) {
					listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera", null, 0, 0);
					ConsoleWindow.writeLine("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
					// Calibration uses only the selected connections; each selected row holds two
					// frame indexes and the indexes of the star pairs to use. A null selection
					// cancels the run.
					Object[][] selectedConnections = StarRegistration.selectFramePairs(connections, 3);
					if (selectedConnections == null) {
						cancel(true);
					}
					if (isCancelled()) return null;
					double[][][] targetPoints = new double[selectedConnections.length][][];
					double[][][] sourcePoints = new double[selectedConnections.length][][];
					// Each calibration input row is {second frame, first frame, second width,
					// second height, first width, first height, first frame's selected stars,
					// second frame's selected stars}.
					Object[][] calibrationInput = new Object[selectedConnections.length][8];
					for (int c=0;c<selectedConnections.length;c++) {
						int first = (Integer)selectedConnections[c][0];
						int second = (Integer)selectedConnections[c][1];
						int[] starIndexes = (int[])selectedConnections[c][2];
						double[][] firstStars = (double[][])framePairsA[first][second][0][0];
						double[][] secondStars = (double[][])framePairsA[first][second][0][1];
						calibrationInput[c][0] = second;
						calibrationInput[c][1] = first;
						// Sizes come from frameFlags columns 4 and 5 and must be Integer objects
						// for these casts.
						calibrationInput[c][2] = ((Integer)frameFlags[second][4]).intValue();
						calibrationInput[c][3] = ((Integer)frameFlags[second][5]).intValue();
						calibrationInput[c][4] = ((Integer)frameFlags[first][4]).intValue();
						calibrationInput[c][5] = ((Integer)frameFlags[first][5]).intValue();
						double[][] selectedFirst = new double[starIndexes.length][];
						double[][] selectedSecond = new double[starIndexes.length][];
						for (int k=0;k<starIndexes.length;k++) {
							selectedFirst[k] = firstStars[starIndexes[k]];
							selectedSecond[k] = secondStars[starIndexes[k]];
						}
						calibrationInput[c][6] = selectedFirst;
						calibrationInput[c][7] = selectedSecond;
						sourcePoints[c] = selectedFirst;
						targetPoints[c] = selectedSecond;
					}
					Object[] calibration = null;
					// The calibration result is read as [0] per-frame distortion parameters and
					// [1] per-frame camera matrices, both indexed by frame row.
					FullCameraCalibrationTask calibrationTask = new FullCameraCalibrationTask(calibrationInput, referenceIndex, listener.mosaicScale, true);
					ExecutorHub.calibrationPool.submit(calibrationTask);
					while (!calibrationTask.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ignore) {}
						if (listener.console.isCancelRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							calibrationTask.cancel(true);
							return null;
						}
					}
					try {
						calibration = (Object[])calibrationTask.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ErrorReporter.report(e, "MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete");
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					calibrationTask = null;
					if (isCancelled()) return null;
					double[][] calibratedDistortion = (double[][])calibration[0];
					double[][][] calibratedCameras = (double[][][])calibration[1];
					frames:
					for (int i=0;i<frameTable.length;i++) {
						if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
							listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame " + ((File)frameTable[i][2]).getName(), null, 0, 0);
							ConsoleWindow.writeLine("4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame " + ((File)frameTable[i][2]).getName());
							// The reference gets identity rotation with its calibrated camera and
							// distortion.
							if (i == referenceIndex) {
								if (listener.distortionCorrection | listener.simpleDistortion) {
									if (isCancelled()) return null;
									initialRotations[i] = GenericMatrix.identity(3);
									initialCameraMatrices[i] = calibratedCameras[i];
									initialDistortion[i] = calibratedDistortion[i];
								}
							} else if (listener.distortionCorrection | listener.simpleDistortion) {
								// Initial rotations chain along the path like the homographies,
								// but each step uses only the rotation estimate without
								// refinement; a missing camera inverse marks the frame not
								// registered and goes to the next frame through the frames label.
								int[] path = mosaicLevelsList[i];
								double[][] homography = null;
								double[][] rotation = null;
								initialCameraMatrices[i] = calibratedCameras[i];
								initialDistortion[i] = calibratedDistortion[i];
								//chain the rotations along the path to the reference frame
								for (int k=0;k<path.length;k++) {
									if (k == 0) {
										double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
										Undistortion.apply(calibratedDistortion[i], (double[][])framePairs[i][0][0], source);
										double[][] target = new double[((double[][])framePairs[i][0][1]).length][2];
										Undistortion.apply(calibratedDistortion[path[k]], (double[][])framePairs[i][0][1], target);
										double[] rotationEstimate = null;
										RotationAlignmentEstimateWorker estimateWorker = new RotationAlignmentEstimateWorker(source, target, calibratedCameras[i], calibratedCameras[path[k]]);
										ExecutorHub.alignmentPool.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException e) {
												// An interrupt here cancels the estimate and returns
												// null without marking this worker cancelled.
												estimateWorker.cancel(true);
												return null;
											}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationEstimate = (double[])estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										estimateWorker = null;
										double[][] stepRotation = RotationMath.fromEulerAngles(rotationEstimate);
										double[][] targetCamera = calibratedCameras[path[k]];
										double[][] inverseSourceCamera = GenericMatrix.inverse(calibratedCameras[i]);
										if (inverseSourceCamera == null) {
											framePairs[i][0][0] = "-";
											framePairs[i][0][1] = "-";
											framePairs[i][0][2] = "notRegisteredString";
											framePairs[i][0][3] = new File("");
											framePairs[i][0][4] = false;
											framePairs[i][0][5] = "N/A";
											continue frames;
										}
										double[][] stepHomography = GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(stepRotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
										rotation = stepRotation;
										homography = stepHomography;
									} else {
										double[][] source = new double[((double[][])framePairs[path[k-1]][0][0]).length][2];
										Undistortion.apply(calibratedDistortion[path[k-1]], (double[][])framePairs[path[k-1]][0][0], source);
										double[][] target = new double[((double[][])framePairs[path[k-1]][0][1]).length][2];
										Undistortion.apply(calibratedDistortion[path[k]], (double[][])framePairs[path[k-1]][0][1], target);
										double[] rotationEstimate = null;
										RotationAlignmentEstimateWorker estimateWorker = new RotationAlignmentEstimateWorker(source, target, calibratedCameras[path[k-1]], calibratedCameras[path[k]]);
										ExecutorHub.alignmentPool.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException ignore) {}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationEstimate = (double[])estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										estimateWorker = null;
										double[][] stepRotation = RotationMath.fromEulerAngles(rotationEstimate);
										double[][] targetCamera = calibratedCameras[path[k]];
										double[][] inverseSourceCamera = GenericMatrix.inverse(calibratedCameras[path[k-1]]);
										if (inverseSourceCamera == null) {
											framePairs[i][0][0] = "-";
											framePairs[i][0][1] = "-";
											framePairs[i][0][2] = "notRegisteredString";
											framePairs[i][0][3] = new File("");
											framePairs[i][0][4] = false;
											framePairs[i][0][5] = "N/A";
											continue frames;
										}
										double[][] stepHomography = GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(stepRotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
										// Rotations and homographies compose by left
										// multiplication, so a path {A, R} gives R(A to R) *
										// R(frame to A).
										rotation = GenericMatrix.multiply(stepRotation, rotation, null, false, false, false);
										homography = GenericMatrix.multiply(stepHomography, homography, null, false, false, false);
									}
								}
								initialRotations[i] = rotation;
								// Falls back to identity, with a warning, when no rotation was
								// produced.
								if (initialRotations[i] == null) {
									initialRotations[i] = identity;
									ConsoleWindow.writeLine("4) REGISTER: WARNING, initial rotation matrix can't be determined" + ((File)frameTable[i][2]).getName());
									listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: WARNING, initial rotation matrix can't be determined" + ((File)frameTable[i][2]).getName(), null, 0, 0);
								}
							}
						}
					}
				}
				listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation");
				listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation", null, 0, 0);
				ConsoleWindow.writeLine("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
				// The solver receives connections instead of the pair index table. Its result is
				// read as [0] cameras, [1] distortion parameters and [3] a Double residual, and
				// when that residual is not -1.0 also [2] homographies, [4] a correspondence count
				// and [5] rotations.
				MultipleViewDistortionAndCalibrationTask distortionTask = new MultipleViewDistortionAndCalibrationTask(listener.projectionSettings, connections, frameTable, frameFlags, framePairsA, referenceIndex, listener.distortionTerms, listener.calibrationTerms, listener.registrationMode, initialHomographies, listener.mosaicScale, initialCameraMatrices, initialRotations, initialDistortion);
				ExecutorHub.mainPool.submit(distortionTask);
				while (!distortionTask.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore) {}
					if (listener.console.isCancelRequested()) {
						cancel(true);
					}
					if (isCancelled()) {
						distortionTask.cancel(true);
					}
				}
				Object[] results = null;
				try {
					results = (Object[])distortionTask.get();
					ConsoleWindow.writeLine("4) REGISTER: received Multiple View, dynamic distortion correction, results");
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: received Multiple View, dynamic distortion correction, results", null, 0, 0);
				} catch (InterruptedException e) {
					ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
					cancel(true);
				} catch (ExecutionException e) {
					ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
					ErrorReporter.report(e, "MultipleViewDistortionAndCalibrationTask");
					cancel(true);
				} catch (CancellationException e) {
					ConsoleWindow.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
					cancel(true);
				}
				distortionTask = null;
				// A null result is treated like a failure and cancels the run before results is
				// indexed.
				if (results == null) {
					cancel(true);
				}
				if (isCancelled()) return null;
				cameraMatrixA = (double[][][])results[0];
				distortionParamsA = (double[][])results[1];
				mosaicResidual = (Double)results[3];
				// A residual of exactly -1.0 means no complete solution, so the final models fall
				// back to chaining 2-view results along each path.
				if (mosaicResidual != -1.0) {
					//a complete mosaic solution is available
					mosaicSolved = true;
					mosaicHomographies = (double[][][])results[2];
					mosaicCorrespondences = (Integer)results[4];
					mosaicRotations = (double[][][])results[5];
				}
			} else if (listener.simpleDistortion) {
				// Every frame shares the listener's fixed parameters and matrix.
				for (int i=0;i<frameTable.length;i++) {
					distortionParamsA[i] = listener.distortionParams;
					cameraMatrixA[i] = listener.distortionMatrix;
				}
			} else {
				for (int i=0;i<frameTable.length;i++) {
					distortionParamsA[i] = null;
					cameraMatrixA[i] = null;
				}
			}
			if (isCancelled()) return null;
			setProgress(Math.min(85, 100));//progress 85%
			// Final projective models for the mosaic follow the normal-mode layout, with slot 4
			// coming from the chain or from the solver's homography.
			if (listener.modelType.equals(TalbeVik.modelTypes[0])) {
				listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: calculating final projective registration model parameters...");
				for (int i=0;i<frameTable.length;i++) {
					if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating final projective registration model parameters of frame " + ((File)frameTable[i][2]).getName(), null, 0, 0);
						ConsoleWindow.writeLine("4) REGISTER: calculating final projective registration model parameters of frame " + ((File)frameTable[i][2]).getName());
						// The reference keeps identity in both directions with residual and count
						// 0.
						if (i == referenceIndex) {
							if (listener.distortionCorrection | listener.simpleDistortion) {
								if (isCancelled()) return null;
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams1[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams1[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								alignmentModelParams1[3]=distortionParamsA[referenceIndex];
								alignmentModelParams1[4]=identity;
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams2[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams2[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[referenceIndex];
								alignmentModelParams2[4]=identity;
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "ref";
								framePairs[i][0][10] = 0;
								framePairs[i][0][11] = 0;
							} else {
								if (isCancelled()) return null;
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								alignmentModelParams1[0]="projective";
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								alignmentModelParams1[4]=identity;
								alignmentModelParams2[0]="projective";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[4]=identity;
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "ref";
								framePairs[i][0][10] = 0;
								framePairs[i][0][11] = 0;
							}
						} else if (listener.distortionCorrection | listener.simpleDistortion) {
							if (isCancelled()) return null;
							Object[] alignmentModelParams1 = new Object[15];
							Object[] alignmentModelParams2 = new Object[15];
							if (distortionParamsA[referenceIndex].length == 20) {
								alignmentModelParams1[0]="projective radialUndistortion undistortionTransformation";
							} else if (distortionParamsA[referenceIndex].length == 32) {
								alignmentModelParams1[0]="projective radialTangentialUndistortion undistortionTransformation";
							}
							alignmentModelParams1[1]=width;
							alignmentModelParams1[2]=height;
							alignmentModelParams1[3]=distortionParamsA[i];
							// Chained residuals combine in quadrature and counts are averaged with
							// integer division: steps with RMS 0.3 and 0.4 give sqrt(0.09 + 0.16)
							// = 0.5, and counts 40 and 31 give 71 / 2 = 35.
							if (!mosaicSolved) {
								//chain the homographies along the path to the reference frame
								int[] path = mosaicLevelsList[i];
								double[][] homography = null;
								double residual = 0.0;
								int correspondences = 0;
								// Each step undistorts with the parameters of its own source and
								// target frames.
								for (int k=0;k<path.length;k++) {
									if (k == 0) {
										double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
										Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], source);
										double[][] target = new double[((double[][])framePairs[i][0][1]).length][2];
										Undistortion.apply(distortionParamsA[path[k]], (double[][])framePairs[i][0][1], target);
										double[][] stepHomography = Homography.estimate(source, target);
										double[][] transformed = new double[source.length][2];
										Homography.apply(stepHomography, source, transformed);
										double rms = TransformationsJAMA.rms(transformed, target);
										correspondences = transformed.length;
										homography = stepHomography;
										residual = rms;
									} else {
										double[][] source = new double[((double[][])framePairs[path[k-1]][0][0]).length][2];
										Undistortion.apply(distortionParamsA[path[k-1]], (double[][])framePairs[path[k-1]][0][0], source);
										double[][] target = new double[((double[][])framePairs[path[k-1]][0][1]).length][2];
										Undistortion.apply(distortionParamsA[path[k]], (double[][])framePairs[path[k-1]][0][1], target);
										double[][] stepHomography = Homography.estimate(source, target);
										double[][] transformed = new double[source.length][2];
										Homography.apply(stepHomography, source, transformed);
										double rms = TransformationsJAMA.rms(transformed, target);
										int length = transformed.length;
										homography = GenericMatrix.multiply(stepHomography, homography, null, false, false, false);
										residual = Math.sqrt(residual*residual + rms*rms);
										correspondences += length;
									}
								}
								alignmentModelParams1[4]=homography;
								int avgCorrespondences = correspondences / path.length;
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams2[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams2[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
								Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], source);
								double[][] transformed = new double[source.length][2];
								Homography.apply(homography, source, transformed);
								// The inverse model is fitted from the chained-mapped positions
								// back to the undistorted frame stars.
								alignmentModelParams2[4]=Homography.estimate(transformed, source);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = TalbeVik.format.format(residual) + " - " + avgCorrespondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = avgCorrespondences;
							} else {
								// With a complete solution each frame uses its own solved
								// homography, but residual and count are the solver's single
								// values, shown with the prefix "mosaic ".
								double[][] homography = mosaicHomographies[i];
								alignmentModelParams1[4]=homography;
								int correspondences = mosaicCorrespondences;
								double residual = mosaicResidual;
								if (distortionParamsA[referenceIndex].length == 20) {
									alignmentModelParams2[0]="projective radialUndistortion undistortionTransformation";
								} else if (distortionParamsA[referenceIndex].length == 32) {
									alignmentModelParams2[0]="projective radialTangentialUndistortion undistortionTransformation";
								}
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
								Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], source);
								double[][] transformed = new double[source.length][2];
								Homography.apply(homography, source, transformed);
								alignmentModelParams2[4]=Homography.estimate(transformed, source);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "mosaic " + TalbeVik.format.format(residual) + " - " + correspondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = correspondences;
							}
						} else {
							if (isCancelled()) return null;
							Object[] alignmentModelParams1 = new Object[15];
							Object[] alignmentModelParams2 = new Object[15];
							alignmentModelParams1[0]="projective";
							alignmentModelParams1[1]=width;
							alignmentModelParams1[2]=height;
							// Without distortion handling the same chain runs on raw star
							// positions.
							if (!mosaicSolved) {
								//chain the homographies along the path to the reference frame
								int[] path = mosaicLevelsList[i];
								double[][] homography = null;
								double residual = 0.0;
								int correspondences = 0;
								for (int k=0;k<path.length;k++) {
									if (k == 0) {
										double[][] stepHomography = Homography.estimate((double[][])framePairs[i][0][0], (double[][])framePairs[i][0][1]);
										double[][] transformed = new double[((double[][])framePairs[i][0][0]).length][2];
										Homography.apply(stepHomography, (double[][])framePairs[i][0][0], transformed);
										double rms = TransformationsJAMA.rms(transformed, (double[][])framePairs[i][0][1]);
										correspondences = transformed.length;
										homography = stepHomography;
										residual = rms;
									} else {
										double[][] stepHomography = Homography.estimate((double[][])framePairs[path[k-1]][0][0], (double[][])framePairs[path[k-1]][0][1]);
										double[][] transformed = new double[((double[][])framePairs[path[k-1]][0][0]).length][2];
										Homography.apply(stepHomography, (double[][])framePairs[path[k-1]][0][0], transformed);
										double rms = TransformationsJAMA.rms(transformed, (double[][])framePairs[path[k-1]][0][1]);
										int length = transformed.length;
										homography = GenericMatrix.multiply(stepHomography, homography, null, false, false, false);
										residual = Math.sqrt(residual*residual + rms*rms);
										correspondences += length;
									}
								}
								alignmentModelParams1[4]=homography;
								int avgCorrespondences = correspondences / path.length;
								alignmentModelParams2[0]="projective";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								double[][] transformed = new double[((double[][])framePairs[i][0][0]).length][2];
								Homography.apply(homography, (double[][])framePairs[i][0][0], transformed);
								alignmentModelParams2[4]=Homography.estimate(transformed, (double[][])framePairs[i][0][0]);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = TalbeVik.format.format(residual) + " - " + avgCorrespondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = avgCorrespondences;
							} else {
								double[][] homography = mosaicHomographies[i];
								alignmentModelParams1[4]=homography;
								int correspondences = mosaicCorrespondences;
								double residual = mosaicResidual;
								alignmentModelParams2[0]="projective";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								double[][] transformed = new double[((double[][])framePairs[i][0][0]).length][2];
								Homography.apply(homography, (double[][])framePairs[i][0][0], transformed);
								alignmentModelParams2[4]=Homography.estimate(transformed, (double[][])framePairs[i][0][0]);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "mosaic " + TalbeVik.format.format(residual) + " - " + correspondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = correspondences;
							}
						}
					}
					if (isCancelled()) return null;
					setProgress(Math.min((int)(85.0 + 10.0*((i+1.0)/frameTable.length)), 100));//progress 85-95% of 100%
				}
			} else if (listener.modelType.equals(TalbeVik.modelTypes[1])) {
				// Calibrated mosaic models chain estimated and refined rotations along the path;
				// the source camera is the frame's own, the target camera belongs to the last
				// step, which is the reference, and the projection scale comes from the reference
				// camera as in normal mode.
				listener.console.writeLineAndGetStart("4) REGISTER: mosaic registration: calculating final calibrated projective registration model parameters...");
				frames:
				for (int i=0;i<frameTable.length;i++) {
					if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
						listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating final calibrated projective registration model parameters of frame " + ((File)frameTable[i][2]).getName(), null, 0, 0);
						ConsoleWindow.writeLine("4) REGISTER: calculating final calibrated projective registration model parameters of frame " + ((File)frameTable[i][2]).getName());
						// The reference branch builds its model only when a distortion option is
						// set, as in normal mode.
						if (i == referenceIndex) {
							if (listener.distortionCorrection | listener.simpleDistortion) {
								if (isCancelled()) return null;
								Object[] alignmentModelParams1 = new Object[15];
								Object[] alignmentModelParams2 = new Object[15];
								alignmentModelParams1[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams1[1]=width;
								alignmentModelParams1[2]=height;
								alignmentModelParams1[3]=distortionParamsA[referenceIndex];
								//rotation of the reference frame is the identity matrix
								double[][] rotation = GenericMatrix.identity(3);
								double[][] targetCamera = cameraMatrixA[referenceIndex];
								double[][] sourceCamera = cameraMatrixA[referenceIndex];
								double[][] inverseSourceCamera = GenericMatrix.inverse(sourceCamera);
								double[][] inverseTargetCamera = GenericMatrix.inverse(targetCamera);
								if (inverseSourceCamera == null || inverseTargetCamera == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								double[][] matrix = GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(rotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
								alignmentModelParams1[4]=matrix;
								double[][] camera = cameraMatrixA[referenceIndex];
								double registrationProjectionScale = 1.0 / (Math.atan(1.0/Math.sqrt((camera[0][0]*camera[0][0]+camera[1][1]*camera[1][1])/2.0))/(2*Math.PI) * 360.0);
								alignmentModelParams1[8]=sourceCamera;
								alignmentModelParams1[9]=inverseSourceCamera;
								alignmentModelParams1[10]=rotation;
								alignmentModelParams1[11]=targetCamera;
								alignmentModelParams1[12]=registrationProjectionScale;
								alignmentModelParams1[13]=inverseTargetCamera;
								alignmentModelParams2[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[referenceIndex];
								alignmentModelParams2[4]=matrix;
								alignmentModelParams2[8]=sourceCamera;
								alignmentModelParams2[9]=inverseSourceCamera;
								alignmentModelParams2[10]=rotation;
								alignmentModelParams2[11]=targetCamera;
								alignmentModelParams2[12]=registrationProjectionScale;
								alignmentModelParams2[13]=inverseTargetCamera;
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "ref";
							}
						} else if (listener.distortionCorrection | listener.simpleDistortion) {
							Object[] alignmentModelParams1 = new Object[15];
							Object[] alignmentModelParams2 = new Object[15];
							alignmentModelParams1[0]="calibratedProjective radialUndistortion undistortionTransformation";
							alignmentModelParams1[1]=width;
							alignmentModelParams1[2]=height;
							// Without a complete solution the rotation and homography are chained
							// step by step from 2-view fits.
							if (!mosaicSolved) {
								alignmentModelParams1[3]=distortionParamsA[i];
								int[] path = mosaicLevelsList[i];
								double[][] homography = null;
								double[][] referenceCamera = cameraMatrixA[referenceIndex];
								double registrationProjectionScale = 1.0 / (Math.atan(1.0/Math.sqrt((referenceCamera[0][0]*referenceCamera[0][0]+referenceCamera[1][1]*referenceCamera[1][1])/2.0))/(2*Math.PI) * 360.0);
								double[][] sourceCamera = null;
								double[][] inverseSourceCamera = null;
								double[][] rotation = null;
								double[][] targetCamera = null;
								double[][] inverseTargetCamera = null;
								double residual = 0.0;
								int correspondences = 0;
								//chain the rotations along the path to the reference frame
								for (int k=0;k<path.length;k++) {
									if (k == 0) {
										double[][] source = new double[((double[][])framePairs[i][0][0]).length][2];
										Undistortion.apply(distortionParamsA[i], (double[][])framePairs[i][0][0], source);
										double[][] target = new double[((double[][])framePairs[i][0][1]).length][2];
										Undistortion.apply(distortionParamsA[path[k]], (double[][])framePairs[i][0][1], target);
										double[] rotationEstimate = null;
										RotationAlignmentEstimateWorker estimateWorker = new RotationAlignmentEstimateWorker(source, target, cameraMatrixA[i], cameraMatrixA[path[k]]);
										ExecutorHub.alignmentPool.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException ignore) {}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationEstimate = (double[])estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										estimateWorker = null;
										double[] rotationParams = null;
										RotationAlignmentWorker alignmentWorker = new RotationAlignmentWorker(source, target, width, height, cameraMatrixA[i], cameraMatrixA[path[k]], rotationEstimate);
										ExecutorHub.alignmentPool.submit(alignmentWorker);
										while (!alignmentWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException ignore) {}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												alignmentWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationParams = (double[])alignmentWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										alignmentWorker = null;
										double[][] stepRotation = RotationMath.fromEulerAngles(rotationParams);
										double[][] stepTargetCamera = cameraMatrixA[path[k]];
										double[][] stepSourceCamera = cameraMatrixA[i];
										double[][] stepInverseSource = GenericMatrix.inverse(stepSourceCamera);
										if (stepInverseSource == null) {
											framePairs[i][0][0] = "-";
											framePairs[i][0][1] = "-";
											framePairs[i][0][2] = "notRegisteredString";
											framePairs[i][0][3] = new File("");
											framePairs[i][0][4] = false;
											framePairs[i][0][5] = "N/A";
											continue frames;
										}
										// Each step's homography is its target camera times the
										// step rotation times the inverse of its source camera.
										double[][] stepHomography = GenericMatrix.multiply(stepTargetCamera, GenericMatrix.multiply(stepRotation, stepInverseSource, null, false, false, false), null, false, false, false);
										double[][] transformed = new double[source.length][2];
										Homography.apply(stepHomography, source, transformed);
										double rms = TransformationsJAMA.rms(transformed, target);
										correspondences = transformed.length;
										sourceCamera = stepSourceCamera;
										inverseSourceCamera = stepInverseSource;
										// The last step's target is the reference, so its camera
										// and inverse become the model's target camera; a singular
										// one drops the frame.
										if (k == path.length - 1) {
											targetCamera = stepTargetCamera;
											inverseTargetCamera = GenericMatrix.inverse(targetCamera);
											if (inverseTargetCamera == null) {
												framePairs[i][0][0] = "-";
												framePairs[i][0][1] = "-";
												framePairs[i][0][2] = "notRegisteredString";
												framePairs[i][0][3] = new File("");
												framePairs[i][0][4] = false;
												framePairs[i][0][5] = "N/A";
												continue frames;
											}
										}
										rotation = stepRotation;
										homography = stepHomography;
										residual = rms;
									} else {
										double[][] source = new double[((double[][])framePairs[path[k-1]][0][0]).length][2];
										Undistortion.apply(distortionParamsA[path[k-1]], (double[][])framePairs[path[k-1]][0][0], source);
										double[][] target = new double[((double[][])framePairs[path[k-1]][0][1]).length][2];
										Undistortion.apply(distortionParamsA[path[k]], (double[][])framePairs[path[k-1]][0][1], target);
										double[] rotationEstimate = null;
										RotationAlignmentEstimateWorker estimateWorker = new RotationAlignmentEstimateWorker(source, target, cameraMatrixA[path[k-1]], cameraMatrixA[path[k]]);
										ExecutorHub.alignmentPool.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException ignore) {}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationEstimate = (double[])estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentEstimateWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										estimateWorker = null;
										double[] rotationParams = null;
										RotationAlignmentWorker alignmentWorker = new RotationAlignmentWorker(source, target, width, height, cameraMatrixA[path[k-1]], cameraMatrixA[path[k]], rotationEstimate);
										ExecutorHub.alignmentPool.submit(alignmentWorker);
										while (!alignmentWorker.isDone()) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException ignore) {}
											if (listener.console.isCancelRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												alignmentWorker.cancel(true);
												return null;
											}
										}
										try {
											rotationParams = (double[])alignmentWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, "TwoViewNotSameCameraRotationAlignmentWorker");
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										alignmentWorker = null;
										double[][] stepRotation = RotationMath.fromEulerAngles(rotationParams);
										double[][] stepTargetCamera = cameraMatrixA[path[k]];
										double[][] stepInverseSource = GenericMatrix.inverse(cameraMatrixA[path[k-1]]);
										if (stepInverseSource == null) {
											framePairs[i][0][0] = "-";
											framePairs[i][0][1] = "-";
											framePairs[i][0][2] = "notRegisteredString";
											framePairs[i][0][3] = new File("");
											framePairs[i][0][4] = false;
											framePairs[i][0][5] = "N/A";
											continue frames;
										}
										double[][] stepHomography = GenericMatrix.multiply(stepTargetCamera, GenericMatrix.multiply(stepRotation, stepInverseSource, null, false, false, false), null, false, false, false);
										double[][] transformed = new double[source.length][2];
										Homography.apply(stepHomography, source, transformed);
										double rms = TransformationsJAMA.rms(transformed, target);
										int length = transformed.length;
										// Rotations and homographies compose by left
										// multiplication, and the residual and count accumulate as
										// in the projective chain.
										rotation = GenericMatrix.multiply(stepRotation, rotation, null, false, false, false);
										homography = GenericMatrix.multiply(stepHomography, homography, null, false, false, false);
										residual = Math.sqrt(residual*residual + rms*rms);
										correspondences += length;
										if (k == path.length - 1) {
											targetCamera = stepTargetCamera;
											inverseTargetCamera = GenericMatrix.inverse(targetCamera);
											if (inverseTargetCamera == null) {
												framePairs[i][0][0] = "-";
												framePairs[i][0][1] = "-";
												framePairs[i][0][2] = "notRegisteredString";
												framePairs[i][0][3] = new File("");
												framePairs[i][0][4] = false;
												framePairs[i][0][5] = "N/A";
												continue frames;
											}
										}
									}
								}
								alignmentModelParams1[4]=homography;
								alignmentModelParams1[8]=sourceCamera;
								alignmentModelParams1[9]=inverseSourceCamera;
								alignmentModelParams1[10]=rotation;
								alignmentModelParams1[11]=targetCamera;
								alignmentModelParams1[12]=registrationProjectionScale;
								alignmentModelParams1[13]=inverseTargetCamera;
								// Integer division, so for example a total of 71 over a path of 2
								// gives 35.
								int avgCorrespondences = correspondences / path.length;
								alignmentModelParams2[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								// The inverse model uses the general inverse of the chained
								// rotation and maps back with sourceCamera * inverseRotation *
								// inverse(targetCamera).
								double[][] inverseRotation = GenericMatrix.inverse(rotation);
								if (inverseRotation == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams2[8]=sourceCamera;
								alignmentModelParams2[9]=inverseSourceCamera;
								alignmentModelParams2[10]=inverseRotation;
								alignmentModelParams2[11]=targetCamera;
								alignmentModelParams2[12]=registrationProjectionScale;
								alignmentModelParams2[13]=inverseTargetCamera;
								double[][] inverseTarget = GenericMatrix.inverse(targetCamera);
								if (inverseTarget == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams2[4]=GenericMatrix.multiply(sourceCamera, GenericMatrix.multiply(inverseRotation, inverseTarget, null, false, false, false), null, false, false, false);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = TalbeVik.format.format(residual) + " - " + avgCorrespondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = avgCorrespondences;
							} else {
								alignmentModelParams1[3]=distortionParamsA[i];
								double[][] referenceCamera = cameraMatrixA[referenceIndex];
								double registrationProjectionScale = 1.0 / (Math.atan(1.0/Math.sqrt((referenceCamera[0][0]*referenceCamera[0][0]+referenceCamera[1][1]*referenceCamera[1][1])/2.0))/(2*Math.PI) * 360.0);
								double[][] targetCamera = cameraMatrixA[referenceIndex];
								double[][] sourceCamera = cameraMatrixA[i];
								double[][] inverseSourceCamera = GenericMatrix.inverse(sourceCamera);
								double[][] inverseTargetCamera = GenericMatrix.inverse(targetCamera);
								if (inverseSourceCamera == null || inverseTargetCamera == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								// With a complete solution the rotation comes from the solver's
								// result for this frame and is combined directly with the frame
								// and reference cameras.
								double[][] rotation = mosaicRotations[i];
								alignmentModelParams1[4]=GenericMatrix.multiply(targetCamera, GenericMatrix.multiply(rotation, inverseSourceCamera, null, false, false, false), null, false, false, false);
								alignmentModelParams1[8]=sourceCamera;
								alignmentModelParams1[9]=inverseSourceCamera;
								alignmentModelParams1[10]=rotation;
								alignmentModelParams1[11]=targetCamera;
								alignmentModelParams1[12]=registrationProjectionScale;
								alignmentModelParams1[13]=inverseTargetCamera;
								int correspondences = mosaicCorrespondences;
								double residual = mosaicResidual;
								alignmentModelParams2[0]="calibratedProjective radialUndistortion undistortionTransformation";
								alignmentModelParams2[1]=width;
								alignmentModelParams2[2]=height;
								alignmentModelParams2[3]=distortionParamsA[i];
								double[][] inverseRotation = GenericMatrix.inverse(rotation);
								if (inverseRotation == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams2[8]=sourceCamera;
								alignmentModelParams2[9]=inverseSourceCamera;
								alignmentModelParams2[10]=inverseRotation;
								alignmentModelParams2[11]=targetCamera;
								alignmentModelParams2[12]=registrationProjectionScale;
								alignmentModelParams2[13]=inverseTargetCamera;
								double[][] inverseTarget = GenericMatrix.inverse(targetCamera);
								if (inverseTarget == null) {
									framePairs[i][0][0] = "-";
									framePairs[i][0][1] = "-";
									framePairs[i][0][2] = "notRegisteredString";
									framePairs[i][0][3] = new File("");
									framePairs[i][0][4] = false;
									framePairs[i][0][5] = "N/A";
									continue;
								}
								alignmentModelParams2[4]=GenericMatrix.multiply(sourceCamera, GenericMatrix.multiply(inverseRotation, inverseTarget, null, false, false, false), null, false, false, false);
								framePairs[i][0][8] = alignmentModelParams1;
								framePairs[i][0][9] = alignmentModelParams2;
								framePairs[i][0][5] = "mosaic " + TalbeVik.format.format(residual) + " - " + correspondences;
								framePairs[i][0][10] = residual;
								framePairs[i][0][11] = correspondences;
							}
						}
					}
					if (isCancelled()) return null;
					setProgress(Math.min((int)(85.0 + 10.0*((i+1.0)/frameTable.length)), 100));//progress 85-95% of 100%
				}
			}
		} else if (listener.registrationMode.equals(TalbeVik.registrationModes[2])) { //no registration mode
			// No-registration mode marks every stackable frame as registered to the reference with
			// identity models in both directions, without any star matching.
			framePairs = new Object[frameTable.length][1][16]; //to hold references to all frames
			listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: starting no registration mode...", null, 0, 0);
			listener.console.writeLineAndGetStart("4) REGISTER: no registration mode");
			ConsoleWindow.writeLine("4) REGISTER: no registration mode");
			width = (int)frameFlags[referenceIndex][4];
			height = (int)frameFlags[referenceIndex][5];
			for (int i=0;i < frameTable.length;i++) {
				if ((boolean)frameFlags[i][6] == true) {
					framePairs[i][0][0] = null;
					framePairs[i][0][1] = null;
					// Slots 0 and 1 stay null because no stars are matched; slot 15 names the
					// reference file.
					if (i==referenceIndex) framePairs[i][0][2] = "referenceFrameString";
					else framePairs[i][0][2] = "registerFrameString";
					framePairs[i][0][3] = frameTable[i][2];
					framePairs[i][0][4] = true;
					framePairs[i][0][5] = "N/A";
					framePairs[i][0][15] = frameTable[referenceIndex][2];
				}
				if (isCancelled()) return null;
				// The two passes split progress into 5 to 40 percent and then 40 to 95 percent.
				setProgress(Math.min((int)(5.0 + 35.0*((i+1.0)/frameTable.length)),100));//progress 5-40% of 100%
			}
			for (int i=0;i < frameTable.length;i++) {
				if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
					ConsoleWindow.writeLine("4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "+ ((File)frameTable[i][2]).getName());
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "+ ((File)frameTable[i][2]).getName(), null, 0, 0);
					if (isCancelled()) return null;
					Object[] alignmentModelParams1 = new Object[15];
					Object[] alignmentModelParams2 = new Object[15];
					alignmentModelParams1[0]="projective";
					alignmentModelParams1[1]=width;
					alignmentModelParams1[2]=height;
					alignmentModelParams1[4]=identity;
					alignmentModelParams2[0]="projective";
					alignmentModelParams2[1]=width;
					alignmentModelParams2[2]=height;
					alignmentModelParams2[4]=identity;
					framePairs[i][0][8] = alignmentModelParams1;
					framePairs[i][0][9] = alignmentModelParams2;
					framePairs[i][0][5] = "N/A";
					framePairs[i][0][10] = 0;
					framePairs[i][0][11] = 0;
				}
				if (isCancelled()) return null;
				setProgress(Math.min((int)(40.0 + 55.0*((i+1.0)/frameTable.length)),100));//progress 40-95% of 100%
			}
		}
		if (isCancelled()) return null;
		setProgress(Math.min(95, 100));//progress 95%
		//store frame dimensions
		for (int f=0;f< frameTable.length;f++) {
			// Slots 6 and 7 hold each frame's own size from frameFlags columns 4 and 5, or 0 for
			// frames that are not stackable.
			if ((boolean)frameFlags[f][6] == true) {	//if stackable
				if (isCancelled()) return null;
				framePairs[f][0][6] = ((Integer)frameFlags[f][4]).intValue(); //width
				framePairs[f][0][7] = ((Integer)frameFlags[f][5]).intValue(); //height
			} else {
				framePairs[f][0][6] = 0; //width
				framePairs[f][0][7] = 0; //height
			}
		}
		listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...", null, 0, 0);
		listener.console.writeLineAndGetStart("4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...");
		// The adjusted statistics bring every registered frame to the reference's pixel scale:
		// FWHM values are multiplied by the scale factor of the forward matrix, and sums and
		// counts are multiplied by the reference area over the scaled frame area.
		for (int i=0; i < frameTable.length;i++) {
			if ((boolean)frameFlags[i][6] == true) {
				if ((boolean)framePairs[i][0][4] == true) {
					ConsoleWindow.writeLine("4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame " + ((File)frameTable[i][2]).getName());
					listener.console.sendToWorker("writeLineToConsoleString", 0, 0, "4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame " + ((File)frameTable[i][2]).getName(), null, 0, 0);
					if (isCancelled()) return null;
					// The forward matrix is slot 4 of the model in record slot 8; every registered
					// frame reaching this point must have that model set.
					double[][] transformationMatrix = (double[][])((Object[])framePairs[i][0][8])[4];
					float[][] stars = (float[][])frameFlags[i][3];
					double[] fwhm = new double[2];
					int frameWidth = (int)frameFlags[i][4];
					int frameHeight = (int)frameFlags[i][5];
					//scale of this frame relative to the reference frame
					double scale = TransformationsJAMA.scaleFactor(transformationMatrix, frameWidth, frameHeight);
					// scaleFactor derives one factor from the forward matrix and this frame's
					// size; every FWHM and the frame area below are rescaled by it.
					double qualitySum = 0.0;
					for (int s=0;s<stars.length;s++) {
						// Star row columns 18 and 19 are read as the two FWHM axes. Per star the
						// term is minor / major times 3 over the mean FWHM: axes 2 and 4 at scale
						// 1 give 0.5 * 3 / 3 = 0.5.
						fwhm[0] = stars[s][18] * scale;
						fwhm[1] = stars[s][19] * scale;
						double major;
						double minor;
						if (fwhm[0] >= fwhm[1]) {
							major = fwhm[0];
							minor = fwhm[1];
						} else {
							minor = fwhm[0];
							major = fwhm[1];
						}
						//roundness weighted by inverse FWHM
						qualitySum += minor / major * (3.0 / ((fwhm[0] + fwhm[1]) / 2.0));
					}
					// frameFlags column 2 holds the frame's FWHM values; the first two are
					// rescaled and the third is passed on unchanged.
					float[] frameFwhm = (float[])frameFlags[i][2];
					fwhm[0] = frameFwhm[0] * scale;
					fwhm[1] = frameFwhm[1] * scale;
					int starCount = (int)frameFlags[i][0];
					double scaledWidth = frameWidth * scale;
					double scaledHeight = frameHeight * scale;
					// Example: a reference of 4000 by 3000 and a frame of 2000 by 1500 at scale 2
					// give equal areas, so the quality sum and the star count stay unchanged; at
					// scale 1 the ratio would be 4.
					double referenceArea = width * height;
					double frameArea = scaledWidth * scaledHeight;
					// Slot 12 gets a Double, slot 13 {scaled x FWHM, scaled y FWHM, third frame
					// FWHM value}, and slot 14 the rounded star density.
					framePairs[i][0][12] = qualitySum * referenceArea / frameArea;
					framePairs[i][0][13] = new double[]{fwhm[0], fwhm[1], frameFwhm[2]};
					framePairs[i][0][14] = (int)Math.round(starCount * referenceArea / frameArea);
				} else {
					// Unregistered or unstackable frames get a density of -1.
					framePairs[i][0][14] = -1;
				}
			} else {
				framePairs[i][0][14] = -1;
			}
		}
		// Writes the unregistered marker with -1 statistics to every failed or unstackable row.
		// Slot 12 is a Float here and slot 13 a float array, so readers check slot 4 before
		// casting these slots.
		for (int i=0; i < frameTable.length;i++) {
			if ((boolean)frameFlags[i][6] == true) {
				if (!(boolean)framePairs[i][0][4]) {
					framePairs[i][0][0] = "-";
					framePairs[i][0][1] = "-";
					framePairs[i][0][2] = "notRegisteredString";
					framePairs[i][0][3] = frameTable[i][2];
					framePairs[i][0][4] = false;
					framePairs[i][0][5] = "N/A";
					framePairs[i][0][12] = -1.0F;
					framePairs[i][0][13] = new float[]{-1.0F, -1.0F};
					framePairs[i][0][14] = -1;
				}
			} else {
				framePairs[i][0][0] = "-";
				framePairs[i][0][1] = "-";
				framePairs[i][0][2] = "notRegisteredString";
				framePairs[i][0][3] = frameTable[i][2];
				framePairs[i][0][4] = false;
				framePairs[i][0][5] = "N/A";
				framePairs[i][0][12] = -1.0F;
				framePairs[i][0][13] = new float[]{-1.0F, -1.0F};
				framePairs[i][0][14] = -1;
			}
			// Slot 14 of both alignment models records the registration mode used for every
			// registered frame.
			if ((boolean)frameFlags[i][6] == true && (boolean)framePairs[i][0][4] == true) {
				//store the registration mode with both alignment models
				Object[] alignmentModelParams1 = (Object[])framePairs[i][0][8];
				Object[] alignmentModelParams2 = (Object[])framePairs[i][0][9];
				alignmentModelParams1[14] = listener.registrationMode;
				alignmentModelParams2[14] = listener.registrationMode;
				framePairs[i][0][8] = alignmentModelParams1;
				framePairs[i][0][9] = alignmentModelParams2;
			}
		}
		setProgress(Math.min(100, 100));//progress 100%
		return framePairs;
	}

    /**
     * Runs the registration in the background, then fills the frame table with the
     * registration results and reports failed frames to the user.
     */
    @Override
    public void done() {
        // get() returns the array from computeFramePairs, or throws CancellationException when the
        // worker was cancelled, which the last catch handles. done() runs on the Swing event
        // thread and writes into the shared ExecutorHub tables.
        try {
            ExecutorHub.details = (Object[][][]) this.get();
            boolean registrationError = false;
            boolean starAnalysisError = false;

            // The listener's current state is stored in the static savedState before the table is
            // updated.
            CalibrationFlags.savedState = listener.currentState;

            for (int k = 0; k < ExecutorHub.frameTable.length; k++) {
                float[] shifts;
                double[] abs_shifts;

                // Only rows whose column 1 contains filterTags[0] get registration results; the
                // other rows show "-" in columns 6, 9, 10 and 11.
                if (((String) ExecutorHub.frameTable[k][1]).contains(TalbeVik.filterTags[0])) {
                    if ((Boolean) ExecutorHub.starData[k][6]) {

                        if ((Boolean) ExecutorHub.details[k][0][4]) {

                            // For registered frames column 11 takes the display text, column 10
                            // the adjusted quality from slot 12 formatted with TalbeVik.decimal,
                            // column 9 the raw and scaled FWHM pairs each followed by their
                            // magnitude, and column 6 the star count followed by the star density.
                            ExecutorHub.frameTable[k][11] = (String) ExecutorHub.details[k][0][5];
                            double secs = (double) (Double) ExecutorHub.details[k][0][12];
                            ExecutorHub.frameTable[k][10] = "" + TalbeVik.decimal.format(secs);

                            // starData column 2 is the frame's own FWHM array; only its first two
                            // values are shown, and slot 13 supplies the scaled ones.
                            shifts = (float[]) (float[]) ExecutorHub.starData[k][2];

                            // MathUtils.magnitude provides the third number of each triple in
                            // column 9.
                            float fshifts = MathUtils.magnitude(shifts);
                            ExecutorHub.frameTable[k][9] = TalbeVik.decimal.format(shifts[0]) + " " + TalbeVik.decimal.format(shifts[1]) + " " + TalbeVik.decimal.format(fshifts);

                            abs_shifts = (double[]) (double[]) ExecutorHub.details[k][0][13];
                            float fabs_shifts = MathUtils.magnitude(abs_shifts);
                            ExecutorHub.frameTable[k][9] += " -- " + TalbeVik.decimal.format(abs_shifts[0]) + " " + TalbeVik.decimal.format(abs_shifts[1]) + " " + TalbeVik.decimal.format(fabs_shifts);

                            ExecutorHub.frameTable[k][6] = TalbeVik.integer.format(ExecutorHub.starData[k][0]) + " " + TalbeVik.integer.format(ExecutorHub.details[k][0][14]);
                        } else {
                            // A failed frame counts as an error only when column 0 of the frame
                            // table is true; otherwise it is shown as not selected.
                            if ((Boolean) ExecutorHub.frameTable[k][0]) {
                                ExecutorHub.frameTable[k][11] = "registration failed";
                                registrationError = true;
                            } else {
                                ExecutorHub.frameTable[k][11] = "not selected";
                            }
                        }

                    } else {
                        // Frames left unstackable by star analysis are reported under
                        // starAnalysisError, which has its own dialog.
                        if ((Boolean) ExecutorHub.frameTable[k][0]) {
                            ExecutorHub.frameTable[k][11] = "registration failed";
                            starAnalysisError = true;
                        } else {
                            ExecutorHub.frameTable[k][11] = "not selected";
                        }
                    }
                } else {
                    ExecutorHub.frameTable[k][11] = "-";
                    ExecutorHub.frameTable[k][10] = "-";
                    ExecutorHub.frameTable[k][9] = "-";
                    ExecutorHub.frameTable[k][6] = "-";
                }
                // Columns 7 and 8 are reset to "-" for every row.
                ExecutorHub.frameTable[k][7] = "-";
                ExecutorHub.frameTable[k][8] = "-";

            }
            // A registration failure takes precedence; the star analysis dialog appears only when
            // no registration failure was found, and both paths set failureShown.
            if (registrationError) {
                CalibrationFlags.failureShown = true;

                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Registration failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Possible solutions for a successfull registration are:" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
                dialog_message.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
                dialog_message.append("- try different pattern recognition descriptors" + System.lineSeparator());
                dialog_message.append("- increase the scale stop level" + System.lineSeparator() + "  especially if you have data of different image scales or" + System.lineSeparator() + "  with little overlap between the frames" + System.lineSeparator());
                dialog_message.append("- enable flip descriptors in X/Y" + System.lineSeparator() + "  if you need to register data from different telescopes" + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            } else if (starAnalysisError & !registrationError) {
                CalibrationFlags.failureShown = true;

                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
                dialog_message.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("support@imaging-suite.example" + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            }
            ConsoleWindow.writeLine("4) REGISTER: received all results");
        } catch (InterruptedException ex) {
            CalibrationFlags.failureShown = true;
            // An interrupted or failed background run ends the step through AppState.endStep; an
            // ExecutionException is also reported.
            AppState.endStep("4) REGISTER");
        } catch (ExecutionException ex) {
            CalibrationFlags.failureShown = true;
            ErrorReporter.report(ex, "RegistrationActionListener");
            AppState.endStep("4) REGISTER");
        } catch (CancellationException ex) {
            ConsoleWindow.writeLine("4) REGISTER: cancelled!");

            // After a cancellation the star detection hint is shown only when
            // CalibrationFlags.detectionHint is set; in every case the step is ended.
            if (CalibrationFlags.detectionHint) {
                JTextArea dialog_message = new JTextArea();
                dialog_message.append(System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Registration failed !" + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("Please lower the \"detect above noise level\" kappa value" + System.lineSeparator());
                dialog_message.append("in menu 3) ANALYSE STARS and re-run star analysis " + System.lineSeparator());
                dialog_message.append("so more stars can be detected." + System.lineSeparator() + System.lineSeparator());
                dialog_message.append("By detecting more stars, chances are much bigger that" + System.lineSeparator());
                dialog_message.append("registration will be succesfull then." + System.lineSeparator() + System.lineSeparator());

                MessageDialog errorDialog = new MessageDialog();
                errorDialog.showMessage(dialog_message);
            }

            CalibrationFlags.failureShown = true;
            AppState.endStep("4) REGISTER");
        }
        // These steps run after every outcome handled above, cancellation included: buffers are
        // cleared, a FITS writer is submitted to AppState.executor as its own listener, and the
        // listener's cache is released and then cleared.
        StarAnalyzer.clearBuffers();
        FitsFileWriter fitsWriterTask = new FitsFileWriter(false, null,
                null,
                listener.target,
                false,
                false,
                true,
                true,
                null,
                null);
        fitsWriterTask.addPropertyChangeListener(fitsWriterTask);
        AppState.executor.submit(fitsWriterTask);
        System.gc();
        // The release comes before the reference is cleared, since the cleared field cannot be
        // released afterwards.
        listener.cache.release();
        listener.cache = null;
        AppState.logLine("4) REGISTER: finished");
        // Set last, after the cache release and the FITS writer submission.
        CalibrationFlags.finished = true;
    }

    /**
     * Runs on the worker thread and only delegates; its return value becomes the result that
     * done() reads with get().
     */
    @Override
    protected Object doInBackground() {
        return computeFramePairs();
    }
}
