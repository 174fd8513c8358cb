package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The <code>CombineOneChannelFloatBufferWorker</code> class combines the 
 * single loaded channel into the float output buffer of the combiner.
 */
class CombineOneChannelFloatBufferWorker extends SwingWorker {
	/* Holds the first buffer position to process. */
	private int startRow;
	/* Holds the buffer position to stop before. */
	private int endRow;
	/* Holds the mode in which to combine the channels */
	private String mode;
	/* Holds the combiner with the channel settings and the output buffer. */
	final ChannelCombiner combiner;
	
	/**
	 * Constructs a <code>CombineOneChannelFloatBufferWorker</code> to combine the 
	 * channel data from one position to another based on the combine 
	 * mode and the report the completion of the operation.
	 */
	CombineOneChannelFloatBufferWorker(ChannelCombiner combiner, int startRow, int endRow, String mode) {
		this.combiner = combiner;
		this.startRow = startRow;
		this.endRow = endRow;
		this.mode = mode;
	}
	
	/**
	 * Performs the channel combination for this worker.
	 * @return null
	 */
	protected Void combineRows() {
		// This is computed once per call, outside the loop. A pivotFactor1 of 0.5 with
		// channelLevel1 0.2 gives 0.1.
		float pivot = combiner.pivotFactor1*combiner.channelLevel1;
		float levelScale = combiner.outputLevel/combiner.channelLevel1;
		float rangeScale = combiner.outputRange/combiner.channelRange1;
		float scaledRed = combiner.channel1Red*combiner.outputRange/combiner.channelRange1;
		float scaledGreen = combiner.channel1Green*combiner.outputRange/combiner.channelRange1;
		float scaledBlue = combiner.channel1Blue*combiner.outputRange/combiner.channelRange1;

		double[] yxyArr = new double[3];
		for (int y = startRow; y < endRow; y++) {
			// The input holds one value per position and the output holds three, at y*3 to y*3+2.
			// Workers given disjoint ranges therefore never write the same slots.
			double cps = combiner.inputBuffer[y];
			double v0 = 0.0;
			double v1 = 0.0;
			double v2 = 0.0;
				// A zero input marks an empty position: nothing is written to its three output
				// slots, so they keep whatever they held before.
				if (cps != 0.0) {
					double count = combiner.channelGain1*((double)cps-combiner.channelOffset1 - pivot);
					// Only combine modes 1 to 4 are handled. Any other mode leaves v0 to v2 at
					// zero, so the output is just the normalized outputOffset.
					if (mode.equals(TalbeVik.combineModes[1])) {
						v0 = count*combiner.channel1Red + combiner.outputLevel;
						v1 = count*combiner.channel1Green + combiner.outputLevel;
						v2 = count*combiner.channel1Blue + combiner.outputLevel;
						
					} else if (mode.equals(TalbeVik.combineModes[2])) {
						v0 = (count*combiner.channel1Red + combiner.channelLevel1)*levelScale;
						v1 = (count*combiner.channel1Green + combiner.channelLevel1)*levelScale;
						v2 = (count*combiner.channel1Blue + combiner.channelLevel1)*levelScale;
						
					} else if (mode.equals(TalbeVik.combineModes[3])) {
						v0 = count*combiner.channel1Red*rangeScale + combiner.outputLevel;
						v1 = count*combiner.channel1Green*rangeScale + combiner.outputLevel;
						v2 = count*combiner.channel1Blue*rangeScale + combiner.outputLevel;
						
					} else if (mode.equals(TalbeVik.combineModes[4])) {
						v0 = (count*scaledRed + combiner.channelLevel1)*levelScale;
						v1 = (count*scaledGreen + combiner.channelLevel1)*levelScale;
						v2 = (count*scaledBlue + combiner.channelLevel1)*levelScale;
					}
					
					if (combiner.useLuminance) {
						double yOffset = count*combiner.luminanceWeight1;
						// turns a negative zero into a plain zero
						if (yOffset == 0.0) {
							yOffset = 0.0;
						}
						yxyArr[0] = combiner.normalizeColor(v0, combiner.colorDepth);
						yxyArr[1] = combiner.normalizeColor(v1, combiner.colorDepth);
						yxyArr[2] = combiner.normalizeColor(v2, combiner.colorDepth);
						double[] xyz = ColorMatrix.fromRgb(yxyArr);
						// The third converted component is rescaled around channelLevel1. With
						// luminanceScale 2, xyz[2] 0.5 and channelLevel1 0.2, y_out is 0.6; adding
						// a yOffset of 0.1 and the level gives 0.9 before normalizing.
						double y_out = combiner.luminanceScale*(xyz[2]-combiner.channelLevel1);
						double temp = combiner.normalizeColor(y_out+yOffset+combiner.channelLevel1, combiner.colorDepth);
						xyz[2] = temp;
						// The array returned here becomes the input array for the next position,
						// so it must have at least three elements.
						yxyArr = ColorSpaceConverter.toRgb(xyz, combiner.colorDepth);
						
						// outputOffset is added after the color conversion, so the luminance step
						// never scales it.
						combiner.outputBuffer[y*3] = combiner.normalizeColor(combiner.outputOffset+(float)yxyArr[0], combiner.colorDepth);
						combiner.outputBuffer[y*3+1] = combiner.normalizeColor(combiner.outputOffset+(float)yxyArr[1], combiner.colorDepth);
						combiner.outputBuffer[y*3+2] = combiner.normalizeColor(combiner.outputOffset+(float)yxyArr[2], combiner.colorDepth);
					} else {
						combiner.outputBuffer[y*3] = combiner.normalizeColor(combiner.outputOffset+(float)v0, combiner.colorDepth);
						combiner.outputBuffer[y*3+1] = combiner.normalizeColor(combiner.outputOffset+(float)v1, combiner.colorDepth);
						combiner.outputBuffer[y*3+2] = combiner.normalizeColor(combiner.outputOffset+(float)v2, combiner.colorDepth);
					}
			}
		}
		return null;
	}
	
	/**
	 * Reports the completion of the channel combination. 
	 */
	@Override
	public void done() {
		// get() rethrows failures from the background work. Only an ExecutionException is
		// reported; interruption and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "CombineOneChannelFloatBufferWorker");
		} catch (CancellationException ce) {
		}
	}
	
	/** 
	 * Performs the image combination on this worker thread.
	 * @return null
	 */
	@Override
	protected Object doInBackground() {
		return combineRows();
	}

}
