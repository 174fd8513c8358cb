/*
 * Combines seven single-band channel images into the three colour bands of the combiner's output
 * image, for the rows from startRow up to but not including endRow, so several workers can split
 * one image between them. When the worker is executed, doInBackground runs combineSevenChannels on
 * a background thread. That method reads every channel's gain, offset, pivot factor, level, range
 * and colour weights from the shared combiner and works out per-channel constants once. For each
 * pixel it then turns every nonzero sample into a signed contribution, mixes the seven
 * contributions by the chosen mode, optionally rescales the third component of a colour
 * conversion, and writes three clamped samples. done runs afterwards and reports a failure only
 * when the background work threw.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The <code>CombineSevenChannelBufferedImageWorker</code> class handles the creation of a bufferedImage built from all seven channels,
 * with each worker iterating some number of rows in the image.
 */
class CombineSevenChannelBufferedImageWorker extends SwingWorker 
{
	/*  Holds the starting y value to iterate from. */
	private int startRow;
	/* Holds the ending y value to iterate to. */
	private int endRow;
	/* Holds the mode in which to combine the channels */
	private String mode;
	/* Holds the combiner with the channel images, settings and the output image. */
	final ChannelCombiner combiner;
	
	/**
	 * Constructs a <code>CombineSevenChannelBufferedImageWorker</code> to combine the images 
	 * loaded into each channel from one row to another based on the combine mode and 
	 * report the completion of the operation.
	 */
	CombineSevenChannelBufferedImageWorker(ChannelCombiner combiner, int startRow, int endRow, String mode) {
		// Only references are stored here; combiner fields are read when combineSevenChannels
		// runs, so settings changed before then still take effect.
		this.combiner = combiner;
		this.startRow = startRow;
		// endRow is exclusive because the loop tests y < endRow; startRow 0 and endRow 4 process
		// rows 0 to 3.
		this.endRow = endRow;
		// The mode is matched with equals against TalbeVik.combineModes entries 1 to 4; any other
		// string matches no branch, so v0, v1 and v2 stay zero and only outputOffset and the
		// luminance step can change the pixel.
		this.mode = mode;
	} 
	
