package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// class for aligning RGB images on their green channel
public class ChannelAligner extends SwingWorker
{
	// define fields
	private Object[]
	frames;
	private String
	frameKey,
	frameName;
	private int
	starLimit;
	
	// constructor
	public ChannelAligner(Object[] frames, String frameKey, String frameName, int starLimit)
	{
		// frames is held by reference; on the multi-band path it is replaced by the projection
		// output, and index 21 of the returned array is always written before a normal return.
		this.frames = frames;
		this.frameKey = frameKey;
		this.frameName = frameName;
		this.starLimit = starLimit;
	}
	
	/**
	 * Method for aligning the red and blue channels to the green channel.
	 * 
	 * @return the frames array, or null if the task was cancelled
	 */
	protected Object[] alignChannels()
	{
		// Progress runs on a 0-100 scale: star analysis uses 5-30, reference patterns 31-40, the
		// other channels start at 40, projection uses 70-99, and the end sets 100.
		setProgress(Math.min(1, 100));
		
		// Cancellation is checked before each stage; a null return means the worker was cancelled.
		if (isCancelled())
		{
			return null;
		}
		
		BufferedImage[]
		images;
		
		double[][]
		src,
		dst;
		
		Object[]
		referenceDescriptors;

		Object[][][]
		registrationParameters;
		
		StarAnalysisTask
		sets;
		
		PatternRecognitionTask
		pat2;
		
		// check if frames has more than one channel or not
		int
		channels = ((BufferedImage)frames[1]).getRaster().getNumBands();
		
		// frames[1] is the image; a single-band frame skips alignment and only gets its dimensions
		// stored at frames[21].
		if (channels > 1)
		{
			ConsoleWindow.writeLine("Channel Aligner: starting for frame " + frameName);
			
			setProgress(Math.min(3, 100));
			
			// check for interupted
			if (isCancelled())
			{
				return null;
			}
			
			/** ##################################################################################################################################
			//	get final descriptors for all channels
			//################################################################################################################################*/
			Object[][]
			starAnalysisResults = null;
			
			// set flag for successful star analysis on all channels
			boolean
			success = false;
			
			setProgress(Math.min(5, 100));
			
			// check for interupted
			if (isCancelled())
			{
				return null;
			}
			
			ConsoleWindow.writeLine("Channel Aligner: performing star analysis on frame " + frameName);
			
			// create task and begin analysis of the image
			sets = new StarAnalysisTask(frames, true, frameName, true, 1000, starLimit);
			sets.addPropertyChangeListener(sets);
			ExecutorHub.analysisExecutor.submit(sets);
			
			// wait while thread does work and report to progress monitor
			while (!sets.isDone())
			{
				// Star analysis progress p maps to 5 + 0.25 * p, e.g. p = 60 gives 20.
				setProgress(Math.min(5 + (int)(0.25 * sets.getProgress()), 100));
				
				// sleep a bit to keep from overly taxing the cpu
				try{Thread.sleep(50);}catch(InterruptedException e){sets.cancel(true); sets = null; return null;}
			}
			
			// kill task
			try
			{
				// One result row per channel: index 0 is the star count, 3 the star table and 6
				// the success flag.
				starAnalysisResults = (Object[][])sets.get();
				sets = null;
				
				ConsoleWindow.writeLine("Channel Aligner: received star analysis results for frame " + frameName);
			}
			catch (InterruptedException ignore){
				// Each failure here only cancels this worker; the isCancelled check after the
				// buffer clear then returns null, so starAnalysisResults is never read while still
				// null.
				ConsoleWindow.writeLine("Channel Aligner: star analysis was interrupted for frame " + frameName);
				this.cancel(true);}
			catch (java.util.concurrent.ExecutionException e){
				ConsoleWindow.writeLine("Channel Aligner: star analysis for frame " +  frameName + " encountered an execution exception");
				ErrorReporter.report(e ,"StarAnalysisTask");
				this.cancel(true);}
			catch (java.util.concurrent.CancellationException ignore){
				ConsoleWindow.writeLine("Channel Aligner: star analysis was cancelled for frame " + frameName);
				this.cancel(true);}
			
			// clear the memory cache
			StarAnalyzer.clearBuffers();
			
			setProgress(Math.min(31, 100));
			
			// check for interupted
			if (isCancelled())
			{
				return null;
			}	
			
			/** ##################################################################################################################################
			//	do	registration of red and blue channels on green channel
			//################################################################################################################################*/
			// set value for number of channels that were star aligned
			int
			totalAnalyzedChannels = 0;
			
			for (int i = 0; i < channels; i ++)
			{
				if ((boolean)starAnalysisResults[i][6] == true)
				{
					totalAnalyzedChannels ++;
				}	
			}
			
			if (totalAnalyzedChannels == channels)
			{
				success = true;
			}
			
			if (success == false)
			{
				ConsoleWindow.writeLine("Channel Aligner: stopping, star analysis on all channels was not possible for frame " + frameName);
				// The frames come back unaligned, with their dimensions stored at frames[21].
				frames[21] = new int[]{((BufferedImage)frames[1]).getWidth(), ((BufferedImage)frames[1]).getHeight()};
				return frames;
			}
			
			// if we get to here then all analysis has been successful so no need to keep testing for analysis errors
			ConsoleWindow.writeLine("Channel Aligner: starting registration for Red and Blue channels with Green Channel for frame " + frameName);
			
			// set counter for registered channels and the reference channel index
			int
			registrationFailures = Integer.MAX_VALUE,
			registrationChannel = (channels == 1)?0:(channels == 3)?1:(int)((channels - 1) / 2);
			
			// create and set registration parameters for green channel as reference
			registrationParameters = new Object[1][channels][12];
			
			// Reference stars are read from channel 1; each row holds x and y at indexes 1 and 2,
			// which are copied into two-column rows.
			float[][]
			xysIn = (float[][])starAnalysisResults[1][3];
			
			float[][]
			xyssIn = new float[xysIn.length][2];
			
			for (int i = 0; i < xysIn.length; i ++)
			{
				xyssIn[i][0] = xysIn[i][1];
				xyssIn[i][1] = xysIn[i][2];
			}
			
			// The reference channel uses the same stars as source and destination, and its index 4
			// flag is true, so it passes the all-channels check further down.
			registrationParameters[0][registrationChannel][0] = xyssIn;
			registrationParameters[0][registrationChannel][1] = xyssIn;
			registrationParameters[0][registrationChannel][2] = "referenceFrameString";
			registrationParameters[0][registrationChannel][3] = null;
			registrationParameters[0][registrationChannel][4] = true;
			registrationParameters[0][registrationChannel][5] = "ref";
			
			xysIn = null;
			xyssIn = null;	
			
			// get value for blob with lowest number of stars detected
			int
			minStarsNumber = Integer.MAX_VALUE;
			
			for (int i = 0; i < channels; i ++)
			{					
				int
				starsCounted = (int)starAnalysisResults[i][0];
				
				if (starsCounted < minStarsNumber)
				{
					minStarsNumber = starsCounted;
				}
			}
			
			String
			patternDescriptorType = null;
			
			// The channel with the fewest stars picks the descriptor: under 100 gives triangles,
			// 100 to 249 gives quadrilaterals, and 250 or more gives pentagons. For example, 180
			// gives quadrilaterals.
			if (minStarsNumber < 100)
			{
				patternDescriptorType = "triangles";
			}
			else if (minStarsNumber >= 100 && minStarsNumber < 250)
			{
				patternDescriptorType = "quadrilaterals";
			}
			else if (minStarsNumber >= 250)
			{
				patternDescriptorType = "pentagons";
			}
			// get pattern parameter values
			boolean
			useBruteForce = false,
			useRotation = true,
			useFlipRotations = false;			
			
			float
			inlierTolerance = 0.01f;
			
			int
			subdivisions = 1,
			maxClosestPatternsToCheck = 8;
			
			// create recognitionTask for green (reference) channel and assign it
			pat2 = new PatternRecognitionTask(starAnalysisResults[registrationChannel], true, null, useRotation, useFlipRotations, useBruteForce, null, false, null, null, patternDescriptorType, inlierTolerance, subdivisions, maxClosestPatternsToCheck, frameName);
			pat2.addPropertyChangeListener(pat2);
			TalbeVik.patternExecutor.submit(pat2);
			
			// wait while thread does work and report to progress monitor
			while (!pat2.isDone())
			{
				// Reference pattern progress p maps to 31 + 0.09 * p, e.g. p = 50 gives 35.
				setProgress(Math.min(31 + (int)(0.09 * pat2.getProgress()), 100));
				
				// sleep a bit to keep from overly taxing the cpu
				try{Thread.sleep(50);}catch(InterruptedException e){pat2.cancel(true); pat2 = null; return null;}
			}
			
			if (isCancelled())
			{
				return null;
			}
			
			// kill task, and assign completed task results to object array
			referenceDescriptors = null;
			
			try
			{
				// If this fails, referenceDescriptors stays null, but the cancel in the catch
				// makes the loop below return before any task receives it.
				referenceDescriptors = (Object[])pat2.get();
				
				ConsoleWindow.writeLine("Channel Aligner: received pattern recognition descriptors for Green Channel for frame " + frameName);
			}
			catch (InterruptedException ignore){
				ConsoleWindow.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to interruption");
				this.cancel(true);}
			catch (java.util.concurrent.ExecutionException e){
				ConsoleWindow.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to execution exception");
				this.cancel(true);
				ErrorReporter.report(e, "RegistrationTask");}
			catch (java.util.concurrent.CancellationException ignore){
				ConsoleWindow.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to cancellation of task");
				this.cancel(true);}
			
			pat2.removePropertyChangeListener(pat2);
			pat2 = null;
			
			/** ##################################################################################################################################
			//	get final descriptors for non-green color bands and compare to green descriptors
			//################################################################################################################################*/
			
			// progress share of each non-reference channel
			double
			channelVal = (1.0f / ((double)channels - 1));
			
			totalAnalyzedChannels = 0;
			
			// loop through color bands and recognize patterns for each color band
			for (int i = 0; i < channels; i ++)
			{
				if (i == registrationChannel)
				{
					// do nothing as we already have the patterns calculated from a previous step - green channel patterns
				}
				else
				{
					if (isCancelled())
					{
						return null;
					}
					
					// set up the progress text for the channel
					String
					progressText = frameName;
					
					// Only indexes 0 and 2 get a colour suffix; any other index is labelled with
					// the frame name alone.
					if (i == 0)
					{
						progressText = frameName + "-Red-channel";
					}
					else if (i == 2)
					{
						progressText = frameName + "-Blue-channel";
					}
					
					// create task for channel
					pat2 = new PatternRecognitionTask(starAnalysisResults[i], false, referenceDescriptors, useRotation, useFlipRotations, useBruteForce, null, false, null, null, patternDescriptorType, inlierTolerance, subdivisions, maxClosestPatternsToCheck, progressText);
					pat2.addPropertyChangeListener(pat2);
					TalbeVik.patternExecutor.submit(pat2);
					
					// wait while thread does work and report to progress monitor
					while (!pat2.isDone())
					{
						// With 3 channels channelVal is 0.5, and totalAnalyzedChannels enters the
						// loop at zero, so the first channel at p = 50 gives (int)(40 +
						// 6.25 + 0) = 46.
						setProgress(Math.min((int)(40 + 0.25 * channelVal * pat2.getProgress() + 25 * (double)totalAnalyzedChannels * channelVal), 100));
						
						// sleep a bit to keep from overly taxing the cpu
						try{Thread.sleep(50);}catch(InterruptedException e){pat2.cancel(true); pat2 = null; return null;}
					}
					
					// kill task, and assign completed task results to object array
					try
					{
						// The task result replaces the whole row for this channel: 0 and 1 hold
						// the source and destination points, and 4 holds the success flag checked
						// below.
						registrationParameters[0][i] = (Object[])pat2.get();
						
						if (i == 0)
						{
							ConsoleWindow.writeLine("Channel Aligner: received registration results for Red Channel for frame " + frameName);
						}
						else if (i == 2)
						{
							ConsoleWindow.writeLine("Channel Aligner: received registration results for Blue Channel for frame " + frameName);
						}
						
					}
					catch (InterruptedException ignore){
						if (i == 0)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to interruption");					
						}
						else if (i == 2)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to interruption");
						}
						
						this.cancel(true);}
					catch (java.util.concurrent.ExecutionException e){
						if (i == 0)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to execution exception");
						}
						else if (i == 2)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to execution exception");
						}
						
						ErrorReporter.report(e, "RegistrationTask");
						this.cancel(true);}
					catch (java.util.concurrent.CancellationException ignore){
						if (i == 0)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to cancellation of task");
						}
						else if (i == 2)
						{
							ConsoleWindow.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to cancellation of task");
						}
						
