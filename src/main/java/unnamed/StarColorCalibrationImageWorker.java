/*
 * Applies the same reference, matrix and offset calibration as the float-buffer worker, but in
 * place to rows [startRow, endRow) of the BufferedImage in calibrator.images[1]. Each row spans x
 * from 0 to calibrator.width, with bands 0, 1 and 2 taken as red, green and blue and read as
 * doubles. Pixels with a zero band are skipped, and results are clamped by clampSampleValue
 * against maxValue. Cancellation is checked per row and again before final progress, and done()
 * reports execution failures only.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class StarColorCalibrationImageWorker extends SwingWorker<Object, Void> {
  private int startRow;
  private int endRow;
  final StarColorCalibrator calibrator;

  public StarColorCalibrationImageWorker(StarColorCalibrator head, int startRow, int endRow) {
    this.calibrator = head;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  // The image raster is modified in place; the result is always null.
  protected Void convertRows() {
    if (isCancelled()) {
      return (null);
    }

    setProgress(1);

    for (int y = startRow; y < endRow; y++) {
      if (isCancelled()) {
        return (null);
      }

      for (int x = 0; x < calibrator.width; x++) {
        // calibrator.images[1] must be a BufferedImage whose raster has at least three bands; the
        // raster is fetched again for every sample read and write.
        double inputRed = ((BufferedImage) calibrator.images[1]).getRaster().getSampleDouble(x, y, 0);
        double inputGreen = ((BufferedImage) calibrator.images[1]).getRaster().getSampleDouble(x, y, 1);
        double inputBlue = ((BufferedImage) calibrator.images[1]).getRaster().getSampleDouble(x, y, 2);

        // pixels with any zero channel are left unchanged
        if (inputRed != 0 && inputGreen != 0 && inputBlue != 0) {
          // (0.) subtract reference
          inputRed -= calibrator.reference[0];
          inputGreen -= calibrator.reference[1];
          inputBlue -= calibrator.reference[2];

          // (1.) scale input vector
          double scaledRed = (calibrator.matrix[0][0] * inputRed) + (calibrator.matrix[0][1] * inputGreen)
              + (calibrator.matrix[0][2] * inputBlue) + calibrator.offset[0];
          // The offset added in these rows is subtracted again on storing, so each band ends as
          // its matrix row times (input − reference) plus reference.
          double scaledGreen = (calibrator.matrix[1][0] * inputRed) + (calibrator.matrix[1][1] * inputGreen)
              + (calibrator.matrix[1][2] * inputBlue) + calibrator.offset[1];
          double scaledBlue = (calibrator.matrix[2][0] * inputRed) + (calibrator.matrix[2][1] * inputGreen)
              + (calibrator.matrix[2][2] * inputBlue) + calibrator.offset[2];

          // (2.) re-add reference and subtract offset then assign to output raster
          ((BufferedImage) calibrator.images[1]).getRaster().setSample(x, y, 0,
              StarColorCalibrator.clampSampleValue(scaledRed + calibrator.reference[0] - calibrator.offset[0],
                  calibrator.maxValue));
          ((BufferedImage) calibrator.images[1]).getRaster().setSample(x, y, 1,
              StarColorCalibrator.clampSampleValue(scaledGreen + calibrator.reference[1] - calibrator.offset[1],
                  calibrator.maxValue));
          ((BufferedImage) calibrator.images[1]).getRaster().setSample(x, y, 2,
              StarColorCalibrator.clampSampleValue(scaledBlue + calibrator.reference[2] - calibrator.offset[2],
                  calibrator.maxValue));
        }
      }

      // For example, rows 0 to 100 at y = 49 give 49/100·98 + 1 = 49.02, truncated to 49; the last
      // row gives 98, leaving 100 for after the loop.
      setProgress((int) ((float) (y - startRow) / (float) (endRow - startRow) * 98.0f + 1.0f));
    }

    // A cancel arriving during the last row still keeps progress from reaching 100.
    if (isCancelled()) {
      return (null);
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
      ErrorReporter.report(e, "StarColorCalibrationImageConverterWorker");
    } catch (CancellationException e) {
      // do nothing
    }
  }

  @Override
  protected Object doInBackground() {
    return (convertRows());
  }
}
