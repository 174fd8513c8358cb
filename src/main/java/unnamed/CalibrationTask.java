/*
 * Builds master flat frames, bad pixel maps or both on a SwingWorker thread from the flats checked
 * in the shared frame table. createMasterFrames first polls static flags in CalibrationSettings
 * and PendingFrameCounter until the earlier calibration steps finish. It then groups the flats by
 * ISO/gain, size and overlapping channel or session lists. For each group it lets
 * MasterCalibrationFrameMatcher pick offsets, darks and bad pixel maps, optionally normalizes the
 * flats through a FileMapper, integrates them with IntegrationWorker2, then blurs or models and
 * saves the result, recording four result slots per group. done() turns those slots into
 * BackgroundTask loads, propertyChange mirrors progress into ConsoleLog and cancels on a CANCEL
 * press, and CalibrationSettings.flatTaskFinished is cleared by the constructor and set again at
 * the end of done().
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Acts as the PropertyChangeListener for progress events, and is passed as the DoubleArraySorter
 * to DoubleArrayComparator when computeMedianAndDispersion sorts the per-flat analysis values.
 */
public class CalibrationTask extends SwingWorker implements PropertyChangeListener, DoubleArraySorter
{
/**
 * Compared with the three CalibrationSettings modes. createMasterFlatsMode saves master flats.
 * collectColdPixelsMode only adds bad pixel maps and makes createMasterFrames return null.
 * coldPixelsAndMasterFlatsMode does both.
 */
private String calibrationType;
/**
 * Profile handed to the integrator and looked up for the filter tag in saved file names;
 * applyBlurParameters may replace it with filterProfiles[1].
 */
private String filterName;
/**
 * The profile as given by the caller. It is never reassigned, so each group's applyBlurParameters
 * call tests the original choice even after filterName has been changed.
 */
private String cameraFilter;
/**
 * Passed to the integrator and turned into the noise reduction tag of the file name; with
 * filterProfiles[3], applyBlurParameters sets it again for every group.
 */
private String noiseReductionMode;
/**
 * Blur radius and sigma go to IntegrationWorker2 and into the noise reduction tag as
 * _radius_sigma, both after DoubleFormatter.round.
 */
private float blurRadius;
private float blurSigma;
/**
 * The caller's rejection map choice. It is kept apart from rejectionMapEnabled so that each group
 * can derive the enabled flag again from the original request.
 */
private boolean rejectionMapRequested;
/**
 * Recomputed per group: true only when requested and the noise reduction mode is not
 * noiseReductionModes[0]. It enables rejection data in the integrator and the saving of a -rm
 * rejection map.
 */
private boolean rejectionMapEnabled;
/**
 * Blur step for the integrated master flat. blurMethods[6] fits a vignette model, blurMethods[0]
 * keeps the image as integrated, and indexes 1 to 5 blur with a level equal to the index.
 */
private String blurMethod;
/**
 * normalizationModes[0] integrates the loaded flats directly; every other value first normalizes
 * the flats through a FileMapper.
 */
private String stackingMode;
/**
 * Disk-backed store of one group's flats while they are normalized. It is a field so that done()
 * can release it when createMasterFrames returned before its own release step.
 */
private FileMapper flatFileMapper;

/**
 * Stores the settings and reads the blur method and normalization mode from CalibrationSettings
 * once, so later reassignments of those static fields do not reach a running task.
 */
public CalibrationTask(String calibrationType, 
				String filterProfile, 
				String noiseReductionMode, 
				float blurRadius, float blurSigma, 
				boolean rejectionMapEnabled)
{
	this.calibrationType = calibrationType;
	
	this.cameraFilter = filterProfile;
	this.filterName = filterProfile;
	
	this.noiseReductionMode = noiseReductionMode;
	
	this.blurRadius = blurRadius;
	this.blurSigma = blurSigma;
	this.rejectionMapEnabled = rejectionMapEnabled;
	// Both flags start from the same argument; only rejectionMapEnabled is changed later, by
	// applyBlurParameters.
	this.rejectionMapRequested = rejectionMapEnabled;
	this.blurMethod = CalibrationSettings.flatBlurMethod;
	this.stackingMode = CalibrationSettings.flatNormalizationMode;
	
	// set back to true at the end of done()
	CalibrationSettings.flatTaskFinished = false;
	}
	
/* 
 * ProgressListener to check if progress bar of the
 * Consolewindow is changed and if user pressed 'cancel'
 * in this case we have to cancel the background task
 */
@Override
public void propertyChange(PropertyChangeEvent evt) 
	{
	// Handles only progress events. setProgress publishes the new percentage as an Integer, which
	// is copied into the ConsoleLog bar and its text.
	if ( "progress" == evt.getPropertyName() )   
		{
		// The cast relies on the Integer value that SwingWorker sends with progress events.
		final int progress  = (Integer) evt.getNewValue();
		// set value of progressbar in our progress dialog
		ConsoleLog.instance.setProgressValue(progress);
		// makes a String for the message
		final String msgProgress = String.format("Completed %d%% \n", progress);
		ConsoleLog.instance.setProgressText(msgProgress);
		// A finished worker passes this test without further action. Only a pressed CANCEL in
		// ConsoleLog calls cancel(true), which makes the isCancelled checks in createMasterFrames
		// return null.
		if (ConsoleLog.instance.cancelPressed() || isDone())
			{
			// if the user has pressed CANCEL in the progress-bar ConsoleWindow
			if (ConsoleLog.instance.cancelPressed())
				{
				cancel(true);
				}
			}
		}
	}


/**
 * Tunes noise reduction for filterProfiles[3]: that profile is swapped for filterProfiles[1], and
 * the mode, radius and sigma are chosen by ranges of curISOGain, which createMasterFrames fills
 * with the group's number of subs. Other profiles keep the values they already have. On both paths
 * the radius and sigma are then rounded and rejectionMapEnabled is derived again, so each group's
 * call sets all of them.
 */
private void applyBlurParameters(int curISOGain)
{
	// Example: a group of 3 subs under filterProfiles[3] ends with filterName filterProfiles[1],
	// noiseReductionModes[0], radius 6.0, sigma 2.0 and, whatever was requested, no rejection map.
	if (cameraFilter.equals(TalbeVik.filterProfiles[3]))
		{
		this.filterName = TalbeVik.filterProfiles[1];
		// Ranges are upper-inclusive: values up to 4 take the first branch, 5 to 8 the second, 9
		// to 12 the third, 13 to 16 the fourth, and 17 and above the last.
		if (curISOGain <= 4)
			{
			this.noiseReductionMode = TalbeVik.noiseReductionModes[0];
			this.blurRadius = 6.0f;
			this.blurSigma = 2.0f;
			}
		else if ((curISOGain > 4) & (curISOGain <= 8))
			{
			// between 4 and 8
			this.noiseReductionMode = TalbeVik.noiseReductionModes[2];
			this.blurRadius = 6.0f;
			this.blurSigma = 2.0f;
			}
		else if ((curISOGain > 8) & (curISOGain <= 12))
			{
			// between 8 and 12
			this.noiseReductionMode = TalbeVik.noiseReductionModes[2];
			this.blurRadius = 6.0f;
			this.blurSigma = 2.1f;
			}
		else if ((curISOGain > 12) & (curISOGain <= 16))
			{
			// between 12 and 16
			this.noiseReductionMode = TalbeVik.noiseReductionModes[2];
			this.blurRadius = 6.0f;
			this.blurSigma = 2.2f;
			}
		else
			{
			// above 16
			this.noiseReductionMode = TalbeVik.noiseReductionModes[4];
			// From 17 to 31, radius and sigma grow linearly with (curISOGain − 16) / 16. At 32 and
			// above they stay at 8.0 and 4.0, the values the formula reaches at 32.
			if (curISOGain < 32)
				{
				// smooth growth of parameters
				this.blurRadius = 6.0f + (2.0f * ((((float) (curISOGain) - 16.0f) / 16.0f)));
				// Example: curISOGain 24 gives a fraction of 0.5, so the radius is 6 + 2 × 0.5 =
				// 7.0 and sigma is 2.5 + 1.5 × 0.5 = 3.25. At 17 the fraction is 0.0625, giving a
				// radius of 6.125 and a sigma of 2.59375.
				this.blurSigma = 2.5f + (1.5f * ((((float) (curISOGain) - 16.0f) / 16.0f))); 
				}
			else
				{
				// use max settings of the parameters
				this.blurRadius = 8.0f;
				this.blurSigma = 4.0f;
				}
			}
		}
	// Rounding applies to every profile, so the radius and sigma that reach the integrator and the
	// file name tag are always the rounded values.
	this.blurRadius = DoubleFormatter.round(this.blurRadius);
	this.blurSigma = DoubleFormatter.round(this.blurSigma);
	// A rejection map is produced only with active noise reduction: noiseReductionModes[0] always
	// disables it, and other modes follow the caller's request.
	if ( ! this.noiseReductionMode.equals(TalbeVik.noiseReductionModes[0]))
		{
		if (this.rejectionMapRequested)
			{
			this.rejectionMapEnabled = true;
			}
		else
			{
			this.rejectionMapEnabled = false;
			}
		}
	else
		{
		this.rejectionMapEnabled = false;
		}
	}

/*
 * The flat file mapping holds a flat's bands one plane after the other; ImageNormalizer2 takes
 * them interleaved. interleave puts plane band into every bands-th sample of frame from band on,
 * planes returns frame's bands as planes.
 */
private static void interleave(float[] plane, int band, int bands, float[] frame)
	{
	// Example with three bands and band 1: plane[0] goes to frame[1], plane[1] to frame[4], and
	// plane[2] to frame[7]. frame must hold plane.length × bands samples.
	for (int p = 0; p < plane.length; p ++)
		{
		frame[p * bands + band] = plane[p];
		}
	}

/**
 * Inverse of interleave over all bands at once. Sample i belongs to band i % bands and pixel i /
 * bands, and lands at band × pixels + pixel, the plane layout the mapping uses at offset band ×
 * framePixels.
 */
private static float[] planes(float[] frame, int bands)
	{
	float[] planes = new float[frame.length];
	// Integer division: frame.length is treated as a whole multiple of bands.
	int pixels = frame.length / bands;
	for (int i = 0; i < frame.length; i ++)
		{
		// Example with three bands and four pixels: frame[7] is band 1, pixel 2, and goes to
		// planes[6].
		planes[(i % bands) * pixels + i / bands] = frame[i];
		}
	return planes;
	}

/*
 * groups the selected flats and creates a MasterFlat (and optionally a bad pixel map)
 * per group; returns per group the saved MasterFlat, its channel list, its session list
 * and the optional rejection map
 */
protected Object[] createMasterFrames()
{
String message;
int percentageDone;

// Busy-waits in 100 ms steps until the previous step reports done. An interrupt returns null,
// which done() reads as no result, so nothing is loaded.
while ( ! CalibrationSettings.previousTaskDone)
    {
    // wait briefly and continue
    try 
        {       
        Thread.sleep(100L);
        } 
    catch (InterruptedException ignore) 
        {
        return null;
        }
    }
	
// Only the status text depends on the mode here; the choice between bad pixel map, master flat or
// both is made after integration.
if (calibrationType.equals(CalibrationSettings.createMasterFlatsMode))
	{
	ConsoleLog.instance.setStatus("2) CALIBRATE: Creating master flat frame(s)...");
	} 
else if (calibrationType.equals(CalibrationSettings.collectColdPixelsMode))
	{
    ConsoleLog.instance.setStatus("2) CALIBRATE: Collecting cold pixels from flats");
	}
else if (calibrationType.equals(CalibrationSettings.coldPixelsAndMasterFlatsMode))
	{
	ConsoleLog.instance.setStatus("2) CALIBRATE: Collecting cold pixels from flats & creating master flat frame(s)...");
	}
	    
    // check if user has stopped the program
	if (isCancelled())
    {
    return null;
    }
	
	// Increments the shared step index and keeps it as this task's counter. Every progress value
	// below is (fraction of this task × taskFraction + (taskCounter − 1) × taskFraction) × 90, so
	// this task fills its own slice of the first 90 percent. Example: taskFraction 0.25,
	// taskCounter 2 and fraction 0.01 give (0.0025 + 0.25) × 90 = 22.725, shown as 22.
	CalibrationSettings.taskCounter = ++ CalibrationSettings.stepIndex;
	// set progressbar in visual start-state
	percentageDone = (int) ((0.01 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
	// Clamped because SwingWorker.setProgress accepts only 0 to 100.
	this.setProgress(Math.min(percentageDone, 100));
	
	// Waits in 100 ms steps until the pre-sort step is done; an interrupt returns null.
	while ( ! CalibrationSettings.preSortDone )
		{
        try 
            {       
            Thread.sleep(100L);
            } 
        catch (InterruptedException ignore) 
            {
            return null;
            }
        }
		
	// Waits until the dark flat, dark and bias steps have all finished. The non-short-circuit |
	// evaluates all three flags on each turn, and the loop continues while any of them is false.
	while  ((! CalibrationSettings.darkFlatDone) | (! CalibrationSettings.darkDone) | (! CalibrationSettings.biasDone))
		{
        try 
            {       
            Thread.sleep(100L);
            } 
        catch (InterruptedException ignore) 
            {
            return null;
            }
        }
		
	// Waits until PendingFrameCounter is ready and reports no pending frames before the tables are
	// read.
	while  (( ! PendingFrameCounter.ready ) | (PendingFrameCounter.pendingCount() != 0))
	    {
	    try 
            {
	        Thread.sleep(100L);
	        } 
        catch (InterruptedException ignore) 
            {        
            return null;
            }
	    }
		
	// get actual contents of the file table and the calibration table
	Object[][] tableData = DoubleArrays.copy(ExecutorHub.frameTable);
	Object[][] calibrationTableData = DoubleArrays.copy(ExecutorHub.calibrationTable);
	int nrFlats = 0;
    // Counts selected rows whose type starts with frameTypes[1]. The fill loop uses the same test,
    // so nrFlats equals the number of rows filled.
    for (int i = 0; i < tableData.length; i++)
        {
        if (((String) tableData[i][1]).startsWith(TalbeVik.frameTypes[1])
                && (Boolean) tableData[i][0])
            {
            nrFlats += 1;
            if (isCancelled())
                {
                return null;
                }
            }
		}
	// if we have no flats: do nothing
	if (nrFlats == 0)
		{
		// With no selected flats the method returns null, and done() then queues no loads.
		return null;
		}
	if (isCancelled())
		{
		return null;
		}
	// Progress reaches 3 percent into this task's slice once the flats are counted; 5 percent
	// follows after grouping.
	percentageDone = (int) ((0.03 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
	this.setProgress(Math.min(percentageDone, 100));
	
	// per flat: 0: name, 1: file, 2: iso/gain, 3: exposure, 4: master group nr,
	// 5: is grouped, 6: note, 7: cfa info, 8: tag, 9: channels, 10: sessions,
	// 11 and 12: dimension
	Object[][] groupedFlatData = new Object[nrFlats][13];
	// master group index. Zero means no matches yet
	int masterGroupNr = 0;
	
	// Write position in groupedFlatData, advanced only for accepted rows.
	int grInd = 0;
	for (int i = 0; i < tableData.length; i++)
		{
		if (((String) tableData[i][1]).startsWith(TalbeVik.frameTypes[1]) && (Boolean) tableData[i][0])
			{
			// Copies the row's columns into the slots listed above. Every flat starts with group
			// number 0 and is-grouped false.
			groupedFlatData[grInd][0] = (String) tableData[i][1];
			groupedFlatData[grInd][1] = (File) tableData[i][2];
			groupedFlatData[grInd][2] = (Double) tableData[i][3];
			groupedFlatData[grInd][3] = (Double) tableData[i][4];
			groupedFlatData[grInd][4] = masterGroupNr;
			groupedFlatData[grInd][5] = false;
			groupedFlatData[grInd][6] = (String) tableData[i][12];
			groupedFlatData[grInd][7] = (String) tableData[i][15];
			groupedFlatData[grInd][8] = (String) tableData[i][16];
			String channelEssentials = (String) tableData[i][15];
			String channelEssentialsFiltered = "";
			if ( ! (channelEssentials.equals("no") || (channelEssentials.equals("yes"))))
			    {
                channelEssentialsFiltered = channelEssentials;
                channelEssentials = "yes";
			    }
            if (CalibrationSettings.forceCfa)
                {
                channelEssentials = "yes";
                if (CalibrationSettings.cfaPattern.equals(TalbeVik.cfaPatterns[0]))
                    {
                    channelEssentialsFiltered = "RGGB";
                    }
                }
			
			// Frame size arrays of length 2 hold width and height; arrays of length 4 hold them in
			// slots 2 and 3. A null array or any other length leaves 0 × 0, so all such flats
			// share that size in grouping.
			int[] frameSize = (int[]) tableData[i][14];
			groupedFlatData[grInd][11] = 0;
			groupedFlatData[grInd][12] = 0;
			if (frameSize != null)
				{
				if (frameSize.length == 2)
					{
					// store x and y dimension
					groupedFlatData[grInd][11] = frameSize[0];
					groupedFlatData[grInd][12] = frameSize[1];
					}
				else if (frameSize.length == 4)
					{
					// store x and y dimension
					groupedFlatData[grInd][11] = frameSize[2];
					groupedFlatData[grInd][12] = frameSize[3];
					}					
				}
			
			// check if there is entry for multiple channels or sessions
			if (calibrationTableData != null)
				{
				String frameFileString = ((File) tableData[i][2]).toString();
				for (int k = 0; k < calibrationTableData.length; k ++)
					{
					if (frameFileString.equals(((File) calibrationTableData[k][0]).toString()))
						{
						if (calibrationTableData[k][1] != null)
							{
							// store multi channel request
							groupedFlatData[grInd][9] = (String[]) calibrationTableData[k][1];
							}
						if (calibrationTableData[k][2] != null)
							{
							// store multi session request
							groupedFlatData[grInd][10] = (String[]) calibrationTableData[k][2];
							}
						// Stops at the first row for the file, so a later duplicate row is never
						// read.
						break;
						}
					}
				}
			
			grInd += 1;
			if (isCancelled())
				{
				return null;
				}
			}
		}

    // assign a master group number to every flat
	String[] channelList = null;
	String[] sessionList = null;
	// Greedy grouping in table order. The first flat not yet grouped founds a new group, then
	// every later flat joins it when ISO/gain, width and height are equal and, if the founder has
	// lists, at least one list entry is shared. Flats that do not join get the next group number
	// and set moreGroups, and one of them founds that group on a later turn, so every flat ends in
	// exactly one group.
	for (int i = 0; i < groupedFlatData.length; i++)
        {
		if (isCancelled())
			{
			return null;
			}
		
		// Example without lists, with ISO values 800, 1600 and 800: flat 0 founds group 1, flat 1
		// gets a provisional 2, and flat 2 joins group 1. Flat 1 then founds group 2, finds no
		// ungrouped flat after it, and the loop ends with two groups.
		if ( ! groupedFlatData[i][5].equals(true))
			{
			// this entry is not in a group yet: create a new master group for it
        	groupedFlatData[i][5] = true;
        	// Group numbers start at 1; 0 in slot 4 means not yet assigned.
        	masterGroupNr += 1;
        	groupedFlatData[i][4] = masterGroupNr;
        	
        	boolean moreGroups = false;
        	// The equality checks below unbox the stored Double and Integer values and compare
        	// numbers exactly, so ISO/gain 800.0 and 800.5 form separate groups.
        	double isoGain = (Double) groupedFlatData[i][2];
        
        	// a founder without lists does not inherit the previous founder's lists
        	channelList = null;
        	sessionList = null;
        	if (groupedFlatData[i][9] != null)
				{
                channelList = (String[]) groupedFlatData[i][9];
				}
			if (groupedFlatData[i][10] != null)
				{
                sessionList = (String[]) groupedFlatData[i][10];
				}
        	int dim_width = (Integer) groupedFlatData[i][11];
        	int dim_height = (Integer) groupedFlatData[i][12];
        	// Only later flats are tested, because earlier ones already belong to a group.
        	for (int j = i + 1; j < groupedFlatData.length; j++)
        	    {
        		// walk through the rest of the array 
        		// and see if we have a match or not
        		if ((channelList == null) && (sessionList == null))
        		    {
        			// A founder without lists accepts any flat with the same ISO/gain and size,
        			// whatever lists that flat carries. Flats already grouped also take this
        			// branch and keep their group.
        			if ((((Double) groupedFlatData[j][2] == isoGain) && 
					((Integer) groupedFlatData[j][11] == dim_width) &&
					((Integer) groupedFlatData[j][12] == dim_height)) || ((Boolean) groupedFlatData[j][5]))
						{
						if (groupedFlatData[j][5].equals(false))
		        			{
							groupedFlatData[j][5] = true;	                    
		        			groupedFlatData[j][4] = masterGroupNr;
							}
						}
        			else
						{
						// this entry belongs to another group
	        			groupedFlatData[j][4] = masterGroupNr + 1;
	        			// The provisional number is replaced when the flat later founds or joins a
	        			// group.
	        			moreGroups = true;
						}
					}
        		else if ((channelList != null) && (sessionList == null))
        			{
        			// Founder with channels only: the candidate must share at least one channel
        			// name, and a candidate without a channel list never matches.
        			boolean keep_channel_match = false;
        			if (groupedFlatData[j][9] != null)
        				{
                        String[] nextEntryChannels = (String[]) groupedFlatData[j][9];
        				// The labeled break leaves both loops at the first shared entry.
        				criteriumMatch:
	        			for (int k = 0; k < nextEntryChannels.length; k++)
		        			{
		        			for (int l = 0; l < channelList.length; l++)
			        			{
		            			if (nextEntryChannels[k].equals(channelList[l]))
		            				{
                                    keep_channel_match = true;
			            			break criteriumMatch;
		            				}
			        			}
		        			}
        				}
        			
        			if ((((Double) groupedFlatData[j][2] == isoGain) &&
					((Integer) groupedFlatData[j][11] == dim_width) &&
					((Integer) groupedFlatData[j][12] == dim_height) &&
        			keep_channel_match) || ((Boolean) groupedFlatData[j][5]))
						{
        				if (groupedFlatData[j][5].equals(false))
							{
	                    	groupedFlatData[j][5] = true;	                    
                        	groupedFlatData[j][4] = masterGroupNr;
							}
						}
        			else
						{
						// this entry belongs to another group
		        		groupedFlatData[j][4] = masterGroupNr + 1;
		        		moreGroups = true;
						}
        			}
        		else if ((channelList == null) && (sessionList != null))
        			{
        			// Founder with sessions only: the same rule applies to session lists, and
        			// candidate channel lists are not compared.
        			boolean keep_session_match = false;
        			if (groupedFlatData[j][10] != null)
        				{
                        String[] nextEntrySessions = (String[]) groupedFlatData[j][10];
                        criteriumMatch:
	        			for (int k = 0; k < nextEntrySessions.length; k++)
		        			{
		        			for (int l = 0; l < sessionList.length; l++)
			        			{
		            			if (nextEntrySessions[k].equals(sessionList[l]))
		            				{
                                    keep_session_match = true;
			            			break criteriumMatch;
		            				}
			        			}
		        			}
        				}
        			
        			if ((((Double) groupedFlatData[j][2] == isoGain) &&
					((Integer) groupedFlatData[j][11] == dim_width) &&
					((Integer) groupedFlatData[j][12] == dim_height) &&
        			keep_session_match) || ((Boolean) groupedFlatData[j][5]))
						{
        				if (groupedFlatData[j][5].equals(false))
							{
	                    	groupedFlatData[j][5] = true;	                    
                        	groupedFlatData[j][4] = masterGroupNr;
							}
						}
        			else
						{
						// this entry belongs to another group
		        		groupedFlatData[j][4] = masterGroupNr + 1;
		        		moreGroups = true;
						}
        			}
        		else if ((channelList != null) && (sessionList != null))
        			{
        			// first check channel list:
        			boolean keep_channel_match = false;
        			// Founder with both lists: the candidate needs a shared channel and a shared
        			// session, each tested separately.
        			if (groupedFlatData[j][9] != null)
        				{
                        String[] nextEntryChannels = (String[]) groupedFlatData[j][9];
        				criteriumMatch:
	        			for (int k = 0; k < nextEntryChannels.length; k++)
		        			{
		        			for (int l = 0; l < channelList.length; l++)
			        			{
		            			if (nextEntryChannels[k].equals(channelList[l]))
		            				{
                                    keep_channel_match = true;
			            			break criteriumMatch;
		            				}
			        			}
		        			}
        				}
        			
        			// now check session list:
        			boolean keep_session_match = false;
        			if (groupedFlatData[j][10] != null)
        				{
                        String[] nextEntrySessions = (String[]) groupedFlatData[j][10];
        				criteriumMatch:
	        			for (int k = 0; k < nextEntrySessions.length; k++)
		        			{
		        			for (int l = 0; l < sessionList.length; l++)
			        			{
		            			if (nextEntrySessions[k].equals(sessionList[l]))
		            				{
                                    keep_session_match = true;
			            			break criteriumMatch;
		            				}
			        			}
		        			}
        				}
        			
        			if ((((Double) groupedFlatData[j][2] == isoGain) &&
					((Integer) groupedFlatData[j][11] == dim_width) &&
					((Integer) groupedFlatData[j][12] == dim_height) &&
        			keep_session_match &&
        			keep_channel_match) || ((Boolean) groupedFlatData[j][5]))
						{
        				if (groupedFlatData[j][5].equals(false))
							{
	                    	groupedFlatData[j][5] = true;	                    
                        	groupedFlatData[j][4] = masterGroupNr;
							}
						}
        			else
						{
						// this entry belongs to another group
		        		groupedFlatData[j][4] = masterGroupNr + 1;
		        		moreGroups = true;
						}
        			}
        		}
			// When every later flat joined this group or was already grouped, no flat is left to
			// found another group, so the outer loop stops.
			if (moreGroups == false)
				{
				// no more subs left for another master flat group
				break;
				}
			}
        }     
			
    // masterGroupNr now equals the number of groups, numbered 1 to masterGroupNr.
    message = "2) CALIBRATE: will create " + masterGroupNr + " MasterFlat frames...";
	talbeVik.ConsoleWindow.writeLine(message);
    ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
	if (isCancelled())
		{
		return null;
		}
	percentageDone = (int) ((0.05 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
	this.setProgress(Math.min(percentageDone, 100));

	// Placeholder; each group's integration replaces it with the IntegrationWorker2 result.
	Object[] integrationResult = new Object[5];
	// for each master flat frame we store: 0: saved MasterFlat, 
	// 1: channel list, 2: session list, 3: saved rejection map
	Object[] masterFlatFrameResults = new Object[4 * masterGroupNr];
	
	// Share of one group in the progress formulas. With 4 groups it is 0.25, so each group covers
	// 25 of the 100 points inside this task.
	double inverseMasterGroups = 1.0 / masterGroupNr;
	for (int i = 1 ; i <= masterGroupNr; i ++)
		{
		double isoGainOfThisGroup = 0.0;
		String firstNoiseGroupNote = "";
		double expInSecsOfThisGroup = 0.0;
		String cfaMode = "";
		Boolean LRGB_detected = false;
		String cfaPattern = "";
        String[] masterFlatGroupChannelList = null;
		String[] masterFlatGroupSessionList = null;
		int dim_width = 0;
		int dim_height = 0;
		
		int numberOfSubs = 0;
		// Scans all flats of group i. For ISO/gain, note, CFA settings, lists and size, the last
		// member in table order wins; numberOfSubs counts the members.
		for (int k = 0; k < groupedFlatData.length; k ++)
			{
			if ((Integer) groupedFlatData[k][4] == i)
				{
				numberOfSubs += 1;
				isoGainOfThisGroup = (Double) groupedFlatData[k][2];
				firstNoiseGroupNote = (String) groupedFlatData[k][6];
				
				cfaMode = (String) groupedFlatData[k][7];
				// CFA info other than "no" or "yes" is taken as the pattern itself and means CFA
				// data, so after this step cfaMode is always "no" or "yes".
				if ( ! (cfaMode.equals("no") || (cfaMode.equals("yes"))))
				    {
	                cfaPattern = cfaMode;
	                cfaMode = "yes";
	                LRGB_detected = true;
	                }
                // forceCfa overrides the table: CFA data is assumed with
                // CalibrationSettings.cfaPattern, and cfaPatterns[0] becomes "RGGB".
                if (CalibrationSettings.forceCfa)
                    {
                    cfaMode = "yes";
                    LRGB_detected = true;
                    cfaPattern = CalibrationSettings.cfaPattern;
                    if (cfaPattern.equals(TalbeVik.cfaPatterns[0]))
                        {
                        cfaPattern = "RGGB";
                        }
                    }
				
				// The last member's lists name the group. Members can carry different lists, as
				// long as each one shared an entry with the founder's.
				masterFlatGroupChannelList = (String[]) groupedFlatData[k][9];
				masterFlatGroupSessionList = (String[]) groupedFlatData[k][10];
				dim_width = (Integer) groupedFlatData[k][11];
				dim_height = (Integer) groupedFlatData[k][12];
				}
			}
		// Joins the group's channel names with underscores, so {"R", "G"} gives "R_G"; the name
		// stays null when the group has no channel list. Sessions are joined the same way below.
		String channelListName = null;
		if (masterFlatGroupChannelList != null)
			{
			for (int k = 0; k < masterFlatGroupChannelList.length; k ++)
				{
				if (k == 0)
					{
					channelListName = masterFlatGroupChannelList[k];
					}
				else
					{
					channelListName = channelListName + "_" + masterFlatGroupChannelList[k];
					}
				}
			}
		String sessionListName = null;
		if (masterFlatGroupSessionList != null)
			{
			for (int k = 0; k < masterFlatGroupSessionList.length; k ++)
				{
				if (k == 0)
					{
					sessionListName = masterFlatGroupSessionList[k];
					}
				else
					{
					sessionListName = sessionListName + "_" + masterFlatGroupSessionList[k];
					}
				}
			}
		// Suffix for status text and file names: empty without lists, otherwise "-channels",
		// "-sessions" or "-channels-sessions", for example "-R_G-S1".
		String sessionChannelString;
		if ((channelListName == null) && (sessionListName == null))
			{
			sessionChannelString = "";
            }
		else if ((channelListName != null) && (sessionListName == null))
            {
			sessionChannelString = "-" + channelListName;
            }
		else if ((channelListName == null) && (sessionListName != null))
            {
			sessionChannelString = "-" + sessionListName;
            }
		else
			{
	        // both lists are not null: merge them
	        sessionChannelString = "-" + channelListName + "-" + sessionListName;
			}
		// Group size as text, for example "6000x4000"; it is 0x0 when the table gave no usable
		// size.
		String dim = Integer.toString(dim_width) + "x" + Integer.toString(dim_height);
		// Rounded group ISO/gain for the status line; it is reassigned for each member below.
		double isoGain = DoubleFormatter.round(isoGainOfThisGroup);
		message = "2) CALIBRATE: creating MasterFlat, ISO/gain: " + 
					isoGain + " DIM: " + dim + sessionChannelString;
	    ConsoleLog.instance.setStatus(message);
		talbeVik.ConsoleWindow.writeLine(message);
        ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
		// Copy of the group size, later written into the master flat analysis.
		int subsInGroup = numberOfSubs;
		
		if (isCancelled())
			{
			return null;
			}
        if (numberOfSubs < 1)
        	{
        	// zero subs received?! Tell the user we need at least 1...
        	JOptionPane.showMessageDialog(TalbeVik.mainFrame, 
        								"Please supply at least 1 frame for stacking",
                    					"We will not stack zero frames...",
                    					JOptionPane.WARNING_MESSAGE);
        	}
        else
        	{
            // Counts the rows filled so far, which is also the index of the next loader.
            int validSubs = 0;
			if (isCancelled())
				{
				return null;
				}
			MasterCalibrationFrameMatcher.reset();
			// per frame: 0: file, 1 and 2: offset, 3 and 4: dark, 7 and 8: bad pixel map,
			// 9: statistics requested, 10: statistics
			Object[][] frameCalibrationData = new Object[subsInGroup][11];
			// Called once per group with the group's number of subs as curISOGain. With
			// filterProfiles[3], a group of 10 subs gets noiseReductionModes[2], radius 6.0 and
			// sigma 2.1.
			applyBlurParameters(numberOfSubs);
			// One loader per group member, in the same order as the rows of frameCalibrationData;
			// validSubs indexes both arrays.
			FrameInput[] frameInputs = new FrameInput[numberOfSubs];
			for (int k = 0; k < groupedFlatData.length; k ++)
				{
				if (isCancelled())
					{
					return null;
					}
				if ((Integer) groupedFlatData[k][4] == i)
					{
					frameCalibrationData[validSubs][0] = (File) groupedFlatData[k][1];
					
					String[] extractedChannelList = null;
					String[] extractedSessionList = null;
					// Reads the flat's own channel and session lists again; they decide below
					// which darks and offsets may serve it.
					if (calibrationTableData != null)
						{
						String frameFileString = ((File) groupedFlatData[k][1]).toString();
						for (int n = 0; n < calibrationTableData.length; n ++)
							{
							if (frameFileString.equals(((File) calibrationTableData[n][0]).toString()))
								{
								if (calibrationTableData[n][1] != null)
									{
									extractedChannelList = (String[]) calibrationTableData[n][1];
									}
								if (calibrationTableData[n][2] != null)
									{
									extractedSessionList = (String[]) calibrationTableData[n][2];
									}
								break;
								}
							}
						}
					
					// Found flags start false. They turn true when a matching candidate is listed,
					// or when the matcher returns a file.
					boolean master_dark_found = false;
					boolean master_cold_map_found = false;
					boolean master_offset_found = false;
					File master_offset_ref = null;
					File master_dark_ref = null;
					File master_cold_map_ref = null;
					String offsetTag = null;
					String darkTag = null;
					String coldMapTag = null;
					frameCalibrationData[validSubs][9] = CalibrationSettings.collectStatistics;
					frameCalibrationData[validSubs][10] = null;
					boolean storeStatistics = CalibrationSettings.collectStatistics;
					double[] frameStatistics = null;
					// Loaders always get blurMethods[0]; the group's blur method is applied only
					// to the integrated master flat.
					String blurMethodOfFrame = TalbeVik.blurMethods[0];
					double frameIsoGain = (Double) groupedFlatData[k][2];
					// Overwritten for each member, so the last member's exposure names the saved
					// master flat.
					expInSecsOfThisGroup = (Double) groupedFlatData[k][3];
					firstNoiseGroupNote = (String) groupedFlatData[k][6];
					// Per-flat rounded ISO/gain handed to the matcher.
					isoGain = DoubleFormatter.round(frameIsoGain);
					int entryWidth = (Integer) groupedFlatData[k][11];
					int entryHeight = (Integer) groupedFlatData[k][12];
					if (isCancelled())
						{
						return null;
						}
					
					// candidate darks for this flat
					ArrayList darkEntries = new ArrayList<>();
					// Candidate darks are selected rows of type frameTypes[12]. A flat without
					// lists accepts every one. Otherwise each list the flat has must be met,
					// either by a dark without that list, by a shared entry, or by "all channels"
					// / "all sessions" on either side. Example: flat channels {"R"} match dark
					// channels {"all channels"} or {"R", "G"}, but not {"G"}.
					for (int n = 0; n < tableData.length; n ++)
						{
						if (((String) tableData[n][1]).startsWith(TalbeVik.frameTypes[12]) && (Boolean) tableData[n][0])
					        {
							String[] entryChannels = null;
							String[] entrySessions = null;
							if (calibrationTableData != null)
								{
								String entryFileString = ((File) tableData[n][2]).toString();
								for (int m = 0; m < calibrationTableData.length; m ++)
									{
									if (entryFileString.equals(((File) calibrationTableData[m][0]).toString()))
										{
										if (calibrationTableData[m][1] != null)
											{
											entryChannels = (String[]) calibrationTableData[m][1];
											}
										if (calibrationTableData[m][2] != null)
											{
											entrySessions = (String[]) calibrationTableData[m][2];
											}
										break;
										}
									}
								}
							boolean entryMatches = false;
							if ((extractedChannelList == null) && (extractedSessionList == null))
								{
								entryMatches = true;
								}
							else
								{
								boolean successfulChannel = true;
								boolean successfulSession = true;
								if (extractedChannelList != null)
									{
									// Starts true only when the dark has no channel list, and
									// turns true at the first accepted pair; the inner loop
									// condition skips the search when entryChannels is null.
									successfulChannel = entryChannels == null;
									channelListMatchEntries:
									for (int p = 0; p < extractedChannelList.length; p ++)
										{
										for (int m = 0; entryChannels != null && m < entryChannels.length; m ++)
											{
											if (extractedChannelList[p].equals(entryChannels[m]) | 
											entryChannels[m].equals("all channels") | 
											extractedChannelList[p].equals("all channels"))
												{
												successfulChannel = true;
												break channelListMatchEntries;
												}
											}
										}
									}
								// The session test mirrors the channel test, with "all sessions"
								// as the wildcard.
								if (extractedSessionList != null)
									{
									successfulSession = entrySessions == null;
									sessionListMatchEntries:
									for (int p = 0; p < extractedSessionList.length; p ++)
										{
										for (int m = 0; entrySessions != null && m < entrySessions.length; m ++)
											{
											if (extractedSessionList[p].equals(entrySessions[m]) | 
											entrySessions[m].equals("all sessions") | 
											extractedSessionList[p].equals("all sessions"))
												{
												successfulSession = true;
												break sessionListMatchEntries;
												}
											}
										}
									}
								// Both tests must pass; a list the flat does not have counts as
								// passed.
								entryMatches = successfulChannel && successfulSession;
								}
							if (entryMatches)
								{
								master_dark_found = true;
								// Dark entry layout for the matcher: file, tag, ISO/gain,
								// exposure, width and height, with the size read like the flat's.
								Object[] darkEntry = new Object[6];
								darkEntry[0] = (File) tableData[n][2];
								darkEntry[1] = (String) tableData[n][16];
								darkEntry[2] = (Double) tableData[n][3];
								darkEntry[3] = (Double) tableData[n][4];
								int[] entrySize = (int[]) tableData[n][14];
								darkEntry[4] = 0;
								darkEntry[5] = 0;
								if (entrySize != null)
									{
									if (entrySize.length == 2)
										{
										darkEntry[4] = entrySize[0];
										darkEntry[5] = entrySize[1];
										}
									else if (entrySize.length == 4)
										{
										darkEntry[4] = entrySize[2];
										darkEntry[5] = entrySize[3];
										}
									}
								darkEntries.add(darkEntry);
								}
							}
						}
					
					// candidate bad pixel maps for this flat
					ArrayList coldMapEntries = new ArrayList<>();
					// Candidate bad pixel maps are all selected rows of type frameTypes[6], with
					// no channel or session filter. Each entry holds file, tag, note, width and
					// height.
					for (int n = 0; n < tableData.length; n ++)
						{
						if (((String) tableData[n][1]).startsWith(TalbeVik.frameTypes[6]) && (Boolean) tableData[n][0])
							{
							master_cold_map_found = true;
							Object[] coldMapEntry = new Object[5];
							coldMapEntry[0] = (File) tableData[n][2];
							coldMapEntry[1] = (String) tableData[n][16];
							coldMapEntry[2] = (String) tableData[n][12];
							int[] entrySize = (int[]) tableData[n][14];
							coldMapEntry[3] = 0;
							coldMapEntry[4] = 0;
							if (entrySize != null)
								{
								if (entrySize.length == 2)
									{
									coldMapEntry[3] = entrySize[0];
									coldMapEntry[4] = entrySize[1];
									}
								else if (entrySize.length == 4)
									{
									coldMapEntry[3] = entrySize[2];
									coldMapEntry[4] = entrySize[3];
									}
								}
							coldMapEntries.add(coldMapEntry);
							}
						}
					
					// candidate offsets for this flat
					ArrayList offsetEntries = new ArrayList<>();
					// Candidate offsets are selected rows of type frameTypes[9], filtered by the
					// same channel and session rule as the darks.
					for (int n = 0; n < tableData.length; n ++)
						{
						if (((String) tableData[n][1]).startsWith(TalbeVik.frameTypes[9]) && (Boolean) tableData[n][0])
					        {
							String[] entryChannels = null;
							String[] entrySessions = null;
							if (calibrationTableData != null)
								{
								String entryFileString = ((File) tableData[n][2]).toString();
								for (int m = 0; m < calibrationTableData.length; m ++)
									{
									if (entryFileString.equals(((File) calibrationTableData[m][0]).toString()))
										{
										if (calibrationTableData[m][1] != null)
											{
											entryChannels = (String[]) calibrationTableData[m][1];
											}
										if (calibrationTableData[m][2] != null)
											{
											entrySessions = (String[]) calibrationTableData[m][2];
											}
										break;
										}
									}
								}
							boolean entryMatches = false;
							if ((extractedChannelList == null) && (extractedSessionList == null))
								{
								entryMatches = true;
								}
							else
								{
								boolean successfulChannel = true;
								boolean successfulSession = true;
								if (extractedChannelList != null)
									{
									successfulChannel = entryChannels == null;
									channelListMatchEntries:
									for (int p = 0; p < extractedChannelList.length; p ++)
										{
										for (int m = 0; entryChannels != null && m < entryChannels.length; m ++)
											{
											if (extractedChannelList[p].equals(entryChannels[m]) | 
											entryChannels[m].equals("all channels") | 
											extractedChannelList[p].equals("all channels"))
												{
												successfulChannel = true;
												break channelListMatchEntries;
												}
											}
										}
									}
								if (extractedSessionList != null)
									{
									successfulSession = entrySessions == null;
									sessionListMatchEntries:
									for (int p = 0; p < extractedSessionList.length; p ++)
										{
										for (int m = 0; entrySessions != null && m < entrySessions.length; m ++)
											{
											if (extractedSessionList[p].equals(entrySessions[m]) | 
											entrySessions[m].equals("all sessions") | 
											extractedSessionList[p].equals("all sessions"))
												{
												successfulSession = true;
												break sessionListMatchEntries;
												}
											}
										}
									}
								entryMatches = successfulChannel && successfulSession;
								}
							if (entryMatches)
								{
								master_offset_found = true;
								// Offset entry: file, tag, ISO/gain, width and height; unlike
								// darks, no exposure is stored.
								Object[] offsetEntry = new Object[5];
								offsetEntry[0] = (File) tableData[n][2];
								offsetEntry[1] = (String) tableData[n][16];
								offsetEntry[2] = (Double) tableData[n][3];
								int[] entrySize = (int[]) tableData[n][14];
								offsetEntry[3] = 0;
								offsetEntry[4] = 0;
								if (entrySize != null)
									{
									if (entrySize.length == 2)
										{
										offsetEntry[3] = entrySize[0];
										offsetEntry[4] = entrySize[1];
										}
									else if (entrySize.length == 4)
										{
										offsetEntry[3] = entrySize[2];
										offsetEntry[4] = entrySize[3];
										}
									}
								offsetEntries.add(offsetEntry);
								}
							}
						}
					
					// Flats are not matched against flats, so this list stays empty.
					ArrayList flatEntries = new ArrayList<>();
					// The matcher chooses among the candidates for this flat using its ISO/gain,
					// the group exposure, note, size and file. It runs as its own SwingWorker and
					// is polled every 20 ms.
					MasterCalibrationFrameMatcher frameMatcher = new MasterCalibrationFrameMatcher(offsetEntries, darkEntries, flatEntries, coldMapEntries,
							isoGain, expInSecsOfThisGroup, firstNoiseGroupNote, entryWidth, entryHeight, (File) groupedFlatData[k][1],
							TalbeVik.frameTypes[1], CalibrationSettings.collectStatistics);
					frameMatcher.execute();
					// An interrupt or a CANCEL press cancels this task; the next isCancelled check
					// then cancels the matcher and returns null.
					while ( ! frameMatcher.isDone())
						{
						try
							{
							Thread.sleep(20L);
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							frameMatcher.cancel(true);
							return null;
							}
						}
					// Every catch below calls cancel(true), so the following isCancelled check
					// returns before matchResult, which stays null on failure, is read.
					Object[] matchResult = null;
					try
						{
						matchResult = (Object[]) frameMatcher.get();
						}
					catch (InterruptedException e)
						{
						cancel(true);
						}
					catch (ExecutionException e)
						{
						ErrorReporter.report(e, "MasterCalibrationFrameMatcher");
						cancel(true);
						}
					catch (CancellationException e)
						{
						cancel(true);
						}
					if (isCancelled())
						{
						return null;
						}
					// Result slots: 0 and 1 hold the offset file and tag, 2 and 3 the dark, 6 and
					// 7 the bad pixel map. A null file leaves that reference and tag null.
					if (matchResult[0] != null)
						{
						master_offset_ref = (File) matchResult[0];
						offsetTag = (String) matchResult[1];
						master_offset_found = true;
						}
					if (matchResult[2] != null)
						{
						master_dark_ref = (File) matchResult[2];
						darkTag = (String) matchResult[3];
						master_dark_found = true;
						}
					if (matchResult[6] != null)
						{
						master_cold_map_ref = (File) matchResult[6];
						coldMapTag = (String) matchResult[7];
						master_cold_map_found = true;
						}
					// Stores the chosen references in this flat's row, following the layout listed
					// above.
					frameCalibrationData[validSubs][1] = master_offset_ref;
					frameCalibrationData[validSubs][2] = offsetTag;
					frameCalibrationData[validSubs][3] = master_dark_ref;
					frameCalibrationData[validSubs][4] = darkTag;
					frameCalibrationData[validSubs][7] = master_cold_map_ref;
					frameCalibrationData[validSubs][8] = coldMapTag;
					// Tag from column 16 of the flat's row, given to its loader.
					String frameTag = (String) groupedFlatData[k][8];
			        // Built here but started later: the normalization path executes it itself,
			        // while the direct path hands the whole array to IntegrationWorker2.
			        frameInputs [validSubs] = new FrameInput(frameTag, "rawLinearImage", false, (File) groupedFlatData[k][1],
			        		1.0, 1.0, 1.0, false, CalibrationSettings.demosaicAlgorithm, cfaPattern, CalibrationSettings.forceCfa, false,
			        		master_dark_found, master_dark_ref, darkTag, master_cold_map_found, master_cold_map_ref, coldMapTag,
			        		master_offset_found, master_offset_ref, offsetTag, false, null, null, false, (Object[][][]) null, 0,
			        		CalibrationSettings.loaderFlag, CalibrationSettings.loaderFirstParameter, CalibrationSettings.loaderSecondParameter,
			        		false, false, false, 1.0, 1.0, null, false, blurMethodOfFrame, null, null, null, "getComposition", false, 0.0,
			        		TalbeVik.frameTypes[1], storeStatistics, frameStatistics, false,
			        		TalbeVik.defaultLoaderSetting, TalbeVik.defaultLoaderSetting, false, 1.0, false,
			        		1.0, false, 1.0);
					validSubs += 1;
					}
				}
			// Equals numberOfSubs, since every member of group i fills one row.
			int nrFrames = validSubs;
			if ( ! stackingMode.equals(TalbeVik.normalizationModes[0]))
				{
				// normalize all flats through a file mapping before integration
				int frameWidth = -1;
				int frameHeight = -1;
				int framePixels = -1;
				int frameBands = -1;
				// Default is TYPE_DOUBLE of java.awt.image.DataBuffer; the first loaded flat sets
				// the real type. Codes used below: 0 byte, 1 unsigned short, 2 short, 3 int, 4
				// float, 5 double.
				int dataType = 5;
				// At most 4,194,304 samples per chunk, capped to one frame's pixel count once the
				// first flat is known.
				int chunkSize = 4194304;
				String mapperName = "flats";
				byte[] byteBuffer = null;
				short[] shortBuffer = null;
				int[] intBuffer = null;
				float[] floatBuffer = null;
				double[] imageStatistics = null;
				double saturationLevel = 0.0;
				ColorSpace space = null;
				boolean hasAlpha = false;
				boolean alphaPremultiplied = false;
				int transparency = -1;
				ComponentColorModel colorModel = null;
				if (isCancelled())
					{
					return null;
					}
				// Within a group: 5 points at the start, 45 for loading and analysis, 20 for
				// normalization and 25 for integration, each scaled by inverseMasterGroups, then ×
				// 0.8 + 10 and / 100 to become this task's fraction. Example with 2 groups and i =
				// 1: (5 × 0.5) × 0.8 + 10 = 12, so 0.12 of the task's slice.
				percentageDone = (int) ((((5.0 * inverseMasterGroups + (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationSettings.taskFraction
						+ (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
				this.setProgress(Math.min(percentageDone, 100));
				message = "2) CALIBRATE: loading and analysing " + nrFrames + " flats for flat normalization...";
				talbeVik.ConsoleWindow.writeLine(message);
				ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				AnalyseFlatTask.reset();
				int nrChannels = -1;
				Object[][][] flatAnalysis = (Object[][][]) null;
				// Reciprocal of the group size, used to spread the loading progress over the
				// flats.
				double inverseSubs = 1.0 / nrFrames;
				int loadedFlats = 0;
				// Walks the group's members in the same table order in which frameInputs was
				// filled, so frameInputs[loadedFlats] loads exactly this flat.
				for (int flatIndex = 0; flatIndex < groupedFlatData.length; flatIndex ++)
					{
					if ((Integer) groupedFlatData[flatIndex][4] == i)
						{
						// Starts the loader and polls it every 100 ms; an interrupt cancels it and
						// returns null.
						frameInputs[loadedFlats].execute();
						while ( ! frameInputs[loadedFlats].isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								frameInputs[loadedFlats].cancel(true);
								frameInputs[loadedFlats] = null;
								return null;
								}
							}
						Object[] loadedFrame = null;
						try
							{
							loadedFrame = (Object[]) frameInputs[loadedFlats].get();
							// Slot 42 of the loaded frame carries frame statistics; they go into
							// the frameCalibrationData row whose file has the same path.
							if (CalibrationSettings.collectStatistics)
								{
								double[] loadedStatistics = null;
								if (loadedFrame[42] != null)
									{
									loadedStatistics = (double[]) loadedFrame[42];
									}
								File loadedFile = frameInputs[loadedFlats].getFile();
								int length = frameCalibrationData.length;
								for (int m = 0; m < length; m ++)
									{
									File calibratedFile = (File) frameCalibrationData[m][0];
									if (loadedFile.toString().equals(calibratedFile.toString()))
										{
										frameCalibrationData[m][10] = loadedStatistics;
										break;
										}
									}
								}
							// Drops the array's reference to the finished loader.
							frameInputs[loadedFlats] = null;
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "GeneralImageLoader");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						// The first flat fixes the channel count for the whole group: 3 for CFA
						// data, otherwise the raster's band count. flatAnalysis keeps a location
						// and a dispersion per channel for every flat.
						if (loadedFlats == 0)
							{
							if ( ! cfaMode.equals("yes"))
								{
								// Later flats are read with the same channel count.
								nrChannels = ((BufferedImage) loadedFrame[1]).getRaster().getNumBands();
								}
							else
								{
								nrChannels = 3;
								}
							flatAnalysis = new Object[nrFrames][2][nrChannels];
							}
						if (isCancelled())
							{
							return null;
							}
						message = "2) CALIBRATE: loaded flat " + (loadedFlats + 1) + " of " + nrFrames
								+ " flats, starting analysis...";
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						// The analyser runs on its executor while this thread writes the same flat
						// to the mapping; it is joined after the write.
						AnalyseFlatTask flatAnalyser = new AnalyseFlatTask(loadedFrame, cfaMode, cfaPattern);
						flatAnalyser.addPropertyChangeListener(flatAnalyser);
						AppState.flatAnalysisExecutor.submit(flatAnalyser);
						// First flat only: fixes geometry, data type, colour model parts and
						// saturation level for the whole group, and creates the mapping.
						if (loadedFlats == 0)
							{
							message = "2) CALIBRATE: creating file mapper for flats...";
							talbeVik.ConsoleWindow.writeLine(message);
							ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
							frameWidth = ((BufferedImage) loadedFrame[1]).getWidth();
							frameHeight = ((BufferedImage) loadedFrame[1]).getHeight();
							framePixels = frameWidth * frameHeight;
							frameBands = ((BufferedImage) loadedFrame[1]).getRaster().getNumBands();
							dataType = ((BufferedImage) loadedFrame[1]).getRaster().getDataBuffer().getDataType();
							// Samples per flat across all bands, which is the size of one mapping
							// slot.
							int frameSamples = framePixels * frameBands;
							// A frame smaller than 4,194,304 pixels uses one chunk of its own
							// pixel count.
							if (chunkSize > framePixels)
								{
								chunkSize = framePixels;
								}
							if (loadedFrame[4] != null)
								{
								imageStatistics = (double[]) loadedFrame[4];
								}
							else
								{
								imageStatistics = null;
								}
							space = ((BufferedImage) loadedFrame[1]).getColorModel().getColorSpace();
							hasAlpha = ((BufferedImage) loadedFrame[1]).getColorModel().hasAlpha();
							alphaPremultiplied = ((BufferedImage) loadedFrame[1]).getColorModel().isAlphaPremultiplied();
							transparency = ((BufferedImage) loadedFrame[1]).getColorModel().getTransparency();
							// Builds a ComponentColorModel from the first flat's colour space,
							// alpha settings and data type; it is passed to the integrator in
							// mappedFrameInfo.
							colorModel = new ComponentColorModel(space, hasAlpha, alphaPremultiplied, transparency, dataType);
							// Saturation level of the first flat, passed to every ImageNormalizer2
							// and to the integrator.
							saturationLevel = StatsUtil.normalizationOf(loadedFrame);
							// Bytes per sample by DataBuffer type: 1 for byte, 2 for the short
							// types, 4 for int and float, 8 otherwise. Example: 6000 × 4000 pixels
							// in one unsigned short band take 48,000,000 bytes, 45.78 MiB, rounded
							// to 46.
							long frameBytes;
							if (dataType == 0)
								{
								frameBytes = frameSamples;
								}
							else if ((dataType == 1) | (dataType == 2))
								{
								frameBytes = frameSamples * 2L;
								}
							else if ((dataType == 3) | (dataType == 4))
								{
								frameBytes = frameSamples * 4L;
								}
							else if (dataType == 5)
								{
								frameBytes = frameSamples * 8L;
								}
							else
								{
								frameBytes = frameSamples * 8L;
								}
							int frameMegaBytes = (int) Math.round(frameBytes / 1.048576E06);
							message = "2) CALIBRATE:  got size of 1 flat frame: " + frameMegaBytes + " MegaBytes";
							talbeVik.ConsoleWindow.writeLine(message);
							ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
							// Estimate for the whole group in GB, for example 46 MB × 20 flats /
							// 1024 = 0.90 GB. Work stops when the free space minus a 2 GB reserve
							// falls below it.
							CalibrationSettings.requiredGb = frameMegaBytes * nrFrames / 1024.0;
							if (TalbeVik.freeDiskSpaceGB - 2.0 < CalibrationSettings.requiredGb)
								{
								// Cancelled before the dialog and again after it; the isCancelled
								// check below then returns null before the mapping is created.
								cancel(true);
								JTextArea area = new JTextArea();
								area.setEditable(false);
								area.setFont(TalbeVik.consoleFont);
								area.setBackground(Color.DARK_GRAY);
								area.setForeground(new Color(204, 255, 255));
								area.append(System.lineSeparator());
								area.append("There isn't enough free space on this harddisk partition");
								area.append(System.lineSeparator());
								area.append("for APP to perform it's task.");
								area.append(System.lineSeparator() + System.lineSeparator());
								area.append("Please make room on your harddrive or");
								area.append(System.lineSeparator() + System.lineSeparator());
								area.append("choose another harddisk partition with enough free space");
								area.append(System.lineSeparator() + System.lineSeparator());
								area.append("                      free space left in GBs: "
										+ TalbeVik.decimalFormat.format(TalbeVik.freeDiskSpaceGB));
								area.append(System.lineSeparator());
								area.append("harddisk space required for this task in GBs: "
										+ TalbeVik.decimalFormat.format(CalibrationSettings.requiredGb));
								area.append(System.lineSeparator() + System.lineSeparator());
								JOptionPane.showMessageDialog(TalbeVik.mainFrame, area,
										"Not enough free harddisk space", 2, TalbeVik.warningIcon);
								cancel(true);
								}
							else
								{
								// With enough space, a ProgressTask for this worker is queued on
								// the Swing event thread.
								SwingUtilities.invokeLater(new ProgressTask(this));
								}
							if (isCancelled())
								{
								return null;
								}
							// One slot per flat, each holding frameSamples samples stored as
							// planes, one band after the other.
							flatFileMapper = new FileMapper(mapperName, nrFrames, frameSamples, dataType, chunkSize, false, (Object[][]) null);
							// Per-plane buffers sized to one band. Bytes, shorts and ints keep
							// their type; float and double both go through floatBuffer.
							if (dataType == 0)
								{
								byteBuffer = new byte[framePixels];
								intBuffer = new int[framePixels];
								}
							else if ((dataType != 1) && (dataType != 2))
								{
								if (dataType == 3)
									{
									intBuffer = new int[framePixels];
									}
								else if ((dataType == 4) | (dataType == 5))
									{
									floatBuffer = new float[framePixels];
									}
								}
							else
								{
								shortBuffer = new short[framePixels];
								intBuffer = new int[framePixels];
								}
							}
						// Checked for every flat: once the free space is below the 2 GB reserve,
						// the task cancels itself whatever the estimate says.
						if (TalbeVik.freeDiskSpaceGB - 2.0 < 0.0)
							{
							cancel(true);
							JTextArea area = new JTextArea();
							area.setEditable(false);
							area.setFont(TalbeVik.consoleFont);
							area.setBackground(Color.DARK_GRAY);
							area.setForeground(new Color(204, 255, 255));
							area.append(System.lineSeparator());
							area.append("There isn't enough free space on this harddisk partition");
							area.append(System.lineSeparator());
							area.append("for APP to perform it's task.");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("Please make room on your harddrive or");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("choose another harddisk partition with enough free space");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("                      free space left in GBs: "
									+ TalbeVik.decimalFormat.format(TalbeVik.freeDiskSpaceGB));
							area.append(System.lineSeparator());
							area.append("harddisk space required for this task in GBs: "
									+ TalbeVik.decimalFormat.format(CalibrationSettings.requiredGb));
							area.append(System.lineSeparator() + System.lineSeparator());
							JOptionPane.showMessageDialog(TalbeVik.mainFrame, area,
									"Not enough free harddisk space", 2, TalbeVik.warningIcon);
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						message = "2) CALIBRATE: writing flat " + (loadedFlats + 1) + " of " + nrFrames
								+ " to flat file mapping...";
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						// Each band is copied pixel by pixel into a plane buffer and written at
						// offset band × framePixels of this flat's slot. Double samples are
						// written as floats.
						if (dataType == 0)
							{
							for (int band = 0; band < frameBands; band ++)
								{
								for (int y = 0; y < frameHeight; y ++)
									{
									int row = y * frameWidth;
									for (int x = 0; x < frameWidth; x ++)
										{
										byteBuffer[x + row] = (byte) ((BufferedImage) loadedFrame[1]).getRaster()
												.getSample(x, y, band);
										}
									}
								flatFileMapper.writeBytes(band * framePixels, byteBuffer, loadedFlats);
								}
							}
						else if ((dataType != 1) && (dataType != 2))
							{
							if (dataType == 3)
								{
								for (int band = 0; band < frameBands; band ++)
									{
									for (int y = 0; y < frameHeight; y ++)
										{
										int row = y * frameWidth;
										for (int x = 0; x < frameWidth; x ++)
											{
											intBuffer[x + row] = ((BufferedImage) loadedFrame[1]).getRaster()
													.getSample(x, y, band);
											}
										}
									flatFileMapper.writeInts(band * framePixels, intBuffer, loadedFlats);
									}
								}
							else if (dataType == 4)
								{
								for (int band = 0; band < frameBands; band ++)
									{
									for (int y = 0; y < frameHeight; y ++)
										{
										int row = y * frameWidth;
										for (int x = 0; x < frameWidth; x ++)
											{
											floatBuffer[x + row] = ((BufferedImage) loadedFrame[1]).getRaster()
													.getSampleFloat(x, y, band);
											}
										}
									flatFileMapper.writeFloats(band * framePixels, floatBuffer, loadedFlats);
									}
								}
							else if (dataType == 5)
								{
								for (int band = 0; band < frameBands; band ++)
									{
									for (int y = 0; y < frameHeight; y ++)
										{
										int row = y * frameWidth;
										for (int x = 0; x < frameWidth; x ++)
											{
											floatBuffer[x + row] = (float) ((BufferedImage) loadedFrame[1]).getRaster()
													.getSampleDouble(x, y, band);
											}
										}
									flatFileMapper.writeFloats(band * framePixels, floatBuffer, loadedFlats);
									}
								}
							}
						else
							{
							for (int band = 0; band < frameBands; band ++)
								{
								for (int y = 0; y < frameHeight; y ++)
									{
									int row = y * frameWidth;
									for (int x = 0; x < frameWidth; x ++)
										{
										shortBuffer[x + row] = (short) ((BufferedImage) loadedFrame[1]).getRaster()
												.getSample(x, y, band);
										}
									}
								flatFileMapper.writeShorts(band * framePixels, shortBuffer, loadedFlats);
								}
							}
						// Joins the analyser started before the write; an interrupt cancels it and
						// returns null.
						while ( ! flatAnalyser.isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								flatAnalyser.cancel(true);
								flatAnalyser.removePropertyChangeListener(flatAnalyser);
								return null;
								}
							}
						// The loading share grows by 45 × loadedFlats / nrFrames ×
						// inverseMasterGroups. With 4 flats and 1 group, the third flat
						// (loadedFlats 2) adds 22.5 points.
						percentageDone = (int) ((((5.0 * inverseMasterGroups + 45.0 * (loadedFlats * inverseSubs) * inverseMasterGroups
								+ (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationSettings.taskFraction
								+ (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
						this.setProgress(Math.min(percentageDone, 100));
						try
							{
							// Analyser result: row 0 holds the per-channel locations and row 1 the
							// per-channel dispersions, both as Double.
							flatAnalysis[loadedFlats] = (Object[][]) flatAnalyser.get();
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "AnalyseFlatTask");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						// The listener is removed only after the result has been read.
						flatAnalyser.removePropertyChangeListener(flatAnalyser);
						// The locations and dispersions are copied only for the console text.
						double[] locations = new double[nrChannels];
						double[] dispersions = new double[nrChannels];
						for (int c = 0; c < nrChannels; c ++)
							{
							locations[c] = (Double) flatAnalysis[loadedFlats][0][c];
							dispersions[c] = (Double) flatAnalysis[loadedFlats][1][c];
							}
						// Counted after the analysis, so the message below shows how many flats
						// are finished.
						loadedFlats ++;
						if (isCancelled())
							{
							return null;
							}
						String analysisLines = "";
						for (int c = 0; c < nrChannels; c ++)
							{
							analysisLines = analysisLines + "2) CALIBRATE: location of flat " + NumberText.format(locations[c], 10)
									+ " dispersion of flat " + NumberText.format(dispersions[c], 10) + System.lineSeparator();
							}
						message = "2) CALIBRATE: got analytical results of " + loadedFlats + " of " + nrFrames + " flats."
								+ System.lineSeparator() + analysisLines;
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						System.gc();
						}
					}
				AnalyseFlatTask.reset();
				message = "2) CALIBRATE: calculating normalization details of flats...";
				talbeVik.ConsoleWindow.writeLine(message);
				ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				// Reduces all flats' analyses to per-frame normalization tables; slot 0 holds one
				// table per flat, at the flat's position in the group.
				Object[] normalizationDetails = computeMedianAndDispersion(flatAnalysis);
				if (isCancelled())
					{
					return null;
					}
				percentageDone = (int) ((((5.0 * inverseMasterGroups + 45.0 * inverseMasterGroups + (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0) / 100.0
						* CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
				this.setProgress(Math.min(percentageDone, 100));
				message = "2) CALIBRATE: normalizing all flats in file mapping...";
				talbeVik.ConsoleWindow.writeLine(message);
				ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				System.gc();
				// Two single-frame buffers, all bands interleaved: currentFlat holds the even index
				// of a round and nextFlat the odd one. planeFlat takes one band plane as it is read.
				float[] currentFlat = new float[framePixels * frameBands];
				float[] nextFlat = new float[framePixels * frameBands];
				float[] planeFlat = new float[framePixels];
				// Normalizer of the odd flat read in the previous round; it is set only from the
				// second round on.
				ImageNormalizer2 previousNormalizer = null;
				// two flats are processed per round: one is normalized while the next one is loaded
				for (int flatIndex = 0; flatIndex < nrFrames; flatIndex += 2)
					{
					// From the second round on (flatIndex ≥ 2), the odd flat flatIndex − 1, read
					// into nextFlat in the previous round, is normalized while the even flat is
					// read. Trace for 4 flats: the round with flatIndex 0 reads 0, normalizes 0,
					// reads 1 and writes 0. The round with flatIndex 2 normalizes 1 while reading
					// 2, writes 1, normalizes 2 while reading 3, and writes 2. Since 3 is the last
					// flat, it is then normalized and written too.
					if ((flatIndex - 1 > 0) && (flatIndex - 1 < nrFrames))
						{
						// The text shows flatIndex, which is the 1-based number of flat flatIndex
						// − 1.
						message = "2) CALIBRATE: normalizing flat " + flatIndex + " of " + nrFrames
								+ " from flat file mapping...";
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						previousNormalizer = new ImageNormalizer2(null, (Object[][]) normalizationDetails[0], flatIndex - 1, stackingMode, false,
								cfaMode.equals("yes"), cfaPattern, nextFlat, frameWidth, frameHeight, saturationLevel);
						AppState.normalizerExecutor.submit(previousNormalizer);
						}
					message = "2) CALIBRATE: loading flat " + (flatIndex + 1) + " of " + nrFrames
							+ " from flat file mapping...";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Reads the even flat band by band, converting it to float, and interleaves
					// each plane into currentFlat for ImageNormalizer2.
					if (dataType == 0)
						{
						for (int band = 0; band < frameBands; band ++)
							{
							if (isCancelled())
								{
								return null;
								}
							// Reads from slot flatIndex at offset band × framePixels, framePixels
							// samples, which is one plane.
							flatFileMapper.readBytesAsFloats(band * framePixels, framePixels, flatIndex, planeFlat);
							interleave(planeFlat, band, frameBands, currentFlat);
							}
						}
					else if ((dataType != 1) && (dataType != 2))
						{
						if (dataType == 3)
							{
							for (int band = 0; band < frameBands; band ++)
								{
								if (isCancelled())
									{
									return null;
									}
								flatFileMapper.readIntsAsFloats(band * framePixels, framePixels, flatIndex, planeFlat);
								interleave(planeFlat, band, frameBands, currentFlat);
								}
							}
						else if ((dataType == 4) | (dataType == 5))
							{
							for (int band = 0; band < frameBands; band ++)
								{
								if (isCancelled())
									{
									return null;
									}
								flatFileMapper.readFloats(band * framePixels, framePixels, flatIndex, planeFlat);
								interleave(planeFlat, band, frameBands, currentFlat);
								}
							}
						}
					else
						{
						for (int band = 0; band < frameBands; band ++)
							{
							if (isCancelled())
								{
								return null;
								}
							flatFileMapper.readShortsAsFloats(band * framePixels, framePixels, flatIndex, planeFlat);
							interleave(planeFlat, band, frameBands, currentFlat);
							}
						}
					// Joins the odd flat's normalizer; its result array becomes nextFlat and is
					// written back to slot flatIndex − 1.
					if ((flatIndex - 1 > 0) && (flatIndex - 1 < nrFrames))
						{
						while ( ! previousNormalizer.isDone())
							{
							try
								{
								Thread.sleep(50L);
								}
							catch (InterruptedException e)
								{
								previousNormalizer.cancel(true);
								return null;
								}
							}
						try
							{
							nextFlat = (float[]) ((Object[]) previousNormalizer.get())[0];
							// the odd flat of the previous round goes back to the mapping too
							flatFileMapper.writeSlice(0, planes(nextFlat, frameBands), flatIndex - 1);
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "ImageNormalizer");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						}
					message = "2) CALIBRATE: normalizing flat " + (flatIndex + 1) + " of " + nrFrames
							+ " from flat file mapping...";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Normalizes the even flat on its executor while the odd flat is read into
					// nextFlat.
					ImageNormalizer2 normalizer = new ImageNormalizer2(null, (Object[][]) normalizationDetails[0], flatIndex, stackingMode, false,
							cfaMode.equals("yes"), cfaPattern, currentFlat, frameWidth, frameHeight, saturationLevel);
					AppState.normalizerExecutor.submit(normalizer);
					// Skipped when the even flat is the last one, as happens with an odd number of
					// flats.
					if (flatIndex + 1 < nrFrames)
						{
						message = "2) CALIBRATE: loading flat " + (flatIndex + 1 + 1) + " of " + nrFrames
								+ " from flat file mapping...";
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						if (dataType == 0)
							{
							for (int band = 0; band < frameBands; band ++)
								{
								if (isCancelled())
									{
									return null;
									}
								flatFileMapper.readBytesAsFloats(band * framePixels, framePixels, flatIndex + 1, planeFlat);
								interleave(planeFlat, band, frameBands, nextFlat);
								}
							}
						else if ((dataType != 1) && (dataType != 2))
							{
							if (dataType == 3)
								{
								for (int band = 0; band < frameBands; band ++)
									{
									if (isCancelled())
										{
										return null;
										}
									flatFileMapper.readIntsAsFloats(band * framePixels, framePixels, flatIndex + 1, planeFlat);
									interleave(planeFlat, band, frameBands, nextFlat);
									}
								}
							else if ((dataType == 4) | (dataType == 5))
								{
								for (int band = 0; band < frameBands; band ++)
									{
									if (isCancelled())
										{
										return null;
										}
									flatFileMapper.readFloats(band * framePixels, framePixels, flatIndex + 1, planeFlat);
									interleave(planeFlat, band, frameBands, nextFlat);
									}
								}
							}
						else
							{
							for (int band = 0; band < frameBands; band ++)
								{
								if (isCancelled())
									{
									return null;
									}
								flatFileMapper.readShortsAsFloats(band * framePixels, framePixels, flatIndex + 1, planeFlat);
								interleave(planeFlat, band, frameBands, nextFlat);
								}
							}
						}
					// Joins the even flat's normalizer only after the odd flat has been read, so
					// reading and normalizing overlap.
					while ( ! normalizer.isDone())
						{
						try
							{
							Thread.sleep(50L);
							}
						catch (InterruptedException e)
							{
							normalizer.cancel(true);
							return null;
							}
						}
					try
						{
						currentFlat = (float[]) ((Object[]) normalizer.get())[0];
						}
					catch (InterruptedException e)
						{
						cancel(true);
						}
					catch (ExecutionException e)
						{
						ErrorReporter.report(e, "ImageNormalizer");
						cancel(true);
						}
					catch (CancellationException e)
						{
						cancel(true);
						}
					previousNormalizer = null;
					if (isCancelled())
						{
						return null;
						}
					// Normalization share: 20 × (flatIndex + 1) / nrFrames × inverseMasterGroups
					// points.
					percentageDone = (int) ((((5.0 * inverseMasterGroups + 45.0 * inverseMasterGroups + 20.0 * ((flatIndex + 1) * inverseSubs) * inverseMasterGroups
							+ (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationSettings.taskFraction
							+ (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
					this.setProgress(Math.min(percentageDone, 100));
					message = "2) CALIBRATE: writing normalized flat " + (flatIndex + 1) + " of " + nrFrames
							+ " back to flat file mapping...";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Writes the normalized even flat back in its storage type, converted from
					// interleaved floats to planes.
					if (dataType == 0)
						{
						flatFileMapper.writeFloatsAsBytes(0, planes(currentFlat, frameBands), flatIndex);
						}
					else if ((dataType != 1) && (dataType != 2))
						{
						if (dataType == 3)
							{
							flatFileMapper.writeFloatsAsInts(0, planes(currentFlat, frameBands), flatIndex);
							}
						else if ((dataType == 4) | (dataType == 5))
							{
							flatFileMapper.writeFloats(0, planes(currentFlat, frameBands), flatIndex);
							}
						}
					else
						{
						flatFileMapper.writeFloatsAsShorts(0, planes(currentFlat, frameBands), flatIndex);
						}
					// The odd flat read in this round is the last one, so no later round would
					// normalize it; it is handled here. With 2 flats this runs in the first round
					// for flat 1. With 3 flats it never runs, since flat 1 is handled by the next
					// round.
					if (flatIndex + 1 == nrFrames - 1)
						{
						// the last flat is normalized here
						ImageNormalizer2 lastNormalizer = new ImageNormalizer2(null, (Object[][]) normalizationDetails[0], flatIndex + 1, stackingMode,
								false, cfaMode.equals("yes"), cfaPattern, nextFlat, frameWidth, frameHeight, saturationLevel);
						AppState.normalizerExecutor.submit(lastNormalizer);
						while ( ! lastNormalizer.isDone())
							{
							try
								{
								Thread.sleep(50L);
								}
							catch (InterruptedException e)
								{
								lastNormalizer.cancel(true);
								return null;
								}
							}
						try
							{
							nextFlat = (float[]) ((Object[]) lastNormalizer.get())[0];
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "ImageNormalizer");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						previousNormalizer = null;
						message = "2) CALIBRATE: writing normalized flat " + (flatIndex + 1 + 1) + " of " + nrFrames
								+ " back to flat file mapping...";
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						if (dataType == 0)
							{
							flatFileMapper.writeFloatsAsBytes(0, planes(nextFlat, frameBands), flatIndex + 1);
							}
						else if ((dataType != 1) && (dataType != 2))
							{
							if (dataType == 3)
								{
								flatFileMapper.writeFloatsAsInts(0, planes(nextFlat, frameBands), flatIndex + 1);
								}
							else if ((dataType == 4) | (dataType == 5))
								{
								flatFileMapper.writeFloats(0, planes(nextFlat, frameBands), flatIndex + 1);
								}
							}
						else
							{
							flatFileMapper.writeFloatsAsShorts(0, planes(nextFlat, frameBands), flatIndex + 1);
							}
						}
					}
				percentageDone = (int) ((((5.0 * inverseMasterGroups + 45.0 * inverseMasterGroups + 20.0 * inverseMasterGroups + (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0)
						/ 100.0 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
				this.setProgress(Math.min(percentageDone, 100));
				if (isCancelled())
					{
					return null;
					}
				// Describes the filled mapping for IntegrationWorker2: slot 1 data type, 2 frame
				// count, 9 to 12 width, height, pixels and bands, 13 to 17 colour model parts, 18
				// saturation level. The other slots are null, 0, false or an empty int[4].
				Object[] mappedFrameInfo = new Object[23];
				mappedFrameInfo[0] = null;
				mappedFrameInfo[1] = dataType;
				mappedFrameInfo[2] = nrFrames;
				mappedFrameInfo[3] = 0;
				mappedFrameInfo[4] = false;
				mappedFrameInfo[8] = new int[4];
				mappedFrameInfo[9] = frameWidth;
				mappedFrameInfo[10] = frameHeight;
				mappedFrameInfo[11] = framePixels;
				mappedFrameInfo[12] = frameBands;
				mappedFrameInfo[13] = space;
				mappedFrameInfo[14] = hasAlpha;
				mappedFrameInfo[15] = alphaPremultiplied;
				mappedFrameInfo[16] = transparency;
				mappedFrameInfo[17] = colorModel;
				mappedFrameInfo[18] = saturationLevel;
				mappedFrameInfo[19] = null;
				mappedFrameInfo[20] = null;
				mappedFrameInfo[21] = null;
				mappedFrameInfo[22] = null;
				// Each frame entry holds its slot index and the same mapping object.
				Object[][] mappedFrames = new Object[nrFrames][2];
				for (int f = 0; f < nrFrames; f ++)
					{
					mappedFrames[f][0] = f;
					mappedFrames[f][1] = flatFileMapper.getMapping();
					}
				IntegrationWorker2 integrator = new IntegrationWorker2(null, false, mappedFrameInfo, this.filterName, CalibrationSettings.integrationMode,
						blurRadius, blurSigma, false, "none", TalbeVik.frameTypes[1], this.noiseReductionMode,
						TalbeVik.integrationWeightModes[0], null, false, rejectionMapEnabled, false, false, false, -1, null, 0,
						sessionChannelString, true, mappedFrames, false, (Object[][]) null, 0.0);
				integrator.addPropertyChangeListener(integrator);
				AppState.integratorExecutor.submit(integrator);
				// Resets the shared estimate once the mapping has been filled.
				CalibrationSettings.requiredGb = 0.0;
				while ( ! integrator.isDone())
					{
					// Integration share: 0.25 × the integrator's progress (0 to 100) adds up to 25
					// points, so a group ends at 95 of its 100.
					percentageDone = (int) ((((5.0 * inverseMasterGroups + 45.0 * inverseMasterGroups + 20.0 * inverseMasterGroups
							+ 0.25 * integrator.getProgress() * inverseMasterGroups + (i - 1) * inverseMasterGroups * 100.0) * 0.8 + 10.0) / 100.0
							* CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
					this.setProgress(Math.min(percentageDone, 100));
					try
						{
						Thread.sleep(100L);
						}
					catch (InterruptedException e)
						{
						}
					if (ConsoleLog.instance.cancelPressed())
						{
						cancel(true);
						}
					if (isCancelled())
						{
						// On cancel, the integrator is stopped and its listener removed before
						// returning.
						integrator.cancel(true);
						integrator.removePropertyChangeListener(integrator);
						return null;
						}
					}
				if (isCancelled())
					{
					return null;
					}
				try
					{
					integrationResult = (Object[]) integrator.get();
					}
				catch (InterruptedException e)
					{
					cancel(true);
					}
				catch (ExecutionException e)
					{
					ErrorReporter.report(e, "Integrator");
					cancel(true);
					}
				catch (CancellationException e)
					{
					cancel(true);
					}
				// A null result also cancels, so the isCancelled check below returns null.
				if (integrationResult == null)
					{
					cancel(true);
					}
				if (isCancelled())
					{
					return null;
					}
				// Released as soon as integration has finished; setting the field to null keeps
				// done() from releasing it again.
				flatFileMapper.release();
				flatFileMapper = null;
				// Slot 4 takes the first flat's image statistics.
				integrationResult[4] = imageStatistics;
				}
			else
				{
				// integrate the flats directly
				IntegrationWorker2 integrator = new IntegrationWorker2(frameInputs, false, null, this.filterName, CalibrationSettings.integrationMode,
						blurRadius, blurSigma, false, "none", TalbeVik.frameTypes[1], this.noiseReductionMode,
						TalbeVik.integrationWeightModes[0], null, false, rejectionMapEnabled, false, false, false, -1, null, 0,
						sessionChannelString, false, (Object[][]) null, false, (Object[][]) null, 0.0);
				integrator.addPropertyChangeListener(integrator);
				AppState.integratorExecutor.submit(integrator);
				CalibrationSettings.requiredGb = 0.0;
				while ( ! integrator.isDone())
					{
					// Checked once, as soon as the integrator knows the frame size. The
					// requirement is frame size × nrFrames, plus rejection map size × nrFrames
					// when enabled. aborted stops the check from repeating.
					if (integrator.completed && ! integrator.aborted)
						{
						double frameSpace = integrator.getFrameSize() * nrFrames;
						double rejectionSpace = 0.0;
						if (rejectionMapEnabled)
							{
							rejectionSpace = integrator.getDataSize() * nrFrames;
							}
						CalibrationSettings.requiredGb = frameSpace + rejectionSpace;
						// On a shortage the integrator is cancelled and the dialog shown; the
						// cancel(true) after it stops this task as well.
						if (TalbeVik.freeDiskSpaceGB - 2.0 < CalibrationSettings.requiredGb)
							{
							integrator.cancel(true);
							JTextArea area = new JTextArea();
							area.setEditable(false);
							area.setFont(TalbeVik.consoleFont);
							area.setBackground(Color.DARK_GRAY);
							area.setForeground(new Color(204, 255, 255));
							area.append(System.lineSeparator());
							area.append("There isn't enough free space on this harddisk partition");
							area.append(System.lineSeparator());
							area.append("for APP to perform it's task.");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("Please make room on your harddrive or");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("choose another harddisk partition with enough free space");
							area.append(System.lineSeparator() + System.lineSeparator());
							area.append("                      free space left in GBs: "
									+ TalbeVik.decimalFormat.format(TalbeVik.freeDiskSpaceGB));
							area.append(System.lineSeparator());
							area.append("harddisk space required for this task in GBs: "
									+ TalbeVik.decimalFormat.format(CalibrationSettings.requiredGb));
							area.append(System.lineSeparator() + System.lineSeparator());
							JOptionPane.showMessageDialog(TalbeVik.mainFrame, area,
									"Not enough free harddisk space", 2, TalbeVik.warningIcon);
							cancel(true);
							}
						else
							{
							integrator.aborted = true;
							SwingUtilities.invokeLater(new ProgressTask(this));
							}
						}
					// Direct-path share: 0.9 × the integrator's progress adds up to 90 points
					// after the starting 5.
					percentageDone = (int) ((((5.0 * inverseMasterGroups + 0.9 * integrator.getProgress() * inverseMasterGroups + (i - 1) * inverseMasterGroups * 100.0)
							* 0.8 + 10.0) / 100.0 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
					this.setProgress(Math.min(percentageDone, 100));
					try
						{
						Thread.sleep(100L);
						}
					catch (InterruptedException e)
						{
						}
					// Regardless of the estimate, the task stops as soon as free space drops below
					// the 2 GB reserve.
					if (TalbeVik.freeDiskSpaceGB - 2.0 < 0.0)
						{
						integrator.cancel(true);
						JTextArea area = new JTextArea();
						area.setEditable(false);
						area.setFont(TalbeVik.consoleFont);
						area.setBackground(Color.DARK_GRAY);
						area.setForeground(new Color(204, 255, 255));
						area.append(System.lineSeparator());
						area.append("There isn't enough free space on this harddisk partition");
						area.append(System.lineSeparator());
						area.append("for APP to perform it's task.");
						area.append(System.lineSeparator() + System.lineSeparator());
						area.append("Please make room on your harddrive or");
						area.append(System.lineSeparator() + System.lineSeparator());
						area.append("choose another harddisk partition with enough free space");
						area.append(System.lineSeparator() + System.lineSeparator());
						area.append("                      free space left in GBs: "
								+ TalbeVik.decimalFormat.format(TalbeVik.freeDiskSpaceGB));
						area.append(System.lineSeparator());
						area.append("harddisk space required for this task in GBs: "
								+ TalbeVik.decimalFormat.format(CalibrationSettings.requiredGb));
						area.append(System.lineSeparator() + System.lineSeparator());
						JOptionPane.showMessageDialog(TalbeVik.mainFrame, area,
								"Not enough free harddisk space", 2, TalbeVik.warningIcon);
						cancel(true);
						}
					if (ConsoleLog.instance.cancelPressed())
						{
						cancel(true);
						}
					if (isCancelled())
						{
						integrator.cancel(true);
						integrator.removePropertyChangeListener(integrator);
						return null;
						}
					}
				if (isCancelled())
					{
					return null;
					}
				try
					{
					integrationResult = (Object[]) integrator.get();
					}
				catch (InterruptedException e)
					{
					cancel(true);
					}
				catch (ExecutionException e)
					{
					ErrorReporter.report(e, "Integrator");
					cancel(true);
					}
				catch (CancellationException e)
					{
					cancel(true);
					}
				if (integrationResult == null)
					{
					cancel(true);
					}
				if (isCancelled())
					{
					return null;
					}
				}
			// Cold-pixel modes build a bad pixel map from the integrated flat, with sigma and
			// limit from CalibrationSettings. cfaMode is always "yes" or "no" here, so one of the
			// two creators runs.
			if (calibrationType.equals(CalibrationSettings.collectColdPixelsMode) | calibrationType.equals(CalibrationSettings.coldPixelsAndMasterFlatsMode))
				{
				message = "2) CALIBRATE: creating BadPixelMap from masterflat...";
				talbeVik.ConsoleWindow.writeLine(message);
				ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				BufferedImage badPixelImage = null;
				if (cfaMode.equals("yes"))
					{
					BadPixelMapCfaCreator cfaMapCreator = new BadPixelMapCfaCreator(integrationResult, cfaPattern,
							CalibrationSettings.badPixelSigma, CalibrationSettings.badPixelLimit, false, true);
					AppState.badPixelMapExecutor.submit(cfaMapCreator);
					while ( ! cfaMapCreator.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							cfaMapCreator.cancel(true);
							return null;
							}
						}
					try
						{
						badPixelImage = (BufferedImage) cfaMapCreator.get();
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
				else if (cfaMode.equals("no"))
					{
					BadPixelMapCreator mapCreator = new BadPixelMapCreator(integrationResult, CalibrationSettings.badPixelSigma,
							CalibrationSettings.badPixelLimit, false, true);
					AppState.badPixelMapExecutor.submit(mapCreator);
					while ( ! mapCreator.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							mapCreator.cancel(true);
							return null;
							}
						}
					try
						{
						badPixelImage = (BufferedImage) mapCreator.get();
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
				// A map is stored in the shared list CalibrationSettings.badPixelMaps together
				// with the result of FrameDataCopier.copy of the integration result, whose image
				// slot is set to the map, plus the group's note and the map's size.
				if (badPixelImage != null)
					{
					Object[] badPixelMapEntry = new Object[4];
					Object[] badPixelMapFrame = FrameDataCopier.copy(integrationResult, true);
					badPixelMapFrame[1] = badPixelImage;
					badPixelMapEntry[0] = badPixelMapFrame;
					badPixelMapEntry[1] = firstNoiseGroupNote;
					badPixelMapEntry[2] = badPixelImage.getWidth();
					badPixelMapEntry[3] = badPixelImage.getHeight();
					CalibrationSettings.badPixelMaps.add(badPixelMapEntry);
					}
				// Cold-pixels-only mode keeps no master flats: the results array becomes null,
				// later groups skip the master flat step, and done() then queues nothing.
				if (calibrationType.equals(CalibrationSettings.collectColdPixelsMode))
					{
					integrationResult = null;
					masterFlatFrameResults = null;
					}
				}
			// Master flat modes: blurMethods[6] fits a vignette model and saves the model; any
			// other method saves the integrated flat, blurred or not.
			if (calibrationType.equals(CalibrationSettings.createMasterFlatsMode) | calibrationType.equals(CalibrationSettings.coldPixelsAndMasterFlatsMode))
				{
				if (this.blurMethod.equals(TalbeVik.blurMethods[6]))
					{
					message = "2) CALIBRATE: modelling integrated MasterFlat to Kang-Weiss model..";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// CFA master flats are demosaiced first, so that each colour becomes a full
					// band for the fit; slot 3 is set to "RGB" to match.
					if (cfaMode.equals("yes"))
						{
						WritableRaster raster = ((BufferedImage) integrationResult[1]).getRaster();
						DemosaicTask demosaicer = new DemosaicTask(raster, CalibrationSettings.demosaicAlgorithm, cfaPattern, true);
						AppState.demosaicExecutor.submit(demosaicer);
						while ( ! demosaicer.isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								}
							if (ConsoleLog.instance.cancelPressed())
								{
								cancel(true);
								}
							if (isCancelled())
								{
								demosaicer.cancel(true);
								return null;
								}
							}
						WritableRaster demosaicedRaster = null;
						try
							{
							demosaicedRaster = (WritableRaster) demosaicer.get();
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "DemosaicRaster");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						// The demosaiced raster replaces the integrated image, so the fit and the
						// analysis below see three bands.
						integrationResult[1] = ImageFactory.createImage(demosaicedRaster);
						integrationResult[3] = "RGB";
						}
					int numBands = ((BufferedImage) integrationResult[1]).getRaster().getNumBands();
					int width = ((BufferedImage) integrationResult[1]).getWidth();
					int height = ((BufferedImage) integrationResult[1]).getHeight();
					// Grid cells, each [left, right, top, bottom], in which LocationScaleEstimator
					// measures the flat.
					int[][] sampleGrid = computeSampleGrid(width, height);
					String normalizationModeOfScale = TalbeVik.normalizationModes[1];
					String scaleMode = TalbeVik.scaleModes[1];
					// Location estimates use normalizationModes[1] and scaleModes[1] over the grid
					// cells.
					LocationScaleEstimator scaleEstimator = new LocationScaleEstimator(integrationResult, null,
							normalizationModeOfScale, scaleMode, true, -1, -1, -1, true, 0, sampleGrid, true);
					AppState.locationScaleExecutor.submit(scaleEstimator);
					while ( ! scaleEstimator.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							scaleEstimator.cancel(true);
							return null;
							}
						}
					try
						{
						scaleEstimator.get();
						}
					catch (InterruptedException e)
						{
						cancel(true);
						}
					catch (ExecutionException e)
						{
						ErrorReporter.report(e, "LokationAndScaleEstimateWorker");
						cancel(true);
						}
					catch (CancellationException e)
						{
						cancel(true);
						}
					if (isCancelled())
						{
						return null;
						}
					// Results: slot 0 holds one x,y coordinate per cell, slot 1 one location per
					// band and cell.
					Object[] estimateResults = scaleEstimator.getResults();
					int[][] gridCoordinates = (int[][]) estimateResults[0];
					double[][] gridLocations = (double[][]) estimateResults[1];
					// per channel and grid cell: x, y and location
					double[][][] gridSamples = new double[numBands][sampleGrid.length][3];
					// Gives each band's fit its list of (x, y, location) samples, one per grid
					// cell.
					for (int band = 0; band < numBands; band ++)
						{
						for (int cell = 0; cell < sampleGrid.length; cell ++)
							{
							if (isCancelled())
								{
								return null;
								}
							gridSamples[band][cell][0] = gridCoordinates[cell][0];
							gridSamples[band][cell][1] = gridCoordinates[cell][1];
							gridSamples[band][cell][2] = gridLocations[band][cell];
							}
						}
					// Starts from ImageCopier.copy of the integrated image; each band is then
					// overwritten with its fitted model.
					BufferedImage modelImage = ImageCopier.copy((BufferedImage) integrationResult[1], true);
					double[] centerValues = new double[numBands];
					ModelVignetteFunctionGaussianApproximation[] vignetteModels = new ModelVignetteFunctionGaussianApproximation[numBands];
					// All band fits are started before any is awaited, so they run side by side;
					// the loop below then joins them band by band.
					for (int band = 0; band < numBands; band ++)
						{
						vignetteModels[band] = new ModelVignetteFunctionGaussianApproximation(gridSamples[band], width, height, 3);
						vignetteModels[band].execute();
						}
					for (int band = 0; band < numBands; band ++)
						{
						while ( ! vignetteModels[band].isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								e.printStackTrace();
								}
							if (ConsoleLog.instance.cancelPressed())
								{
								cancel(true);
								}
							// On cancel, every fit not yet finished is cancelled before returning.
							if (isCancelled())
								{
								for (int m = 0; m < numBands; m ++)
									{
									if (vignetteModels[m] != null)
										{
										if ( ! vignetteModels[m].isDone())
											{
											vignetteModels[m].cancel(true);
											}
										vignetteModels[m] = null;
										}
									}
								return null;
								}
							}
						double[][] modelParameters = (double[][]) null;
						try
							{
							modelParameters = (double[][]) vignetteModels[band].get();
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "ModelVignetteFunctionGaussianApproximation");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						String modelName = vignetteModels[band].getModelName();
						// Evaluates the fitted model over the whole image and keeps its centre
						// value for the saved file.
						double[] modelValues = vignetteModels[band].evaluate(0, width, 0, height, modelParameters, modelName);
						modelImage.getRaster().setSamples(0, 0, width, height, band, modelValues);
						centerValues[band] = vignetteModels[band].centerValue(modelParameters, modelName);
						vignetteModels[band] = null;
						}
					// For CFA data the three-band model passes through CfaHoleFixer and then
					// CfaImageCreator, in that order, before analysis and saving.
					if (cfaMode.equals("yes"))
						{
						CfaHoleFixer holeFixer = new CfaHoleFixer(cfaPattern, modelImage, 3);
						AppState.holeFixExecutor.submit(holeFixer);
						while ( ! holeFixer.isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								}
							if (ConsoleLog.instance.cancelPressed())
								{
								cancel(true);
								}
							if (isCancelled())
								{
								holeFixer.cancel(true);
								return null;
								}
							}
						try
							{
							modelImage = (BufferedImage) holeFixer.get();
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "CFAHoleFixxer");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						CfaImageCreator cfaCreator = new CfaImageCreator(modelImage);
						AppState.cfaImageExecutor.submit(cfaCreator);
						while ( ! cfaCreator.isDone())
							{
							try
								{
								Thread.sleep(50L);
								}
							catch (InterruptedException e)
								{
								}
							if (ConsoleLog.instance.cancelPressed())
								{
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
							modelImage = (BufferedImage) cfaCreator.get();
							}
						catch (InterruptedException e)
							{
							cancel(true);
							}
						catch (ExecutionException e)
							{
							ErrorReporter.report(e, "CFAImageCreator");
							cancel(true);
							}
						catch (CancellationException e)
							{
							cancel(true);
							}
						if (isCancelled())
							{
							return null;
							}
						}
					// Only slot 1 (model image), slot 4 (statistics), slot 5 (centre values) and
					// slot 15, copied from the integration result, are set; the other slots stay
					// null.
					Object[] modelledFrame = new Object[50];
					modelledFrame[1] = modelImage;
					modelledFrame[4] = integrationResult[4];
					modelledFrame[5] = centerValues;
					modelledFrame[15] = integrationResult[15];
					message = "2) CALIBRATE: analysing modelled MasterFlat...";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// The analyser sees the modelled frame, not the integrated one.
					MasterFlatFrameAnalyser flatAnalyser = new MasterFlatFrameAnalyser(modelledFrame, cfaMode, cfaPattern);
					AppState.flatAnalyserExecutor.submit(flatAnalyser);
					while ( ! flatAnalyser.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							flatAnalyser.cancel(true);
							return null;
							}
						}
					Object[][] masterFlatAnalysis = (Object[][]) null;
					try
						{
						masterFlatAnalysis = (Object[][]) flatAnalyser.get();
						}
					catch (InterruptedException e)
						{
						cancel(true);
						}
					catch (ExecutionException e)
						{
						ErrorReporter.report(e, "MasterFlatFrameAnalyser");
						cancel(true);
						}
					catch (CancellationException e)
						{
						cancel(true);
						}
					if (isCancelled())
						{
						return null;
						}
					// Writes the group size into slot 4 of the analysis's first row; subsInGroup
					// is at least 1 here.
					if (subsInGroup != 0)
						{
						masterFlatAnalysis[0][4] = subsInGroup;
						}
					// noiseReductionModes[0] uses its tag alone; other modes append radius and
					// sigma, for example tag + "_6.0_2.1".
					String noiseReductionTag = "NR";
					for (int r = 0; r < TalbeVik.noiseReductionModes.length; r ++)
						{
						if (this.noiseReductionMode.equals(TalbeVik.noiseReductionModes[r]))
							{
							if (r == 0)
								{
								noiseReductionTag = TalbeVik.noiseReductionTags[r];
								}
							else
								{
								noiseReductionTag = TalbeVik.noiseReductionTags[r] + "_" + blurRadius + "_" + blurSigma;
								}
							}
						}
					// Modelled master flats carry "artificialFlat" as the blur tag in their name.
					String blurTag = "artificialFlat";
					// Rounds to microseconds: 0.12345678 s becomes 0.123457 s.
					double exposure = Math.round(expInSecsOfThisGroup * 1E06) / 1E06;
					String filterTag = null;
					// Takes the tag at the same index as filterName among filterProfiles.
					for (int r = 0; r < TalbeVik.filterProfiles.length; r ++)
						{
						if (this.filterName.equals(TalbeVik.filterProfiles[r]))
							{
							filterTag = TalbeVik.filterProfileTags[r];
							}
						}
					double roundedIsoGain = DoubleFormatter.round(isoGain);
					// Name parts: rounded ISO/gain, exposure, group size, note, size, noise
					// reduction tag, blur tag, filter tag and list suffix, for example
					// "MF-ISO_gain_800.0-exp_2.5s-20subs-…-6000x4000-…".
					String masterFlatName = "MF-ISO_gain_" + roundedIsoGain + "-exp_" + exposure + "s-" + nrFrames + "subs-" + firstNoiseGroupNote + "-" + dim + "-"
							+ noiseReductionTag + "-" + blurTag + "-" + filterTag + sessionChannelString;
					message = "2) CALIBRATE: saving modelled MasterFlat: " + masterFlatName;
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Saves as FITS with frame type frameTypes[7]. The returned value is stored as
					// the group's file in slot (i − 1) × 4, with the channel and session lists in
					// the next two slots; group 2 uses slots 4, 5 and 6.
					GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, masterFlatName, false, modelledFrame,
							TalbeVik.frameTypes[7], cfaMode, cfaPattern, null, roundedIsoGain, firstNoiseGroupNote, exposure,
							centerValues, null, null, null, null, (double[][]) null, false, true, (Object[][]) null, masterFlatAnalysis,
							null, null, (double[][]) null, null, masterFlatGroupChannelList, masterFlatGroupSessionList);
					saver.addPropertyChangeListener(saver);
					AppState.imageSaverExecutor.submit(saver);
					while ( ! saver.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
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
						masterFlatFrameResults[(i - 1) * 4] = saver.get();
						masterFlatFrameResults[(i - 1) * 4 + 1] = masterFlatGroupChannelList;
						masterFlatFrameResults[(i - 1) * 4 + 2] = masterFlatGroupSessionList;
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
					// The saver's resources and listener are released whether or not get()
					// succeeded.
					saver.release();
					saver.removePropertyChangeListener(saver);
					if (isCancelled())
						{
						return null;
						}
					// The rejection map replaces the image slot of the integration result and is
					// saved with frameTypes[13], no CFA and the suffix -rm; its file goes to slot
					// (i − 1) × 4 + 3.
					if (rejectionMapEnabled)
						{
						String rejectionMapName = masterFlatName + "-rm";
						integrationResult[1] = null;
						integrationResult[1] = RejectionMapBuilder.build();
						message = "2) CALIBRATE: saving modelled MasterFlat RejectionMap: " + rejectionMapName;
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						GeneralImageSaver rejectionMapSaver = new GeneralImageSaver("FITS", 0, null, null, rejectionMapName, false,
								integrationResult, TalbeVik.frameTypes[13], "no", "", null, roundedIsoGain, firstNoiseGroupNote,
								exposure, null, null, null, null, null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null,
								null, null, (double[][]) null, null, masterFlatGroupChannelList, masterFlatGroupSessionList);
						rejectionMapSaver.addPropertyChangeListener(rejectionMapSaver);
						AppState.imageSaverExecutor.submit(rejectionMapSaver);
						while ( ! rejectionMapSaver.isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								}
							if (ConsoleLog.instance.cancelPressed())
								{
								cancel(true);
								}
							if (isCancelled())
								{
								rejectionMapSaver.cancel(true);
								return null;
								}
							}
						try
							{
							masterFlatFrameResults[(i - 1) * 4 + 3] = rejectionMapSaver.get();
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
						rejectionMapSaver.release();
						rejectionMapSaver.removePropertyChangeListener(rejectionMapSaver);
						if (isCancelled())
							{
							return null;
							}
						}
					integrationResult = null;
					if (isCancelled())
						{
						return null;
						}
					}
				else if ( ! this.blurMethod.equals(TalbeVik.blurMethods[6]))
					{
					String blurTag = "";
					message = "2) CALIBRATE: blur method on MasterFlat: " + this.blurMethod;
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// blurMethods[0] saves the integrated flat unblurred. Methods 1 to 5 blur with
					// a level equal to their index, CFA data through blurCfa with the pattern.
					if (this.blurMethod.equals(TalbeVik.blurMethods[0]))
						{
						blurTag = TalbeVik.blurMethodTags[0];
						}
					else
						{
						int blurLevel = 0;
						if (this.blurMethod.equals(TalbeVik.blurMethods[1]))
							{
							blurLevel = 1;
							blurTag = TalbeVik.blurMethodTags[1];
							}
						else if (this.blurMethod.equals(TalbeVik.blurMethods[2]))
							{
							blurLevel = 2;
							blurTag = TalbeVik.blurMethodTags[2];
							}
						else if (this.blurMethod.equals(TalbeVik.blurMethods[3]))
							{
							blurLevel = 3;
							blurTag = TalbeVik.blurMethodTags[3];
							}
						else if (this.blurMethod.equals(TalbeVik.blurMethods[4]))
							{
							blurLevel = 4;
							blurTag = TalbeVik.blurMethodTags[4];
							}
						else if (this.blurMethod.equals(TalbeVik.blurMethods[5]))
							{
							blurLevel = 5;
							blurTag = TalbeVik.blurMethodTags[5];
							}
						if (cfaMode.equals("yes"))
							{
							integrationResult[1] = new ImageBlurrer().blurCfa((BufferedImage) integrationResult[1], cfaPattern, blurLevel);
							}
						else if (cfaMode.equals("no"))
							{
							integrationResult[1] = new ImageBlurrer().blur((BufferedImage) integrationResult[1], blurLevel);
							}
						}
					if (isCancelled())
						{
						return null;
						}
					message = "2) CALIBRATE: analysing MasterFlat...";
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Unlike the model path, the analyser here sees the integrated, possibly
					// blurred flat.
					MasterFlatFrameAnalyser flatAnalyser = new MasterFlatFrameAnalyser(integrationResult, cfaMode, cfaPattern);
					AppState.flatAnalyserExecutor.submit(flatAnalyser);
					while ( ! flatAnalyser.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
							cancel(true);
							}
						if (isCancelled())
							{
							flatAnalyser.cancel(true);
							return null;
							}
						}
					Object[][] masterFlatAnalysis = (Object[][]) null;
					try
						{
						masterFlatAnalysis = (Object[][]) flatAnalyser.get();
						}
					catch (InterruptedException e)
						{
						cancel(true);
						}
					catch (ExecutionException e)
						{
						ErrorReporter.report(e, "MasterFlatFrameAnalyser");
						cancel(true);
						}
					catch (CancellationException e)
						{
						cancel(true);
						}
					if (isCancelled())
						{
						return null;
						}
					if (subsInGroup != 0)
						{
						masterFlatAnalysis[0][4] = subsInGroup;
						}
					// Channel levels for the saved file: three values (R, G and B) from the Bayer
					// layout for CFA data, otherwise one per band.
					double[] channelLocations = null;
					if (cfaMode.equals("yes"))
						{
						channelLocations = computeBayerChannelMeans((BufferedImage) integrationResult[1], cfaPattern);
						}
					else if (cfaMode.equals("no"))
						{
						channelLocations = computeChannelMeans((BufferedImage) integrationResult[1]);
						}
					if (isCancelled())
						{
						return null;
						}
					String noiseReductionTag = "NR";
					for (int r = 0; r < TalbeVik.noiseReductionModes.length; r ++)
						{
						if (this.noiseReductionMode.equals(TalbeVik.noiseReductionModes[r]))
							{
							if (r == 0)
								{
								noiseReductionTag = TalbeVik.noiseReductionTags[r];
								}
							else
								{
								noiseReductionTag = TalbeVik.noiseReductionTags[r] + "_" + blurRadius + "_" + blurSigma;
								}
							}
						}
					double exposure = Math.round(expInSecsOfThisGroup * 1E06) / 1E06;
					String filterTag = null;
					for (int r = 0; r < TalbeVik.filterProfiles.length; r ++)
						{
						if (this.filterName.equals(TalbeVik.filterProfiles[r]))
							{
							filterTag = TalbeVik.filterProfileTags[r];
							}
						}
					double roundedIsoGain = DoubleFormatter.round(isoGain);
					String masterFlatName = "MF-ISO_gain_" + roundedIsoGain + "-exp_" + exposure + "s-" + nrFrames + "subs-" + firstNoiseGroupNote + "-" + dim + "-"
							+ noiseReductionTag + "-" + blurTag + "-" + filterTag + sessionChannelString;
					message = "2) CALIBRATE: saving MasterFlat: " + masterFlatName;
					talbeVik.ConsoleWindow.writeLine(message);
					ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					// Saved like the modelled flat, but with the integrated image and the measured
					// channel levels in place of model centre values.
					GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, masterFlatName, false, integrationResult,
							TalbeVik.frameTypes[7], cfaMode, cfaPattern, null, roundedIsoGain, firstNoiseGroupNote, exposure,
							channelLocations, null, null, null, null, (double[][]) null, false, true, (Object[][]) null, masterFlatAnalysis,
							null, null, (double[][]) null, null, masterFlatGroupChannelList, masterFlatGroupSessionList);
					saver.addPropertyChangeListener(saver);
					AppState.imageSaverExecutor.submit(saver);
					while ( ! saver.isDone())
						{
						try
							{
							Thread.sleep(100L);
							}
						catch (InterruptedException e)
							{
							}
						if (ConsoleLog.instance.cancelPressed())
							{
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
						masterFlatFrameResults[(i - 1) * 4] = saver.get();
						masterFlatFrameResults[(i - 1) * 4 + 1] = masterFlatGroupChannelList;
						masterFlatFrameResults[(i - 1) * 4 + 2] = masterFlatGroupSessionList;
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
					saver.release();
					saver.removePropertyChangeListener(saver);
					if (isCancelled())
						{
						return null;
						}
					if (rejectionMapEnabled)
						{
						String rejectionMapName = masterFlatName + "-rm";
						integrationResult[1] = null;
						integrationResult[1] = RejectionMapBuilder.build();
						message = "2) CALIBRATE: saving MasterFlat RejectionMap: " + rejectionMapName;
						talbeVik.ConsoleWindow.writeLine(message);
						ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						GeneralImageSaver rejectionMapSaver = new GeneralImageSaver("FITS", 0, null, null, rejectionMapName, false,
								integrationResult, TalbeVik.frameTypes[13], "no", "", null, roundedIsoGain, firstNoiseGroupNote,
								exposure, null, null, null, null, null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null,
								null, null, (double[][]) null, null, masterFlatGroupChannelList, masterFlatGroupSessionList);
						rejectionMapSaver.addPropertyChangeListener(rejectionMapSaver);
						AppState.imageSaverExecutor.submit(rejectionMapSaver);
						while ( ! rejectionMapSaver.isDone())
							{
							try
								{
								Thread.sleep(100L);
								}
							catch (InterruptedException e)
								{
								}
							if (ConsoleLog.instance.cancelPressed())
								{
								cancel(true);
								}
							if (isCancelled())
								{
								rejectionMapSaver.cancel(true);
								return null;
								}
							}
						try
							{
							masterFlatFrameResults[(i - 1) * 4 + 3] = rejectionMapSaver.get();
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
						rejectionMapSaver.release();
						rejectionMapSaver.removePropertyChangeListener(rejectionMapSaver);
						if (isCancelled())
							{
							return null;
							}
						}
					if (isCancelled())
						{
						return null;
						}
					integrationResult = null;
					}
				}
			}
		}
	// Ends at the top of this task's slice: taskCounter × taskFraction × 90.
	percentageDone = (int) ((1.0 * CalibrationSettings.taskFraction + (CalibrationSettings.taskCounter - 1.0) * CalibrationSettings.taskFraction) * 90.0);
	this.setProgress(Math.min(percentageDone, 100));
	// Four slots per group: saved master flat, channel list, session list, and rejection map file
	// or null; the whole result is null in cold-pixels-only mode.
	return masterFlatFrameResults;
	}

/**
 * Places up to a 15 × 15 grid of cells, each [leftX, rightX, topY, bottomY], inside a centred area
 * with a border on each side. The border fraction is 128 pixels divided by the size, capped at
 * 0.05. Cells are stored row by row at index xGrid + yGrid × gridsXAxis.
 */
public int[][] computeSampleGrid(int masterFlat_width, int masterFlat_height)
	{
	int[][] return3DArray;
	int gridsXAxis = 15;
	int gridsYAxis = 15;
	double percentagePixelSampleWidth = 128.0 / masterFlat_width;
	if (percentagePixelSampleWidth > 0.05)
		{
		percentagePixelSampleWidth = 0.05;
		}
	double percentagePixelSampleHeight = 128.0 / masterFlat_height;
	if (percentagePixelSampleHeight > 0.05)
		{
		percentagePixelSampleHeight = 0.05;
		}
	// Half the fraction on each side centres the sampled area. Example for width 4096: fraction
	// 0.03125, border 64, widthToSample 3968, cell width 264, so cell 0 spans x 64 to 327 and cell
	// 14 spans x 3760 to 4023.
	int borderRangeX = (int) (0.5 * percentagePixelSampleWidth * masterFlat_width);
	int borderRangeY = (int) (0.5 * percentagePixelSampleHeight * masterFlat_height);
	
	int widthToSample = (int) ((1.0 - percentagePixelSampleWidth) * masterFlat_width);
	int heightToSample = (int) ((1.0 - percentagePixelSampleHeight) * masterFlat_height);
	
	// grid squares are at least 32 pixels wide and high
	if (heightToSample / gridsYAxis < 32)
		{
		// Fewer cells are used when a cell would be under 32 pixels: a height to sample of 448
		// gives 448 / 15 = 29, so 448 / 32 = 14 rows of 32 pixels are used.
		gridsYAxis = heightToSample / 32;
		}
	if (widthToSample / gridsXAxis < 32)
		{
		gridsXAxis = widthToSample / 32;
		}
	int gridSquareHeight = heightToSample / gridsYAxis;
	int gridSquareWidth = widthToSample / gridsXAxis;
	int totalSamples = gridsYAxis * gridsXAxis;
	return3DArray = new int[totalSamples][4];
	
	for (int yGrid = 0; yGrid < gridsYAxis; yGrid += 1)
		{
		int rowStart = yGrid * gridsXAxis;
		for (int xGrid = 0; xGrid < gridsXAxis; xGrid += 1)
			{
			int gridNr = xGrid + rowStart;
			// leftX
			return3DArray[gridNr][0] = borderRangeX + (xGrid * gridSquareWidth);
			// rightX
			return3DArray[gridNr][1] = (borderRangeX + (xGrid * gridSquareWidth) + gridSquareWidth  - 1);
			// topY
			return3DArray[gridNr][2] = borderRangeY + (yGrid * gridSquareHeight);
			// bottomY
			return3DArray[gridNr][3] = (borderRangeY + (yGrid * gridSquareHeight) + gridSquareHeight - 1);
			
			// Clamps left and top to at most size − 2, and right and bottom to size − 1, so every
			// cell stays inside the image.
			if (return3DArray[gridNr][0] > (masterFlat_width - 2))
				{
				return3DArray[gridNr][0] = masterFlat_width - 2;
				}
			if (return3DArray[gridNr][1] > (masterFlat_width - 1))
				{
				return3DArray[gridNr][1] = masterFlat_width - 1;
				}
			if (return3DArray[gridNr][2] > (masterFlat_height - 2))
				{
				return3DArray[gridNr][2] = masterFlat_height - 2;
				}
			if (return3DArray[gridNr][3] > (masterFlat_height - 1))
				{
				return3DArray[gridNr][3] = masterFlat_height - 1;
				}
			}
		}
	return return3DArray;
	}

/**
 * For each channel, sorts the flats' (location, dispersion) pairs with DoubleArrayComparator and
 * takes the pair at the lower median index, so the reference dispersion comes from the same flat
 * as the reference location. Each flat then gets a 6-row table: rows 0 and 1 hold the reference
 * values, rows 2 and 3 its own locations and dispersions, and rows 4 and 5 are zero-filled. The
 * tables sit in column 0 of a per-flat array wrapped in a one-slot Object[]; column 1 stays null.
 */
private Object[] computeMedianAndDispersion(Object[][][] analysisData)
	{
	Object[] return1DArray = new Object[1];
	Object[][] return2DArray = new Object[analysisData.length][2];
	// The channel count is taken from the first flat, so analysisData must hold at least one flat.
	double[] median1DArray = new double[analysisData[0][0].length];
	double[] dispersion1DArray = new double[analysisData[0][0].length];
	
	for (int a = 0; a < analysisData[0][0].length; a ++)
		{
		double[][] medianDispersionAnalysis = new double[analysisData.length][2];
		for (int b = 0; b < analysisData.length; b ++)
			{
			medianDispersionAnalysis [b][0] = (Double) analysisData[b][0][a];
			medianDispersionAnalysis [b][1] = (Double) analysisData[b][1][a];
			}
		Arrays.sort(medianDispersionAnalysis, new DoubleArrayComparator(this));
		// Lower median: 5 frames use sorted index 2, 4 frames use index 1. The sort order comes
		// from DoubleArrayComparator.
		int medianIndex = (analysisData.length - 1) / 2;
		if (medianIndex < 0)
			{
			medianIndex = 0;
			}
		median1DArray[a] = medianDispersionAnalysis[medianIndex][0];
		dispersion1DArray[a] = medianDispersionAnalysis[medianIndex][1];
		}
	// Builds one table per flat, at the flat's position in analysisData.
	for (int a = 0; a < analysisData.length; a ++)
		{
		double[][] medianDispersionAnalysis = new double[6][analysisData[0][0].length];
		for (int b = 0; b < analysisData[0][0].length; b ++)
			{
			medianDispersionAnalysis[0][b] = median1DArray[b];
			medianDispersionAnalysis[1][b] = dispersion1DArray[b];
			medianDispersionAnalysis[2][b] = (Double) analysisData[a][0][b];
			medianDispersionAnalysis[3][b] = (Double) analysisData[a][1][b];
			medianDispersionAnalysis[4] = new double[analysisData[0][0].length];
			medianDispersionAnalysis[5] = new double[analysisData[0][0].length];
			}
		return2DArray[a][0] = medianDispersionAnalysis;
		}
	return1DArray [0] = return2DArray;
	return return1DArray;
	}

/**
 * Runs on the Swing event thread after doInBackground. For each four-slot group in the result, it
 * queues a BackgroundTask that loads the saved master flat as frameTypes[7] with its channel and
 * session lists, plus the rejection map as frameTypes[13] when one was saved. Failure or
 * cancellation instead resets CalibrationSettings and restores the calibrate panel; the mapping is
 * released and flatTaskFinished set on every path.
 */
@Override
public void done()
	{
	// A task cancelled at any point makes get() throw CancellationException. A plain null return,
	// as with no flats, falls through with listEntry null and queues nothing.
	try 
		{
		Object[] listEntry = (Object[]) get();    
		// per master flat: file, channel list, session list and optional rejection map
		if (listEntry != null)
			{
			// Four slots per group, so a result for 3 groups has length 12 and gives 3 entries.
			int entries = listEntry.length / 4;
			for (int ent = 0; ent < entries; ent ++)
				{
		        // Each load gets a one-element file array.
		        File[] masterCalibrationFrameObjects = new File[1];
		        masterCalibrationFrameObjects[0] = (File) listEntry[ent * 4 + 0];
		        String[] channelList = null;
		        if (listEntry[ent * 4 + 1] != null)
		            {
		            channelList = (String[]) listEntry[ent * 4 + 1];
		            }
		        String[] sessionList = null;
		        if (listEntry[ent * 4 + 2] != null)
		            {
		            sessionList = (String[]) listEntry[ent * 4 + 2];
		            }
		        BackgroundTask CalibrationFrameCue = new BackgroundTask(false, 
		        													masterCalibrationFrameObjects,
																	TalbeVik.frameTypes[7],
																	false, 
																	false, 
																	false, 
																	false, 
																	false, 
																	channelList,
																	sessionList);
		        CalibrationFrameCue.addPropertyChangeListener(CalibrationFrameCue);
		        AppState.frameLoaderExecutor.submit(CalibrationFrameCue);
		        if (listEntry[ent * 4 + 3] != null)
		        	{
		            // also load the rejection map
		            File[] rejectionMapObjects = new File[1];
		            rejectionMapObjects[0] = (File) listEntry[ent * 4 + 3];
		            BackgroundTask rejectionMapCue = new BackgroundTask(false, 
		            													rejectionMapObjects,
		            													TalbeVik.frameTypes[13],
		            													false, 
		            													false, 
		            													false, 
		            													false, 
		            													false, 
		            													channelList,
		            													sessionList);
		            rejectionMapCue.addPropertyChangeListener(rejectionMapCue);
		            AppState.frameLoaderExecutor.submit(rejectionMapCue);
		        	}
				}
			}
		} 
	catch (final InterruptedException e)
		{
		CalibrationSettings.flatTaskFinished = true;
		CalibrationSettings.reset();
		AppState.restorePanel("2) CALIBRATE");
		} 
	catch (final ExecutionException e)
		{
		CalibrationSettings.flatTaskFinished = true;
		CalibrationSettings.reset();
		ErrorReporter.report(e, "CreateMasterFlatTask");
		AppState.restorePanel("2) CALIBRATE");
		}
	catch (final CancellationException e)
		{
		CalibrationSettings.flatTaskFinished = true;
		CalibrationSettings.reset();	
		AppState.restorePanel("2) CALIBRATE");
		}
    // free the temporary FileMapper resources for storage of flats 
    if (flatFileMapper != null)
        {
        flatFileMapper.release();
        flatFileMapper = null;
        }
	String message = "2) CALIBRATE: MasterFlat creation is finished";
    talbeVik.ConsoleWindow.writeLine(message);
    // The console copy is sent only when ConsoleLog.instance exists.
    if (ConsoleLog.instance != null)
        {
        ConsoleLog.instance.sendToWorker("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
    // Set on every path, including after the catches that already set it.
    CalibrationSettings.flatTaskFinished = true;
	}

/**
 * Splits a single-band mosaic into R, G and B samples by 2 × 2 cells and returns
 * ImageSaturationLevel.location of each, as [R, G, B]. The offsets address the cell's four pixels
 * from its top-left index. Patterns other than the four named ones leave all offsets at 0, so
 * every channel then reads the top-left pixel.
 */
public static double[] computeBayerChannelMeans(BufferedImage bufferedImage, String cfaPattern)
	{
	int width = bufferedImage.getWidth();
	int height = bufferedImage.getHeight();
	// set R, G0, G1, B offset according to the CFA pattern of this image
	int r_offset = 0;
	int g0_offset = 0;
	int g1_offset = 0;
	int b_offset = 0;
	// RGGB example: R at the cell's top-left (offset 0), the greens to its right (1) and below it
	// (width), and blue diagonally (width + 1).
	if (cfaPattern.equals("RGGB"))
		{
		r_offset = 0;
		g0_offset = 1;
		g1_offset = width;
		b_offset = width + 1;
		}
	else if (cfaPattern.equals("GBRG"))
		{
		r_offset = width;
		g0_offset = width + 1;
		g1_offset = 0;
		b_offset = 1;
		}
	else if (cfaPattern.equals("BGGR"))
		{
		r_offset = width + 1;
		g0_offset = width;
		g1_offset = 1;
		b_offset = 0;
		}
	else if (cfaPattern.equals("GRBG"))
		{
		r_offset = 1;
		g0_offset = 0;
		g1_offset = width + 1;
		b_offset = width;
		}
	/* move the pixel values out of the BufferedImage onto the array */
	double[] cfaBuffer = new double[width * height];
	// Reads band 0 only, the mosaic plane.
	bufferedImage.getRaster().getSamples(0, 0, width, height, 0, cfaBuffer);
	// only complete 2x2 cells are used
	int height_ = height;
	// An odd last row or column is dropped: a 5 × 3 image uses 4 × 2 pixels, which is two cells,
	// so r_array and b_array hold 2 values and g_array holds 4.
	if (height % 2 == 1)
		{
		height_ = height - 1;
		}
	int width_ = width;
	if (width % 2 == 1)
		{
		width_ = width - 1;
		}
	int singleChannelArray_size = (width_ * height_) / 4;
	double[] r_array = new double[singleChannelArray_size];
	double[] g_array = new double[2 * singleChannelArray_size];
	double[] b_array = new double[singleChannelArray_size];
	int r_i = 0;
	// split all channel data using the CFA pattern offsets
	for (int y = 0; y < height_; y += 2)
		{
		// The row offset uses the full width, since cfaBuffer keeps every column, including an odd
		// last one.
		int y_increment = width * y;
		for (int x = 0; x < width_; x += 2)
			{
			int array_index_common = x + y_increment;
			int index_r = array_index_common + r_offset;
			int index_g0 = array_index_common + g0_offset;
			int index_g1 = array_index_common + g1_offset;	
            int index_b = array_index_common + b_offset;
			
			r_array[r_i] = cfaBuffer[index_r];
			// Both greens of cell r_i sit next to each other, at 2 × r_i and 2 × r_i + 1.
			g_array[2 * r_i] = cfaBuffer[index_g0];
			g_array[2 * r_i + 1] = cfaBuffer[index_g1];
			b_array[r_i] = cfaBuffer[index_b];
			r_i += 1;
			}
		}
	double[] rgbIntensityValues = new double[3];
	// Dimensions passed per channel: R and B are width_/2 × height_/2, while the doubled G array
	// is given as width_/2 × height_.
	rgbIntensityValues[0] = ImageSaturationLevel.location(r_array, width_ / 2, height_ / 2);
	rgbIntensityValues[1] = ImageSaturationLevel.location(g_array, width_ / 2, height_);
	rgbIntensityValues[2] = ImageSaturationLevel.location(b_array, width_ / 2, height_ / 2);
	return rgbIntensityValues;
	}

/**
 * Returns ImageSaturationLevel.location for each band, reading one full band at a time into a
 * single buffer reused across bands.
 */
public static double[] computeChannelMeans(BufferedImage bufferedImage)
	{
	int width = bufferedImage.getWidth();
    int height = bufferedImage.getHeight();
	double[] channel = new double[width * height];
	int nrChannels = bufferedImage.getRaster().getNumBands();
	double[] rgbIntensityValues = new double[nrChannels];
	for (int c = 0; c < nrChannels; c ++)
		{
		bufferedImage.getRaster().getSamples(0, 
				0, 
				width, 
				height, c, channel);
		rgbIntensityValues[c] = ImageSaturationLevel.location(channel, width, height);
		}
	return rgbIntensityValues;
	}


/**
 * Runs createMasterFrames on the worker thread; its result, or null, is what done() receives from
 * get().
 */
@Override
protected Object doInBackground() 
	{
	return createMasterFrames();
	}
}