						this.cancel(true);}		
					
					pat2.removePropertyChangeListener(pat2);
					pat2 = null;
					
					if (isCancelled())
					{
						return null;
					}
					
					// increase total channels number
					totalAnalyzedChannels ++;
				}
			}	
			
			/** ##################################################################################################################################
			//	get values of registration parameters
			//################################################################################################################################*/
			registrationFailures = 0;
			
			for (int i = 0; i < channels; i++)
			{
				// This counts channels whose index 4 flag is true; aligning goes on only when
				// every channel, the reference included, is flagged.
				if ((boolean)registrationParameters[0][i][4] == true)
				{
					registrationFailures ++;
				}
			}
			
			// determine if we continue aligning
			if (registrationFailures != channels)
			{
				ConsoleWindow.writeLine("Channel Aligner: registration for all channels wasn't possible for frame " + frameName);
				frames[21] = new int[]{((BufferedImage)frames[1]).getWidth(), ((BufferedImage)frames[1]).getHeight()};
				return frames;
			}
			
			// if we get to here then all analysis has been successful so no need to keep testing for analysis errors
			ConsoleWindow.writeLine("Channel Aligner: calculation final registration parameters for frame " + frameName);
			
			if (isCancelled())
			{
				return null;
			}
				
			// Only channels 0 and 2 are fitted below, and index 1 gets identity transforms, so
			// this part expects exactly three bands.
			double[][]
			src1In = (double[][])registrationParameters[0][0][0],
			dst1In = (double[][])registrationParameters[0][0][1],
			src2In = (double[][])registrationParameters[0][2][0],
			dst2In = (double[][])registrationParameters[0][2][1];
			
			// colour space used for the alignment
			String
			alignmentColorSpaceString = TalbeVik.channelNames[1];
			
			boolean
			resample = false;
			
			String
			newSpace = null;
			
			double
			pixelScale = 1,
			resampleFactor = 1;
			
			boolean
			commonArea = false;
			
			// identity matrix for the green (reference) channel transforms
			double[][]
			identityMatrix = new double[3][3];
			
			identityMatrix[0][0] = 1;
			identityMatrix[1][1] = 1;
			identityMatrix[2][2] = 1;
			
			if (isCancelled())
			{
				return null;
			}
			
			int[]
			dimensions = new int[2];
			
			// assign image dimensions
			dimensions [0] = ((BufferedImage)frames[1]).getWidth();
			dimensions [1] = ((BufferedImage)frames[1]).getHeight();
			
			// deal with green registration parameters
			Object[]
			transform1Temp = new Object[13],
			transform2Temp = new Object[13];
			
			transform1Temp[0] = "projective";
			transform1Temp[1] = dimensions[0];
			transform1Temp[2] = dimensions[1];
			transform1Temp[3] = null;
			transform1Temp[4] = identityMatrix;
			
			transform2Temp[0] = "projective";
			transform2Temp[1] = dimensions[0];
			transform2Temp[2] = dimensions[1];
			transform2Temp[3] = null;
			transform2Temp[4] = identityMatrix;
			
			// Slot 8 holds the forward transform and slot 9 the reverse one; for the reference
			// channel both are the identity and the "ref" marker stays.
			registrationParameters[0][1][8] = transform1Temp;
			registrationParameters[0][1][9] = transform2Temp;
			registrationParameters[0][1][5] = "ref";
			
			transform1Temp = null;
			transform2Temp = null;
			
			// deal with red registration parameters
			transform1Temp = new Object[13];
			transform2Temp = new Object[13];
			
			// set polynomial degree
			String
			poly = "4th degree";

			// The degree follows the matched star count: 300 or more gives 4th degree, 120 to 299
			// gives 2nd degree, and fewer than 120 gives affine. For example, 150 points gives 2nd
			// degree.
			if (src1In.length < 300 & src1In.length >= 120)
			{
				poly = "2nd degree";
			}
			else if (src1In.length < 120)
			{
				poly = "affine degree";
			}
			
			double[]
			transform,
			transform2;	
			
			if (isCancelled())
			{
				return null;
			}				
			
			// This fits red star positions onto the matching green positions.
			transform = TransformFunctions.fitTransform(src1In, dst1In, poly);
			
			transform1Temp[0] = "pol";
			transform1Temp[1] = dimensions[0];
			transform1Temp[2] = dimensions[1];
			transform1Temp[5] = transform;
			
			transform2Temp[0] = "pol";
			transform2Temp[1] = dimensions[0];
			transform2Temp[2] = dimensions[1];
			
			// get point arrays
			double[][]
			transformedPoints = new double[src1In.length][2];
			
			// apply the transform to the srcPt (polynomial) and fill transformedPoints array
			TransformFunctions.applyTransform(transform, src1In, transformedPoints);
			
			// compute the RMS errors to evaluate transform accuracy
			double
			afterRegisterRMS = TransformationsJAMA.rms(transformedPoints, dst1In),
			beforeRegisterRMS = TransformationsJAMA.rms(src1In, dst1In);
			
			// display RMS erros pre and post registration
			ConsoleWindow.writeLine("Channel Aligner: Red channel alignment RMS with green channel before correction: "  + TalbeVik.rmsFormat.format(beforeRegisterRMS) + " for frame " + frameName +
						System.lineSeparator()+"Channel Aligner: Red channel alignment RMS with green channel after correction: "  + TalbeVik.rmsFormat.format(afterRegisterRMS) + " for frame " + frameName);
			
			if (isCancelled())
			{
				return null;
			}				
			
			// create a registration correction transform
			transform2 = TransformFunctions.fitTransform(transformedPoints, src1In, poly);
			// The reverse fit maps the corrected points back to the original red points.
			transform2Temp[5] = transform2;
			transform2 = null;

			// assign parameters
			registrationParameters[0][0][8] = transform1Temp;
			registrationParameters[0][0][9] = transform2Temp;
			// A null at index 5 marks a non-reference channel, while green keeps "ref".
			registrationParameters[0][0][5] = null;
			
			transform1Temp = null;
			transform2Temp = null;
			transformedPoints = null;
			
			// deal with blue registration parameters
			transform1Temp = new Object[13];
			transform2Temp = new Object[13];			
			
			// set polynomial degree
			poly = "4th degree";
			
			if (src2In.length < 300 & src2In.length >= 120)
			{
				poly = "2nd degree";
			}
			else if (src2In.length < 120)
			{
				poly = "affine degree";
			}
			
			// create a registration transform
			if (isCancelled())
			{
				return null;
			}	
			
			transform = TransformFunctions.fitTransform(src2In, dst2In, poly);
			
			transform1Temp[0] = "pol";
			transform1Temp[1] = dimensions[0];
			transform1Temp[2] = dimensions[1];
			transform1Temp[5] = transform;
			
			transform2Temp[0] = "pol";
			transform2Temp[1] = dimensions[0];
			transform2Temp[2] = dimensions[1];
			
			// get point arrays
			transformedPoints = new double[src2In.length][2];
			
			// apply the transform to the srcPt (polynomial) and fill transformedPoints array
			TransformFunctions.applyTransform(transform, src2In, transformedPoints);
				
			// compute the RMS errors to evaluate transform accuracy
			afterRegisterRMS = TransformationsJAMA.rms(transformedPoints, dst2In);
			beforeRegisterRMS = TransformationsJAMA.rms(src2In, dst2In);
			
			// display RMS erros pre and post registration
			ConsoleWindow.writeLine(	"Channel Aligner: Blue channel alignment RMS with green channel before correction: "  + TalbeVik.rmsFormat.format(beforeRegisterRMS) + " for frame " + frameName +
						System.lineSeparator()+"Channel Aligner: Blue channel alignment RMS with green channel after correction: "  + TalbeVik.rmsFormat.format(afterRegisterRMS) + " for frame " + frameName);
			
			if (isCancelled())
			{
				return null;
			}				
			
			// create a registration correction transform
			transform2 = TransformFunctions.fitTransform(transformedPoints, src2In, poly);
			transform2Temp[5] = transform2;
			transform2 = null;
			
			// assign parameters
			registrationParameters[0][2][8] = transform1Temp;
			registrationParameters[0][2][9] = transform2Temp;
			registrationParameters[0][2][5] = null;
			
			transform1Temp = null;
			transform2Temp = null;
			transformedPoints = null;
			transform = null;
			
			// set image dimensions for all channels
			for (int i = 0; i < channels; i++)
			{
				// Every channel row carries the frame width and height at indexes 6 and 7.
				registrationParameters[0][i][6] = dimensions[0];
				registrationParameters[0][i][7] = dimensions[1];
			}			
			
			// null pnt tables to conserve memory
			src1In = null;
			dst1In = null;	
			src2In = null;
			dst2In = null;	
			dimensions = null;
			
			setProgress(Math.min(70, 100));
			
			// check for interupted
			if (isCancelled())
			{
				return null;
			}	
			
			ConsoleWindow.writeLine("Channel Aligner: starting alignment of Red and Blue channels to Green channel for frame " + frameName);
			
			/** ##################################################################################################################################
			//	align and resample the red and blue channels
			//################################################################################################################################*/
			double[][]
			projMatrixIn = new double[3][3];
			
			// An identity matrix is passed as both projection matrices, so only the per-channel
			// registration transforms move pixels.
			projMatrixIn[0][0] = 1;	
			projMatrixIn[1][1] = 1;	
			projMatrixIn[2][2] = 1;
			
			// create task for thread 
			ProjectionTask
			project = new ProjectionTask(frames, registrationParameters, 0, alignmentColorSpaceString, frameKey, resample, resampleFactor, newSpace, commonArea, pixelScale, false, "rectilinearProjection", "getComposition", false, 0, true, 1, projMatrixIn, projMatrixIn);
			ExecutorHub.projectionExecutor.submit(project);
			
			// wait while thread does work and report to progress monitor
			while (!project.isDone()) 
			{
				try{Thread.sleep(50);}catch(InterruptedException e){project.cancel(true); project = null; return null;}
				// Projection progress p maps to 70 + 0.29 * p, so it peaks at 99 until the final
				// 100.
				setProgress((int)(70 + (0.29 * project.getProgress())));
			}
			
			try
			{
				// On failure frames keeps its input value, and the cancel set in the catch makes
				// the later check return null.
				frames = (Object[])project.get();
				
				ConsoleWindow.writeLine("Channel Aligner: finished alignment of Red and Blue channels to Green channel for frame " + frameName);
			}
			catch (InterruptedException ignore){
				ConsoleWindow.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame " + frameName + " due to interruption");
				this.cancel(true);}
			catch (java.util.concurrent.ExecutionException e){
				ConsoleWindow.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame " + frameName + " due to execution exception");
				ErrorReporter.report(e, "AlignAndResampler");
				this.cancel(true);}
			catch (java.util.concurrent.CancellationException ignore){
				ConsoleWindow.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame " + frameName + " due to cancellation of task");
				this.cancel(true);}				
			
			project = null;
			registrationParameters = null;
			images = null;
			frameKey = null;
			src = null;
			dst = null;
			
			if (isCancelled())
			{
				return null;
			}				
		}
		else
		{
			ConsoleWindow.writeLine("Channel Aligner: not starting for frame " + frameName + "  because the frame only has one channel");
		}
		
		// create dimension values and set projection area
		int[]
		dimensions = new int[2];
		
		// assign image dimensions
		dimensions[0] = ((BufferedImage)frames[1]).getWidth();
		dimensions[1] = ((BufferedImage)frames[1]).getHeight();
		// frames must have at least 22 slots; both the aligned and single-band paths store width
		// and height here.
		frames[21] = dimensions;
		dimensions = null;			
		
		setProgress(Math.min(100, 100));
		
		return frames;			
	}
		
	
	/**
	 * Method called when worker has completed its task.
	 */
	@Override
	public void done()
	{
		// get() rethrows any exception from doInBackground so it can be reported; cancellation and
		// interruption are ignored.
		try
		{
			// get any miscellaneous errors that are leftover
			get();
		}
		catch (ExecutionException e)
		{
			ErrorReporter.report(e, "ChannelAligner");
		}
		catch (CancellationException ignore){}
		catch (InterruptedException ignore){}
	}

	/**
	 * Method executes in the background thread
	 */
	@Override
	protected Object doInBackground()
	{
		// This returns null when cancelled, and otherwise the frames array with dimensions at
		// index 21.
		return alignChannels();
	}
	
}