	/**
	 * Performs the channel combination for this worker.
	 * @return null
	 */
	protected Void combineSevenChannels() {
		// Each pivot is the input value that maps to a zero contribution; with factor 0.5 and
		// level 100 the pivot is 50, so a sample of 150 with offset 0 and gain 2 becomes
		// 2*(150-0-50) = 200.
		float pivot1 = combiner.pivotFactor1*combiner.channelLevel1;
		float pivot2 = combiner.pivotFactor2*combiner.channelLevel2;
		float pivot3 = combiner.pivotFactor3*combiner.channelLevel3;
		float pivot4 = combiner.pivotFactor4*combiner.channelLevel4;
		float pivot5 = combiner.pivotFactor5*combiner.channelLevel5;
		float pivot6 = combiner.pivotFactor6*combiner.channelLevel6;
		float pivot7 = combiner.pivotFactor7*combiner.channelLevel7;
		
		
		// Each level scale divides outputLevel by seven times that channel's level, so in modes 2
		// and 4 seven channels that each contribute exactly their level sum to outputLevel: 7 *
		// level * outputLevel/(7*level). A zero channelLevel makes this float division give
		// infinity or NaN instead of throwing.
		float levelScale1 = combiner.outputLevel/(combiner.channelLevel1*7.0f);
		float levelScale2 = combiner.outputLevel/(combiner.channelLevel2*7.0f);
		float levelScale3 = combiner.outputLevel/(combiner.channelLevel3*7.0f);
		float levelScale4 = combiner.outputLevel/(combiner.channelLevel4*7.0f);
		float levelScale5 = combiner.outputLevel/(combiner.channelLevel5*7.0f);
		float levelScale6 = combiner.outputLevel/(combiner.channelLevel6*7.0f);
		float levelScale7 = combiner.outputLevel/(combiner.channelLevel7*7.0f);
		
		// Range scales map each channel's range onto outputRange for mode 3; an outputRange of 255
		// and a channelRange of 1020 give 0.25.
		float rangeScale1 = combiner.outputRange/combiner.channelRange1;
		float rangeScale2 = combiner.outputRange/combiner.channelRange2;
		float rangeScale3 = combiner.outputRange/combiner.channelRange3;
		float rangeScale4 = combiner.outputRange/combiner.channelRange4;
		float rangeScale5 = combiner.outputRange/combiner.channelRange5;
		float rangeScale6 = combiner.outputRange/combiner.channelRange6;
		float rangeScale7 = combiner.outputRange/combiner.channelRange7;
		
		// The range scale is folded into each colour weight once, ahead of the pixel loop, for use
		// in mode 4.
		float scaledRed1 = combiner.channel1Red*combiner.outputRange/combiner.channelRange1;
		float scaledGreen1 = combiner.channel1Green*combiner.outputRange/combiner.channelRange1;
		float scaledBlue1 = combiner.channel1Blue*combiner.outputRange/combiner.channelRange1;
		
		float scaledRed2 = combiner.channel2Red*combiner.outputRange/combiner.channelRange2;
		float scaledGreen2 = combiner.channel2Green*combiner.outputRange/combiner.channelRange2;
		float scaledBlue2 = combiner.channel2Blue*combiner.outputRange/combiner.channelRange2;
		
		float scaledRed3 = combiner.channel3Red*combiner.outputRange/combiner.channelRange3;
		float scaledGreen3 = combiner.channel3Green*combiner.outputRange/combiner.channelRange3;
		float scaledBlue3 = combiner.channel3Blue*combiner.outputRange/combiner.channelRange3;
		
		float scaledRed4 = combiner.channel4Red*combiner.outputRange/combiner.channelRange4;
		float scaledGreen4 = combiner.channel4Green*combiner.outputRange/combiner.channelRange4;
		float scaledBlue4 = combiner.channel4Blue*combiner.outputRange/combiner.channelRange4;
		
		float scaledRed5 = combiner.channel5Red*combiner.outputRange/combiner.channelRange5;
		float scaledGreen5 = combiner.channel5Green*combiner.outputRange/combiner.channelRange5;
		float scaledBlue5 = combiner.channel5Blue*combiner.outputRange/combiner.channelRange5;
		
		float scaledRed6 = combiner.channel6Red*combiner.outputRange/combiner.channelRange6;
		float scaledGreen6 = combiner.channel6Green*combiner.outputRange/combiner.channelRange6;
		float scaledBlue6 = combiner.channel6Blue*combiner.outputRange/combiner.channelRange6;
		
		float scaledRed7 = combiner.channel7Red*combiner.outputRange/combiner.channelRange7;
		float scaledGreen7 = combiner.channel7Green*combiner.outputRange/combiner.channelRange7;
		float scaledBlue7 = combiner.channel7Blue*combiner.outputRange/combiner.channelRange7;
		
		// These values live outside the pixel loop, so they are reset for every pixel below;
		// yxyArr is refilled and then reassigned on each luminance pass.
		double[] yxyArr = new double[3];
		double v2 = 0.0;
		double v1 = 0.0;
		double v0 = 0.0;
		double v0sum = 0.0;
		for (int y = startRow; y < endRow; y++) {
			// Columns run over imageSize[0], and each channel is read from band 0 of the
			// BufferedImage stored at index 1 of its image array.
			for (int x = 0; x < combiner.imageSize[0]; x++) {
				double sample1 = ((BufferedImage)combiner.channel1Images[1]).getRaster().getSampleDouble(x,y,0);
				double sample2 = ((BufferedImage)combiner.channel2Images[1]).getRaster().getSampleDouble(x,y,0);
				double sample3 = ((BufferedImage)combiner.channel3Images[1]).getRaster().getSampleDouble(x,y,0);
				double sample4 = ((BufferedImage)combiner.channel4Images[1]).getRaster().getSampleDouble(x,y,0);	
				double sample5 = ((BufferedImage)combiner.channel5Images[1]).getRaster().getSampleDouble(x,y,0);
				double sample6 = ((BufferedImage)combiner.channel6Images[1]).getRaster().getSampleDouble(x,y,0);
				double sample7 = ((BufferedImage)combiner.channel7Images[1]).getRaster().getSampleDouble(x,y,0);
				// Without this reset, a pixel whose samples are all zero, or whose mode matches no
				// branch, would reuse the previous pixel's colours.
				v0sum = 0.0;
				v2 = 0.0;
				v1 = 0.0;
				v0 = 0.0;
				// When every sample is zero the mixed values stay zero, but the pixel is still
				// written below and, with luminance on, still passes through the colour
				// conversion.
				if (sample1 == 0.0 && sample2 == 0.0 && sample3 == 0.0 && sample4 == 0.0
					&& sample5 == 0.0 &&  sample6 == 0.0 && sample7 == 0.0) {
					// all channels are empty here, the combined values stay zero
					
				} else {
					// Zero samples are left at zero instead of being transformed, so an empty
					// channel adds nothing in modes 1 and 3 or to the luminance offset, whatever
					// its offset or pivot; in modes 2 and 4 it still adds channelLevel times its
					// level scale.
					if (sample1 != 0.0) {
						sample1 = combiner.channelGain1*((double)sample1-combiner.channelOffset1 - pivot1);
					}
					if (sample2 != 0.0) {
						sample2 = combiner.channelGain2*((double)sample2-combiner.channelOffset2 - pivot2);
					}
					if (sample3 != 0.0) {
						sample3 = combiner.channelGain3*((double)sample3-combiner.channelOffset3 - pivot3);
					}
					if (sample4 != 0.0) {
						sample4 = combiner.channelGain4*((double)sample4-combiner.channelOffset4 - pivot4);
					}
					if (sample5 != 0.0) {
						sample5 = combiner.channelGain5*((double)sample5-combiner.channelOffset5 - pivot5);
					}
					if (sample6 != 0.0) {
						sample6 = combiner.channelGain6*((double)sample6-combiner.channelOffset6 - pivot6);
					}
					if (sample7 != 0.0) {
						sample7 = combiner.channelGain7*((double)sample7-combiner.channelOffset7 - pivot7);
					}
					
					// Mode 1 adds up sample times weight per colour across the seven channels,
					// then adds outputLevel once.
					if (mode.equals(TalbeVik.combineModes[1])) {
						double v0v = sample1*combiner.channel1Red;
						double v0z = sample1*combiner.channel1Green;
						double v0x = sample1*combiner.channel1Blue;
						double v1v = sample2*combiner.channel2Red;
						double v1z = sample2*combiner.channel2Green;
						double v1x = sample2*combiner.channel2Blue;
						double v2v = sample3*combiner.channel3Red;
						double v2z = sample3*combiner.channel3Green;
						double v2x = sample3*combiner.channel3Blue;
						double v3v = sample4*combiner.channel4Red;
						double v3z = sample4*combiner.channel4Green;
						double v3x = sample4*combiner.channel4Blue;
						double v4v = sample5*combiner.channel5Red;
						double v4z = sample5*combiner.channel5Green;
						double v4x = sample5*combiner.channel5Blue;
						double v5v = sample6*combiner.channel6Red;
						double v5z = sample6*combiner.channel6Green;
						double v5x = sample6*combiner.channel6Blue;
						double v6v = sample7*combiner.channel7Red;
						double v6z = sample7*combiner.channel7Green;
						double v6x = sample7*combiner.channel7Blue;
						
						v0 = v0v+v1v+v2v+v3v+v4v+v5v+v6v+combiner.outputLevel;
						v1 = v0z+v1z+v2z+v3z+v4z+v5z+v6z+combiner.outputLevel;
						v2 = v0x+v1x+v2x+v3x+v4x+v5x+v6x+combiner.outputLevel;
						
					} else if (mode.equals(TalbeVik.combineModes[2])) {
						// Mode 2 adds each channel's own level to its weighted sample before
						// applying that channel's level scale, so a channel with a zero sample
						// still contributes outputLevel/7.
						double v0v = sample1*combiner.channel1Red+combiner.channelLevel1;
						double v0z= sample1*combiner.channel1Green+combiner.channelLevel1;
						double v0x = sample1*combiner.channel1Blue+combiner.channelLevel1;
						double v1v = sample2*combiner.channel2Red+combiner.channelLevel2;
						double v1z = sample2*combiner.channel2Green+combiner.channelLevel2;
						double v1x = sample2*combiner.channel2Blue+combiner.channelLevel2;
						double v2v = sample3*combiner.channel3Red+combiner.channelLevel3;
						double v2z= sample3*combiner.channel3Green+combiner.channelLevel3;
						double v2x = sample3*combiner.channel3Blue+combiner.channelLevel3;
						double v3v = sample4*combiner.channel4Red+combiner.channelLevel4;
						double v3z = sample4*combiner.channel4Green+combiner.channelLevel4;
						double v3x = sample4*combiner.channel4Blue+combiner.channelLevel4;
						double v4v = sample5*combiner.channel5Red+combiner.channelLevel5;
						double v4z = sample5*combiner.channel5Green+combiner.channelLevel5;
						double v4x = sample5*combiner.channel5Blue+combiner.channelLevel5;
						double v5v = sample6*combiner.channel6Red+combiner.channelLevel6;
						double v5z = sample6*combiner.channel6Green+combiner.channelLevel6;
						double v5x = sample6*combiner.channel6Blue+combiner.channelLevel6;
						double v6v = sample7*combiner.channel7Red+combiner.channelLevel7;
						double v6z = sample7*combiner.channel7Green+combiner.channelLevel7;
						double v6x = sample7*combiner.channel7Blue+combiner.channelLevel7;
		
						
						v0 =  v0v*levelScale1 + v1v*levelScale2 + v2v*levelScale3 + v3v*levelScale4 + v4v*levelScale5 + v5v*levelScale6 + v6v*levelScale7;
						v1 =  v0z*levelScale1 + v1z*levelScale2 + v2z*levelScale3 + v3z*levelScale4 + v4z*levelScale5 + v5z*levelScale6 + v6z*levelScale7;
						v2 =  v0x*levelScale1 + v1x*levelScale2 + v2x*levelScale3 + v3x*levelScale4 + v4x*levelScale5 + v5x*levelScale6 + v6x*levelScale7;
						
					} else if (mode.equals(TalbeVik.combineModes[3])) {
						// Mode 3 works like mode 1, except that each channel's products are
						// multiplied by its range scale before summing.
						double v0v = sample1*combiner.channel1Red;
						double v0z = sample1*combiner.channel1Green;
						double v0x = sample1*combiner.channel1Blue;
						
						double v1v = sample2*combiner.channel2Red;
						double v1z = sample2*combiner.channel2Green;
						double v1x = sample2*combiner.channel2Blue;
						
						double v2v = sample3*combiner.channel3Red;
						double v2z = sample3*combiner.channel3Green;
						double v2x = sample3*combiner.channel3Blue;
						
						double v3v = sample4*combiner.channel4Red;
						double v3z = sample4*combiner.channel4Green;
						double v3x = sample4*combiner.channel4Blue;
						
						double v4v = sample5*combiner.channel5Red;
						double v4z = sample5*combiner.channel5Green;
						double v4x = sample5*combiner.channel5Blue;
						
						double v5v = sample6*combiner.channel6Red;
						double v5z = sample6*combiner.channel6Green;
						double v5x = sample6*combiner.channel6Blue;
						
						double v6v = sample7*combiner.channel7Red;
						double v6z = sample7*combiner.channel7Green;
						double v6x = sample7*combiner.channel7Blue;
	
	
						v0 =  v0v*rangeScale1 + v1v*rangeScale2 + v2v*rangeScale3 + v3v*rangeScale4 + v4v*rangeScale5 + v5v*rangeScale6 + v6v*rangeScale7 + combiner.outputLevel;
						v1 =  v0z*rangeScale1 + v1z*rangeScale2 + v2z*rangeScale3 + v3z*rangeScale4 + v4z*rangeScale5 + v5z*rangeScale6 + v6z*rangeScale7 + combiner.outputLevel;
						v2 =  v0x*rangeScale1 + v1x*rangeScale2 + v2x*rangeScale3 + v3x*rangeScale4 + v4x*rangeScale5 + v5x*rangeScale6 + v6x*rangeScale7 + combiner.outputLevel;
						
					} else if (mode.equals(TalbeVik.combineModes[4])) {
						
						// Mode 4 works like mode 2 but with range-scaled weights; a sample of 10,
						// scaledRed 0.5, level 100 and levelScale 255/700 give (5+100)*0.364,
						// about 38.25, for that channel.
						double v0v = sample1*scaledRed1 + combiner.channelLevel1;
						double v0z = sample1*scaledGreen1 + combiner.channelLevel1;
						double v0x = sample1*scaledBlue1 + combiner.channelLevel1;
						
						double v1v = sample2*scaledRed2 + combiner.channelLevel2;
						double v1z = sample2*scaledGreen2 + combiner.channelLevel2;
						double v1x = sample2*scaledBlue2 + combiner.channelLevel2;
						
						double v2v = sample3*scaledRed3 + combiner.channelLevel3;
						double v2z = sample3*scaledGreen3 + combiner.channelLevel3;
						double v2x = sample3*scaledBlue3 + combiner.channelLevel3;
						
						double v3v = sample4*scaledRed4 + combiner.channelLevel4;
						double v3z = sample4*scaledGreen4 + combiner.channelLevel4;
						double v3x = sample4*scaledBlue4 + combiner.channelLevel4;
						
						double v4v = sample5*scaledRed5 + combiner.channelLevel5;
						double v4z = sample5*scaledGreen5 + combiner.channelLevel5;
						double v4x = sample5*scaledBlue5 + combiner.channelLevel5;
						
						double v5v = sample6*scaledRed6 + combiner.channelLevel6;
						double v5z = sample6*scaledGreen6 + combiner.channelLevel6;
						double v5x = sample6*scaledBlue6 + combiner.channelLevel6;
						
						double v6v = sample7*scaledRed7 + combiner.channelLevel7;
						double v6z = sample7*scaledGreen7 + combiner.channelLevel7;
						double v6x = sample7*scaledBlue7 + combiner.channelLevel7;
	
	
						v0 =  v0v*levelScale1 + v1v*levelScale2 + v2v*levelScale3 + v3v*levelScale4 + v4v*levelScale5 + v5v*levelScale6 + v6v*levelScale7;
						v1 =  v0z*levelScale1 + v1z*levelScale2 + v2z*levelScale3 + v3z*levelScale4 + v4z*levelScale5 + v5z*levelScale6 + v6z*levelScale7;
						v2 =  v0x*levelScale1 + v1x*levelScale2 + v2x*levelScale3 + v3x*levelScale4 + v4x*levelScale5 + v5x*levelScale6 + v6x*levelScale7;
						
					}
				}
				// The luminance offsets use the transformed samples, so zero samples contribute
				// nothing, and the offsets are the same whatever the mode.
				if (combiner.useLuminance) {
					double yOffset0 = sample1*combiner.luminanceWeight1;
					double yOffset1 = sample2*combiner.luminanceWeight2;
					double yOffset2 = sample3*combiner.luminanceWeight3;
					double yOffset3 = sample4*combiner.luminanceWeight4;
					double yOffset4 = sample5*combiner.luminanceWeight5;
					double yOffset5 = sample6*combiner.luminanceWeight6;
					double yOffset6 = sample7*combiner.luminanceWeight7;
					// Adding negative zeros yields negative zero, so this branch forces a positive
					// zero when every term is zero.
					if (yOffset0 == 0.0 && yOffset1 == 0.0 && yOffset2 == 0.0 && 
						yOffset3 == 0.0 && yOffset4 == 0.0 && yOffset5 == 0.0 && yOffset6 == 0.0) {
						v0sum = 0.0;
					} else {
						v0sum = yOffset0+yOffset1+yOffset2+yOffset3+yOffset4+yOffset5+yOffset6;
					}
					// The mixed values are clamped to the colour depth before conversion; the
					// third component of the fromRgb result is the one rescaled and replaced
					// below.
					yxyArr[0] = combiner.normalizeColor(v0, combiner.colorDepth);
					yxyArr[1] = combiner.normalizeColor(v1, combiner.colorDepth);
					yxyArr[2] = combiner.normalizeColor(v2, combiner.colorDepth);
					double[] xyz = ColorMatrix.fromRgb(yxyArr);
					// The third component's distance from outputLevel is stretched by
					// luminanceScale, then v0sum and outputLevel are added back; a component of
					// 150, outputLevel 100, scale 2 and v0sum 10 give 2*50+10+100 = 210 before
					// clamping.
					double y_out = combiner.luminanceScale*(xyz[2]-combiner.outputLevel);
					double temp = combiner.normalizeColor(y_out+v0sum+combiner.outputLevel, combiner.colorDepth);
					xyz[2] = temp;
					
					// yxyArr now refers to the array returned by toRgb, and the next luminance
					// pixel writes its clamped values into that array.
					yxyArr = ColorSpaceConverter.toRgb(xyz, combiner.colorDepth);
					
					// outputOffset is added only after conversion, then each result is clamped
					// again and written to bands 0, 1 and 2 of the output raster.
					combiner.outputImage.getRaster().setSample(x, y, 0, combiner.normalizeColor(yxyArr[0]+combiner.outputOffset, combiner.colorDepth));
					combiner.outputImage.getRaster().setSample(x, y, 1, combiner.normalizeColor(yxyArr[1]+combiner.outputOffset, combiner.colorDepth));
					combiner.outputImage.getRaster().setSample(x, y, 2, combiner.normalizeColor(yxyArr[2]+combiner.outputOffset, combiner.colorDepth));
				} else {
					// With luminance off, the mixed values go straight to the output, shifted by
					// outputOffset and clamped to the colour depth.
					combiner.outputImage.getRaster().setSample(x, y, 0, combiner.normalizeColor(v0+combiner.outputOffset, combiner.colorDepth));
					combiner.outputImage.getRaster().setSample(x, y, 1, combiner.normalizeColor(v1+combiner.outputOffset, combiner.colorDepth));
					combiner.outputImage.getRaster().setSample(x, y, 2, combiner.normalizeColor(v2+combiner.outputOffset, combiner.colorDepth));
				}
			}
		}
		// The null result only signals completion to the get call in done.
		return null;
	}
	
	/**
	 * Reports the completion of the channel combination. 
	 */
	@Override
	public void done() {
		// get rethrows a background failure wrapped in ExecutionException; interruption and
		// cancellation are caught and nothing further happens.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// The class name is passed as the label for the reported failure.
			ErrorReporter.report(e, "CombineSevenChannelBufferedImageWorker");
		} catch (CancellationException ce) {
		}
	}
	
	/** 
	 * Performs the image combination on this worker thread.
	 * @return null
	 */
	@Override
	protected Object doInBackground() {
		// This runs on the SwingWorker background thread, so the output raster is written from
		// that thread rather than the event dispatch thread.
		return combineSevenChannels();
	}
}
