/*
 * Counts how many pixels of a single-band 8-bit image in parameters[1] are exactly 0, 127 or 255,
 * and returns these counts with their percentages of all pixels. analyseBadPixelMap runs on the
 * SwingWorker background thread through doInBackground, and done() then reports any exception it
 * threw. The method cancels itself and returns null when the image has more than one band or a
 * non-byte data type.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BadPixelMapAnalyser extends SwingWorker {
    private Object[] parameters;

    public BadPixelMapAnalyser(Object[] sharedMemory) {
        parameters = sharedMemory;
    }

    protected Object[] analyseBadPixelMap() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        int width = ((BufferedImage)parameters[1]).getWidth();
        int height = ((BufferedImage)parameters[1]).getHeight();
        // The non-short-circuit | evaluates both tests; either a band count other than 1 or a
        // non-byte type cancels the work.
        if (((BufferedImage)parameters[1]).getRaster().getNumBands() != 1 | ((BufferedImage) parameters[1]).getRaster().getSampleModel().getDataType() != DataBuffer.TYPE_BYTE) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        int white = 0;
        int black = 0;
        int gray = 0;
        int pixelCount = width * height;
        // Values other than 0, 127 and 255 land in no tally but still count in pixelCount, so the
        // percentages can sum to less than 100.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixelValue = ((BufferedImage)parameters[1]).getRaster().getSample(x, y, 0);
                if (pixelValue == 127) {
                    gray++;
                } else if (pixelValue == 255) {
                    white++;
                } else if (pixelValue == 0) {
                    black++;
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Row progress maps onto 5..95; for example, row 50 of 100 gives 50.
            setProgress((int)(5 + 90 * ((double) y / height)));
        }
        // An image with zero pixels makes each ratio 0.0 / 0.0, which is NaN.
        double grayPercent = (double)gray / (double)pixelCount;
        double whitePercent = (double)white / (double)pixelCount;
        double blackPercent = (double)black / (double)pixelCount;
        int hotPixel = white + black;
        double hotPixelPercent = (double)hotPixel / (double)pixelCount;
        // Slots 0 to 8 hold the hot count (white plus black) and its percentage, then the white,
        // black and gray pairs, then the total; slots 9 to 12 stay null. For example, 5 white and
        // 3 black out of 1000 give hot 8, 0.8 percent.
        Object[] statistics = new Object[13];
        statistics[0] = hotPixel;
        statistics[1] = hotPixelPercent * 100.0;
        statistics[2] = white;
        statistics[3] = whitePercent * 100.0;
        statistics[4] = black;
        statistics[5] = blackPercent * 100.0;
        statistics[6] = gray;
        statistics[7] = grayPercent * 100.0;
        statistics[8] = pixelCount;
        if(isCancelled()) {
            return null;
        }
        setProgress(100);
        return statistics;
    }

    @Override
    public void done() {
        try {
            Object result = get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "BadPixelMapAnalyser");
        } catch (CancellationException ex) {
        }
        //noinspection UnusedAssignment
        parameters = null;
    }

    @Override
    protected Object doInBackground() {
        return analyseBadPixelMap();
    }
}
