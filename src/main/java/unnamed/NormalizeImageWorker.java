/*
 * Rewrites one slice of the owner's channel buffer on a background thread, one pixel at a time,
 * using a clamping function from ImageNormalizer2. doInBackground runs normalize, which reads the
 * mode and every per-band array from the owner. Those arrays must be filled before execute is
 * called. Progress goes to 1 at the start, then climbs from 5 toward 95 as the loop runs, and is
 * set to 100 at the end. done calls get only so that a failure inside normalize reaches
 * ErrorReporter.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes owner.channelBuffer in place over the index range [start, end). Bands are interleaved, so
 * each index takes its band's parameters by i % pixelCount, and workers given disjoint ranges of one
 * buffer write disjoint slots.
 */
class NormalizeImageWorker extends SwingWorker
{
    /**
     * end is exclusive, so the loops touch indices start through end - 1.
     */
    private int start, end;
    final ImageNormalizer2 owner;

    public NormalizeImageWorker(ImageNormalizer2 owner, int start, int end) {
        super();
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    /**
     * The branch is picked by owner.normalizationMode and owner.processRefs. A mode that matches no branch,
     * or modes[0]/"noNorm" without a background, leaves the range unchanged and still reports 100.
     */
    protected Void normalize()
    {
        // A worker cancelled before it starts returns without setting any progress.
        if (isCancelled()) return null;

        setProgress(1);

        // Kept as a float so the progress division gives a fraction. For example, with start 100
        // and end 300 this is 200, and i = 200 reports 5 + 90 * 100 / 200 = 50. When start equals
        // end, no loop runs, so the zero is never divided by.
        float totalPixels = end - start;

        if (owner.normalizationMode.equals(TalbeVik.normalizationModes[0]) || owner.normalizationMode.equals("noNorm"))
        {
            if (owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    // Since modulo runs from 0 to pixelCount - 1, every per-band array a branch
                    // reads needs at least pixelCount entries.
                    int modulo = i % owner.pixelCount;

                    // The limit arrays are read as doubles and cast to float for each call.
                    owner.channelBuffer[i] = ImageNormalizer2.affineClamp(owner.channelBuffer[i], owner.scaleD[modulo], owner.globalRef, (float) owner.highLimits[modulo], (float) owner.lowLimits[modulo]);

                    // Checking after every pixel lets cancellation stop mid-range. Pixels already
                    // rewritten keep their new values, so a cancelled range is left partly
                    // normalized.
                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.normalizationMode.equals(TalbeVik.normalizationModes[1]))
        {
            if (!owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    // Without references this branch needs only shiftF and globalRef. With
                    // references it also needs scaleC and lowLimits.
                    owner.channelBuffer[i] = ImageNormalizer2.addClamp(owner.channelBuffer[i], owner.shiftF[modulo], owner.globalRef);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
            else if (owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    owner.channelBuffer[i] = ImageNormalizer2.offsetScaleClamp(owner.channelBuffer[i], owner.shiftF[modulo], owner.scaleC[modulo], owner.globalRef, (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.normalizationMode.equals(TalbeVik.normalizationModes[2]))
        {
            if (!owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    // Mode 2 uses shiftE. The reference variant adds scaleC.
                    owner.channelBuffer[i] = ImageNormalizer2.affineClampAlt(owner.channelBuffer[i], owner.shiftE[modulo], owner.globalRef, (float) owner.highLimits[modulo], (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
            else if (owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    owner.channelBuffer[i] = ImageNormalizer2.scaledAffineClamp(owner.channelBuffer[i], owner.shiftE[modulo], owner.scaleC[modulo], owner.globalRef, (float) owner.highLimits[modulo], (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.normalizationMode.equals(TalbeVik.normalizationModes[3]))
        {
            if (!owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    // Mode 3 interpolates using ratioA between refA and refB. The reference
                    // variant also needs scaleC and lowLimits.
                    owner.channelBuffer[i] = ImageNormalizer2.lerpClamp(owner.channelBuffer[i], owner.ratioA[modulo], (float) owner.refA[modulo], (float) owner.refB[modulo], owner.globalRef);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
            else if (owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    owner.channelBuffer[i] = ImageNormalizer2.nestedLerpClamp(owner.channelBuffer[i], owner.ratioA[modulo], (float) owner.refA[modulo], (float) owner.refB[modulo], owner.scaleC[modulo], owner.globalRef, (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
        }
        else if (owner.normalizationMode.equals(TalbeVik.normalizationModes[4]))
        {
            if (!owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    // Mode 4 combines shiftE, ratioB and refA. The reference variant adds scaleC.
                    owner.channelBuffer[i] = ImageNormalizer2.nestedAffineClamp(owner.channelBuffer[i], owner.shiftE[modulo], owner.ratioB[modulo], (float) owner.refA[modulo], owner.globalRef, (float) owner.highLimits[modulo], (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
            else if (owner.processRefs)
            {
                for (int i = start; i < end; i++)
                {
                    int modulo = i % owner.pixelCount;

                    owner.channelBuffer[i] = ImageNormalizer2.doubleNestedClamp(owner.channelBuffer[i], owner.shiftE[modulo], owner.ratioB[modulo], owner.scaleC[modulo], (float) owner.refA[modulo], owner.globalRef, (float) owner.highLimits[modulo], (float) owner.lowLimits[modulo]);

                    if (isCancelled()) return null;
                    setProgress((int) (5 + 90f * (i - start) / totalPixels));
                }
            }
        }

        // Reached only when no cancellation check fired, because every cancelled path returns
        // early.
        setProgress(100);

        return null;
    }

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
            // Only exceptions thrown inside normalize are reported. Interruption and cancellation
            // are swallowed, so a cancelled worker ends silently.
            ErrorReporter.report(e, "NormalizeBufferedImageWorker");
        }
        catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {

        // normalize always returns null, so get yields no result, only a possible exception.
        return normalize();
    }
}
