/*
 * Converts a slice of pixels from six per-pixel float channels held by a shared
 * CombineSixChannelFloatBuffer into three output values per pixel, on a SwingWorker background
 * thread. The constructor fixes a half-open pixel range and a mode string. doInBackground calls
 * process, which reads the combiner's channel arrays, calibration fields and matrix coefficients,
 * and writes only output slots i*3 to i*3+2 for each i in that range. Each pixel is black-level
 * adjusted, mixed through a three-row, six-column coefficient grid chosen by mode, optionally
 * luma-adjusted through a colour-space round trip, then offset and clamped. done reports failures
 * from the background run through ExceptionHandler.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker class for multi thread processing for {@link CombineSixChannelFloatBuffer}
 */
class CombineSixChannelFloatBufferWorker extends SwingWorker {
  /**
   * Half-open range: process handles indices start through end - 1, so the channel arrays need at
   * least end entries and output needs at least 3 * end.
   */
  private int start;
  private int end;
  /**
   * Compared by equals against entries 1 to 4 of TalbeVik.r. A value matching none of them leaves
   * every pixel's newr, newg and newb at zero.
   */
  private String mode;
  /**
   * Any other workers made from the same combiner share it. This worker reads its settings and
   * writes only its own range of output.
   */
  final CombineSixChannelFloatBuffer combiner;


  /**
   * Initializes the worker for a range of pixels.
   *
   * @param combiner owner holding the channel buffers and settings
   * @param start    first pixel index to process
   * @param end      pixel index to stop before
   * @param mode     processing mode, {@link TalbeVik#r}
   */
  CombineSixChannelFloatBufferWorker(CombineSixChannelFloatBuffer combiner, int start, int end, String mode) {
    super();
    this.combiner = combiner;
    this.start = start;
    this.end = end;
    this.mode = mode;
  }


