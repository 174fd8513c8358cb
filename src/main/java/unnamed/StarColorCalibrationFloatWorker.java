/*
 * Color-calibrates one slice [startIndex, endIndex) of the calibrator's shared float pixel buffer
 * in place, on a SwingWorker background thread. The buffer is read as interleaved RGB triplets,
 * and each is calibrated against the reference through the 3x3 matrix, then clamped to maxValue.
 * Cancellation is checked before the loop and after each triplet, progress climbs from 1 to 100,
 * and done() reports only execution failures.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class StarColorCalibrationFloatWorker extends SwingWorker<Object, Void> {
  private int startIndex;
  private int endIndex;
  final StarColorCalibrator calibrator;

  public StarColorCalibrationFloatWorker(StarColorCalibrator head, int startIndex, int endIndex) {
    this.calibrator = head;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  // The pixel buffer is modified in place; the result is always null.
  protected Void calibrateRange() {
    if (isCancelled()) {
      return (null);
    }

    setProgress(1);

    // Held as float so the progress ratio below is computed in floating point.
    float progressLimit = endIndex - startIndex;

    // The range should begin on a red sample and span whole triplets, because index + 1 and index
    // + 2 are read without checking against endIndex.
    for (int index = startIndex; index < endIndex; index += 3) {
      // pixels are stored as consecutive RGB triplets
      float red = calibrator.pixels[index];
      float green = calibrator.pixels[index + 1];
      float blue = calibrator.pixels[index + 2];

      // pixels with any zero channel are left unchanged
      if (red != 0 && green != 0 && blue != 0) {
        // (0.) subtract reference
        float inputRed = red - (float) (calibrator.reference[0]);
        float inputGreen = green - (float) (calibrator.reference[1]);
        float inputBlue = blue - (float) (calibrator.reference[2]);

        // (1.) scale input vector
        float scaledRed = (float) ((calibrator.matrix[0][0] * inputRed) + (calibrator.matrix[0][1] * inputGreen)
            + (calibrator.matrix[0][2] * inputBlue) + calibrator.offset[0]);
        // The offset added in these rows is subtracted again when the result is stored, so each
        // channel becomes its matrix row times (input − reference) plus reference; an identity
        // matrix returns the original pixel before clamping.
        float scaledGreen = (float) ((calibrator.matrix[1][0] * inputRed) + (calibrator.matrix[1][1] * inputGreen)
            + (calibrator.matrix[1][2] * inputBlue) + calibrator.offset[1]);
        float scaledBlue = (float) ((calibrator.matrix[2][0] * inputRed) + (calibrator.matrix[2][1] * inputGreen)
            + (calibrator.matrix[2][2] * inputBlue) + calibrator.offset[2]);

        // (2.) re-add reference and subtract offset then assign to output
        calibrator.pixels[index] = StarColorCalibrator.clampFloatValue(
            scaledRed + (float) (calibrator.reference[0]) - (float) (calibrator.offset[0]), calibrator.maxValue);
        calibrator.pixels[index + 1] = StarColorCalibrator.clampFloatValue(
            scaledGreen + (float) (calibrator.reference[1]) - (float) (calibrator.offset[1]), calibrator.maxValue);
        calibrator.pixels[index + 2] = StarColorCalibrator.clampFloatValue(
            scaledBlue + (float) (calibrator.reference[2]) - (float) (calibrator.offset[2]), calibrator.maxValue);
      }

      if (isCancelled()) {
        return (null);
      }

      // For example, range 0 to 300 at index 150 gives 1 + 98·150/300 = 50; the last triplet, 297,
      // gives 98, leaving 100 for completion.
      setProgress((int) (1 + 98 * (index - startIndex) / progressLimit));
    }

    setProgress(100);

    return (null);
  }

  @Override
  public void done() {
    try {
      get();
    } catch (InterruptedException e) {
      // do nothing
    } catch (ExecutionException e) {
      ErrorReporter.report(e, "StarColorCalibrationFloatBufferWorker");
    } catch (CancellationException e) {
      // do nothing
    }
  }

  @Override
  protected Object doInBackground() {
    return (calibrateRange());
  }
}
