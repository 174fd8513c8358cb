/*
 * Turns seven per-channel sample buffers from a shared processor into interleaved three-component
 * output, handling one index range [startIndex, endIndex) on a Swing background thread. For each
 * index the seven samples are corrected per channel and mixed into three values by one of four
 * weighted sums chosen by the mode string. The Correction flag can then send those values through
 * a colour-space round trip that adds a weighted channel sum to the third component. Each value is
 * then offset and clamped into processor.finalVector. Index i writes only slots 3*i to 3*i+2, so
 * workers given disjoint ranges never write the same slots.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background step fills part of the processor's output buffer and whose done
 * step reports any exception the background step threw.
 */
class CombineSevenChannelFloatBufferWorker extends SwingWorker {

	/**
	 * Inclusive first index processed. Each of the seven input buffers must have an element at
	 * every index up to endIndex - 1, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private int startIndex;
	/**
	 * Exclusive end index. finalVector must hold at least 3 * endIndex elements. If endIndex <=
	 * startIndex, nothing is written.
	 */
	private int endIndex;
	/**
	 * Compared by equals with TalbeVik.combineModes entries 1 to 4. Any other string leaves the
	 * three mixed values at zero. A null mode throws NullPointerException at the first index where
	 * some channel is nonzero.
	 */
	private String combinationMode;
	/**
	 * Source of every coefficient and buffer, and owner of finalVector. This worker reads the
	 * processor's fields while running, so changing them concurrently mixes old and new parameters
	 * within one pass.
	 */
	final ChannelProcessor processor;
	
	/**
	 * Stores the arguments without checking them; range validity is left to the caller.
	 */
	CombineSevenChannelFloatBufferWorker(ChannelProcessor processor, int startIndex, int endIndex, String combinationMode) {
		this.processor = processor;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.combinationMode = combinationMode;
	}
	
	/**
	 * Runs on a worker thread and delegates the whole computation. Its null result is only used by
	 * get() in done.
	 */
	@Override
	protected Object doInBackground() {
		return combineChannels0();
	}
	