  /**
   * Worker method
   */
  protected Void process() {
    // Per-channel offsets removed after the black level, computed once before the loop. Example:
    // scale1 0.5 and weight1 0.2 give m1 = 0.1.
    float m1 = combiner.scale1 * combiner.weight1;
    float m2 = combiner.scale2 * combiner.weight2;
    float m3 = combiner.scale3 * combiner.weight3;
    float m4 = combiner.scale4 * combiner.weight4;
    float m5 = combiner.scale5 * combiner.weight5;
    float m6 = combiner.scale6 * combiner.weight6;
    // Per-channel weights used by modes 2 and 4: the bias is spread over six channels and divided
    // by that channel's scale. For example, bias 0.6 and scale1 0.5 give a = 0.6 / 3.0 = 0.2.
    float a = (combiner.bias / (6.0f * combiner.scale1));
    float b = (combiner.bias / (6.0f * combiner.scale2));
    float c = (combiner.bias / (6.0f * combiner.scale3));
    float d = (combiner.bias / (6.0f * combiner.scale4));
    float e = (combiner.bias / (6.0f * combiner.scale5));
    float f = (combiner.bias / (6.0f * combiner.scale6));
    // Mode 3 multipliers, one per channel. Exposure 2 with range1 4 gives cc0 = 0.5.
    float cc0 = combiner.exposure / combiner.range1;
    float cc1 = combiner.exposure / combiner.range2;
    float cc2 = combiner.exposure / combiner.range3;
    float cc3 = combiner.exposure / combiner.range4;
    float cc4 = combiner.exposure / combiner.range5;
    float cc5 = combiner.exposure / combiner.range6;
    // Exposure-adjusted copies of the matrix coefficients, used only by mode 4. They shadow the
    // combiner fields of the same names, which the other modes read directly.
    float r1c1 = combiner.r1c1 * combiner.exposure / combiner.range1;
    float r1c2 = combiner.r1c2 * combiner.exposure / combiner.range2;
    float r1c3 = combiner.r1c3 * combiner.exposure / combiner.range3;
    float r1c4 = combiner.r1c4 * combiner.exposure / combiner.range4;
    float r1c5 = combiner.r1c5 * combiner.exposure / combiner.range5;
    float r1c6 = combiner.r1c6 * combiner.exposure / combiner.range6;
    float r2c1 = combiner.r2c1 * combiner.exposure / combiner.range1;
    float r2c2 = combiner.r2c2 * combiner.exposure / combiner.range2;
    float r2c3 = combiner.r2c3 * combiner.exposure / combiner.range3;
    float r2c4 = combiner.r2c4 * combiner.exposure / combiner.range4;
    float r2c5 = combiner.r2c5 * combiner.exposure / combiner.range5;
    float r2c6 = combiner.r2c6 * combiner.exposure / combiner.range6;
    float r3c1 = combiner.r3c1 * combiner.exposure / combiner.range1;
    float r3c2 = combiner.r3c2 * combiner.exposure / combiner.range2;
    float r3c3 = combiner.r3c3 * combiner.exposure / combiner.range3;
    float r3c4 = combiner.r3c4 * combiner.exposure / combiner.range4;
    float r3c5 = combiner.r3c5 * combiner.exposure / combiner.range5;
    float r3c6 = combiner.r3c6 * combiner.exposure / combiner.range6;

    // Input buffer for the luma path. After the first luma pixel it is replaced by the array toRgb
    // returns.
    double[] outputRgb = new double[3];
    for (int i = start; i < end; i++) {
      double r1 = combiner.channel1[i];
      double r2 = combiner.channel2[i];
      double r3 = combiner.channel3[i];
      double g1 = combiner.channel4[i];
      double g2 = combiner.channel5[i];
      double g3 = combiner.channel6[i];

      // All sums and results reset to zero for each pixel. An all-zero pixel or an unmatched mode
      // therefore yields newr, newg and newb of 0, and its output is just the clamped
      // outputOffset.
      double sumr1 = 0.0;
      double sumr2 = 0.0;
      double sumr3 = 0.0;
      double sumr4 = 0.0;
      double sumr5 = 0.0;
      double sumr6 = 0.0;
      double sumr7 = 0.0;
      double sumr8 = 0.0;
      double sumr9 = 0.0;
      double sumg1 = 0.0;
      double sumg2 = 0.0;
      double sumg3 = 0.0;
      double sumg4 = 0.0;
      double sumg5 = 0.0;
      double sumg6 = 0.0;
      double sumg7 = 0.0;
      double sumg8 = 0.0;
      double sumg9 = 0.0;
      double luma = 0.0;
      double newr = 0.0;
      double newg = 0.0;
      double newb = 0.0;

      // skip calculation if the input is all zero
      if (r1 != 0.0 || r2 != 0.0 || r3 != 0.0 || g1 != 0.0 || g2 != 0.0 || g3 != 0.0) {
        // create adjusted channels
        if (r1 != 0.0) {
          // Only nonzero samples are adjusted, so an exact zero stays zero rather than becoming a
          // negative offset. Example: normalize1 2, black1 0.1 and m1 0.1 turn 0.5 into 2 * (0.4 -
          // 0.1) = 0.6.
          r1 = combiner.normalize1 * ((r1 - combiner.black1) - m1);
        }
        if (r2 != 0.0) {
          r2 = combiner.normalize2 * ((r2 - combiner.black2) - m2);
        }
        if (r3 != 0.0) {
          r3 = combiner.normalize3 * ((r3 - combiner.black3) - m3);
        }
        if (g1 != 0.0) {
          g1 = combiner.normalize4 * ((g1 - combiner.black4) - m4);
        }
        if (g2 != 0.0) {
          g2 = combiner.normalize5 * ((g2 - combiner.black5) - m5);
        }
        if (g3 != 0.0) {
          g3 = combiner.normalize6 * ((g3 - combiner.black6) - m6);
        }

        // start color conversion
        if (mode.equals(TalbeVik.r[1])) {
          // multiply input by matrix coefficient and add bias
          sumr1 = r1 * combiner.r1c1;
          sumr2 = r1 * combiner.r2c1;
          sumr3 = r1 * combiner.r3c1;
          sumr4 = r2 * combiner.r1c2;
          sumr5 = r2 * combiner.r2c2;
          sumr6 = r2 * combiner.r3c2;
          sumr7 = r3 * combiner.r1c3;
          sumr8 = r3 * combiner.r2c3;
          sumr9 = r3 * combiner.r3c3;
          sumg1 = g1 * combiner.r1c4;
          sumg2 = g1 * combiner.r2c4;
          sumg3 = g1 * combiner.r3c4;
          sumg4 = g2 * combiner.r1c5;
          sumg5 = g2 * combiner.r2c5;
          sumg6 = g2 * combiner.r3c5;
          sumg7 = g3 * combiner.r1c6;
          sumg8 = g3 * combiner.r2c6;
          sumg9 = g3 * combiner.r3c6;

          // Column j of the coefficient grid belongs to input channel j, and row k feeds output
          // component k. So newr is row 1 applied to all six channels plus a single bias.
          newr = sumr1 + sumr4 + sumr7 + sumg1 + sumg4 + sumg7 + combiner.bias;
          newg = sumr2 + sumr5 + sumr8 + sumg2 + sumg5 + sumg8 + combiner.bias;
          newb = sumr3 + sumr6 + sumr9 + sumg3 + sumg6 + sumg9 + combiner.bias;
        } else if (mode.equals(TalbeVik.r[2])) {
          // multiply input by matrix coefficient, add channel scale and weight by bias ratio
          sumr1 = (r1 * combiner.r1c1) + combiner.scale1;
          sumr2 = (r1 * combiner.r2c1) + combiner.scale1;
          sumr3 = (r1 * combiner.r3c1) + combiner.scale1;
          sumr4 = (r2 * combiner.r1c2) + combiner.scale2;
          sumr5 = (r2 * combiner.r2c2) + combiner.scale2;
          sumr6 = (r2 * combiner.r3c2) + combiner.scale2;
          sumr7 = (r3 * combiner.r1c3) + combiner.scale3;
          sumr8 = (r3 * combiner.r2c3) + combiner.scale3;
          sumr9 = (r3 * combiner.r3c3) + combiner.scale3;
          sumg1 = (g1 * combiner.r1c4) + combiner.scale4;
          sumg2 = (g1 * combiner.r2c4) + combiner.scale4;
          sumg3 = (g1 * combiner.r3c4) + combiner.scale4;
          sumg4 = (g2 * combiner.r1c5) + combiner.scale5;
          sumg5 = (g2 * combiner.r2c5) + combiner.scale5;
          sumg6 = (g2 * combiner.r3c5) + combiner.scale5;
          sumg7 = (g3 * combiner.r1c6) + combiner.scale6;
          sumg8 = (g3 * combiner.r2c6) + combiner.scale6;
          sumg9 = (g3 * combiner.r3c6) + combiner.scale6;

          // Here the bias enters through a to f rather than being added. Each product already
          // carries its channel's scale before weighting.
          newr = a * sumr1 + b * sumr4 + c * sumr7 + d * sumg1 + e * sumg4 + f * sumg7;
          newg = a * sumr2 + b * sumr5 + c * sumr8 + d * sumg2 + e * sumg5 + f * sumg8;
          newb = a * sumr3 + b * sumr6 + c * sumr9 + d * sumg3 + e * sumg6 + f * sumg9;
        } else if (mode.equals(TalbeVik.r[3])) {
          // multiply input by matrix coefficient and scale by exposure per channel range
          sumr1 = r1 * combiner.r1c1;
          sumr2 = r1 * combiner.r2c1;
          sumr3 = r1 * combiner.r3c1;
          sumr4 = r2 * combiner.r1c2;
          sumr5 = r2 * combiner.r2c2;
          sumr6 = r2 * combiner.r3c2;
          sumr7 = r3 * combiner.r1c3;
          sumr8 = r3 * combiner.r2c3;
          sumr9 = r3 * combiner.r3c3;
          sumg1 = g1 * combiner.r1c4;
          sumg2 = g1 * combiner.r2c4;
          sumg3 = g1 * combiner.r3c4;
          sumg4 = g2 * combiner.r1c5;
          sumg5 = g2 * combiner.r2c5;
          sumg6 = g2 * combiner.r3c5;
          sumg7 = g3 * combiner.r1c6;
          sumg8 = g3 * combiner.r2c6;
          sumg9 = g3 * combiner.r3c6;

          // Uses the same products as mode 1, but each channel is weighted by exposure over its
          // own range before the bias is added.
          newr = cc0 * sumr1 + cc1 * sumr4 + cc2 * sumr7 + cc3 * sumg1 + cc4 * sumg4 + cc5 * sumg7 + combiner.bias;
          newg = cc0 * sumr2 + cc1 * sumr5 + cc2 * sumr8 + cc3 * sumg2 + cc4 * sumg5 + cc5 * sumg8 + combiner.bias;
          newb = cc0 * sumr3 + cc1 * sumr6 + cc2 * sumr9 + cc3 * sumg3 + cc4 * sumg6 + cc5 * sumg9 + combiner.bias;
        } else if (mode.equals(TalbeVik.r[4])) {
          // multiply input by exposure adjusted matrix, add channel scale and weight by bias ratio
          sumr1 = (r1 * r1c1) + combiner.scale1;
          sumr2 = (r1 * r2c1) + combiner.scale1;
          sumr3 = (r1 * r3c1) + combiner.scale1;
          sumr4 = (r2 * r1c2) + combiner.scale2;
          sumr5 = (r2 * r2c2) + combiner.scale2;
          sumr6 = (r2 * r3c2) + combiner.scale2;
          sumr7 = (r3 * r1c3) + combiner.scale3;
          sumr8 = (r3 * r2c3) + combiner.scale3;
          sumr9 = (r3 * r3c3) + combiner.scale3;
          sumg1 = (g1 * r1c4) + combiner.scale4;
          sumg2 = (g1 * r2c4) + combiner.scale4;
          sumg3 = (g1 * r3c4) + combiner.scale4;
          sumg4 = (g2 * r1c5) + combiner.scale5;
          sumg5 = (g2 * r2c5) + combiner.scale5;
          sumg6 = (g2 * r3c5) + combiner.scale5;
          sumg7 = (g3 * r1c6) + combiner.scale6;
          sumg8 = (g3 * r2c6) + combiner.scale6;
          sumg9 = (g3 * r3c6) + combiner.scale6;

          newr = a * sumr1 + b * sumr4 + c * sumr7 + d * sumg1 + e * sumg4 + f * sumg7;
          newg = a * sumr2 + b * sumr5 + c * sumr8 + d * sumg2 + e * sumg5 + f * sumg8;
          newb = a * sumr3 + b * sumr6 + c * sumr9 + d * sumg3 + e * sumg6 + f * sumg9;
        }
      }

      // luma adjustment
      if (combiner.lumaEnabled) {
        // Luma weights act on the adjusted channel values, not the raw samples. The sum stays 0
        // when every weighted term is zero.
        double luma0 = r1 * combiner.lumaWeight1;
        double luma1 = r2 * combiner.lumaWeight2;
        double luma2 = r3 * combiner.lumaWeight3;
        double luma3 = g1 * combiner.lumaWeight4;
        double luma4 = g2 * combiner.lumaWeight5;
        double luma5 = g3 * combiner.lumaWeight6;
        if (luma0 != 0.0 || luma1 != 0.0 || luma2 != 0.0 || luma3 != 0.0 || luma4 != 0.0 || luma5 != 0.0) {
          luma = luma0 + luma1 + luma2 + luma3 + luma4 + luma5;
        }

        // convert rgb to luma color space, adjust and convert back (only for luma)
        outputRgb[0] = combiner.clampValue(newr, combiner.colorSpace);
        outputRgb[1] = combiner.clampValue(newg, combiner.colorSpace);
        outputRgb[2] = combiner.clampValue(newb, combiner.colorSpace);

        double[] target = ColorMatrix.fromRgb(outputRgb);

        double luma3a = target[2];
        // The bias is removed before scaling and restored afterwards, so lumaScale scales around
        // the bias. Example: 0.7 with bias 0.1, lumaScale 0.5 and luma 0.2 gives (0.6 * 0.5) + 0.2
        // + 0.1 = 0.6, before clamping.
        luma3a = luma3a - combiner.bias;
        luma3a *= combiner.lumaScale;
        luma3a += luma;
        luma3a += combiner.bias;
        target[2] = combiner.clampValue(luma3a, combiner.colorSpace);

        outputRgb = ColorSpaceConverter.toRgb(target, combiner.colorSpace);
        // Results are narrowed to float, shifted by outputOffset and clamped by clamp255 for the
        // colour space, the same way as in the non-luma branch.
        combiner.output[i * 3] = combiner.clamp255((float) outputRgb[0] + combiner.outputOffset, combiner.colorSpace);
        combiner.output[i * 3 + 1] = combiner.clamp255((float) outputRgb[1] + combiner.outputOffset, combiner.colorSpace);
        combiner.output[i * 3 + 2] = combiner.clamp255((float) outputRgb[2] + combiner.outputOffset, combiner.colorSpace);
      } else {
        // Without luma, the matrix results go straight to output and skip the colour-space round
        // trip.
        combiner.output[i * 3] = combiner.clamp255((float) newr + combiner.outputOffset, combiner.colorSpace);
        combiner.output[i * 3 + 1] = combiner.clamp255((float) newg + combiner.outputOffset, combiner.colorSpace);
        combiner.output[i * 3 + 2] = combiner.clamp255((float) newb + combiner.outputOffset, combiner.colorSpace);
      }
    }

    return null;
  }


  /**
   * Worker is done. Handle any errors
   */
  @Override
  public void done() {
    // Runs on the Swing event dispatch thread after the background work ends. get rethrows a
    // failure from doInBackground wrapped in ExecutionException, which is passed on with this
    // class's name. Interruption and cancellation are ignored, so a cancelled worker reports
    // nothing.
    try {
      get();
    } catch (InterruptedException ignore) {
    } catch (ExecutionException e) {
      ExceptionHandler.handle(e, "CombineSixChannelFloatBufferWorker");
    } catch (CancellationException e) {
    }
  }


  /**
   * Initiate the worker
   */
  @Override
  protected Object doInBackground() {
    // Runs on a SwingWorker background thread once execute is called. process returns null, so get
    // yields null on success.
    return process();
  }
}
