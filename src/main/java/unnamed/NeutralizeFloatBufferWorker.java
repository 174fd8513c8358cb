/*
 * Applies the parent's neutralization in place to one half-open slice [startIndex, endIndex) of
 * the parent's pixel-interleaved float sample array. Each element's band is index % numBands, so
 * with three bands index 7 belongs to band 1. The new value is (old - pedestal) * multiplier +
 * pedestal, clamped to [0, maxValue]. Slices of different workers do not overlap, so they write
 * disjoint elements.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

@SuppressWarnings("StatementWithEmptyBody")
class NeutralizeFloatBufferWorker extends SwingWorker {

    final private BackgroundNeutralizer parent;
    private int startIndex;
    private int endIndex;

    public NeutralizeFloatBufferWorker(BackgroundNeutralizer parent, int startIndex, int endIndex) {
        super();
        this.parent = parent;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    protected Void neutralizeFloatPixels() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // Float, so that the progress division below is fractional; an empty slice skips the loop
        // and goes straight from 1 to 100.
        float sliceLength = endIndex - startIndex;
        for (int index = startIndex; index < endIndex; index++) {
            int band = index % parent.numBands;
            parent.floatBuffer[index] = BackgroundNeutralizer.clampFloat((parent.floatBuffer[index] - parent.floatPedestal) * parent.floatMultipliers[band] + parent.floatPedestal, parent.maxValue);
            if (isCancelled()) {
                return null;
            }
            // Maps the position within the slice onto 1..99.
            setProgress((int) (1 + 98f * (index - startIndex) / sliceLength));
        }
        setProgress(100);
        return null;
    }

    /**
     * Reports any exception thrown during the slice; cancellation and interruption are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "NeutralizeOnFloatBufferWorker");
        } catch (CancellationException ex) {
        }
    }

    @Override
    protected Object doInBackground() {
        return neutralizeFloatPixels();
    }
}
