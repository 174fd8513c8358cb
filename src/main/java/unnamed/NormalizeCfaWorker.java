/*
 * Rewrites a band of rows of the normalizer's shared channelBuffer in place on a background
 * thread, treating the buffer as a raw colour-filter mosaic with width as the row stride. The
 * constructor clamps the band, doInBackground runs normalizeRows, and done reports any failure
 * afterwards. normalizeRows picks per-cell offsets from cfaPattern, then walks 2x2 blocks and
 * replaces each of the four cells with a helper result chosen by normalizationMode. Each helper
 * gets red index 0, both greens index 1 and blue index 2 of the normalizer's per-channel arrays.
 * Progress goes to 1, then 15, then rises toward 100 as row pairs finish.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class NormalizeCfaWorker extends SwingWorker
{
    /**
     * startRow and endRow bound the band as the half-open range [startRow, endRow), and each block
     * at row i also touches row i + 1.
     */
    private int startRow;
    private int endRow;
    /**
     * Used as the row stride of channelBuffer as well as the image width, while height serves only
     * to clamp endRow.
     */
    private int width;
    private int height;

    final ImageNormalizer2 normalizer;

    public NormalizeCfaWorker(ImageNormalizer2 normalizer, int startRow, int endRow, int width, int height)
    {
        super();
        this.normalizer = normalizer;

        this.width = width;
        this.height = height;
        this.startRow = startRow;
        this.endRow = endRow;
        // an odd height leaves the last row without a partner row in the 2x2 Bayer block
        if ((this.height % 2) == 1) {
            // Example: height 5 with endRow 5 becomes endRow 4, so blocks start at rows 0 and 2
            // and row 4 stays unchanged; with an even height of 6, an endRow of 8 is cut to 6.
            if (this.endRow > this.height - 1)
                this.endRow = this.height - 1;
        }
        else if (this.endRow > this.height)
            this.endRow = this.height;
    }

    /**
     * Returns null on every path, including cancellation, because the work is done entirely
     * through side effects on normalizer.channelBuffer and through progress updates, which
     * SwingWorker forwards as property-change events.
     */
    protected Void normalizeRows()
    {
        int topLeftPos;
        int topRightPos;
        int botLeftPos;
        int botRightPos;
        // Cancellation is polled before setup and before each block, so a cancel stops work within
        // one block but leaves the blocks already processed changed.
        if (isCancelled())
            return null;
        
        setProgress(1);

        // An unrecognised cfaPattern keeps all four offsets at 0, so every write in a block then
        // lands on the block's first cell.
        topLeftPos = topRightPos = 0;
        botLeftPos = botRightPos = 0;

        if (isCancelled()) {
            return null;
        }

        setProgress(15);

        // offsets of the red, two green and blue cells within each 2x2 block
        if (normalizer.cfaPattern.equals("RGGB")) {
            // Whatever their names, topLeftPos always holds the red offset, topRightPos and
            // botLeftPos the greens, and botRightPos blue; e.g. with RGGB, width 100 and a block
            // at row 2, column 4, currPos is 204, red is 204, the greens are 205 and 304, and blue
            // is 305, while GBRG puts red at 304.
            topLeftPos = 0;
            topRightPos = 1;
            botLeftPos = width;
            botRightPos = width + 1;
        } else if (normalizer.cfaPattern.equals("GBRG")) {
            topLeftPos = width;
            topRightPos = width + 1;
            botLeftPos = 0;
            botRightPos = 1;
        } else if (normalizer.cfaPattern.equals("BGGR")) {
            topLeftPos = width + 1;
            topRightPos = width;
            botLeftPos = 1;
            botRightPos = 0;
        } else if (normalizer.cfaPattern.equals("GRBG")) {
            topLeftPos = 1;
            topRightPos = 0;
            botLeftPos = width + 1;
            botRightPos = width;
        }

        int svWidth = width;
        // An odd width drops the last column so j + 1 stays inside the row: width 7 gives svWidth
        // 6, blocks at columns 0, 2 and 4, and column 6 unchanged.
        if (width % 2 != 0) {
            svWidth = width - 1;
        }
        // Kept as a float so the progress ratio below is not truncated to 0 by integer division.
        float prgWidth = (float) endRow - startRow;
        // normalizationModes[0] and "noNorm" leave the buffer untouched, as does any mode string
        // that matches none of indices 1 to 4; the method then only reports 100.
        if (!normalizer.normalizationMode.equals(TalbeVik.normalizationModes[0]) && !normalizer.normalizationMode.equals("noNorm"))
        {
            if (normalizer.normalizationMode.equals(TalbeVik.normalizationModes[1]))
            {
                int pixPos;
                // Rows advance by two because each pass handles a row pair, and j advances by two
                // because each block spans two columns.
                for (int i = startRow; i < endRow; i += 2) {
                    pixPos = width * i;
                    for (int j = 0; j < svWidth; j += 2) {
                        if (isCancelled()) {
                            return null;
                        }
                        int currPos = j + pixPos;
                        int rAddr = currPos + topLeftPos;
                        int gTopRightAddr = currPos + topRightPos;
                        int gBotLeftAddr = currPos + botLeftPos;
                        int bAddr = currPos + botRightPos;

                        // Both green cells use shiftF[1], as every mode below uses index 1
                        // for both greens.
                        normalizer.channelBuffer[rAddr] = ImageNormalizer2.addClamp(normalizer.channelBuffer[rAddr], normalizer.shiftF[0], normalizer.globalRef);
                        normalizer.channelBuffer[gTopRightAddr] = ImageNormalizer2.addClamp(normalizer.channelBuffer[gTopRightAddr], normalizer.shiftF[1], normalizer.globalRef);
                        normalizer.channelBuffer[gBotLeftAddr] = ImageNormalizer2.addClamp(normalizer.channelBuffer[gBotLeftAddr], normalizer.shiftF[1], normalizer.globalRef);
                        normalizer.channelBuffer[bAddr] = ImageNormalizer2.addClamp(normalizer.channelBuffer[bAddr], normalizer.shiftF[2], normalizer.globalRef);
                    }
                    // Maps the band onto 15..100: with startRow 0 and endRow 100, i = 50 gives 15
                    // + 85 * 0.5 = 57.5, cast down to 57; inside the loop the value stays below
                    // 100, within SwingWorker's allowed range of 0 to 100.
                    setProgress((int)(15.0F + 85.0F * ((i - startRow) / prgWidth)));
                }
            }
            else
            {
                int pixPos;
                if (normalizer.normalizationMode.equals(TalbeVik.normalizationModes[2])) {
                    for (int i = startRow; i < endRow; i += 2) {
                        pixPos = width * i;
                        for (int j = 0; j < svWidth; j += 2) {
                            if (isCancelled()) {
                                return null;
                            }
                            int currPos = j + pixPos;
                            int rAddr = currPos + topLeftPos;
                            int gTopRightAddr = currPos + topRightPos;
                            int gBotLeftAddr = currPos + botLeftPos;
                            int bAddr = currPos + botRightPos;

                            // Each channel passes its own shiftE entry and its high and low
                            // limits, cast to float, together with the shared globalRef.
                            normalizer.channelBuffer[rAddr] = ImageNormalizer2.affineClampAlt(normalizer.channelBuffer[rAddr], normalizer.shiftE[0], normalizer.globalRef, (float)normalizer.highLimits[0], (float)normalizer.lowLimits[0]);

                            normalizer.channelBuffer[gTopRightAddr] = ImageNormalizer2.affineClampAlt(normalizer.channelBuffer[gTopRightAddr], normalizer.shiftE[1], normalizer.globalRef, (float)normalizer.highLimits[1], (float)normalizer.lowLimits[1]);

                            normalizer.channelBuffer[gBotLeftAddr] = ImageNormalizer2.affineClampAlt(normalizer.channelBuffer[gBotLeftAddr], normalizer.shiftE[1], normalizer.globalRef, (float)normalizer.highLimits[1], (float)normalizer.lowLimits[1]);

                            normalizer.channelBuffer[bAddr] = ImageNormalizer2.affineClampAlt(normalizer.channelBuffer[bAddr], normalizer.shiftE[2], normalizer.globalRef, (float)normalizer.highLimits[2], (float)normalizer.lowLimits[2]);
                        }

                        setProgress((int)(15.0F + 85.0F * ((i - startRow) / prgWidth)));
                    }
                }
                else
                {
                    if (normalizer.normalizationMode.equals(TalbeVik.normalizationModes[3])) {
                        for (int i = startRow; i < endRow; i += 2) {
                            pixPos = width * i;
                            for (int j = 0; j < svWidth; j += 2) {
                                if (isCancelled()) {
                                    return null;
                                }
                                int currPos = j + pixPos;
                                int rAddr = currPos + topLeftPos;
                                int gTopRightAddr = currPos + topRightPos;
                                int gBotLeftAddr = currPos + botLeftPos;
                                int bAddr = currPos + botRightPos;

                                // This mode uses ratioA together with the refA and refB pair of
                                // each channel in place of shifts and limits.
                                normalizer.channelBuffer[rAddr] = ImageNormalizer2.lerpClamp(normalizer.channelBuffer[rAddr], normalizer.ratioA[0], (float)normalizer.refA[0], (float)normalizer.refB[0], normalizer.globalRef);
                                normalizer.channelBuffer[gTopRightAddr] = ImageNormalizer2.lerpClamp(normalizer.channelBuffer[gTopRightAddr], normalizer.ratioA[1], (float)normalizer.refA[1], (float)normalizer.refB[1], normalizer.globalRef);
                                normalizer.channelBuffer[gBotLeftAddr] = ImageNormalizer2.lerpClamp(normalizer.channelBuffer[gBotLeftAddr], normalizer.ratioA[1], (float)normalizer.refA[1], (float)normalizer.refB[1], normalizer.globalRef);
                                normalizer.channelBuffer[bAddr] = ImageNormalizer2.lerpClamp(normalizer.channelBuffer[bAddr], normalizer.ratioA[2], (float)normalizer.refA[2], (float)normalizer.refB[2], normalizer.globalRef);
                            }

                            setProgress((int)(15.0F + 85.0F * ((i - startRow) / prgWidth)));
                        }
                    }
                    else
                    {
                        if (normalizer.normalizationMode.equals(TalbeVik.normalizationModes[4])) {
                            for (int i = startRow; i < endRow; i += 2) {
                                pixPos = width * i;
                                for (int j = 0; j < svWidth; j += 2) {
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    int currPos = j + pixPos;
                                    int rAddr = currPos + topLeftPos;
                                    int gTopRightAddr = currPos + topRightPos;
                                    int gBotLeftAddr = currPos + botLeftPos;
                                    int bAddr = currPos + botRightPos;

                                    // This mode combines shiftE, ratioB and refA per channel with
                                    // the same limit arrays as the shiftE-only mode.
                                    normalizer.channelBuffer[rAddr] = ImageNormalizer2.nestedAffineClamp(normalizer.channelBuffer[rAddr], normalizer.shiftE[0], normalizer.ratioB[0], (float)normalizer.refA[0], normalizer.globalRef, (float)normalizer.highLimits[0], (float)normalizer.lowLimits[0]);

                                    normalizer.channelBuffer[gTopRightAddr] = ImageNormalizer2.nestedAffineClamp(normalizer.channelBuffer[gTopRightAddr], normalizer.shiftE[1], normalizer.ratioB[1], (float)normalizer.refA[1], normalizer.globalRef, (float)normalizer.highLimits[1], (float)normalizer.lowLimits[1]);

                                    normalizer.channelBuffer[gBotLeftAddr] = ImageNormalizer2.nestedAffineClamp(normalizer.channelBuffer[gBotLeftAddr], normalizer.shiftE[1], normalizer.ratioB[1], (float)normalizer.refA[1], normalizer.globalRef, (float)normalizer.highLimits[1], (float)normalizer.lowLimits[1]);

                                    normalizer.channelBuffer[bAddr] = ImageNormalizer2.nestedAffineClamp(normalizer.channelBuffer[bAddr], normalizer.shiftE[2], normalizer.ratioB[2], (float)normalizer.refA[2], normalizer.globalRef, (float)normalizer.highLimits[2], (float)normalizer.lowLimits[2]);
                                }

                                setProgress((int)(15.0F + 85.0F * ((i - startRow) / prgWidth)));
                            }
                        }
                    }
                }
            }
        }
        // Reached after full processing or when no mode matched, and only the cancellation paths
        // return earlier and skip this final value.
        setProgress(100);
        return null;
    }

    @Override
    public void done()
    {
        // get() runs on the event thread after the background work ends and rethrows any exception
        // from normalizeRows wrapped in an ExecutionException, which is the only case reported;
        // interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException localInterruptedException) {
        }
        catch (ExecutionException err) {
            ErrorReporter.report(err, "NormalizeCFAChannel");
        }
        catch (CancellationException e)
        {
        }
    }

    @Override
    protected Object doInBackground()
    {
        // Runs on a SwingWorker background thread once execute() is called.
        return normalizeRows();
    }
}
