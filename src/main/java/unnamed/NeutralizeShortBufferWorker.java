/*
 * Applies the parent's neutralization in place to one half-open slice [startIndex, endIndex) of
 * the parent's 16-bit pixel-interleaved sample array. The band is index % numBands, and the value
 * is (old - pedestal) * multiplier + pedestal, clamped to [0, maxValue], computed in float.
 * Workers get disjoint slices.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

@SuppressWarnings("StatementWithEmptyBody")
class NeutralizeShortBufferWorker extends SwingWorker {

    final private BackgroundNeutralizer parent;
    private int startIndex;
    private int endIndex;

    public NeutralizeShortBufferWorker(BackgroundNeutralizer parent, int startIndex, int endIndex) {
        super();
        this.parent = parent;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    protected Void neutralizeShortPixels() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // Float, so that the progress division is fractional; an empty slice skips the loop.
        float sliceLength = endIndex - startIndex;
        for (int index = startIndex; index < endIndex; index++) {
            int band = index % parent.numBands;
            // The & 0xffff mask reads the element as unsigned, so a raw -1 becomes 65535. The
            // clamped float is narrowed through int to short, which drops any fraction and keeps
            // the low 16 bits; 40000 is stored as -25536 and reads back as 40000 through the same
            // mask.
            parent.shortBuffer[index] = (short) BackgroundNeutralizer.clampFloat(((parent.shortBuffer[index] & 0xffff) - parent.floatPedestal) * parent.floatMultipliers[band] + parent.floatPedestal, parent.maxValue);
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
        return neutralizeShortPixels();
    }
}
