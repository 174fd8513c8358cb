package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes owner.pixels in place over the index range [start, end). Bands are interleaved, so
 * each index takes its band's parameters by i % numBands, and workers given disjoint ranges of one
 * buffer write disjoint slots.
 */
class NormalizeImageWorker extends SwingWorker
{
    private int start, end;
    final ImageNormalizer2 owner;

    public NormalizeImageWorker(ImageNormalizer2 owner, int start, int end) {
        super();
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    /**
     * The branch is picked by owner.mode and owner.hasBackground. A mode that matches no branch,
     * or modes[0]/"noNorm" without a background, leaves the range unchanged and still reports 100.
     */
    protected Void normalize()
    {
        // A worker cancelled before it starts touches no pixel.
        if (isCancelled()) return null;

        setProgress(1);

        // Float, so the progress fraction divides in floating point; an empty range never enters a
        // loop, so zero is never used as a divisor.
        float totalPixels = end - start;

        if (owner.mode.equals(TalbeVik.normalizationModes[0]) || owner.mode.equals("noNorm"))
        {
            if (owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    // Band of this interleaved sample, e.g. with 3 bands index 7 is band 1. The
                    // absolute index is used, so start need not sit on a band boundary.
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyBackground(owner.pixels[i], owner.highs[modulo], owner.level, (float) owner.minValues[modulo], (float) owner.maxValues[modulo]);

                    // Cancellation is checked per sample; a cancelled worker leaves its range
                    // partly normalized, earlier indices changed and later ones not.
                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.mode.equals(TalbeVik.normalizationModes[1]))
        {
            if (!owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyLinear(owner.pixels[i], owner.scales[modulo], owner.level);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
            else if (owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyLinearWithBackground(owner.pixels[i], owner.scales[modulo], owner.backgroundLevels[modulo], owner.level, (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.mode.equals(TalbeVik.normalizationModes[2]))
        {
            if (!owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyLog(owner.pixels[i], owner.lows[modulo], owner.level, (float) owner.minValues[modulo], (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
            else if (owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyLogWithBackground(owner.pixels[i], owner.lows[modulo], owner.backgroundLevels[modulo], owner.level, (float) owner.minValues[modulo], (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.mode.equals(TalbeVik.normalizationModes[3]))
        {
            if (!owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyAsinh(owner.pixels[i], owner.slopes[modulo], (float) owner.midpoints[modulo], (float) owner.widths[modulo], owner.level);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
            else if (owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyAsinhWithBackground(owner.pixels[i], owner.slopes[modulo], (float) owner.midpoints[modulo], (float) owner.widths[modulo], owner.backgroundLevels[modulo], owner.level, (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.mode.equals(TalbeVik.normalizationModes[4]))
        {
            if (!owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyMidtone(owner.pixels[i], owner.lows[modulo], owner.thresholds[modulo], (float) owner.midpoints[modulo], owner.level, (float) owner.minValues[modulo], (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
            else if (owner.hasBackground)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.numBands;

                    owner.pixels[i] = ImageNormalizer2.applyMidtoneWithBackground(owner.pixels[i], owner.lows[modulo], owner.thresholds[modulo], owner.backgroundLevels[modulo], (float) owner.midpoints[modulo], owner.level, (float) owner.minValues[modulo], (float) owner.maxValues[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 0.90f * (i - start) / totalPixels));
                }
            }
        }

        setProgress(100);

        return null;
    }

    /**
     * Runs on the event dispatch thread after normalize ends. Interruption and cancellation are
     * dropped silently; only a failure thrown inside the background work is reported.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch (InterruptedException e) {
        }
        catch (ExecutionException e)
        {
            ErrorReporter.report(e, new String("NormalizeBufferedImageWorker"));
        }
        catch (CancellationException e) {
        }
    }

    /**
     * Runs on a worker thread; the result is always null, pixels are changed in place.
     */
    @Override
    protected Object doInBackground() {

        return normalize();
    }
}
