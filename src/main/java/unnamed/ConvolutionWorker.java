package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Vertical pass: each output pixel is the kernel-weighted sum over kernelSize rows centred on y.
 * Only input is read, so workers on disjoint rows don't interfere.
 */
class ConvolutionWorker extends SwingWorker<Object, Void> {
  int startRow, endRow;
  final ConvolutionFilter filter;

  public ConvolutionWorker(ConvolutionFilter convolutionFilter, int startRow, int endRow) {
    this.filter = convolutionFilter;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  protected Void convolveRows() {
    int x;
    int y;
    int i;
    float sum;

    for (y = startRow; y < endRow; y++) {
      // offset of the row in the output buffer
      int yOffsetValue = (y * filter.width);

      for (x = 0; x < filter.width; x++) {
        int xyOffsetValue = x + yOffsetValue;

        // Cancellation is checked per pixel; a cancelled run leaves output partially written.
        if (isCancelled()) {
          return (null);
        }

        // weighted sum of the pixels under the vertical kernel
        if (((x >= filter.kernelRadius) && (x < filter.width - filter.kernelRadius))
            && ((y >= filter.kernelRadius) && (y < filter.height - filter.kernelRadius))) {
          // do the central pixel efficiently
          sum = 0.0f;

          for (i = 0; i < filter.kernelSize; i++) {
            float t = filter.input[x + ((y + (i - filter.kernelRadius)) * filter.width)];

            sum += (filter.kernel[i] * t);
          }
        } else {
          // near the edges only the kernel taps inside the image are used,
          // and the sum is normalised by their total weight.
          float padCompensation = 0.0f;

          sum = 0.0f;

          for (i = 0; i < filter.kernelSize; i++) {
            if (((y + (i - filter.kernelRadius)) >= 0) && ((y + (i - filter.kernelRadius)) < filter.height)) {
              float t = filter.input[x + ((y + (i - filter.kernelRadius)) * filter.width)];

              sum += (filter.kernel[i] * t);
              padCompensation += filter.kernel[i];
            }
          }

          // For example, radius 2 at y = 0 uses taps 2..4, so the sum is divided by kernel[2] +
          // kernel[3] + kernel[4]. In-range taps whose weights total zero give a non-finite
          // result.
          sum /= padCompensation;
        }

        // save the new value of the pixel
        filter.output[xyOffsetValue] = ConvolutionFilter.clamp(sum, filter.maxValue);
      }
    }

    return (null);
  }

  @Override
  public void done() {
    try {
      get();
    } catch (InterruptedException e) {
      // do nothing
    } catch (ExecutionException e) {
      ErrorReporter.report(e, "ConvoluteChannelWithKernelFloatWorker");
    } catch (CancellationException e) {
      // do nothing
    }
  }

  @Override
  protected Object doInBackground() {
    return (convolveRows());
  }
}
