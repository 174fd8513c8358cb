/*
 * Neutralizes rows [startRow, endRow) of the parent's image through raster getSampleDouble and
 * setSample, so it works for any sample layout or data type. Every band of every column in those
 * rows becomes (old - pedestal) * multiplier + pedestal, clamped to [0, maxValue], using the
 * parent's double multipliers. Workers get disjoint row ranges, so their writes never overlap.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

@SuppressWarnings("StatementWithEmptyBody")
class NeutralizeInBlockWorker extends SwingWorker {

    final private BackgroundNeutralizer parent;
    private int startRow;
    private int endRow;

    NeutralizeInBlockWorker(BackgroundNeutralizer parent, int startRow, int endRow) {
        super();
        this.parent = parent;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void neutralizeRows() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int row = startRow; row < endRow; row++) {
            // Cancellation is checked once per row, so a cancelled worker stops only at the start
            // of the next row.
            if (isCancelled()) {
                return null;
            }
            for (int band = 0; band < parent.numBands; band++) {
                for (int column = 0; column < parent.width; column++) {
                    ((BufferedImage) parent.parameters[1]).getRaster().setSample(column, row, band, BackgroundNeutralizer.clampDouble((((BufferedImage) parent.parameters[1]).getRaster().getSampleDouble(column, row, band) - parent.pedestal) * parent.multipliers[band] + parent.pedestal, parent.maxValue));
                }
            }
            // Maps completed rows onto 1..99. An empty range never enters the loop, so this
            // division never sees a zero denominator.
            setProgress((int) (1 + 98 * ((double) (row - startRow) / (endRow - startRow))));
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    /**
     * Reports any exception thrown while processing rows; cancellation and interruption are
     * ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "NeutralizeInBlockWorker");
        } catch (CancellationException ex) {
        }
    }

    @Override
    protected Object doInBackground() {
        return neutralizeRows();
    }
}
