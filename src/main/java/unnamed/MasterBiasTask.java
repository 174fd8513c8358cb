/*
 * Builds master bias frames on a SwingWorker thread from the ticked rows of a shared frame table
 * whose type starts with TalbeVik.frameTypes[3]. createMasterBiasFrames first polls shared
 * CalibrationSession and FrameQueue flags until settings, the frame list and the queue are ready.
 * It then copies the matching rows into a working table and groups them by gain, dimensions and
 * tag lists. For each group it runs IntegrationWorker2, MasterBiasAnalyser and GeneralImageSaver
 * in turn on shared executor pools, optionally saving a rejection map too, and polls each step
 * every 100 ms so a stop request can cancel it. done() hands each saved file to a BackgroundTask
 * and updates the session flags that other calibration steps read.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Holds the stacking settings for the run; applyStackSettings rewrites them for each group, so a
 * group inherits whatever the previous group left when the automatic branch is not taken.
 */
public class MasterBiasTask extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Starts equal to sensorMode and is replaced by a concrete TalbeVik.gainModes entry only when
	 * sensorMode is gainModes[3].
	 */
	private String gainMode;
	private String sensorMode;
	private String noiseReductionMethod;
	private float rejectionLow;
	private float rejectionHigh;
	/**
	 * The caller's wish for a rejection map, kept unchanged so that rejectionMapEnabled can be
	 * recomputed from it for every group.
	 */
	private boolean rejectionMapRequested;
	/**
	 * Effective per-group flag; it stays false whenever the chosen noise method is
	 * TalbeVik.noiseMethods[0], and it decides whether a rejection map is sized and saved.
	 */
	private boolean rejectionMapEnabled;
	
	public MasterBiasTask(String sensorMode, String noiseReductionMethod, float rejectionLow, float rejectionHigh, boolean rejectionMapRequested) {
	
		this.sensorMode = sensorMode;
		this.gainMode = sensorMode;
		this.noiseReductionMethod = noiseReductionMethod;
		this.rejectionLow = rejectionLow;
		this.rejectionHigh = rejectionHigh;
		this.rejectionMapEnabled = rejectionMapRequested;
		this.rejectionMapRequested = rejectionMapRequested;
		// Both session flags are cleared here, before the task runs; done() later sets biasDone to
		// true on every path.
		CalibrationSession.finished = false;
		CalibrationSession.biasDone = false;
	}
	
	/**
	 * Registered as a listener on this task's own progress, it mirrors each percentage to the
	 * console bar and log, and cancels the task with interruption once the console reports a stop
	 * request.
	 */
	@Override
	public void propertyChange (PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
        	int progress = (Integer)evt.getNewValue();
            ConsoleLog.console.setPercent(progress);
            String percent = String.format("Completed %d%% \n", progress);
            ConsoleLog.console.write(percent);
            if (ConsoleLog.console.isStopRequested()||isDone()) {
        		if (ConsoleLog.console.isStopRequested()) {
        			cancel(true);
        		}else if (isDone()) {
        		}
            }
		}
	}
	
	/**
	 * Chooses gain mode, noise method and rejection bounds from the group's frame count, but only
	 * when sensorMode equals gainModes[3]; otherwise the current values pass through unchanged
	 * apart from rounding. Example: 24 frames give gainModes[0], noiseMethods[4], rejectionLow 6 +
	 * 2*(8/16) = 7.0 and rejectionHigh 2.5 + 1.5*(8/16) = 3.25. From 32 frames upward the bounds
	 * stay at 8.0 and 4.0.
	 */
	private void applyStackSettings (int nStack2) {
		
		if (sensorMode.equals(TalbeVik.gainModes[3])) {
		
			// Below 8 frames gainModes[1] is used; 8 frames or more switch to gainModes[0].
			if (nStack2 < 8) {
				gainMode = TalbeVik.gainModes[1];
			} else {
				gainMode = TalbeVik.gainModes[0];
			}
			if (nStack2 <= 4) {
				noiseReductionMethod = TalbeVik.noiseMethods[0];
				rejectionLow = 6.00f;
				rejectionHigh = 2.00f;		
			} else if (nStack2 > 4 && nStack2 <=8) {
				noiseReductionMethod = TalbeVik.noiseMethods[2];
				rejectionLow = 6.00f;
				rejectionHigh = 2.00f;		
			} else if (nStack2 > 8 && nStack2 <=12) {
				noiseReductionMethod = TalbeVik.noiseMethods[2];
				rejectionLow = 6.00f;
				rejectionHigh = 2.10f;		
			} else if (nStack2 > 12 && nStack2 <=16) {
				noiseReductionMethod = TalbeVik.noiseMethods[2];
				rejectionLow = 6.00f;
				rejectionHigh = 2.20f;		
			} else {
				noiseReductionMethod = TalbeVik.noiseMethods[4];
				if (nStack2 < 32) {
					rejectionLow = 6.00f + 2.00f*((nStack2-16.00f)/16.00f);
					rejectionHigh = 2.50f + 1.50f*((nStack2-16.00f)/16.00f);					
				} else {
					rejectionLow = 8.00f;
					rejectionHigh = 4.00f;
				}
			}			
		}
		rejectionLow = FloatRounder.round(rejectionLow);
		rejectionHigh = FloatRounder.round(rejectionHigh);
		// A rejection map is enabled only when the noise method is not noiseMethods[0] and the
		// caller asked for one.
		if (!noiseReductionMethod.equals(TalbeVik.noiseMethods[0])) {
			if (rejectionMapRequested)
				rejectionMapEnabled = true;
			else
				rejectionMapEnabled = false;
		} else {
			rejectionMapEnabled = false;
		}
	}

	/**
	 * Returns four slots per group (master file, two tag arrays, rejection map file), or null when
	 * interrupted while waiting, cancelled, or when no ticked row has the required type.
	 */
	protected Object[] createMasterBiasFrames () {
		
         // Polls every 100 ms until the settings flag is set; an interrupt ends the task with a
         // null result instead of proceeding with unset settings.
         while (! CalibrationSession.biasSettingsReady) {
             try {
                 Thread.sleep(100);
             } catch (InterruptedException e) {
                 return null;
             }
        }
         
        ConsoleLog.console.writeLine("2) CALIBRATE: Creating master bias frame(s)...");
        if (isCancelled()) return null;
        // Claims this task's step in the shared progress scale. Progress is
        // ((stepIndex-1)*stepWeight + fraction*stepWeight)*90, capped at 100; with stepIndex 2 and
        // stepWeight 0.25 the 1% mark gives (0.25 + 0.0025)*90 = 22.725, so 22.
        CalibrationSession.stepIndex += 1;
        setProgress (Math.min((int)(((CalibrationSession.stepIndex-1)*CalibrationSession.stepWeight+(0.01*CalibrationSession.stepWeight))*90), 100));

		while (! CalibrationSession.frameListReady) {
             try {
                 Thread.sleep(100);
             } catch (InterruptedException e) {
                 return null;
             }
        }
		   
        // Waits until the queue is marked complete and nothing is pending, so the tables below are
        // read only after every queued frame has been handled.
        while ((!FrameQueue.complete) || (FrameQueue.pendingCount() !=0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }		
		}
        
        // Frame table columns used here: 0 tick flag, 1 type string, 2 file, 3 and 4 doubles, 12,
        // 15 and 16 strings, 14 an int array of sizes.
        Object[][] frames = DoubleArrays.toTable(ExecutorHub.frameTable);
        Object[][] drizzleData = DoubleArrays.toTable(ExecutorHub.calibrationTable);
		
        // First pass only counts matching rows so the working table can be sized exactly.
        int count = 0;        
		for (int i=0; i<frames.length; i++) {
			if (((String) frames[i][1]).startsWith(TalbeVik.frameTypes[3])) {
				if (((Boolean)frames[i][0])) {
					count += 1;
					if (isCancelled()) return null;	
				}			
			}
		}
		if (count == 0) return null;
		if (isCancelled()) return null;		
		setProgress (Math.min((int)(((CalibrationSession.stepIndex-1)*CalibrationSession.stepWeight+(0.03*CalibrationSession.stepWeight))*90), 100));
		// Working row layout: 0 type, 1 file, 2 gain, 3 exposure, 4 group number, 5 visited flag,
		// 6 and 7 strings, 8 title, 9 and 10 tag arrays, 11 and 12 width and height.
		Object[][] bias = new Object[count][13];
		int j=0;
		int k=0;		
		for (int i=0; i<frames.length; i++) {
			if (((String) frames[i][1]).startsWith(TalbeVik.frameTypes[3])) {
				if (((Boolean)frames[i][0])) {
					bias[j][0] = ((String) frames[i][1]);
					bias[j][1] = ((File) frames[i][2]);
					bias[j][2] = ((Double) frames[i][3]).doubleValue();
					bias[j][3] = ((Double) frames[i][4]).doubleValue();
					// k is still 0 here, so every row starts in group 0, meaning not yet assigned.
					bias[j][4] = k;
					bias[j][5] = false;
					bias[j][6] = ((String)frames[i][12]);
					bias[j][7] = ((String)frames[i][15]);
					bias[j][8] = ((String)frames[i][16]);
					// A two-element array supplies width and height directly; a four-element array
					// supplies them from its last two entries; a null array or any other length
					// leaves both sizes at 0.
					int[] s = (int[])frames[i][14];
					bias[j][11] = 0;
					bias[j][12] = 0;
					if (s != null) {
						if (s.length == 2) {
							bias[j][11] = s[0];
							bias[j][12] = s[1];
						}else if (s.length == 4) {
							bias[j][11] = s[2];
							bias[j][12] = s[3];
						}
					}
					// Tags are looked up by comparing file path strings; the first calibration row
					// with the same path wins and its non-null arrays fill columns 9 and 10.
					if ((drizzleData !=null) ) {
						String name = ((File) frames[i][2]).toString();
						for (int n=0; n<drizzleData.length; n++) {
							if (name.equals(((File)drizzleData[n][0]).toString())) {
								if (drizzleData[n][1] != null)
									bias[j][9] = (String[]) ((String[])drizzleData[n][1]);
								if (drizzleData[n][2] != null)
									bias[j][10] = (String[]) ((String[])drizzleData[n][2]);
								break;
							}
						}
					}
					j+=1;
					if (isCancelled()) return null;
				}			
			}
		}
		String[] taa = null;
		String[] tab = null;
		if (isCancelled()) return null;		
		setProgress (Math.min((int)(((CalibrationSession.stepIndex-1)*CalibrationSession.stepWeight+(0.05*CalibrationSession.stepWeight))*90), 100));
		// group the frames by gain, dimensions and matching filter tags
		for (int i=0; i<bias.length; i++) {
			// The first row not yet visited opens a new group numbered k; rows already claimed by
			// an earlier opener are skipped.
			if (!(bias[i][5]).equals(true)) {
				bias[i][5] = true;
				k+=1;
			} else {
				if (isCancelled()) return null;				
				continue;
			}
			bias[i][4] = k;
			boolean grouped = false;
			boolean flipDrizzle = false;
			double masterGain = ((Double)bias[i][2]).doubleValue();
			int xSize = ((Integer)bias[i][11]);
			int ySize = ((Integer)bias[i][12]);
			// the opener's own tags (none when it has none)
			taa = (String[])bias[i][9];
			tab = (String[])bias[i][10];
			// Compares the opener with every later row. Gain, width and height must match exactly;
			// a tag side is checked only when the opener has tags on that side, and it matches
			// when any candidate tag equals any opener tag. An opener without tags therefore
			// accepts candidates whatever their tags.
			for (int b=i+1; b<bias.length; b++) {
				if (isCancelled()) return null;				
				if ((taa == null) && (tab == null)) {
					if (		((Double)bias[b][2]).doubleValue() == masterGain
							&&  ((Integer)bias[b][11]).intValue() == xSize
							&&  ((Integer)bias[b][12]).intValue() == ySize) { 
						grouped = true;
					}else {
						grouped = false;
					}
						
				}else if ((taa != null) && (tab == null)) {
					boolean Ta=false;
					if (bias[b][9] != null) {
						String[] ta = (String[])bias[b][9];
						g:for (int ii=0; ii<ta.length; ii++) {						
							for (int j2=0; j2<taa.length; j2++) {
								if (ta[ii].equals(taa[j2])) {
									Ta=true;
									break g;
								}
							}
						}
					}
					grouped = false;
					if (		((Double)bias[b][2]).doubleValue() == masterGain
							&&  ((Integer)bias[b][11]).intValue() == xSize
							&&  ((Integer)bias[b][12]).intValue() == ySize
							&&  Ta) {  	
						grouped = true;
					}else {
						grouped = false;
					}
				}else if ((taa == null) && (tab != null)) {
					boolean Tb=false;
					if (bias[b][10] != null) {
						String[] ta = (String[])bias[b][10];
						g:for (int ii=0; ii<ta.length; ii++) {						
							for (int j2=0; j2<tab.length; j2++) {
								if (ta[ii].equals(tab[j2])) {
									Tb=true;
									break g;
								}
							}
						}
					}
					grouped = false;
					if (		((Double)bias[b][2]).doubleValue() == masterGain
							&&  ((Integer)bias[b][11]).intValue() == xSize
							&&  ((Integer)bias[b][12]).intValue() == ySize
							&&  Tb) {  	
						grouped = true;
					}else {
						grouped = false;
					}
				}else if ((taa != null) && (tab != null)) {
					boolean Ta=false;
					boolean Tb=false;
					if (bias[b][9] != null) {
						String[] ta = (String[])bias[b][9];
						t:for (int ii=0; ii<ta.length; ii++) {						
							for (int j2=0; j2<taa.length; j2++) {
								if (ta[ii].equals(taa[j2])) {
									Ta=true;
									break t;
								}
							}
						}
					}		
					if (bias[b][10] != null) {
						String[] ta = (String[])bias[b][10];
						g:for (int ii=0; ii<ta.length; ii++) {						
							for (int j2=0; j2<tab.length; j2++) {
								if (ta[ii].equals(tab[j2])) {
									Tb=true;
									break g;
								}
							}
						}
					}
					grouped = false;
					if (		((Double)bias[b][2]).doubleValue() == masterGain
							&&  ((Integer)bias[b][11]).intValue() == xSize
							&&  ((Integer)bias[b][12]).intValue() == ySize
							&&  Tb
							&&  Ta) {  	
						grouped = true;
					}else {
						grouped = false;
					}
				}
				// Already-visited rows keep their group; newly matched rows join group k;
				// unmatched rows get the provisional number k+1 and set flipDrizzle so the outer
				// loop keeps going. Example with gains A=100, B=200, C=100: A opens group 1 and
				// takes C, B gets 2; B then opens group 2, C is already visited, and the loop
				// stops with k=2.
				if ((((Boolean)(bias[b][5])).booleanValue()) || (grouped)) {
					if ((bias[b][5]).equals(false)) {
						bias[b][5] = true;
						bias[b][4] = k;
					}
				}else {
					bias[b][4] = k+1;
					flipDrizzle = true;
				}			
			}
			// When no later row was left unmatched, every remaining row is already visited, so
			// scanning further could open no new group.
			if (!flipDrizzle) {
				break;
			}
			if (isCancelled()) return null;
		}
		if (isCancelled()) return null;
		setProgress (Math.min((int)(((CalibrationSession.stepIndex-1)*CalibrationSession.stepWeight+(0.1*CalibrationSession.stepWeight))*90), 100));					
		Object[] result = null;
		String mbt = "2) CALIBRATE: will create "+k+" MasterBias frames...";
		ConsoleWindow.writeLine(mbt);
		ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
		mbt = null;
		// Four slots per group, filled at (m-1)*4 onward; slot 3 stays null when no rejection map
		// is saved, which done() relies on.
		Object[] masterBiasData = new Object[k*4];
		if (isCancelled()) return null;
		// Each group's share of this step; k is at least 1 here because count was non-zero.
		double percent = 1.00f/k;	
		for (int m=1; m<=k; m++) {
			String[] taa2 = null;
			String[] tab2 = null;
			double referenceGain = 0;
			String ar = "";
			double refExpTime = 0.00f;
			String BAYERPAT = "";
			String BAYERPATN = "";
			int xSize4=0;
			int ySize4=0;
			int count2 = 0;
			// Reference values for the group come from its last row, since each matching row
			// overwrites them.
			for (int n=0; n<bias.length; n++) {
				if (isCancelled()) return null;
				if (((Integer)bias[n][4]) == m){
					count2 += 1;
					referenceGain = ((Double) bias[n][2]);
					ar = ((String) bias[n][6]);
					refExpTime = ((Double) bias[n][3]);
					BAYERPAT = ((String) bias[n][7]);
					// Any value other than "no" or "yes" is taken as a pattern name and the flag
					// becomes "yes".
					if (!BAYERPAT.equals("no") && !BAYERPAT.equals("yes")) {
						BAYERPATN = BAYERPAT;
						BAYERPAT = "yes";
					}
					// The session override replaces the pattern for every group, with
					// bayerPatterns[0] mapped to "RGGB".
					if (CalibrationSession.overrideBayer) {
						BAYERPAT = "yes";
						BAYERPATN = CalibrationSession.overrideBayerPattern;
						if (BAYERPATN.equals(TalbeVik.bayerPatterns[0])) {
							BAYERPATN = "RGGB";
						}
					}
					taa2 = (String[])bias[n][9];
					tab2 = (String[])bias[n][10];
					xSize4 = (Integer)bias[n][11];
					ySize4 = (Integer)bias[n][12];
				}
			}
			String ta = null;					
			// Tags are joined with underscores, so {"Ha","OIII"} becomes "Ha_OIII"; with a second
			// list "L" the suffix below is "-Ha_OIII-L".
			if (taa2 != null) {
				for (int mm=0; mm<taa2.length; mm++) {
					if (mm == 0) {
						ta = taa2[mm];
					} else {
						ta += "_"+taa2[mm];
					}
				}
			}
			String tb = null;
			if (tab2 != null) {
				for (int mm=0; mm<tab2.length; mm++) {
					if (mm == 0) {
						tb = tab2[mm];
					} else {
						tb += "_"+tab2[mm];
					}						
				}						
			}
			String filterSuffix;
			if ((ta == null) && (tb==null)) {
				filterSuffix = "";
			} else if ((ta != null) && (tb==null)) {
				filterSuffix = "-"+ta;
			} else if ((ta == null) && (tb!=null)) {
				filterSuffix = "-"+tb;
			} else {
				filterSuffix = "-"+ta+"-"+tb;
			}
			ta = null;
			tb = null;
			String dimensions = Integer.toString(xSize4)+"x"+Integer.toString(ySize4);
			double roundedGain = FloatRounder.round(referenceGain);
			 mbt = "2) CALIBRATE: creating MasterBias, ISO/gain: "+roundedGain+" DIM: "+dimensions+filterSuffix;
			 ConsoleLog.console.writeLine(mbt);
			 ConsoleWindow.writeLine(mbt);
			 ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
			 mbt = null;
			 if (count2 < 1) {
				JOptionPane.showMessageDialog (TalbeVik.mainFrame,
					"Please supply more than "+0+" frame for stacking",
					"We will not stack zero frame...",
					JOptionPane.WARNING_MESSAGE);
				count2 = 0;
				continue;
			}
			int iterations = 0;				
			// Settings are chosen from this group's own frame count, so groups of different sizes
			// may use different methods and bounds.
			applyStackSettings(count2);
			FrameInput[] masterBiasInput = new FrameInput[count2];
			// Inputs are filled in table order, and iterations ends equal to count2, which later
			// names the number of subs.
			for (int n=0; n<bias.length; n++) {
				if (((Integer)bias[n][4]) == m){
					if (isCancelled()) return null;
					String title = (String) bias[n][8];
					masterBiasInput[iterations] =
							new FrameInput (title, 
								"rawLinearImage",
								false,
								(File) bias[n][1],
								1.0,1.0,1.0, 
								false, 
								CalibrationSession.inputOptions,
								BAYERPATN,
								CalibrationSession.overrideBayer, 
								false, false,
								null,
								null,
								false,
								null, 
								null,
								false,
								null, 
								null,
								false,
								null,	
								null,
								false,(Object[][][])null,
								0, 
								CalibrationSession.biasLevel, 
								CalibrationSession.cropX,
								CalibrationSession.cropY,
								false,
								false, 
								false,
								1.0,
								1.0,
								null, 
								false, 
								ExecutorHub.workingDir,
								null,
								null,
								null,
								"getComposition",
								false,
								0.0,
								TalbeVik.frameTypes[3],
								false, 
								null,
								false,
								TalbeVik.defaultOption,
								TalbeVik.defaultOption,
								false,
								1.0, 
								false,
								1.0,
								false,
								1.0);
					iterations += 1;
				}
			}
			// The frame count is kept because the input array is dropped before the disk-space
			// estimate needs it.
			int fs = masterBiasInput.length;
			IntegrationWorker2 masterBiasWorker = new IntegrationWorker2(masterBiasInput,
																		false,		
																		null,
																		gainMode,
																		CalibrationSession.stackMode,
																		rejectionLow, rejectionHigh,
																		false,
																		"none",
																		TalbeVik.frameTypes[3],										
																		noiseReductionMethod,
																		TalbeVik.outputModes[0],																																																																													
																		null,
																		false,
																		rejectionMapEnabled,
																		false, false,
																		false, -1,
																		null,0,filterSuffix,false, (Object[][])null, false, (Object[][])null,
																		0.0D); 
			masterBiasInput = null;
			// The worker listens to its own property changes, as the saver and background tasks
			// below do.
			masterBiasWorker.addPropertyChangeListener(masterBiasWorker);
			ExecutorHub.workerPool.submit(masterBiasWorker);
			int progress2 = 0;
			int currentProgress = 0;
			CalibrationSession.requiredGb = 0.00D;
			while (!masterBiasWorker.isDone()) {
				// Once the worker reports completed and not aborted, the disk need is frame size
				// times frame count, plus data size times frame count when a rejection map is
				// enabled; for example 0.05 GB times 20 frames plus 0.02 times 20 gives 1.4 GB.
				// With less than that plus a 2 GB margin free, both workers are cancelled and a
				// warning is shown.
				if ((masterBiasWorker.completed)&&(!masterBiasWorker.aborted)) {
					double requiredGbg = ((IntegrationWorker2)masterBiasWorker).getFrameSize()*fs;
					double requiredGbn = 0.00D;
					if (rejectionMapEnabled) {
						requiredGbn = ((IntegrationWorker2)masterBiasWorker).getDataSize()*fs;
					}
					CalibrationSession.requiredGb = requiredGbg+requiredGbn;
					if ((TalbeVik.freeGb - 2.00D) < CalibrationSession.requiredGb)  {
						masterBiasWorker.cancel(true);
						JTextArea message = new JTextArea();
						message.setEditable(false);
					    message.setFont(TalbeVik.consoleFont);
					    message.setBackground(Color.DARK_GRAY);
					    message.setForeground(new Color(204, 255, 255));
					    message.append(System.lineSeparator());
					    message.append("There isn't enough free space on this harddisk partition");
					    message.append(System.lineSeparator());
					    message.append("for APP to perform it's task.");
					    message.append(System.lineSeparator());
					    message.append(System.lineSeparator());
					    message.append("Please make room on your harddrive or");
					    message.append(System.lineSeparator());
					    message.append(System.lineSeparator());
					    message.append("choose another harddisk partition with enough free space");
					    message.append(System.lineSeparator());
					    message.append(System.lineSeparator());
					    message.append("                      free space left in GBs: "+TalbeVik.gbFormat.format(TalbeVik.freeGb));
					    message.append(System.lineSeparator());
					    message.append("harddisk space required for this task in GBs: "+TalbeVik.gbFormat.format(CalibrationSession.requiredGb));
					    message.append(System.lineSeparator());
					    message.append(System.lineSeparator());
					    JOptionPane.showMessageDialog (TalbeVik.mainFrame,message,
					    		"Not enough free harddisk space",
					    		JOptionPane.WARNING_MESSAGE,
								    		TalbeVik.warningIcon);
					    message = null;
					    cancel(true);
					} else {
						// Setting aborted stops this branch from running again for the same
						// worker, and the ProgressTask is queued on the Swing event thread.
						masterBiasWorker.aborted = true;
						Runnable doRun2 = new ProgressTask(this);
						SwingUtilities.invokeLater(doRun2);
					}
				}
				// Maps worker progress into the group's 80% band after a 10% lead, then into this
				// step. Example with worker 50, k=2, m=1, stepWeight 0.25, stepIndex 2:
				// (50*0.5*0.8 + 10)/100 = 0.3, times 0.25 plus 0.25 gives 0.325, times 90 gives
				// 29.
				progress2 = (int)((((masterBiasWorker.getProgress()*percent+(m-1.0)*percent*100.0)*0.8+10.0)/100.0*CalibrationSession.stepWeight+(CalibrationSession.stepIndex-1.0)*CalibrationSession.stepWeight)*90.0);
				currentProgress = Math.min(progress2,100);
				setProgress (currentProgress);
        		try {Thread.sleep(100);
        		} catch (InterruptedException ignore3) {}
	            // A second check during stacking cancels the run as soon as free space drops below
	            // the 2 GB margin.
	            if (!isCancelled() && (TalbeVik.freeGb - 2.00D) < 0.00D) {
	    			masterBiasWorker.cancel(true);
	    			JTextArea message = new JTextArea();
	    			message.setEditable(false);
				    message.setFont(TalbeVik.consoleFont);
				    message.setBackground(Color.DARK_GRAY);
				    message.setForeground(new Color(204, 255, 255));
				    message.append(System.lineSeparator());
				    message.append("There isn't enough free space on this harddisk partition");
				    message.append(System.lineSeparator());
				    message.append("for APP to perform it's task.");
				    message.append(System.lineSeparator());
				    message.append(System.lineSeparator());
				    message.append("Please make room on your harddrive or");
				    message.append(System.lineSeparator());
				    message.append(System.lineSeparator());
				    message.append("choose another harddisk partition with enough free space");
				    message.append(System.lineSeparator());
				    message.append(System.lineSeparator());
				    message.append("                      free space left in GBs: "+TalbeVik.gbFormat.format(TalbeVik.freeGb));
				    message.append(System.lineSeparator());
				    message.append("harddisk space required for this task in GBs: "+TalbeVik.gbFormat.format(CalibrationSession.requiredGb));
				    message.append(System.lineSeparator());
				    message.append(System.lineSeparator());
				    JOptionPane.showMessageDialog (TalbeVik.mainFrame,message,
				    		"Not enough free harddisk space",
				    		JOptionPane.WARNING_MESSAGE,
							TalbeVik.warningIcon);
				    message = null;
	                cancel(true);
	    		}		        
				if (ConsoleLog.console.isStopRequested()) {
					cancel(true);
				}
				// On cancellation the child worker is cancelled and detached before returning
				// null, so it does not outlive this task.
				if (isCancelled()) {
					masterBiasWorker.cancel(true);
					masterBiasWorker.removePropertyChangeListener(masterBiasWorker);
					masterBiasWorker = null;
					return null;
				}						
			}
			if (isCancelled()) return null;
			// Any failure of the stacking worker, or a null result, cancels the whole task.
			try {
				result=(Object[]) masterBiasWorker.get();
			} catch (InterruptedException ignore) {
                cancel(true);
			} catch (ExecutionException e) {
                ErrorReporter.report(e, "Integrator");
                cancel(true);
            } catch (CancellationException e2) {
				cancel(true);
			}
			if (result == null) cancel(true);
			if (isCancelled()) return null;
			mbt = "2) CALIBRATE: analysing MasterBias...";
			ConsoleWindow.writeLine(mbt);
			ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
			mbt = null;			
			// The analyser receives the stacked output together with the Bayer flag and pattern
			// name chosen for this group.
			MasterBiasAnalyser masterBiasAnalyser = 
					new MasterBiasAnalyser (result,
											BAYERPAT,
											BAYERPATN);
			ExecutorHub.analysisPool.submit(masterBiasAnalyser);
			while(!masterBiasAnalyser.isDone()) {
        		try {Thread.sleep(100);} catch (InterruptedException ignore) {}
				if (ConsoleLog.console.isStopRequested()) {
					cancel(true);
				}
				if (isCancelled()) {
					masterBiasAnalyser.cancel(true);
					masterBiasAnalyser = null;
					return null;
				}						
			}
			Object[][] masterBiasAnalysis = null;
			try {
				masterBiasAnalysis=(Object[][]) masterBiasAnalyser.get();
			} catch (InterruptedException ignore) {
                cancel(true);
			} catch (ExecutionException e) {
                ErrorReporter.report(e, "MasterBiasDarkFrameAnalyser");
                cancel(true);
            } catch (CancellationException e2) {
				cancel(true);
			}
			// After the analyser reference is dropped, the next statement stores the group's frame
			// count in cell [0][5] of the analysis table, which is passed to the saver.
			masterBiasAnalyser = null;
			(masterBiasAnalysis[0][5]) = count2;	
			if (isCancelled()) return null;
			// noiseMethods[0] uses its label alone; the others append both bounds, for example
			// "<label>_7.0_3.25".
			String noiseLabel = "NR";
			for (int iii=0; iii<TalbeVik.noiseMethods.length; iii++) {
				if (noiseReductionMethod.equals(TalbeVik.noiseMethods[iii])) {
					if (iii == 0) {
						noiseLabel = TalbeVik.noiseLabels[iii];
					}else {
						noiseLabel = TalbeVik.noiseLabels[iii]+"_"+rejectionLow+"_"+rejectionHigh;
					}
				}
			}
			// GainMode2 stays null when no entry matches, and the name then contains "null".
			String GainMode2 = null;
			for (int ii=0; ii<TalbeVik.gainModes.length; ii++) {
				if (gainMode.equals(TalbeVik.gainModes[ii])) {
					GainMode2 = TalbeVik.gainLabels[ii];
				}
			}
			// Exposure is rounded to six decimals: 0.0012345678 becomes Math.round(1234.5678)/1e6
			// = 0.001235.
			refExpTime = Math.round(refExpTime*1000000)/1000000.00D;
			// Example name: "MB-ISO_gain_100.0-exp_0.001235s-20subs-<ar>-4144x2822-<noise
			// label>-<gain label>-Ha".
			String masterBiasName = 
				"MB-ISO_gain_"+
				roundedGain+
				"-exp_"+
				refExpTime+
				"s-"+
				iterations+
				"subs-"+
				ar+
				"-"+
				dimensions+
				"-"+
				noiseLabel+
				"-"+
				GainMode2+
				filterSuffix;
			mbt = "2) CALIBRATE: saving MasterBias "+masterBiasName;
			ConsoleWindow.writeLine(mbt);
			ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
			mbt = null;
			
			// Saved as FITS with type frameTypes[9], the group's Bayer settings, the analysis
			// table and the group's tag arrays.
			GeneralImageSaver fyle4MasterFileWorker = new GeneralImageSaver(
					"FITS",
					0,
					null,
					null,
					masterBiasName,		
					false,
					result,
					TalbeVik.frameTypes[9],					
					BAYERPAT,
					BAYERPATN,
					null,	
					roundedGain,
					ar,
					refExpTime,
					null,	
					null,	
					null,	
					null,		
					null,
					(double[][])null,	
					false,
					true,										
					masterBiasAnalysis,					
					(Object[][])null,
					null,	
					null,
					(double[][])null,
					null,
					taa2,
					tab2);					
			
			fyle4MasterFileWorker.addPropertyChangeListener(fyle4MasterFileWorker);
			ExecutorHub.saverPool.submit(fyle4MasterFileWorker);
			masterBiasAnalysis = null;
			while(!fyle4MasterFileWorker.isDone()) {
        		try {Thread.sleep(100);} catch (InterruptedException ignore) {}
				if (ConsoleLog.console.isStopRequested()) {
					cancel(true);
				}
				if (isCancelled()) {
					fyle4MasterFileWorker.cancel(true);
					fyle4MasterFileWorker = null;
					return null;
				}						
			}
			
			try {
				// Slots 0 to 2 of this group receive the saved file and both tag arrays; if the
				// save fails they stay null and the task is cancelled.
				masterBiasData[(m-1)*4]=fyle4MasterFileWorker.get();
				masterBiasData[((m-1)*4)+1] = taa2;
				masterBiasData[((m-1)*4)+2] = tab2;
			} catch (InterruptedException ignore) {
                cancel(true);
			} catch (ExecutionException e) {
                ErrorReporter.report(e, "GeneralImageSaver");
                cancel(true);
            } catch (CancellationException e2) {
				cancel(true);
			}
			// The saver is released and detached before moving on so it holds no image data into
			// the next group.
			fyle4MasterFileWorker.release();
			fyle4MasterFileWorker.removePropertyChangeListener(fyle4MasterFileWorker);
			fyle4MasterFileWorker = null;
			if (isCancelled()) return null;					
			// The second element of the stacked output is replaced with the result of
			// RejectionMapBuilder.build(), then saved under the master's name plus "-rm" with type
			// frameTypes[13] and Bayer flag "no".
			if (rejectionMapEnabled) {
				String rejectionMapName = masterBiasName + "-rm";
				result[1] = null;
				result[1] = RejectionMapBuilder.build();
				mbt = "2) CALIBRATE: saving MasterBias RejectionMap "+rejectionMapName;
				ConsoleWindow.writeLine(mbt);
				ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
				mbt = null;
				
				GeneralImageSaver fyle4RejectionMapFileWorker = new GeneralImageSaver(
						"FITS",
						0,
						null,
						null,
						rejectionMapName,
						false,
						result,
						TalbeVik.frameTypes[13],					
						"no",
						"",	
						null,	
						roundedGain,
						ar,
						refExpTime,
						null,	
						null,	
						null,	
						null,		
						null,
						(double[][])null,	
						false,
						true,										
						(Object[][])null,					
						(Object[][])null,
						null,	
						null,
						(double[][])null,
						null,
						taa2,
						tab2);				
				fyle4RejectionMapFileWorker.addPropertyChangeListener(fyle4RejectionMapFileWorker);
				ExecutorHub.saverPool.submit(fyle4RejectionMapFileWorker);

				while(!fyle4RejectionMapFileWorker.isDone()) {
	        		try {Thread.sleep(100);} catch (InterruptedException ignore) {}
					if (ConsoleLog.console.isStopRequested()) {
						cancel(true);
					}
					if (isCancelled()) {
						fyle4RejectionMapFileWorker.cancel(true);
						fyle4RejectionMapFileWorker = null;
						return null;
					}						
				}
				try {
					masterBiasData[((m-1)*4)+3]=fyle4RejectionMapFileWorker.get();
				} catch (InterruptedException ignore) {
                    cancel(true);
				} catch (ExecutionException e) {
                    ErrorReporter.report(e, "GeneralImageSaver");
                    cancel(true);
                } catch (CancellationException e2) {
					cancel(true);
				}
				fyle4RejectionMapFileWorker.release();
				fyle4RejectionMapFileWorker.removePropertyChangeListener(fyle4RejectionMapFileWorker);
				fyle4RejectionMapFileWorker = null;
				if (isCancelled()) return null;
			}
			// The stacked output is dropped after each group so only one group's image data is
			// held at a time.
			result = null;
			if (isCancelled()) return null;
		}
		// Marks this step fully done: (stepWeight + (stepIndex-1)*stepWeight)*90, e.g. 45 for
		// stepIndex 2 and stepWeight 0.25.
		setProgress (Math.min((int)(((1)*CalibrationSession.stepWeight+(CalibrationSession.stepIndex-1)*CalibrationSession.stepWeight)*90), 100));
		return masterBiasData;
	}
	
    /**
     * Runs on the Swing event thread after createMasterBiasFrames ends. A null result submits
     * nothing; otherwise each group's master file, and its rejection map when present, goes to a
     * BackgroundTask with the group's tags. On interruption, failure or cancellation it resets the
     * session and stops the "2) CALIBRATE" task; on every path it logs completion and sets
     * biasDone.
     */
    @Override
    public void done() {
    	Object[] result = null;
		try {
			result = (Object[])get();
			if (!(result == null)) {
				// Four slots per group, matching the layout built in createMasterBiasFrames.
				int groupCount = result.length/4;
				for (int i=0; i<groupCount; i++) {
					File[] masterBiasFile = new File[1];
					masterBiasFile[0] = (File)result[(i*4)+0];
					
					String[] taDrizzle = null;
					if (result[(i*4)+1] != null){
						taDrizzle = (String[]) ((String[]) result[(i*4)+1]);
					}
					String[] tbDrizzle = null;
					if (result[(i*4)+2] != null){
						tbDrizzle = (String[]) ((String[]) result[(i*4)+2]);
					}
					
					
					BackgroundTask ft2 =
							new BackgroundTask (false,
								(File[])masterBiasFile,
								TalbeVik.frameTypes[9],
								false,
								false,
								false,
								false,
								false,
								taDrizzle,
								tbDrizzle);
					ft2.addPropertyChangeListener(ft2);		
					ExecutorHub.writerPool.submit(ft2);
					ft2 = null;
					masterBiasFile = null;
					
					// Slot 3 is null when the group's rejection map was disabled, so only saved
					// maps are submitted.
					if (result[(i*4)+3] != null){
						File[] masterBiasRejectionMapFile = new File[1];
						masterBiasRejectionMapFile[0] = (File)result[(i*4)+3];
						
					    ft2 =
								new BackgroundTask (false,
									(File[])masterBiasRejectionMapFile,
									TalbeVik.frameTypes[13],
									false,
									false,
									false,
									false,
									false,
									taDrizzle,
									tbDrizzle);
					    ft2.addPropertyChangeListener(ft2);		
					    ExecutorHub.writerPool.submit(ft2);
					    ft2 = null;
						masterBiasRejectionMapFile = null;
					}
				}
			}
			result = null;
		} catch (InterruptedException ignore) {
			CalibrationSession.biasDone = true;
			CalibrationSession.reset();
			String type = "2) CALIBRATE";
			ExecutorHub.stopTask(type);	
		} catch (ExecutionException e) {
			CalibrationSession.biasDone = true;
			CalibrationSession.reset();
            ErrorReporter.report(e, "CreateMasterBiasTask");
			String type = "2) CALIBRATE";
			ExecutorHub.stopTask(type);	
        } catch (CancellationException e) {
        	CalibrationSession.biasDone = true;
        	CalibrationSession.reset();
			String type = "2) CALIBRATE";
			ExecutorHub.stopTask(type);	
		}
		String mbt = "2) CALIBRATE: MasterBias creation is finished";
		ConsoleWindow.writeLine(mbt);
		// The console is checked for null here, so the completion line still reaches the console
		// window without it.
		if (ConsoleLog.console != null) {
			ConsoleLog.console.send("writeLineToConsoleString", 0, 0, mbt, null, 0, 0);
		}
		mbt = null;
		// The session counts as finished only when no master bias, dark or flat frame is set.
		if (CalibrationSession.masterBiasFrame == null && CalibrationSession.masterDarkFrame == null && CalibrationSession.masterFlatFrame == null) {
			CalibrationSession.finished = true;
		}
		CalibrationSession.biasDone = true;
    }
    
	/**
	 * Runs the whole pipeline off the event thread; its return value reaches done() through get().
	 */
	@Override
	protected Object doInBackground() {
		return createMasterBiasFrames();
	}
}