	/**
	 * Precomputes per-channel constants in float once, then loops over the range doing per-index
	 * correction, mixing and output. Each channel k has three mix coefficients, one per output
	 * component: ChebC0x, ChebD0x, Curve0x, a0x, Desaturation0x, MagentaSuppression0x and Color0x
	 * for channels 0 to 6.
	 */
	protected Void combineChannels0() {
		// Per-channel amount removed during correction, gain times background. For example, gain0
		// = 2 and background0 = 5 give gainA = 10, so sample 110 with pedestal0 = 0 and scale0 =
		// 0.5 becomes 0.5 * (110 - 0 - 10) = 50.
		final float gainA = processor.gain0 * processor.background0;
		final float gainB = processor.gain1 * processor.background1;
		final float gainC = processor.gain2 * processor.background2;
		final float gainD = processor.gain3 * processor.background3;
		final float gainE = processor.gain4 * processor.background4;
		final float gainF = processor.gain5 * processor.background5;
		final float gainG = processor.gain6 * processor.background6;
		// Weights for modes 2 and 4, Bias split across seven channels and divided by that
		// channel's background. For example, Bias = 70 and background0 = 2 give 70 / 14 = 5. A
		// zero background makes this float division infinite, or NaN when Bias is also zero.
		final float contrastA = processor.Bias / (processor.background0 * 7.0F);
		final float contrastB = processor.Bias / (processor.background1 * 7.0F);
		final float contrastC = processor.Bias / (processor.background2 * 7.0F);
		final float contrastD = processor.Bias / (processor.background3 * 7.0F);
		final float contrastE = processor.Bias / (processor.background4 * 7.0F);
		final float contrastF = processor.Bias / (processor.background5 * 7.0F);
		final float contrastG = processor.Bias / (processor.background6 * 7.0F);
		// Mode 3 weight per channel, Exposure divided by that channel's divisor field: EdgeBoost
		// for channel 0, Attenuation for 1, and so on to Lch for 6.
		final float multA = processor.Exposure / processor.EdgeBoost;
		final float multB = processor.Exposure / processor.Attenuation;
		final float multC = processor.Exposure / processor.NREThreshold;
		final float multD = processor.Exposure / processor.NREFade;
		final float multE = processor.Exposure / processor.BoostThreshold;
		final float multF = processor.Exposure / processor.BoostFade;
		final float multG = processor.Exposure / processor.Lch;
		// Mode 4 coefficients: each channel's mix coefficient multiplied by Exposure over the same
		// divisor used for its mult value. The first digit is the channel and the second is the
		// output component, so c31 is channel 3 (a01) for component 1.
		final float c00 = processor.ChebC00 * processor.Exposure / processor.EdgeBoost;
		final float c10 = processor.ChebD00 * processor.Exposure / processor.Attenuation;
		final float c20 = processor.Curve00 * processor.Exposure / processor.NREThreshold;
		final float c30 = processor.a00 * processor.Exposure / processor.NREFade;
		final float c40 = processor.Desaturation00 * processor.Exposure / processor.BoostThreshold;
		final float c50 = processor.MagentaSuppression00 * processor.Exposure / processor.BoostFade;
		final float c60 = processor.Color00 * processor.Exposure / processor.Lch;
		final float c01 = processor.ChebC01 * processor.Exposure / processor.EdgeBoost;
		final float c11 = processor.ChebD01 * processor.Exposure / processor.Attenuation;
		final float c21 = processor.Curve01 * processor.Exposure / processor.NREThreshold;
		final float c31 = processor.a01 * processor.Exposure / processor.NREFade;
		final float c41 = processor.Desaturation01 * processor.Exposure / processor.BoostThreshold;
		final float c51 = processor.MagentaSuppression01 * processor.Exposure / processor.BoostFade;
		final float c61 = processor.Color01 * processor.Exposure / processor.Lch;
		final float c02 = processor.ChebC02 * processor.Exposure / processor.EdgeBoost;
		final float c12 = processor.ChebD02 * processor.Exposure / processor.Attenuation;
		final float c22 = processor.Curve02 * processor.Exposure / processor.NREThreshold;
		final float c32 = processor.a02 * processor.Exposure / processor.NREFade;
		final float c42 = processor.Desaturation02 * processor.Exposure / processor.BoostThreshold;
		final float c52 = processor.MagentaSuppression02 * processor.Exposure / processor.BoostFade;
		final float c62 = processor.Color02 * processor.Exposure / processor.Lch;
		// Three-slot scratch buffer for the Correction path. It is overwritten each index and may
		// be replaced by the array ChannelMapper.toRgb returns, which later indices then reuse.
		double[] array = new double[3];
		// Each iteration reads only index i of the inputs and writes only finalVector[3*i ..
		// 3*i+2], so the order of iterations does not change the result.
		for(int i = startIndex; i < endIndex; i++){
			double in = processor.inputBuffer0[i];
			double in01 = processor.inputBuffer1[i];
			double in02 = processor.inputBuffer2[i];
			double in03 = processor.inputBuffer3[i];
			double in04 = processor.inputBuffer4[i];
			double in05 = processor.inputBuffer5[i];
			double in06 = processor.inputBuffer6[i];
			// v, v2 and v3 are the three mixed outputs. They stay 0 when every channel is zero or
			// the mode matches none of entries 1 to 4.
			double v = 0;
			double v2 = 0;
			double v3 = 0;
			double v4 = 0;
			double v5 = 0;
			double v6 = 0;
			double v7 = 0;
			double v8 = 0;
			double v9 = 0;
			double v10 = 0;
			double v11 = 0;
			double v12 = 0;
			double v13 = 0;
			double v14 = 0;
			double v15 = 0;
			double v16 = 0;
			double v17 = 0;
			double v18 = 0;
			double v19 = 0;
			double v20 = 0;
			double v21 = 0;
			double v22 = 0;
			double v23 = 0;
			double v24 = 0;
			double v25 = 0;
			double v26 = 0;
			double v27 = 0;
			double v28 = 0;
			double v29 = 0;
			double v30 = 0;
			// pixels where every channel is zero keep a zero result
			if((in != 0) || (in01 != 0) || (in02 != 0) || (in03 != 0) || (in04 != 0) || (in05 != 0) || (in06 != 0)){
				// Only nonzero samples are corrected, so a zero channel stays exactly 0 and adds
				// nothing to any product or weight below. A nonzero sample becomes scale * (sample
				// - pedestal - gain*background) and may turn negative.
				if(in != 0){
					in = processor.scale0 * (in - processor.pedestal0 - gainA);
				}
				if(in01 != 0){
					in01 = processor.scale1 * (in01 - processor.pedestal1 - gainB);
				}
				if(in02 != 0){
					in02 = processor.scale2 * (in02 - processor.pedestal2 - gainC);
				}
				if(in03 != 0){
					in03 = processor.scale3 * (in03 - processor.pedestal3 - gainD);
				}
				if(in04 != 0){
					in04 = processor.scale4 * (in04 - processor.pedestal4 - gainE);
				}
				if(in05 != 0){
					in05 = processor.scale5 * (in05 - processor.pedestal5 - gainF);
				}
				if(in06 != 0){
					in06 = processor.scale6 * (in06 - processor.pedestal6 - gainG);
				}
				// Mode 1 is a plain linear mix, where each output is the sum of sample times
				// coefficient over the seven channels, plus Bias. For example, in = 2 and ChebC00
				// = 3 with every other term zero and Bias = 1 gives v = 7.
				if(combinationMode.equals(TalbeVik.combineModes[1])){
					final double chebDOffset00 = in * processor.ChebC00;
					final double chebDOffset01 = in * processor.ChebC01;
					final double chebDOffset02 = in * processor.ChebC02;
					final double chebDOffset10 = in01 * processor.ChebD00;
					final double chebDOffset11 = in01 * processor.ChebD01;
					final double chebDOffset12 = in01 * processor.ChebD02;
					final double chebDOffset20 = in02 * processor.Curve00;
					final double chebDOffset21 = in02 * processor.Curve01;
					final double chebDOffset22 = in02 * processor.Curve02;
					final double chebDOffset30 = in03 * processor.a00;
					final double chebDOffset31 = in03 * processor.a01;
					final double chebDOffset32 = in03 * processor.a02;
					final double chebDOffset40 = in04 * processor.Desaturation00;
					final double chebDOffset41 = in04 * processor.Desaturation01;
					final double chebDOffset42 = in04 * processor.Desaturation02;
					final double chebDOffset50 = in05 * processor.MagentaSuppression00;
					final double chebDOffset51 = in05 * processor.MagentaSuppression01;
					final double chebDOffset52 = in05 * processor.MagentaSuppression02;
					final double chebDOffset60 = in06 * processor.Color00;
					final double chebDOffset61 = in06 * processor.Color01;
					final double chebDOffset62 = in06 * processor.Color02;
					v = (chebDOffset00 + chebDOffset10 + chebDOffset20 + chebDOffset30 + chebDOffset40 + chebDOffset50 + chebDOffset60) + processor.Bias;
					v2 = (chebDOffset01 + chebDOffset11 + chebDOffset21 + chebDOffset31 + chebDOffset41 + chebDOffset51 + chebDOffset61) + processor.Bias;
					v3 = (chebDOffset02 + chebDOffset12 + chebDOffset22 + chebDOffset32 + chebDOffset42 + chebDOffset52 + chebDOffset62) + processor.Bias;
				}else{
					// Mode 2 adds each channel's background to every product and then weights by
					// contrast. Because background * contrast = Bias / 7, the seven background
					// terms together contribute exactly Bias when every background is nonzero.
					// With in = 4, ChebC00 = 1, background0 = 2, Bias = 14 and the other channels
					// zero, v = 6 * 1 + 6 * 0.5 * 1 = 6 * (1 + 0.5 * 1)... more simply: contrastA
					// = 1, so channel 0 gives (4 + 2) * 1 = 6, and each other channel contributes
					// its background times Bias / 7.
					if(combinationMode.equals(TalbeVik.combineModes[2])){
						final double chebDOffset00 = (in * processor.ChebC00) + processor.background0;
						final double chebDOffset01 = (in * processor.ChebC01) + processor.background0;
						final double chebDOffset02 = (in * processor.ChebC02) + processor.background0;
						final double chebDOffset10 = (in01 * processor.ChebD00) + processor.background1;
						final double chebDOffset11 = (in01 * processor.ChebD01) + processor.background1;
						final double chebDOffset12 = (in01 * processor.ChebD02) + processor.background1;
						final double chebDOffset20 = (in02 * processor.Curve00) + processor.background2;
						final double chebDOffset21 = (in02 * processor.Curve01) + processor.background2;
						final double chebDOffset22 = (in02 * processor.Curve02) + processor.background2;
						final double chebDOffset30 = (in03 * processor.a00) + processor.background3;
						final double chebDOffset31 = (in03 * processor.a01) + processor.background3;
						final double chebDOffset32 = (in03 * processor.a02) + processor.background3;
						final double chebDOffset40 = (in04 * processor.Desaturation00) + processor.background4;
						final double chebDOffset41 = (in04 * processor.Desaturation01) + processor.background4;
						final double chebDOffset42 = (in04 * processor.Desaturation02) + processor.background4;
						final double chebDOffset50 = (in05 * processor.MagentaSuppression00) + processor.background5;
						final double chebDOffset51 = (in05 * processor.MagentaSuppression01) + processor.background5;
						final double chebDOffset52 = (in05 * processor.MagentaSuppression02) + processor.background5;
						final double chebDOffset60 = (in06 * processor.Color00) + processor.background6;
						final double chebDOffset61 = (in06 * processor.Color01) + processor.background6;
						final double chebDOffset62 = (in06 * processor.Color02) + processor.background6;
						v = (((chebDOffset00 * contrastA) + (chebDOffset10 * contrastB) + (chebDOffset20 * contrastC) + (chebDOffset30 * contrastD) + (chebDOffset40 * contrastE) + (chebDOffset50 * contrastF) + (chebDOffset60 * contrastG)));
						v2 = (((chebDOffset01 * contrastA) + (chebDOffset11 * contrastB) + (chebDOffset21 * contrastC) + (chebDOffset31 * contrastD) + (chebDOffset41 * contrastE) + (chebDOffset51 * contrastF) + (chebDOffset61 * contrastG)));
						v3 = (((chebDOffset02 * contrastA) + (chebDOffset12 * contrastB) + (chebDOffset22 * contrastC) + (chebDOffset32 * contrastD) + (chebDOffset42 * contrastE) + (chebDOffset52 * contrastF) + (chebDOffset62 * contrastG)));
					}else{
						// Mode 3 scales each channel's products by Exposure over that channel's
						// divisor, then adds Bias once per output.
						if(combinationMode.equals(TalbeVik.combineModes[3])){
							final double chebDOffset00 = in * processor.ChebC00;
							final double chebDOffset01 = in * processor.ChebC01;
							final double chebDOffset02 = in * processor.ChebC02;
							final double chebDOffset10 = in01 * processor.ChebD00;
							final double chebDOffset11 = in01 * processor.ChebD01;
							final double chebDOffset12 = in01 * processor.ChebD02;
							final double chebDOffset20 = in02 * processor.Curve00;
							final double chebDOffset21 = in02 * processor.Curve01;
							final double chebDOffset22 = in02 * processor.Curve02;
							final double chebDOffset30 = in03 * processor.a00;
							final double chebDOffset31 = in03 * processor.a01;
							final double chebDOffset32 = in03 * processor.a02;
							final double chebDOffset40 = in04 * processor.Desaturation00;
							final double chebDOffset41 = in04 * processor.Desaturation01;
							final double chebDOffset42 = in04 * processor.Desaturation02;
							final double chebDOffset50 = in05 * processor.MagentaSuppression00;
							final double chebDOffset51 = in05 * processor.MagentaSuppression01;
							final double chebDOffset52 = in05 * processor.MagentaSuppression02;
							final double chebDOffset60 = in06 * processor.Color00;
							final double chebDOffset61 = in06 * processor.Color01;
							final double chebDOffset62 = in06 * processor.Color02;
							v = ((chebDOffset00 * multA) + (chebDOffset10 * multB) + (chebDOffset20 * multC) + (chebDOffset30 * multD) + (chebDOffset40 * multE) + (chebDOffset50 * multF) + (chebDOffset60 * multG) + processor.Bias);
							v2 = ((chebDOffset01 * multA) + (chebDOffset11 * multB) + (chebDOffset21 * multC) + (chebDOffset31 * multD) + (chebDOffset41 * multE) + (chebDOffset51 * multF) + (chebDOffset61 * multG) + processor.Bias);
							v3 = ((chebDOffset02 * multA) + (chebDOffset12 * multB) + (chebDOffset22 * multC) + (chebDOffset32 * multD) + (chebDOffset42 * multE) + (chebDOffset52 * multF) + (chebDOffset62 * multG) + processor.Bias);
						}else{
							// Mode 4 repeats the mode 2 layout but uses the precomputed c
							// coefficients. Each product therefore equals the mode 3 product, and
							// the backgrounds again add up to Bias. The ChebC00 and related fields
							// are read through c00 and the other c values rather than directly.
							if(combinationMode.equals(TalbeVik.combineModes[4])){
								final double chebDOffset00 = (in * c00) + processor.background0;
								final double chebDOffset01 = (in * c01) + processor.background0;
								final double chebDOffset02 = (in * c02) + processor.background0;
								final double chebDOffset10 = (in01 * c10) + processor.background1;
								final double chebDOffset11 = (in01 * c11) + processor.background1;
								final double chebDOffset12 = (in01 * c12) + processor.background1;
								final double chebDOffset20 = (in02 * c20) + processor.background2;
								final double chebDOffset21 = (in02 * c21) + processor.background2;
								final double chebDOffset22 = (in02 * c22) + processor.background2;
								final double chebDOffset30 = (in03 * c30) + processor.background3;
								final double chebDOffset31 = (in03 * c31) + processor.background3;
								final double chebDOffset32 = (in03 * c32) + processor.background3;
								final double chebDOffset40 = (in04 * c40) + processor.background4;
								final double chebDOffset41 = (in04 * c41) + processor.background4;
								final double chebDOffset42 = (in04 * c42) + processor.background4;
								final double chebDOffset50 = (in05 * c50) + processor.background5;
								final double chebDOffset51 = (in05 * c51) + processor.background5;
								final double chebDOffset52 = (in05 * c52) + processor.background5;
								final double chebDOffset60 = (in06 * c60) + processor.background6;
								final double chebDOffset61 = (in06 * c61) + processor.background6;
								final double chebDOffset62 = (in06 * c62) + processor.background6;
								v = ((chebDOffset00 * contrastA) + (chebDOffset10 * contrastB) + (chebDOffset20 * contrastC) + (chebDOffset30 * contrastD) + (chebDOffset40 * contrastE) + (chebDOffset50 * contrastF) + (chebDOffset60 * contrastG));
								v2 = ((chebDOffset01 * contrastA) + (chebDOffset11 * contrastB) + (chebDOffset21 * contrastC) + (chebDOffset31 * contrastD) + (chebDOffset41 * contrastE) + (chebDOffset51 * contrastF) + (chebDOffset61 * contrastG));
								v3 = ((chebDOffset02 * contrastA) + (chebDOffset12 * contrastB) + (chebDOffset22 * contrastC) + (chebDOffset32 * contrastD) + (chebDOffset42 * contrastE) + (chebDOffset52 * contrastF) + (chebDOffset62 * contrastG));
							}
						}
					}
				}
			}
			// This also runs for all-zero indices, where v, v2 and v3 are 0. The weights use the
			// corrected samples, not the raw buffer values.
			if (processor.Correction) {
				double weight0 = (in * processor.WeightA);
				double weight1 = (in01 * processor.WeightB);
				double weight2 = (in02 * processor.WeightC);
				double weight3 = (in03 * processor.WeightD);
				double weight4 = (in04 * processor.WeightE);
				double weight5 = (in05 * processor.WeightF);
				double weight6 = (in06 * processor.WeightG);
				// Weighted sum of the corrected channels, set to 0 when each weighted term is
				// zero. It is added only to the third converted component.
				double weightSum = (weight0 == 0 && weight1 == 0 && weight2 == 0 && weight3 == 0 && weight4 == 0 && weight5 == 0 && weight6 == 0) ? 0 : weight0 + weight1 + weight2 + weight3 + weight4 + weight5 + weight6;
			
				// Values are clamped before conversion, so ColorSpaceConverter.fromRgb only
				// receives values inside processor.valueRange.
				array[0] = processor.clampValue(v, processor.valueRange);
				array[1] = processor.clampValue(v2, processor.valueRange);
				array[2] = processor.clampValue(v3, processor.valueRange);
				double[] color = ColorSpaceConverter.fromRgb(array);
				// scale the third component and add the weighted channel sum to it
				double lightness = processor.lightnessScale * (color[2] - processor.Bias);
				// Lightness is scaled about Bias and then shifted by weightSum. For example,
				// color[2] = 0.6, Bias = 0.1, lightnessScale = 2 and weightSum = 0.05 give 2 * 0.5
				// + 0.05 + 0.1 = 1.15, which is then clamped to the range.
				color[2] = processor.clampValue(lightness + weightSum + processor.Bias, processor.valueRange);
				// Converts back with the same range. The returned array replaces the scratch
				// buffer for the following indices.
				array = ChannelMapper.toRgb(color, processor.valueRange);
				// Each component is narrowed to float, shifted by outputOffset and clamped again,
				// because the offset can push a clamped value out of range.
				processor.finalVector[3 * i] = processor.clampFloatValue((float)array[0] + processor.outputOffset, processor.valueRange);
				processor.finalVector[3 * i + 1] = processor.clampFloatValue((float)array[1] + processor.outputOffset, processor.valueRange);
				processor.finalVector[3 * i + 2] = processor.clampFloatValue((float)array[2] + processor.outputOffset, processor.valueRange);
			} else {
				// Without Correction, the mixed values are not clamped until after outputOffset is
				// added. Mode results far outside the range are therefore cut only at this final
				// step.
				processor.finalVector[3 * i] = processor.clampFloatValue((float)v + processor.outputOffset, processor.valueRange);
				processor.finalVector[3 * i + 1] = processor.clampFloatValue((float)v2 + processor.outputOffset, processor.valueRange);
				processor.finalVector[3 * i + 2] = processor.clampFloatValue((float)v3 + processor.outputOffset, processor.valueRange);
			}
		}
		// Output is delivered through finalVector, so the Void result carries nothing.
		return null;
	}
	
	/**
	 * Swing calls this on the event dispatch thread after the background step ends. get() rethrows
	 * a background failure wrapped in ExecutionException, which is reported under this class name.
	 * Interruption and cancellation produce no report.
	 */
	@Override
	public void done(){
		try{
			get();
		}catch(InterruptedException ex){

		}catch(ExecutionException ex){
			ErrorReporter.report(ex, "CombineSevenChannelFloatBufferWorker");
		}catch(CancellationException ex){

		}
	}
}
