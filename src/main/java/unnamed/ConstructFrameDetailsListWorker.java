/*
 * Rebuilds the shared frame table on a SwingWorker background thread and then shows the result in
 * the Swing table on the event thread. constructFrameDetailsList runs its stages in a fixed order:
 * take the static FrameQueue.signal unless t.waitForSignal is set, optionally rebuild file arrays,
 * sort ExecutorHub.frameTable by t.sortMode, split rows into per-type file arrays, renumber
 * labels, and append marks drawn from frame records, file info, star, registration and
 * normalization data. When file info exists it sorts again, renumbers and re-marks, then saves,
 * refreshes and swaps in a LightsToStackWorker's result. done() installs the table model, closes
 * t.worker, releases FrameQueue and hands the signal back.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * A raw SwingWorker whose background result is null on every path, so its real output is what it
 * leaves in ExecutorHub's static fields. done() therefore reads ExecutorHub.frameTable rather than
 * the value of get(), and uses get() only to learn whether the run finished, failed or was
 * cancelled. Most stages check for cancellation in two steps: a request on t.worker is turned into
 * cancel(true), then isCancelled() makes the method return early.
 */
class ConstructFrameDetailsListWorker extends SwingWorker
{
    /**
     * Source of the run's flags, sort settings, console worker and pending task. done() closes
     * t.worker and then sets it to null, so t needs a fresh worker before it is handed to another
     * run.
     */
    final FrameQueue t;

    /**
     * Set on the background thread once this worker has flipped FrameQueue.signal from true to
     * false, and read later in done() on the event thread; volatile makes that write visible
     * across the two threads. It decides, together with t.waitForSignal, whether done() sets the
     * signal back to true.
     */
    private volatile boolean ownsSignal;

    /**
     * Only stores t; nothing runs until the worker is executed, and done() relies on t still being
     * the same object then.
     */
    ConstructFrameDetailsListWorker(FrameQueue t)
    {
        super();
        this.t = t;
    }

    /**
     * Runs on a SwingWorker background thread and returns null on every path; callers learn the
     * outcome from ExecutorHub state and from get() throwing for cancellation or failure.
     */
    @Override
    protected Void doInBackground()
    {
        return this.constructFrameDetailsList();
    }

    /**
     * The stages must run in this order because each reads what the one before it wrote: sorting
     * reads the ' STAR', ' REG' and ' NORM' marks left in labels by an earlier run, classification
     * walks the sorted rows, numbering uses the counts classification produced, and the mark steps
     * look up labels that numbering has just rebuilt. Every early return leaves ExecutorHub with
     * whatever the finished stages wrote.
     */
    protected Void constructFrameDetailsList()
    {
        // The Math.min clamp keeps every value within the 0 to 100 range that
        // SwingWorker.setProgress accepts; the fixed steps used here never exceed it, and the
        // computed value in the classification loop peaks at 75.
        setProgress(Math.min(1, 100));

        // With t.waitForSignal false the worker polls every 10 ms until it can take the shared
        // signal; with it true the wait is skipped and work starts at once, and done() will still
        // set the signal afterwards.
        if (!t.waitForSignal)
        {
            while (true)
            {
                // The check and the reset happen together under the FrameQueue.class lock, so when
                // several workers poll here only one of them can see true and clear it; the rest
                // keep sleeping until the signal is set again.
                synchronized (FrameQueue.class)
                {
                    if (FrameQueue.signal)
                    {
                        FrameQueue.signal = false;
                        // Recording ownership before leaving the loop lets done() hand the signal
                        // back even if the run is later cancelled or fails.
                        ownsSignal = true;
                        break;
                    }
                }

                try
                {
                    // The sleep happens outside the synchronized block, so between polls the lock
                    // stays free for other workers.
                    Thread.sleep(10L);
                }
                catch (InterruptedException e)
                {
                    // An interrupt while waiting ends the task before any work is done. This
                    // worker never took the signal, so done() leaves it as it is.
                    return null;
                }
            }
        }

        t.worker.reset();

        // Each status line is sent both to the console worker and to ConsoleWindow, so the same
        // text shows up in both places; the pair recurs at every stage below.
        t.worker
                .sendToWorker("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: starting...",
                        null, 0, 0);
        ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: starting...");

        // This checkpoint pattern recurs between stages: an external request on t.worker becomes a
        // SwingWorker cancel(true), which isCancelled() then reports and which makes get() in
        // done() throw CancellationException.
        if (t.worker.cancelRequested())
        {
            cancel(true);
        }

        if (isCancelled())
        {
            return null;
        }

        // Progress moves to 2 before the optional rebuild and to 25 after it, whether the rebuild
        // ran or not.
        setProgress(Math.min(2, 100));

        // The file arrays are rebuilt only when t.rebuildArrays is set; the rebuild runs before
        // anything below reads ExecutorHub.frameTable.
        if (t.rebuildArrays)
        {
            t.worker
                    .sendToWorker("writeLineToConsoleString", 0, 0,
                            "CONSTRUCT FRAME DETAILS LIST: fixing file arrays...", null, 0, 0);
            ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: fixing file arrays...");
            ExecutorHub.fixFileArrays();
        }

        setProgress(Math.min(25, 100));

        // A second checkpoint, because the optional rebuild above can take time and the sort below
        // rewrites frameTable.
        if (t.worker.cancelRequested())
        {
            cancel(true);
        }

        if (isCancelled())
        {
            return null;
        }

        // The whole sort, classify and file-array block runs only when a table exists and
        // t.sortFrames is set. Otherwise the per-type file arrays, counts and frameEntries keep
        // their earlier values, and the numbering below picks its formats from those older counts.
        if (ExecutorHub.frameTable != null && t.sortFrames)
        {
            t.worker.sendToWorker("writeLineToConsoleString", 0, 0,
                    "CONSTRUCT FRAME DETAILS LIST: sorting frames...", null, 0, 0);
            ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: sorting frames...");

            // A checkpoint inside the sort block, so a cancel requested during the message sends
            // still stops the run before the table order changes.
            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }

            // t.sortMode is matched against the SORT_KEYS entries in order. Keys 0 to 3 sort the
            // rows in place with a comparator. Keys 4 to 11 build a pair array of original row
            // index and sort key, sort the pairs, then rebuild the table in pair order. A mode
            // matching none of the keys leaves the row order unchanged.
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[0]))
            {
                // Arrays.sort on an Object array is stable, so rows the comparator treats as equal
                // keep their current relative order.
                Arrays.sort(ExecutorHub.frameTable,new SortKey0Comparator(this));
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[1]))
            {
                Arrays.sort(ExecutorHub.frameTable,new SortKey1Comparator(this));
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[2]))
            {
                Arrays.sort(ExecutorHub.frameTable,new SortKey2Comparator(this));
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[3]))
            {
                Arrays.sort(ExecutorHub.frameTable,new SortKey3Comparator(this));
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[4]))
            {
                // Key 4 uses int pairs: slot 0 is the original row index and slot 1 an integer
                // sort key. The table itself is not touched until the pairs are sorted.
                int[][] indices = new int[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    // Only a row whose label contains FRAME_TYPES[0] can get a real key, and only
                    // when the label still carries marks from an earlier run: ' STAR' with ' REG'
                    // reads details[r][0][14], and ' STAR' alone reads starData[r][0]. Both arrays
                    // are indexed by r, so they must line up row for row with frameTable as it is
                    // before this sort.
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        indices[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                // The key is taken only when the cell's class is exactly Integer;
                                // a cell of any other type falls back to the direction-dependent
                                // placeholder.
                                if (ExecutorHub.details[r][0][14].getClass() == Integer.class)
                                {
                                    indices[r][1] = (Integer) ExecutorHub.details[r][0][14];
                                }
                                else
                                {
                                    // Placeholder keys are -1 for sortDirection 1 and
                                    // Integer.MAX_VALUE for sortDirection -1. With any other
                                    // direction the slot keeps the int array default of 0.
                                    if (t.sortDirection == 1)
                                    {
                                        indices[r][1] = -1;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        indices[r][1] = Integer.MAX_VALUE;
                                    }
                                }
                            }
                            else
                            {
                                // A row marked ' STAR' without ' REG' takes its key from the first
                                // slot of its starData row, under the same exact-Integer test.
                                if (ExecutorHub.starData[r][0].getClass() == Integer.class)
                                {
                                    indices[r][1] = (Integer) ExecutorHub.starData[r][0];
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        indices[r][1] = -1;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        indices[r][1] = Integer.MAX_VALUE;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A FRAME_TYPES[0] row without ' STAR' has no key source at all and
                            // always gets the placeholder.
                            if (t.sortDirection == 1)
                            {
                                indices[r][1] = -1;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                indices[r][1] = Integer.MAX_VALUE;
                            }
                        }
                    }
                    else
                    {
                        // Rows of other types also get the placeholder. Their index is written
                        // only inside the direction checks, so with a direction other than 1 or -1
                        // slot 0 keeps its default 0 instead of r.
                        if (t.sortDirection == 1)
                        {
                            indices[r][0] = r;
                            indices[r][1] = -1;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            indices[r][0] = r;
                            indices[r][1] = Integer.MAX_VALUE;
                        }
                    }
                }

                // Only the pairs move in this sort; slot 0 then records which original row ends up
                // in each position.
                Arrays.sort(indices, new SortKey4Comparator(this));

                // The rebuild copies cells into a new array. If the sorted pairs are
                // [[2,5],[0,7],[1,9]], new row 0 takes old row 2, row 1 takes old row 0 and row 2
                // takes old row 1. Only TABLE_COLUMNS.length cells are copied per row.
                Object[][] sorted = new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];

                // Each new row is a fresh array, but the cell objects, such as the File in column
                // 2, are the same references as in the old rows; later identity tests on column 2
                // depend on that.
                for (int r = 0; r < indices.length; r++)
                {
                    int i = indices[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v0 = 0; v0 < TalbeVik.TABLE_COLUMNS.length; v0++)
                    {
                        sorted[r][v0] = ExecutorHub.frameTable[i][v0];
                    }
                }

                // The new array replaces frameTable as a whole, so any code still holding the old
                // reference keeps seeing the old order.
                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                indices = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[5]))
            {
                // Key 5 uses Object pairs holding a boxed Integer row index and a Double key. A
                // real key needs ' STAR', ' REG' and ' NORM' in the label and is summed from the
                // double[] at ((Object[][]) analysis[2])[r][0].
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                if (((String) ExecutorHub.frameTable[r][1]).contains(" NORM"))
                                {
                                    // analysis[2] must be an Object[][] with a row for every table
                                    // row r, whose slot 0 is a double[]; a different layout fails
                                    // with a ClassCastException or an index error.
                                    double[] norm = (double[])
                                            ((Object[][]) ExecutorHub.analysis[2])[r][0];
                                    int s = norm.length;
                                    double medianSum = 0d;
                                    // zero entries count as the largest possible value
                                    for (int v = 0; v < s; v++)
                                    {
                                        // With norm = {1.5, 0, 2.0} the sum is 3.5 plus
                                        // Double.MAX_VALUE, which rounds to Double.MAX_VALUE. Two
                                        // or more zero entries push the sum to positive infinity.
                                        if (norm[v] == 0d)
                                        {
                                            medianSum += Double.MAX_VALUE;
                                        }
                                        else
                                        {
                                            medianSum += norm[v];
                                        }
                                    }

                                    // Autoboxing stores the double as a Double, the type the
                                    // pair's Object slot and the key 5 comparator receive.
                                    data[r][1] = medianSum;
                                    medianSum = 0d;
                                    norm = null;
                                    norm = null;
                                }
                                else
                                {
                                    // Rows without a key get Double.MAX_VALUE for direction 1 and
                                    // -1 for direction -1, the reverse of key 4's pairing. Any
                                    // other direction leaves the slot null.
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                }
                            }
                            else
                            {
                                // ' STAR' rows without ' REG' have no key source for this mode and
                                // take the placeholder.
                                if (t.sortDirection == 1)
                                {
                                    data[r][1] = Double.MAX_VALUE;
                                }
                                else
                                if (t.sortDirection == -1)
                                {
                                    data[r][1] = -1d;
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = -1d;
                            }
                        }
                    }
                    else
                    {
                        // As in key 4, the row index of a row of another type is written only
                        // inside the direction checks, so with any other direction slot 0 stays
                        // null.
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                    }
                }

                // The pairs are sorted by their Double keys; the table is then rebuilt in pair
                // order exactly as for key 4.
                Arrays.sort(data, new SortKey5Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];

                for (int r = 0; r < data.length; r++)
                {
                    // Slot 0 is unboxed from Integer back to int to choose the source row.
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[6]))
            {
                // Key 6 follows key 5 step for step but sums the second double[] of the row,
                // ((Object[][]) analysis[2])[r][1], and uses the same placeholders.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                if (((String) ExecutorHub.frameTable[r][1]).contains(" NORM"))
                                {
                                    double[] norm = (double[])
                                            ((Object[][]) ExecutorHub.analysis[2])[r][1];
                                    int s = norm.length;
                                    double sum = 0d;
                                    for (int v = 0; v < s; v++)
                                    {
                                        // The same zero rule as key 5 applies: norm = {0, 4.0}
                                        // sums to Double.MAX_VALUE, not 4.0.
                                        if (norm[v] == 0d)
                                        {
                                            sum += Double.MAX_VALUE;
                                        }
                                        else
                                        {
                                            sum += norm[v];
                                        }
                                    }

                                    data[r][1] = sum;
                                    sum = 0d;
                                    norm = null;
                                    norm = null;
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                }
                            }
                            else
                            {
                                if (t.sortDirection == 1)
                                {
                                    data[r][1] = Double.MAX_VALUE;
                                }
                                else
                                if (t.sortDirection == -1)
                                {
                                    data[r][1] = -1d;
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = -1d;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                    }
                }

                // The key 6 pairs are sorted, and the table is rebuilt from them in the loop
                // below.
                Arrays.sort(data, new SortKey6Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];
                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[7]))
            {
                // Key 7 reads an Object[] from ((Object[][]) analysis[1])[r][0] and sums the
                // double[] in its slot 3. Zeros get no special treatment here, so {1.0, 0.0, 2.5}
                // gives 3.5.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];

                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                if (((String) ExecutorHub.frameTable[r][1]).contains(" NORM"))
                                {
                                    // A real key still needs all three marks ' STAR', ' REG' and '
                                    // NORM' on a FRAME_TYPES[0] row.
                                    Object[] data4 = (Object[])
                                            ((Object[][]) ExecutorHub.analysis[1])[r][0];
                                    // A null entry means the row has no data and takes the
                                    // placeholder. Unlike keys 5 and 6, key 7 uses -1 for
                                    // direction 1 and Double.MAX_VALUE for direction -1.
                                    if (data4 != null)
                                    {
                                        // Slot 3 must hold a double[]; an enhanced for over it
                                        // adds every element once, in order.
                                        double[] m = (double[]) data4[3];
                                        double msum = 0d;
                                        for (double v : m)
                                        {
                                            msum += v;
                                        }

                                        data[r][1] = msum;
                                        msum = 0d;
                                        m = null;
                                        m = null;
                                    }
                                    else
                                    {
                                        // A null analysis entry gets the same fallback as a row
                                        // that has no ' NORM' mark at all.
                                        if (t.sortDirection == 1)
                                        {
                                            data[r][1] = -1d;
                                        }
                                        else
                                        if (t.sortDirection == -1)
                                        {
                                            data[r][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                            else
                            {
                                if (t.sortDirection == 1)
                                {
                                    data[r][1] = -1d;
                                }
                                else
                                if (t.sortDirection == -1)
                                {
                                    data[r][1] = Double.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = -1d;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                    }
                }

                Arrays.sort(data, new SortKey7Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];

                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[8]))
            {
                // Key 8 has the same structure as key 7 but sums slot 4 of the analysis entry, and
                // its placeholders follow keys 5 and 6: Double.MAX_VALUE for direction 1, -1 for
                // direction -1.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];

                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                if (((String) ExecutorHub.frameTable[r][1]).contains(" NORM"))
                                {
                                    Object[] data4 = (Object[])
                                            ((Object[][]) ExecutorHub.analysis[1])[r][0];
                                    if (data4 != null)
                                    {
                                        // Slot 4 must hold a double[]; for example, {2.0, 3.0}
                                        // gives a key of 5.0.
                                        double[] m = (double[]) data4[4];
                                        double msum = 0d;
                                        for (double v : m)
                                        {
                                            msum += v;
                                        }

                                        data[r][1] = msum;
                                        msum = 0d;
                                        m = null;
                                        m = null;
                                    }
                                    else
                                    {
                                        // A null analysis entry uses the key 8 placeholders, not
                                        // the key 7 ones.
                                        if (t.sortDirection == 1)
                                        {
                                            data[r][1] = Double.MAX_VALUE;
                                        }
                                        else
                                        if (t.sortDirection == -1)
                                        {
                                            data[r][1] = -1d;
                                        }
                                    }
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                }
                            }
                            else
                            {
                                if (t.sortDirection == 1)
                                {
                                    data[r][1] = Double.MAX_VALUE;
                                }
                                else
                                if (t.sortDirection == -1)
                                {
                                    data[r][1] = -1d;
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = -1d;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                    }
                }

                Arrays.sort(data, new SortKey8Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];
                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[9]))
            {
                // Key 9 sums a per-row array with MathUtils.sum and does not consult ' NORM'. It
                // uses the double[] at details[r][0][13] for rows marked ' STAR' and ' REG', and
                // the float[] at starData[r][2] for rows marked ' STAR' only.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                // The exact class test against double[] sends any other cell
                                // content to the placeholder, which is -1 for direction 1 and
                                // Double.MAX_VALUE for direction -1.
                                if (ExecutorHub.details[r][0][13].getClass() == double[].class)
                                {
                                    double[] medians = (double[])
                                            ExecutorHub.details[r][0][13];
                                    // The explicit (double) cast makes the boxed key a Double in
                                    // both branches, whether the array summed is double[] or
                                    // float[].
                                    data[r][1] = (double) MathUtils.sum(medians);
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                            else
                            {
                                // The star-only branch tests for float[] rather than double[],
                                // because starData holds float arrays in this slot.
                                if (ExecutorHub.starData[r][2].getClass() == float[].class)
                                {
                                    float[] medians = (float[]) ExecutorHub.starData[r][2];
                                    // The float[] sum is widened to double, so both kinds of row
                                    // compare as Doubles in the key 9 comparator.
                                    data[r][1] = (double) MathUtils.sum(medians);
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = -1d;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                    }
                }

                Arrays.sort(data, new SortKey9Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];
                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[10]))
            {
                // Key 10 takes a single value per row instead of a sum. It reads slot 0 of the
                // analysis entry when ' NORM' is present, the Double at details[r][0][12] for '
                // REG' rows without it, and the Float at starData[r][1] for rows marked ' STAR'
                // only.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                if (((String) ExecutorHub.frameTable[r][1]).contains(" NORM"))
                                {
                                    // This is the same analysis[1] entry keys 7 and 8 read; here
                                    // its first slot holds the value.
                                    Object[] data4 = (Object[])
                                            ((Object[][]) ExecutorHub.analysis[1])[r][0];
                                    if (data4 != null)
                                    {
                                        // data4[0] is cast to Double, so it must hold a Double
                                        // here; a Float or Integer would throw ClassCastException.
                                        data[r][1] = ((Double) data4[0]).doubleValue();
                                        data4 = null;
                                        data4 = null;
                                    }
                                    else
                                    {
                                        if (t.sortDirection == 1)
                                        {
                                            data[r][1] = -1d;
                                        }
                                        else
                                        if (t.sortDirection == -1)
                                        {
                                            data[r][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    // ' REG' rows without ' NORM' fall back to details[r][0][12],
                                    // used only when its class is exactly Double.
                                    if (ExecutorHub.details[r][0][12].getClass() == Double.class)
                                    {
                                        data[r][1] = ((Double) ExecutorHub.details[r][0][12]).doubleValue();
                                    }
                                    else
                                    {
                                        if (t.sortDirection == 1)
                                        {
                                            data[r][1] = -1d;
                                        }
                                        else
                                        if (t.sortDirection == -1)
                                        {
                                            data[r][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For rows without ' REG', the key comes from starData[r][1] when
                                // it is a Float.
                                if (ExecutorHub.starData[r][1].getClass() == Float.class)
                                {
                                    // The cast (double) (Float) unboxes the Float and widens it,
                                    // so 2.5f becomes 2.5.
                                    data[r][1] = (double) (Float) ExecutorHub.starData[r][1];
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = -1d;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                    }
                }

                Arrays.sort(data, new SortKey10Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];

                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }
            else
            if (t.sortMode.equals(TalbeVik.SORT_KEYS[11]))
            {
                // Key 11 parses text from details[r][0][5] and needs both ' STAR' and ' REG' in
                // the label. Its placeholders are Double.MAX_VALUE for direction 1 and -1 for
                // direction -1.
                Object[][] data = new Object[ExecutorHub.frameTable.length][2];
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((String) ExecutorHub.frameTable[r][1]).contains(TalbeVik.FRAME_TYPES[0]))
                    {
                        data[r][0] = r;
                        if (((String) ExecutorHub.frameTable[r][1]).contains(" STAR"))
                        {
                            if (((String) ExecutorHub.frameTable[r][1]).contains(" REG"))
                            {
                                // Only a String cell is parsed; any other class takes the
                                // placeholder.
                                if (ExecutorHub.details[r][0][5].getClass() == String.class)
                                {
                                    String dx = (String) ExecutorHub.details[r][0][5];
                                    // "ref" maps to 0. A string containing ' - ' is split and its
                                    // first part parsed after turning commas into dots, so "1,25 -
                                    // 3,40" gives 1.25. Anything else, or text that fails to
                                    // parse, takes the placeholder.
                                    if (dx.equals("ref"))
                                    {
                                        data[r][1] = 0d;
                                    }
                                    else
                                    if (dx.contains(" - "))
                                    {
                                        // split takes a regular expression, but ' - ' has no
                                        // special characters, so it splits on that literal text;
                                        // only the first piece is used.
                                        String[] dxs = dx.split(" - ");
                                        try
                                        {
                                            // replaceAll also takes a regular expression; a comma
                                            // has no special meaning in one, so every comma
                                            // becomes a dot before Double.parseDouble.
                                            double rx =
                                                    Double.parseDouble(dxs[0].replaceAll(",", "."));
                                            data[r][1] = rx;
                                        }
                                        catch (NumberFormatException ex)
                                        {
                                            // A parse failure does not stop the run; the row just
                                            // sorts with the placeholder.
                                            if (t.sortDirection == 1)
                                            {
                                                data[r][1] = Double.MAX_VALUE;
                                            }
                                            else
                                            if (t.sortDirection == -1)
                                            {
                                                data[r][1] = -1d;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (t.sortDirection == 1)
                                        {
                                            data[r][1] = Double.MAX_VALUE;
                                        }
                                        else
                                        if (t.sortDirection == -1)
                                        {
                                            data[r][1] = -1d;
                                        }
                                    }
                                    dx = null;
                                }
                                else
                                {
                                    if (t.sortDirection == 1)
                                    {
                                        data[r][1] = Double.MAX_VALUE;
                                    }
                                    else
                                    if (t.sortDirection == -1)
                                    {
                                        data[r][1] = -1d;
                                    }
                                }
                            }
                            else
                            {
                                if (t.sortDirection == 1)
                                {
                                    data[r][1] = Double.MAX_VALUE;
                                }
                                else
                                if (t.sortDirection == -1)
                                {
                                    data[r][1] = -1d;
                                }
                            }
                        }
                        else
                        {
                            if (t.sortDirection == 1)
                            {
                                data[r][1] = Double.MAX_VALUE;
                            }
                            else
                            if (t.sortDirection == -1)
                            {
                                data[r][1] = -1d;
                            }
                        }
                    }
                    else
                    {
                        if (t.sortDirection == 1)
                        {
                            data[r][0] = r;
                            data[r][1] = Double.MAX_VALUE;
                        }
                        else
                        if (t.sortDirection == -1)
                        {
                            data[r][0] = r;
                            data[r][1] = -1d;
                        }
                    }
                }

                // The key 11 pairs are sorted, and the table is rebuilt from them like the other
                // pair-based keys.
                Arrays.sort(data, new SortKey11Comparator(this));

                Object[][] sorted =
                        new Object[ExecutorHub.frameTable.length][TalbeVik.TABLE_COLUMNS.length];

                for (int r = 0; r < data.length; r++)
                {
                    int i = (Integer) data[r][0];
                    sorted[r] = new Object[TalbeVik.TABLE_COLUMNS.length];
                    for (int v = 0; v < TalbeVik.TABLE_COLUMNS.length; v++)
                    {
                        sorted[r][v] = ExecutorHub.frameTable[i][v];
                    }
                }

                ExecutorHub.frameTable = null;
                ExecutorHub.frameTable = sorted;
                sorted = null;
                data = null;
            }

            // A checkpoint after the sort, so a cancel leaves the table sorted but the per-type
            // file arrays unchanged.
            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }

            // Progress reaches 50 after sorting; classification then fills the range from 50 to
            // 75.
            setProgress(Math.min(50, 100));

            t.worker
                    .sendToWorker("writeLineToConsoleString", 0, 0,
                            "CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...", null, 0, 0);

            ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...");

            // Classification walks the table in its new order, so each per-type list, and
            // frameEntries, come out in sorted order.
            int row_count = ExecutorHub.frameTable.length;
            // There are fifteen lists, one for each type the chain below tests. A row whose type
            // matches no branch still adds a pair to list, with a null type in slot 1.
            ArrayList<File> lights = new ArrayList<>();
            ArrayList<File> analyses = new ArrayList<>();
            ArrayList<File> darks = new ArrayList<>();
            ArrayList<File> masterDarks = new ArrayList<>();
            ArrayList<File> flat_darks = new ArrayList<>();
            ArrayList<File> masterDarkFlats = new ArrayList<>();
            ArrayList<File> flats = new ArrayList<>();
            ArrayList<File> masterFlats = new ArrayList<>();
            ArrayList<File> biases = new ArrayList<>();
            ArrayList<File> masterBiases = new ArrayList<>();
            ArrayList<File> badPixelMaps = new ArrayList<>();
            ArrayList<File> others = new ArrayList<>();
            ArrayList<File> rejectionMaps = new ArrayList<>();
            ArrayList<File> aligned = new ArrayList<>();
            ArrayList<File> integrations = new ArrayList<>();

            // f, ftype and o are reused for each row and nulled at the end of every iteration.
            File f = null;
            String ftype = "";

            Object[] o = null;
            // This list gathers one [file, type] pair per row and becomes frameEntries after the
            // loop.
            ArrayList<Object> list = new ArrayList<>();

            // The checkpoint runs on every row, so a cancel stops classification within one row,
            // before any ExecutorHub file array is replaced.
            for (int r = 0; r < row_count; r++)
            {
                if (t.worker.cancelRequested())
                {
                    cancel(true);
                }

                if (isCancelled())
                {
                    return null;
                }

                // Column 2 holds the row's File and column 1 its label, from which
                // ExecutorHub.frameType derives the type string.
                f = (File) ExecutorHub.frameTable[r][2];
                // A fresh two-slot array is created per row; reusing one array would make every
                // entry in list point to the same pair.
                o = new Object[2];
                o[0] = f;
                ftype = ExecutorHub.frameType((String) ExecutorHub.frameTable[r][1]);

                // The chain compares with equals, so a row lands in at most one list. The list
                // each FRAME_TYPES index feeds is fixed here, and each list is later copied to its
                // own ExecutorHub array.
                if (ftype.equals(TalbeVik.FRAME_TYPES[0]))
                {
                    lights.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[0];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[11]))
                {
                    flat_darks.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[11];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[12]))
                {
                    masterDarkFlats.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[12];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[1]))
                {
                    flats.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[1];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[2]))
                {
                    darks.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[2];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[3]))
                {
                    biases.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[3];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[4]))
                {
                    others.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[4];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[6]))
                {
                    badPixelMaps.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[6];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[7]))
                {
                    masterFlats.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[7];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[8]))
                {
                    masterDarks.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[8];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[9]))
                {
                    masterBiases.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[9];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[10]))
                {
                    analyses.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[10];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[13]))
                {
                    rejectionMaps.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[13];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[14]))
                {
                    aligned.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[14];
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[15]))
                {
                    integrations.add(f);
                    o[1] = TalbeVik.FRAME_TYPES[15];
                }

                // The pair is added for every row, whether or not a branch matched, so
                // frameEntries always has one column per table row.
                list.add(o);
                o = null;
                f = null;
                // Classification spans 50 to 75. With 200 rows, after row index 99 the value is
                // (100 / 200) * 25 + 50 = 62.5, which the int cast truncates to 62.
                setProgress(Math.min((int) ((((r + 1.0f) / row_count) * 25.0f) + 50.0f), 100));
            }

            o = null;

            // A checkpoint after classification but before any ExecutorHub file array is
            // overwritten, so a cancel here keeps the old arrays and counts.
            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }

            // Each list becomes an exact-size File array plus a count equal to its length. An
            // empty list sets the array to null and the count to 0, so readers of these fields see
            // null, not an empty array, when a type has no files.
            if (lights.size() > 0)
            {
                int s = lights.size();
                ExecutorHub.lightFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.lightFiles[i] = lights.get(i);
                }
                s = 0;
                // The count is taken from the array just built, so the two fields always agree
                // after this step.
                ExecutorHub.lightCount = ExecutorHub.lightFiles.length;
            }
            else
            {
                ExecutorHub.lightFiles = null;
                ExecutorHub.lightCount = 0;
            }
            lights = null;
            if (flats.size() > 0)
            {
                int s = flats.size();
                ExecutorHub.flatFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.flatFiles[i] = flats.get(i);
                }
                s = 0;
                ExecutorHub.flatCount = ExecutorHub.flatFiles.length;
            }
            else
            {
                ExecutorHub.flatFiles = null;
                ExecutorHub.flatCount = 0;
            }
            flats = null;
            // Between groups of arrays, progress moves one step at a time from 76 to 79.
            setProgress(Math.min(76, 100));
            if (darks.size() > 0)
            {
                int s = darks.size();
                ExecutorHub.darkFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.darkFiles[i] = darks.get(i);
                }
                s = 0;
                ExecutorHub.darkCount = ExecutorHub.darkFiles.length;
            }
            else
            {
                ExecutorHub.darkFiles = null;
                ExecutorHub.darkCount = 0;
            }
            darks = null;
            if (flat_darks.size() > 0)
            {
                int s = flat_darks.size();
                ExecutorHub.flatDarkFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.flatDarkFiles[i] = flat_darks.get(i);
                }
                s = 0;
                ExecutorHub.flatDarkCount = ExecutorHub.flatDarkFiles.length;
            }
            else
            {
                ExecutorHub.flatDarkFiles = null;
                ExecutorHub.flatDarkCount = 0;
            }
            flat_darks = null;
            if (biases.size() > 0)
            {
                int s = biases.size();
                ExecutorHub.biasFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.biasFiles[i] = biases.get(i);
                }
                s = 0;
                ExecutorHub.biasCount = ExecutorHub.biasFiles.length;
            }
            else
            {
                ExecutorHub.biasFiles = null;
                ExecutorHub.biasCount = 0;
            }
            biases = null;
            setProgress(Math.min(77, 100));

            // A checkpoint in the middle of the array updates; a cancel here leaves the arrays
            // already assigned above with their new values and the rest with their old ones.
            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }

            if (others.size() > 0)
            {
                int s = others.size();
                ExecutorHub.otherFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.otherFiles[i] = others.get(i);
                }
                s = 0;
                ExecutorHub.otherCount = ExecutorHub.otherFiles.length;
            }
            else
            {
                ExecutorHub.otherFiles = null;
                ExecutorHub.otherCount = 0;
            }
            others = null;
            if (rejectionMaps.size() > 0)
            {
                int s = rejectionMaps.size();
                ExecutorHub.rejectionMapFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.rejectionMapFiles[i] = rejectionMaps.get(i);
                }
                s = 0;
                ExecutorHub.rejectionMapCount = ExecutorHub.rejectionMapFiles.length;
            }
            else
            {
                ExecutorHub.rejectionMapFiles = null;
                ExecutorHub.rejectionMapCount = 0;
            }
            rejectionMaps = null;
            if (aligned.size() > 0)
            {
                int s = aligned.size();
                ExecutorHub.alignedFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.alignedFiles[i] = aligned.get(i);
                }
                s = 0;
                ExecutorHub.alignedCount = ExecutorHub.alignedFiles.length;
            }
            else
            {
                ExecutorHub.alignedFiles = null;
                ExecutorHub.alignedCount = 0;
            }
            aligned = null;
            if (integrations.size() > 0)
            {
                int s = integrations.size();
                ExecutorHub.integrationFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.integrationFiles[i] = integrations.get(i);
                }
                s = 0;
                ExecutorHub.integrationCount = ExecutorHub.integrationFiles.length;
            }
            else
            {
                ExecutorHub.integrationFiles = null;
                ExecutorHub.integrationCount = 0;
            }
            integrations = null;
            if (badPixelMaps.size() > 0)
            {
                int s = badPixelMaps.size();
                ExecutorHub.badPixelMapFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.badPixelMapFiles[i] = badPixelMaps.get(i);
                }
                s = 0;
                ExecutorHub.badPixelMapCount = ExecutorHub.badPixelMapFiles.length;
            }
            else
            {
                ExecutorHub.badPixelMapFiles = null;
                ExecutorHub.badPixelMapCount = 0;
            }
            badPixelMaps = null;
            setProgress(Math.min(78, 100));
            if (masterFlats.size() > 0)
            {
                int s = masterFlats.size();
                ExecutorHub.masterFlatFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.masterFlatFiles[i] = masterFlats.get(i);
                }
                s = 0;
                ExecutorHub.masterFlatCount = ExecutorHub.masterFlatFiles.length;
            }
            else
            {
                ExecutorHub.masterFlatFiles = null;
                ExecutorHub.masterFlatCount = 0;
            }
            masterFlats = null;
            if (masterDarks.size() > 0)
            {
                int s = masterDarks.size();
                ExecutorHub.masterDarkFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.masterDarkFiles[i] = masterDarks.get(i);
                }
                s = 0;
                ExecutorHub.masterDarkCount = ExecutorHub.masterDarkFiles.length;
            }
            else
            {
                ExecutorHub.masterDarkFiles = null;
                ExecutorHub.masterDarkCount = 0;
            }
            masterDarks = null;
            if (masterDarkFlats.size() > 0)
            {
                int s = masterDarkFlats.size();
                ExecutorHub.masterDarkFlatFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.masterDarkFlatFiles[i] = masterDarkFlats.get(i);
                }
                s = 0;
                ExecutorHub.masterDarkFlatCount = ExecutorHub.masterDarkFlatFiles.length;
            }
            else
            {
                ExecutorHub.masterDarkFlatFiles = null;
                ExecutorHub.masterDarkFlatCount = 0;
            }
            masterDarkFlats = null;

            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }

            setProgress(Math.min(79, 100));

            if (masterBiases.size() > 0)
            {
                int s = masterBiases.size();
                ExecutorHub.masterBiasFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.masterBiasFiles[i] = masterBiases.get(i);
                }
                s = 0;
                ExecutorHub.masterBiasCount = ExecutorHub.masterBiasFiles.length;
            }
            else
            {
                ExecutorHub.masterBiasFiles = null;
                ExecutorHub.masterBiasCount = 0;
            }
            masterBiases = null;
            if (analyses.size() > 0)
            {
                int s = analyses.size();
                ExecutorHub.analysisFiles = new File[s];
                for (int i = 0; i < s; i++)
                {
                    ExecutorHub.analysisFiles[i] = analyses.get(i);
                }
                s = 0;
                ExecutorHub.analysisCount = ExecutorHub.analysisFiles.length;
            }
            else
            {
                ExecutorHub.analysisFiles = null;
                ExecutorHub.analysisCount = 0;
            }
            analyses = null;
            // frameEntries is laid out by column: frameEntries[0][i] is the File and
            // frameEntries[1][i] the type of table row i, in sorted order. An empty table makes it
            // null.
            if (list.size() > 0)
            {
                int s = list.size();
                // The array is allocated as two rows of s columns, not s rows of two, matching the
                // pairs collected above.
                ExecutorHub.frameEntries = new Object[2][s];
                for (int i = 0; i < s; i++)
                {
                    Object[] data = (Object[]) list.get(i);
                    ExecutorHub.frameEntries[0][i] = data[0];
                    ExecutorHub.frameEntries[1][i] = data[1];
                    data = null;
                }
                s = 0;
            }
            else
            {
                ExecutorHub.frameEntries = null;
            }

            list = null;
        }
        else
        {
            // Without sorting, only the checkpoint runs; the file arrays, counts and frameEntries
            // from before are kept.
            if (t.worker.cancelRequested())
            {
                cancel(true);
            }

            if (isCancelled())
            {
                return null;
            }
        }

        // Progress reaches 80 on both paths before numbering begins.
        setProgress(Math.min(80, 100));

        if (t.worker.cancelRequested())
        {
            cancel(true);
        }

        if (isCancelled())
        {
            return null;
        }

        // Numbering rebuilds each recognised label from its type and a running counter, which also
        // drops any marks appended to it earlier; the marks are re-added in the steps below.
        if (ExecutorHub.frameTable != null)
        {
            t.worker
                    .sendToWorker("writeLineToConsoleString", 0, 0,
                            "CONSTRUCT FRAME DETAILS LIST: numbering frames...", null, 0, 0);

            ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: numbering frames...");

            // All fifteen counters start at 1, and each advances only on rows of its own type, so
            // numbers follow the current row order: the third row typed FRAME_TYPES[2] gets 3.
            int lightsIndex = 1;
            int analysisIndex = 1;
            int flatAnalysisIndex = 1;
            int calAlignIndex = 1;
            int calFlatIndex = 1;
            int calStackIndex = 1;
            int calBiasIndex = 1;
            int calDarkIndex = 1;
            int calBpIndex = 1;
            int resampleIndex = 1;
            int calMdIndex = 1;
            int calFrameIndex = 1;
            int preProcessIndex = 1;
            int masterIndex = 1;
            int mdIndex = 1;

            // Five formats are picked from the counts; every other type is numbered with plain
            // Integer.toString.
            NumberFormat lightFrameFormat;
            NumberFormat flatFrameFormat;
            NumberFormat darkFrameFormat;
            NumberFormat biasFrameFormat;
            NumberFormat flatDarkFrameFormat;

            // The format is chosen by the size of the count: a lightCount of 37 selects FORMAT_2,
            // 1500 selects FORMAT_4, and 10000 or more falls to FORMAT_5. A count of 0 selects
            // FORMAT_1.
            if (ExecutorHub.lightCount < 10)
            {
                lightFrameFormat = TalbeVik.FORMAT_1;
            }
            else
            if (ExecutorHub.lightCount >= 10 && ExecutorHub.lightCount < 100)
            {
                lightFrameFormat = TalbeVik.FORMAT_2;
            }
            else
            if (ExecutorHub.lightCount >= 100 && ExecutorHub.lightCount < 1000)
            {
                lightFrameFormat = TalbeVik.FORMAT_3;
            }
            else
            if (ExecutorHub.lightCount >= 1000 && ExecutorHub.lightCount < 10000)
            {
                lightFrameFormat = TalbeVik.FORMAT_4;
            }
            else
            {
                lightFrameFormat = TalbeVik.FORMAT_5;
            }

            // This format is chosen from biasCount, the number of rows typed FRAME_TYPES[3], and
            // is applied to those same rows below.
            if (ExecutorHub.biasCount < 10)
            {
                flatFrameFormat = TalbeVik.FORMAT_1;
            }
            else
            if (ExecutorHub.biasCount >= 10 && ExecutorHub.biasCount < 100)
            {
                flatFrameFormat = TalbeVik.FORMAT_2;
            }
            else
            if (ExecutorHub.biasCount >= 100 && ExecutorHub.biasCount < 1000)
            {
                flatFrameFormat = TalbeVik.FORMAT_3;
            }
            else
            if (ExecutorHub.biasCount >= 1000 && ExecutorHub.biasCount < 10000)
            {
                flatFrameFormat = TalbeVik.FORMAT_4;
            }
            else
            {
                flatFrameFormat = TalbeVik.FORMAT_5;
            }

            // Chosen from darkCount, the number of FRAME_TYPES[2] rows, and used for those rows.
            if (ExecutorHub.darkCount < 10)
            {
                darkFrameFormat = TalbeVik.FORMAT_1;
            }
            else
            if (ExecutorHub.darkCount >= 10 && ExecutorHub.darkCount < 100)
            {
                darkFrameFormat = TalbeVik.FORMAT_2;
            }
            else
            if (ExecutorHub.darkCount >= 100 && ExecutorHub.darkCount < 1000)
            {
                darkFrameFormat = TalbeVik.FORMAT_3;
            }
            else
            if (ExecutorHub.darkCount >= 1000 && ExecutorHub.darkCount < 10000)
            {
                darkFrameFormat = TalbeVik.FORMAT_4;
            }
            else
            {
                darkFrameFormat = TalbeVik.FORMAT_5;
            }

            // Chosen from flatCount, the number of FRAME_TYPES[1] rows, and applied to
            // FRAME_TYPES[1] rows in the loop below.
            if (ExecutorHub.flatCount < 10)
            {
                biasFrameFormat = TalbeVik.FORMAT_1;
            }
            else
            if (ExecutorHub.flatCount >= 10 && ExecutorHub.flatCount < 100)
            {
                biasFrameFormat = TalbeVik.FORMAT_2;
            }
            else
            if (ExecutorHub.flatCount >= 100 && ExecutorHub.flatCount < 1000)
            {
                biasFrameFormat = TalbeVik.FORMAT_3;
            }
            else
            if (ExecutorHub.flatCount >= 1000 && ExecutorHub.flatCount < 10000)
            {
                biasFrameFormat = TalbeVik.FORMAT_4;
            }
            else
            {
                biasFrameFormat = TalbeVik.FORMAT_5;
            }

            // Chosen from flatDarkCount, the number of FRAME_TYPES[11] rows, and applied to those
            // rows.
            if (ExecutorHub.flatDarkCount < 10)
            {
                flatDarkFrameFormat = TalbeVik.FORMAT_1;
            }
            else
            if (ExecutorHub.flatDarkCount >= 10 && ExecutorHub.flatDarkCount < 100)
            {
                flatDarkFrameFormat = TalbeVik.FORMAT_2;
            }
            else
            if (ExecutorHub.flatDarkCount >= 100 && ExecutorHub.flatDarkCount < 1000)
            {
                flatDarkFrameFormat = TalbeVik.FORMAT_3;
            }
            else
            if (ExecutorHub.flatDarkCount >= 1000 && ExecutorHub.flatDarkCount < 10000)
            {
                flatDarkFrameFormat = TalbeVik.FORMAT_4;
            }
            else
            {
                flatDarkFrameFormat = TalbeVik.FORMAT_5;
            }

            // Each row's label is rewritten from its derived type. A row whose type matches no
            // branch keeps its label, along with any old marks on it.
            for (int r = 0; r < ExecutorHub.frameTable.length; r++)
            {
                // The type is derived from the label as it stands now, before the rewrite below,
                // which may still carry marks from an earlier run.
                String ftype = ExecutorHub.frameType((String) ExecutorHub.frameTable[r][1]);
                if (ftype.equals(TalbeVik.FRAME_TYPES[0]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[0] + " " + lightFrameFormat.format(lightsIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[11]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[11] + " " + flatDarkFrameFormat
                                    .format(flatAnalysisIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[12]))
                {
                    // These labels join the type, a space, and a tag that itself starts with a
                    // space, so the fourth FRAME_TYPES[12] row reads FRAME_TYPES[12] followed by "
                    // MDF-4" with two spaces.
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[12] + " " + " MDF" + "-" + Integer
                                    .toString(calStackIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[1]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[1] + " " + biasFrameFormat.format(calBiasIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[2]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[2] + " " + darkFrameFormat.format(calDarkIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[3]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[3] + " " + flatFrameFormat.format(calFlatIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[4]))
                {
                    // Types without a chosen format get a bare number, for example " 12".
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[4] + " " + Integer.toString(calAlignIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[6]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[6] + " " + " BPM" + "-" + Integer
                                    .toString(masterIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[7]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[7] + " " + " MF" + "-" + Integer
                                    .toString(mdIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[8]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[8] + " " + " MD" + "-" + Integer
                                    .toString(preProcessIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[9]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[9] + " " + " MB" + "-" + Integer
                                    .toString(calFrameIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[10]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[10] + " " + Integer.toString(analysisIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[13]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[13] + " " + Integer.toString(calMdIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[14]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[14] + " " + Integer.toString(calBpIndex++);
                }
                else
                if (ftype.equals(TalbeVik.FRAME_TYPES[15]))
                {
                    ExecutorHub.frameTable[r][1] =
                            TalbeVik.FRAME_TYPES[15] + " " + Integer.toString(resampleIndex++);
                }
            }

            // The format references are cleared; the shared TalbeVik formats they point to are
            // left untouched.
            lightFrameFormat = null;
            flatFrameFormat = null;
            darkFrameFormat = null;
            biasFrameFormat = null;
            flatDarkFrameFormat = null;

            // The mark steps that follow fill the range from 85 to 96.
            setProgress(Math.min(85, 100));

            // Each of the five sources is read only when its ExecutorHub field is set. A null
            // field leaves the local null, and the mark step that uses it is skipped.
            Object[][] lightRecords = null;
            if (ExecutorHub.frameRecords != null)
            {
                lightRecords = FrameTableReader.read(ExecutorHub.frameRecords);
            }

            Object[] temp3 = null;
            if (ExecutorHub.analysis != null)
            {
                temp3 = FrameTableReader.read(ExecutorHub.analysis);
            }

            Object[][] temp0 = (Object[][]) null;
            if (ExecutorHub.starData != null)
            {
                temp0 = FrameTableReader.read(ExecutorHub.starData);
            }

            Object[][][] temp2 = (Object[][][]) null;
            if (ExecutorHub.details != null)
            {
                temp2 = FrameTableReader.read(ExecutorHub.details);
            }

            Object[][] temp4 = null;
            if (ExecutorHub.fileInfo != null)
            {
                temp4 = FrameTableReader.read(ExecutorHub.fileInfo);
            }

            // A checkpoint after the reads and before any label gets a mark.
            if (isCancelled())
            {
                return null;
            }

            // Every mark step below appends to labels that numbering has just rebuilt, so each
            // mark appears once per pass.
            if (ExecutorHub.frameTable != null)
            {
                // File info marks: for each row, the first entry whose File path string equals the
                // row's path supplies two string arrays. Each array is joined with a leading space
                // per element, so {"A", "B"} becomes " A B".
                if (temp4 != null)
                {
	                String jd = "";
	                String time = "";
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    jd = "";
	                    time = "";
	                    String path = ((File) ExecutorHub.frameTable[r][2]).toString();
	                    // This is a linear scan of temp4 for every row, so the cost grows with the
	                    // number of rows times the number of entries.
	                    for (int f = 0; f < temp4.length; f++)
	                    {
	                        // The match compares path strings from File.toString, unlike the
	                        // identity tests used for the STAR, REG and NORM marks below.
	                        if (path.equals(((File) temp4[f][0]).toString()))
	                        {

	                            // A null slot 1 leaves jd empty; slot 2 is handled separately, so
	                            // either part can be missing.
	                            if (temp4[f][1] != null)
	                            {
	                                String[] mjd = (String[]) temp4[f][1];
	                                for (int l = 0; l < mjd.length; l++)
	                                {
	                                    if (l == 0)
	                                    {
	                                        jd = " "+mjd[0];
	                                    }
	                                    else
	                                    {
	                                        jd += " "+mjd[l];
	                                    }
	                                }
	                                mjd = null;
	                            }

	                            // Slot 2 is joined the same way into time; {"T"} becomes " T".
	                            if (temp4[f][2] != null)
	                            {
	                                String[] time1 = (String[]) temp4[f][2];
	                                for (int l = 0; l < time1.length; l++)
	                                {
	                                    if (l == 0)
	                                    {
	                                        time = " "+time1[0];
	                                    }
	                                    else
	                                    {
	                                        time += " "+time1[l];
	                                    }
	                                }
	                                time1 = null;
	                            }

	                            path = null;
	                            path = null;
	                            // Only the first entry with a matching path is used.
	                            break;
	                        }
	                    }

	                    // The append happens even when nothing matched; jd and time are then empty
	                    // and the label is unchanged.
	                    ExecutorHub.frameTable[r][1] =
	                            ((String) ExecutorHub.frameTable[r][1]) + jd + time;
	                }

	                time = null;
	                jd = null;
                }

                setProgress(Math.min(87, 100));
                // Frame record marks apply only to rows whose label starts with FRAME_TYPES[0].
                // The first record with the same path names up to four other files, in slots 1, 3,
                // 5 and 7. For each one, the table row of the expected type with that path is
                // found, and its label, with the type text removed, becomes a suffix.
                if (lightRecords != null)
                {
	                String fmjd = "";
	                String fjd = "";
	                String jd = "";
	                String time = "";
	                // flag and the four suffix strings are reset for every row, so a suffix found
	                // for one row never carries over to the next.
	                int flag = 0;
	                boolean isNormalized = false;
	               for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    fjd = "";
	                    fmjd = "";
	                    jd = "";
	                    time = "";
	                    flag = 0;
	                    isNormalized = false;

	                    // startsWith works here because numbering has just rebuilt the labels to
	                    // begin with their type.
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        String path = ((File) ExecutorHub.frameTable[r][2]).toString();
	                        // Records are matched by path string against slot 0.
	                        for (int f = 0; f < lightRecords.length; f++)
	                        {
	                            if (!path.equals(((File) lightRecords[f][0]).toString()))
	                            {
	                                continue;
	                            }

	                            // flag records that a record matched even if none of the files it
	                            // names is found in the table; the ' CA' tail is added in that
	                            // case too.
	                            flag = 1;

	                            if (lightRecords[f][1] != null)
	                            {
	                                // Numbering ran first, so the referenced row's label already
	                                // carries its number. Removing FRAME_TYPES[9] leaves text such
	                                // as "  MB-2", and fjd becomes a space followed by that text.
	                                String processedPath = ((File) lightRecords[f][1]).toString();
	                                for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                {
	                                    if (((String) ExecutorHub.frameTable[l][1])
	                                            .startsWith(TalbeVik.FRAME_TYPES[9]))
	                                    {
	                                        if (processedPath
	                                                .equals(((File) ExecutorHub.frameTable[l][2])
	                                                        .toString()))
	                                        {
	                                            // replaceAll treats FRAME_TYPES[9] as a regular
	                                            // expression and removes every match in the label,
	                                            // not only the leading one.
	                                            fjd =
	                                                    " "+((String) ExecutorHub.frameTable[l][1])
	                                                            .replaceAll(TalbeVik.FRAME_TYPES[9], "");
	                                            processedPath = null;
	                                            break;
	                                        }
	                                    }
	                                }
	                                processedPath = null;
	                            }

	                            if (lightRecords[f][3] != null)
	                            {
	                                String processedPath = ((File) lightRecords[f][3]).toString();
	                                // Slot 9 must hold a Boolean whenever slot 3 is set; unboxing
	                                // a null there throws. When true, "_SCALE" follows the
	                                // referenced label text.
	                                isNormalized = (boolean) lightRecords[f][9];
	                                for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                {
	                                    // FRAME_TYPES[8] rows whose label also contains
	                                    // FRAME_TYPES[12] are skipped, so only a matching row
	                                    // without it can supply this suffix.
	                                    if (((String) ExecutorHub.frameTable[l][1])
	                                            .startsWith(TalbeVik.FRAME_TYPES[8])
	                                            && !((String) ExecutorHub.frameTable[l][1])
	                                            .contains(TalbeVik.FRAME_TYPES[12]))
	                                    {
	                                        if (processedPath
	                                                .equals(((File) ExecutorHub.frameTable[l][2])
	                                                        .toString()))
	                                        {
	                                            jd =
	                                                    " "+((String) ExecutorHub.frameTable[l][1])
	                                                            .replaceAll(TalbeVik.FRAME_TYPES[8], "");
	                                            if (isNormalized)
	                                            {
	                                                jd+="_SCALE";
	                                            }
	                                            processedPath = null;
	                                            break;
	                                        }
	                                    }
	                                }
	                                processedPath = null;
	                            }

	                            // Slot 5 is looked up among FRAME_TYPES[7] rows, and the result
	                            // goes into time.
	                            if (lightRecords[f][5] != null)
	                            {
	                                String processedPath = ((File) lightRecords[f][5]).toString();
	                                for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                {
	                                    if (((String) ExecutorHub.frameTable[l][1])
	                                            .startsWith(TalbeVik.FRAME_TYPES[7]))
	                                    {
	                                        if (processedPath
	                                                .equals(((File) ExecutorHub.frameTable[l][2])
	                                                        .toString()))
	                                        {
	                                            time =
	                                                    " "+((String) ExecutorHub.frameTable[l][1])
	                                                            .replaceAll(TalbeVik.FRAME_TYPES[7], "");
	                                            processedPath = null;
	                                            break;
	                                        }
	                                    }
	                                }
	                                processedPath = null;
	                            }

	                            // Slot 7 is looked up among FRAME_TYPES[6] rows, and the result
	                            // goes into fmjd.
	                            if (lightRecords[f][7] != null)
	                            {
	                                String processedPath = ((File) lightRecords[f][7]).toString();
	                                for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                {
	                                    if (((String) ExecutorHub.frameTable[l][1])
	                                            .startsWith(TalbeVik.FRAME_TYPES[6]))
	                                    {
	                                        if (processedPath
	                                                .equals(((File) ExecutorHub.frameTable[l][2])
	                                                        .toString()))
	                                        {
	                                            fmjd = " "+((String) ExecutorHub.frameTable[l][1])
	                                                    .replaceAll(TalbeVik.FRAME_TYPES[6], "");
	                                            processedPath = null;
	                                            break;
	                                        }
	                                    }
	                                }
	                                processedPath = null;
	                            }

			                    path = null;

	                            // Only the first matching record is used for the row.
	                            break;
	                        }
	                    }

	                    // The suffix order is fixed: slot 1, slot 3 with its optional "_SCALE",
	                    // slot 5, slot 7, then a space and " CA". A record naming only slot 5 adds
	                    // its text followed by "  CA".
	                    if (flag == 1)
	                    {
	                    	ExecutorHub.frameTable[r][1] =
	                              ((String) ExecutorHub.frameTable[r][1])+fjd+jd+time+fmjd+" "+" CA";
	                    }

	                    jd = null;
	                    time = null;
	                    fmjd = null;
	                    fjd = null;
	                }
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(90, 100));
                // STAR mark: a FRAME_TYPES[0] row gets ' STAR' when its File is the very object
                // held in slot 7 of a star data entry. The test uses == rather than File.equals,
                // so an equal path held in a different File object does not match.
                if (temp0 != null)
                {
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile = (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < temp0.length; f++)
	                        {
	                            // The identity test works only because the table rows and the star
	                            // data share File objects; the row rebuild during sorting copied
	                            // references, so sorting keeps it working.
	                            if (processedFile == (File) temp0[f][7])
	                            {
	                            	ExecutorHub.frameTable[r][1] =
	                                      ((String) ExecutorHub.frameTable[r][1])+" STAR";
	                                break;
	                            }
	                        }
	                        processedFile = null;
	                    }
	                }
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(92, 100));
                // REG mark: the same identity test against slot 3 of the first sub-row of each
                // details entry.
                if (temp2 != null)
                {
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile = (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < temp2.length; f++)
	                        {
	                            // temp2 is three-dimensional; only the [f][0] sub-row of each
	                            // entry is consulted.
	                            if (processedFile == (File) temp2[f][0][3])
	                            {
	                            	ExecutorHub.frameTable[r][1] =
	                                      ((String) ExecutorHub.frameTable[r][1])+" REG";
	                                break;
	                            }
	                        }

	                        processedFile = null;
	                    }
	                }
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(93, 100));
                // NORM mark: temp3[0] holds the normalization entries, and slot 1 of each is
                // compared by identity. The three marks set here are what the sort keys test with
                // contains on the next run.
                if (temp3 != null && temp3[0] != null)
                {
	                // A null temp3[0] skips this step even when temp3 itself is present.
	                Object[][] normData = (Object[][]) temp3[0];
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile = (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < normData.length; f++)
	                        {
	                            if (processedFile == (File) normData[f][1])
	                            {
	                            	ExecutorHub.frameTable[r][1] =
	                                      ((String) ExecutorHub.frameTable[r][1])+" NORM";
	                                break;
	                            }
	                        }

	                        processedFile = null;
	                    }
	                }
	                normData = null;
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(94, 100));
                // Failure mark: for rows with star data, column 6 is compared with "star analysis
                // failed". The contains check adds ' FAILED' at most once, even if the
                // registration or normalization status below also failed.
                if (temp0 != null)
                {
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile = (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < temp0.length; f++)
	                        {
	                            if (processedFile == (File) temp0[f][7])
	                            {
	                                // Column 6 must hold a String for such rows; a null there
	                                // throws on equals.
	                                String val = (String) ExecutorHub.frameTable[r][6];
	                                String cur = (String) ExecutorHub.frameTable[r][1];
	                                if (val.equals("star analysis failed"))
	                                {
	                                    if (!cur.contains(" FAILED"))
	                                    {
	                                    	ExecutorHub.frameTable[r][1] =
	                                                ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                    }
	                                }
	                                val = null;
	                                cur = null;
	                                break;
	                            }
	                        }
	                        processedFile = null;
	                    }
	                }
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(95, 100));
                // The same failure test on column 11, against "registration failed", for rows
                // present in the details data.
                if (temp2 != null)
                {
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile = (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < temp2.length; f++)
	                        {
	                            if (processedFile == (File) temp2[f][0][3])
	                            {
	                                // Column 11 must hold a String for rows present in the details
	                                // data.
	                                String val = (String) ExecutorHub.frameTable[r][11];
	                                String cur = (String) ExecutorHub.frameTable[r][1];

	                                if (val.equals("registration failed"))
	                                {
	                                    if (!cur.contains(" FAILED"))
	                                    {
	                                    	ExecutorHub.frameTable[r][1] =
	                                                ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                    }
	                                }
	                                val = null;
	                                cur = null;
	                                break;
	                            }
	                        }
	                        processedFile = null;
	                    }
	                }
                }

                if (isCancelled())
                {
                    return null;
                }

                setProgress(Math.min(96, 100));
                // The same failure test on column 7, against "normalization failed", for rows
                // present in the normalization entries.
                if (temp3 != null && temp3[0] != null)
                {
	                Object[][] normData = (Object[][]) temp3[0];
	                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                {
	                    if (((String) ExecutorHub.frameTable[r][1])
	                            .startsWith(TalbeVik.FRAME_TYPES[0]))
	                    {
	                        File processedFile =
	                                (File) ExecutorHub.frameTable[r][2];
	                        for (int f = 0; f < normData.length; f++)
	                        {
	                            if (processedFile == (File) normData[f][1])
	                            {
	                                // Column 7 must hold a String for rows present in the
	                                // normalization entries.
	                                String val = (String) ExecutorHub.frameTable[r][7];
	                                String cur = (String) ExecutorHub.frameTable[r][1];

	                                if (val.equals("normalization failed"))
	                                {
	                                    if (!cur.contains(" FAILED"))
	                                    {
	                                    	ExecutorHub.frameTable[r][1] =
	                                                ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                    }
	                                }

	                                val = null;
	                                cur = null;
	                                break;
	                            }
	                        }

	                        processedFile = null;
	                    }
	                }
	                normData = null;
                }

                // Locals are cleared both inside and after this block; the outer set also covers a
                // table that became null.
                temp0 = null;
                temp4 = null;
                lightRecords = null;
                temp3 = null;
                temp2 = null;

                if (isCancelled())
                {
                    return null;
                }
            }
            temp0 = null;
            lightRecords = null;
            temp4 = null;
            temp3 = null;
            temp2 = null;
        }

        // Progress jumps to 98 whether or not the numbering and mark block ran.
        setProgress(Math.min(98, 100));
        // The second pass runs only when file info exists. It sorts the marked table again with
        // two comparators, then repeats numbering and every mark step so the numbers and suffixes
        // follow the new order.
        if (ExecutorHub.fileInfo != null)
        {
            if (ExecutorHub.frameTable != null)
            {
                // stable sorts: the second comparator decides the final order, the first breaks ties
                Arrays.sort(ExecutorHub.frameTable,new FrameTableSecondaryComparator(this));
                Arrays.sort(ExecutorHub.frameTable,new FrameTablePrimaryComparator(this));

                // The counters restart at 1 for the new order. The formats come from the same
                // counts as before, since no file array changed in between.
                int lightsIndex = 1;
                int analysisIndex = 1;
                int flatAnalysisIndex = 1;
                int calAlignIndex = 1;
                int calFlatIndex = 1;
                int calStackIndex = 1;
                int calBiasIndex = 1;
                int calDarkIndex = 1;
                int calBpIndex = 1;
                int resampleIndex = 1;
                int calMdIndex = 1;
                int calFrameIndex = 1;
                int preProcessIndex = 1;
                int masterIndex = 1;
                int mdIndex = 1;

                NumberFormat lightFrameFormat;
                NumberFormat flatFrameFormat;
                NumberFormat darkFrameFormat;
                NumberFormat biasFrameFormat;
                NumberFormat flatDarkFrameFormat;

                // The same size thresholds as in the first pass: a count of 250 selects FORMAT_3.
                if (ExecutorHub.lightCount < 10)
                {
                    lightFrameFormat = TalbeVik.FORMAT_1;
                }
                else
                if (ExecutorHub.lightCount >= 10 && ExecutorHub.lightCount < 100)
                {
                    lightFrameFormat = TalbeVik.FORMAT_2;
                }
                else
                if (ExecutorHub.lightCount >= 100 && ExecutorHub.lightCount < 1000)
                {
                    lightFrameFormat = TalbeVik.FORMAT_3;
                }
                else
                if (ExecutorHub.lightCount >= 1000 && ExecutorHub.lightCount < 10000)
                {
                    lightFrameFormat = TalbeVik.FORMAT_4;
                }
                else
                {
                    lightFrameFormat = TalbeVik.FORMAT_5;
                }

                if (ExecutorHub.biasCount < 10)
                {
                    flatFrameFormat = TalbeVik.FORMAT_1;
                }
                else
                if (ExecutorHub.biasCount >= 10 && ExecutorHub.biasCount < 100)
                {
                    flatFrameFormat = TalbeVik.FORMAT_2;
                }
                else
                if (ExecutorHub.biasCount >= 100 && ExecutorHub.biasCount < 1000)
                {
                    flatFrameFormat = TalbeVik.FORMAT_3;
                }
                else
                if (ExecutorHub.biasCount >= 1000 && ExecutorHub.biasCount < 10000)
                {
                    flatFrameFormat = TalbeVik.FORMAT_4;
                }
                else
                {
                    flatFrameFormat = TalbeVik.FORMAT_5;
                }

                if (ExecutorHub.darkCount < 10)
                {
                    darkFrameFormat = TalbeVik.FORMAT_1;
                }
                else
                if (ExecutorHub.darkCount >= 10 && ExecutorHub.darkCount < 100)
                {
                    darkFrameFormat = TalbeVik.FORMAT_2;
                }
                else
                if (ExecutorHub.darkCount >= 100 && ExecutorHub.darkCount < 1000)
                {
                    darkFrameFormat = TalbeVik.FORMAT_3;
                }
                else
                if (ExecutorHub.darkCount >= 1000 && ExecutorHub.darkCount < 10000)
                {
                    darkFrameFormat = TalbeVik.FORMAT_4;
                }
                else
                {
                    darkFrameFormat = TalbeVik.FORMAT_5;
                }

                if (ExecutorHub.flatCount < 10)
                {
                    biasFrameFormat = TalbeVik.FORMAT_1;
                }
                else
                if (ExecutorHub.flatCount >= 10 && ExecutorHub.flatCount < 100)
                {
                    biasFrameFormat = TalbeVik.FORMAT_2;
                }
                else
                if (ExecutorHub.flatCount >= 100 && ExecutorHub.flatCount < 1000)
                {
                    biasFrameFormat = TalbeVik.FORMAT_3;
                }
                else
                if (ExecutorHub.flatCount >= 1000 && ExecutorHub.flatCount < 10000)
                {
                    biasFrameFormat = TalbeVik.FORMAT_4;
                }
                else
                {
                    biasFrameFormat = TalbeVik.FORMAT_5;
                }

                if (ExecutorHub.flatDarkCount < 10)
                {
                    flatDarkFrameFormat = TalbeVik.FORMAT_1;
                }
                else
                if (ExecutorHub.flatDarkCount >= 10 && ExecutorHub.flatDarkCount < 100)
                {
                    flatDarkFrameFormat = TalbeVik.FORMAT_2;
                }
                else
                if (ExecutorHub.flatDarkCount >= 100 && ExecutorHub.flatDarkCount < 1000)
                {
                    flatDarkFrameFormat = TalbeVik.FORMAT_3;
                }
                else
                if (ExecutorHub.flatDarkCount >= 1000 && ExecutorHub.flatDarkCount < 10000)
                {
                    flatDarkFrameFormat = TalbeVik.FORMAT_4;
                }
                else
                {
                    flatDarkFrameFormat = TalbeVik.FORMAT_5;
                }

                // Rewriting the labels here discards the marks added in the first pass, so they
                // are not doubled when the steps below add them again.
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    String ftype = ExecutorHub.frameType((String) ExecutorHub.frameTable[r][1]);
                    if (ftype.equals(TalbeVik.FRAME_TYPES[0]))
                    {
                        // Because the comparators above have reordered the rows, the row typed
                        // FRAME_TYPES[0] that was numbered 5 in the first pass may now get a
                        // different number.
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[0] + " " + lightFrameFormat.format(lightsIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[11]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[11] + " " + flatDarkFrameFormat
                                        .format(flatAnalysisIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[12]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[12] + " " + " MDF" + "-" + Integer
                                        .toString(calStackIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[1]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[1] + " " + biasFrameFormat.format(calBiasIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[2]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[2] + " " + darkFrameFormat.format(calDarkIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[3]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[3] + " " + flatFrameFormat.format(calFlatIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[4]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[4] + " " + Integer.toString(calAlignIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[6]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[6] + " " + " BPM" + "-" + Integer
                                        .toString(masterIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[7]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[7] + " " + " MF" + "-" + Integer
                                        .toString(mdIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[8]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[8] + " " + " MD" + "-" + Integer
                                        .toString(preProcessIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[9]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[9] + " " + " MB" + "-" + Integer
                                        .toString(calFrameIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[10]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[10] + " " + Integer.toString(analysisIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[13]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[13] + " " + Integer.toString(calMdIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[14]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[14] + " " + Integer.toString(calBpIndex++);
                    }
                    else
                    if (ftype.equals(TalbeVik.FRAME_TYPES[15]))
                    {
                        ExecutorHub.frameTable[r][1] =
                                TalbeVik.FRAME_TYPES[15] + " " + Integer.toString(resampleIndex++);
                    }
                }

                lightFrameFormat = null;
                flatFrameFormat = null;
                darkFrameFormat = null;
                biasFrameFormat = null;
                flatDarkFrameFormat = null;

                // The status line is written only in this pass; the first pass adds marks without
                // announcing them.
                t.worker
                        .sendToWorker("writeLineToConsoleString", 0, 0,
                                "CONSTRUCT FRAME DETAILS LIST: adding frame marks...", null, 0, 0);

                ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: adding frame marks...");

                // Progress steps back to 85 and climbs again through the repeated mark steps.
                setProgress(Math.min(85, 100));

                // The sources are read again rather than reused, because the first pass cleared
                // its locals.
                Object[][] lightRecords = null;
                if (ExecutorHub.frameRecords != null)
                {
                    lightRecords = FrameTableReader.read(ExecutorHub.frameRecords);
                }

                Object[] temp3 = null;
                if (ExecutorHub.analysis != null)
                {
                    temp3 = FrameTableReader.read(ExecutorHub.analysis);
                }

                Object[][] temp0 = null;
                if (ExecutorHub.starData != null)
                {
                    temp0 = FrameTableReader.read(ExecutorHub.starData);
                }

                Object[][][] temp2 = (Object[][][]) null;
                if (ExecutorHub.details != null)
                {
                    temp2 = FrameTableReader.read(ExecutorHub.details);
                }

                Object[][] temp4 = null;
                if (ExecutorHub.fileInfo != null)
                {
                    temp4 = FrameTableReader.read(ExecutorHub.fileInfo);
                }

                // A checkpoint before the repeated marks; a cancel here leaves the labels
                // renumbered but without marks.
                if (isCancelled())
                {
                    return null;
                }

                if (ExecutorHub.frameTable != null)
                {
                    // File info marks are re-added exactly as in the first pass, by path string
                    // and first matching entry.
                    if (temp4 != null)
                    {
	                    String jd = "";
	                    String time = "";
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        jd = "";
	                        time = "";
	                        String path =
	                                ((File) ExecutorHub.frameTable[r][2])
	                                        .toString();
	                        for (int f = 0; f < temp4.length; f++)
	                        {
	                            if (path.equals(((File) temp4[f][0]).toString()))
	                            {

	                                if (temp4[f][1] != null)
	                                {
	                                    String[] mjd =
	                                            (String[]) temp4[f][1];
	                                    for (int l = 0; l < mjd.length; l++)
	                                    {
	                                        if (l == 0)
	                                        {
	                                            jd = " "+ mjd[0];
	                                        }
	                                        else
	                                        {
	                                            jd += " "+mjd[l];
	                                        }
	                                    }
	                                    mjd = null;
	                                }

	                                if (temp4[f][2] != null)
	                                {
	                                    String[] time1 =
	                                            (String[]) temp4[f][2];
	                                    for (int l = 0; l < time1.length; l++)
	                                    {
	                                        if (l == 0)
	                                        {
	                                            time = " "+ time1[0];
	                                        }
	                                        else
	                                        {
	                                            time += " "+time1[l];
	                                        }
	                                    }
	                                    time1 = null;
	                                }

	                                path = null;
	                                path = null;
	                                break;
	                            }
	                        }

	                        ExecutorHub.frameTable[r][1] =
	                                ((String) ExecutorHub.frameTable[r][1]) + jd + time;
	                    }

	                    time = null;
	                    jd = null;
                    }

                    setProgress(Math.min(87, 100));
                    // Frame record marks as in the first pass, with suffixes taken from the
                    // renumbered master labels. Here the ' CA' tail is written inside the
                    // FRAME_TYPES[0] branch, which gives the same result because flag is only set
                    // there.
                    if (lightRecords != null)
                    {
	                    String fmjd = "";
	                    String fjd = "";
	                    String jd = "";
	                    String time = "";
	                    int flag = 0;
	                    boolean isNormalized;

	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        fjd = "";
	                        fmjd = "";
	                        jd = "";
	                        time = "";
	                        flag = 0;
	                        isNormalized = false;

	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            String path = ((File) ExecutorHub.frameTable[r][2]).toString();
	                            for (int f = 0; f < lightRecords.length; f++)
	                            {
	                                if (!path.equals(((File) lightRecords[f][0]).toString()))
	                                {
	                                    continue;
	                                }

	                                flag = 1;

	                                if (lightRecords[f][1] != null)
	                                {
	                                    String processedPath = ((File) lightRecords[f][1]).toString();
	                                    for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                    {
	                                        if (((String) ExecutorHub.frameTable[l][1])
	                                                .startsWith(TalbeVik.FRAME_TYPES[9]))
	                                        {
	                                            if (processedPath
	                                                    .equals(((File) ExecutorHub.frameTable[l][2])
	                                                            .toString()))
	                                            {
	                                                fjd =
	                                                        " "+((String) ExecutorHub.frameTable[l][1])
	                                                                .replaceAll(TalbeVik.FRAME_TYPES[9], "");
	                                                processedPath = null;
	                                                break;
	                                            }
	                                        }
	                                    }
	                                    processedPath = null;
	                                }

	                                if (lightRecords[f][3] != null)
	                                {
	                                    String processedPath =
	                                            ((File) lightRecords[f][3]).toString();
	                                    isNormalized = (boolean) lightRecords[f][9];
	                                    for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                    {
	                                        if (((String) ExecutorHub.frameTable[l][1])
	                                                .startsWith(TalbeVik.FRAME_TYPES[8])
	                                                && !((String) ExecutorHub.frameTable[l][1])
	                                                .contains(TalbeVik.FRAME_TYPES[12]))
	                                        {
	                                            if (processedPath
	                                                    .equals(((File) ExecutorHub.frameTable[l][2])
	                                                            .toString()))
	                                            {
	                                                jd =
	                                                        " "+((String) ExecutorHub.frameTable[l][1])
	                                                                .replaceAll(TalbeVik.FRAME_TYPES[8], "");
	                                                if (isNormalized)
	                                                {
	                                                    jd+="_SCALE";
	                                                }
	                                                processedPath = null;
	                                                break;
	                                            }
	                                        }
	                                    }
	                                    processedPath = null;
	                                }

	                                if (lightRecords[f][5] != null)
	                                {
	                                    String processedPath =
	                                            ((File) lightRecords[f][5]).toString();
	                                    for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                    {
	                                        if (((String) ExecutorHub.frameTable[l][1])
	                                                .startsWith(TalbeVik.FRAME_TYPES[7]))
	                                        {
	                                            if (processedPath
	                                                    .equals(((File) ExecutorHub.frameTable[l][2])
	                                                            .toString()))
	                                            {
	                                                time =
	                                                        " "+((String) ExecutorHub.frameTable[l][1])
	                                                                .replaceAll(TalbeVik.FRAME_TYPES[7], "");
	                                                processedPath = null;
	                                                break;
	                                            }
	                                        }
	                                    }
	                                    processedPath = null;
	                                }

	                                if (lightRecords[f][7] != null)
	                                {
	                                    String processedPath =
	                                            ((File) lightRecords[f][7]).toString();
	                                    for (int l = 0; l < ExecutorHub.frameTable.length; l++)
	                                    {
	                                        if (((String) ExecutorHub.frameTable[l][1])
	                                                .startsWith(TalbeVik.FRAME_TYPES[6]))
	                                        {
	                                            if (processedPath
	                                                    .equals(((File) ExecutorHub.frameTable[l][2])
	                                                            .toString()))
	                                            {
	                                                fmjd =
	                                                        " "+((String) ExecutorHub.frameTable[l][1])
	                                                                .replaceAll(TalbeVik.FRAME_TYPES[6], "");
	                                                processedPath = null;
	                                                break;
	                                            }
	                                        }
	                                    }
	                                    processedPath = null;
	                                }

	                                path = null;

	                                break;
	                            }

	                            // flag is set only when a record matched, so rows without a record
	                            // keep their label unchanged.
	                            if (flag == 1)
	                            {
	                            	ExecutorHub.frameTable[r][1] =
	                                    ((String) ExecutorHub.frameTable[r][1])+fjd+jd+time+fmjd+" "+" CA";
	                            }
	                        }

	                        jd = null;
	                        time = null;
	                        fmjd = null;
	                        fjd = null;
	                    }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(90, 100));
                    // STAR is re-added by the same identity test on slot 7 of the star data.
                    if (temp0 != null)
                    {
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < temp0.length; f++)
	                            {
	                                // The File objects in column 2 moved with their rows during
	                                // the sort, so this identity test still finds the same star
	                                // entries.
	                                if (processedFile == (File) temp0[f][7])
	                                {
	                                	ExecutorHub.frameTable[r][1] =
	                                            ((String) ExecutorHub.frameTable[r][1])+" STAR";
	                                    break;
	                                }
	                            }
	                            processedFile = null;
	                        }
	                    }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(92, 100));
                    // REG is re-added by identity against details[f][0][3].
                    if (temp2 != null)
                    {
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < temp2.length; f++)
	                            {
	                                if (processedFile == (File) temp2[f][0][3])
	                                {
	                                	ExecutorHub.frameTable[r][1] =
	                                            ((String) ExecutorHub.frameTable[r][1])+" REG";
	                                    break;
	                                }
	                            }

	                            processedFile = null;
	                        }
	                    }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(93, 100));
                    // NORM is re-added from temp3[0], using slot 1 of each entry.
                    if (temp3 != null && temp3[0] != null)
                    {
	                    Object[][] normData = (Object[][]) temp3[0];
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < normData.length; f++)
	                            {
	                                if (processedFile == (File) normData[f][1])
	                                {
	                                	ExecutorHub.frameTable[r][1] =
	                                            ((String) ExecutorHub.frameTable[r][1])+" NORM";
	                                    break;
	                                }
	                            }

	                            processedFile = null;
	                        }
	                    }
	                    normData = null;
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(94, 100));
                    // The ' FAILED' checks repeat on columns 6, 11 and 7, each adding the mark at
                    // most once per label.
                    if (temp0 != null)
                    {
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < temp0.length; f++)
	                            {
	                                if (processedFile == (File) temp0[f][7])
	                                {
	                                    String val = (String) ExecutorHub.frameTable[r][6];
	                                    String cur = (String) ExecutorHub.frameTable[r][1];
	                                    if (val.equals("star analysis failed"))
	                                    {
	                                        if (!cur.contains(" FAILED"))
	                                        {
	                                        	ExecutorHub.frameTable[r][1] =
	                                                    ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                        }
	                                    }
	                                    val = null;
	                                    cur = null;
	                                    break;
	                                }
	                            }
	                            processedFile = null;
	                        }
	                    }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(95, 100));
                    // Registration failure on column 11, same rule as the first pass.
                    if (temp2 != null)
                    {
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < temp2.length; f++)
	                            {
	                                if (processedFile == (File) temp2[f][0][3])
	                                {
	                                    String val = (String) ExecutorHub.frameTable[r][11];
	                                    String cur = (String) ExecutorHub.frameTable[r][1];

	                                    if (val.equals("registration failed"))
	                                    {
	                                        if (!cur.contains(" FAILED"))
	                                        {
	                                        	ExecutorHub.frameTable[r][1] =
	                                                    ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                        }
	                                    }
	                                    val = null;
	                                    cur = null;
	                                    break;
	                                }
	                            }
	                            processedFile = null;
	                        }
	                    }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    setProgress(Math.min(96, 100));
                    // Normalization failure on column 7, same rule as the first pass.
                    if (temp3 != null && temp3[0] != null)
                    {
	                    Object[][] normData = (Object[][]) temp3[0];
	                    for (int r = 0; r < ExecutorHub.frameTable.length; r++)
	                    {
	                        if (((String) ExecutorHub.frameTable[r][1])
	                                .startsWith(TalbeVik.FRAME_TYPES[0]))
	                        {
	                            File processedFile = (File) ExecutorHub.frameTable[r][2];
	                            for (int f = 0; f < normData.length; f++)
	                            {
	                                if (processedFile == (File) normData[f][1])
	                                {
	                                    String val = (String) ExecutorHub.frameTable[r][7];
	                                    String cur = (String) ExecutorHub.frameTable[r][1];

	                                    if (val.equals("normalization failed"))
	                                    {
	                                        if (!cur.contains(" FAILED"))
	                                        {
	                                        	ExecutorHub.frameTable[r][1] =
	                                                    ((String) ExecutorHub.frameTable[r][1])+" FAILED";
	                                        }
	                                    }

	                                    val = null;
	                                    cur = null;
	                                    break;
	                                }
	                            }

	                            processedFile = null;
	                        }
	                    }
	                    normData = null;
                    }

                    // The references are cleared inside and after the block, as in the first pass.
                    temp0 = null;
                    temp4 = null;
                    lightRecords = null;
                    temp3 = null;
                    temp2 = null;

                    if (isCancelled())
                    {
                        return null;
                    }
                }

                temp0 = null;
                lightRecords = null;
                temp4 = null;
                temp3 = null;
                temp2 = null;
            }
        }

        // The index is reset to -1 before the search, so a file no longer in the table leaves no
        // stale row number. The search uses File.equals and stops at the first match.
        ExecutorHub.selectedIndex = -1;
        if (ExecutorHub.frameTable != null)
        {
            if (ExecutorHub.selectedFile != null)
            {
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    // Column 2 must hold a File in every row; the row index found refers to the
                    // final order after both sorts.
                    if (((File) ExecutorHub.frameTable[r][2]).equals(ExecutorHub.selectedFile))
                    {
                    	ExecutorHub.selectedIndex = r;
                        break;
                    }
                }
            }
        }

        // The reference row is found the same way and stays -1 when the file is absent or unset.
        ExecutorHub.referenceIndex = -1;
        if (ExecutorHub.frameTable != null)
        {
            if (ExecutorHub.referenceFile != null)
            {
                for (int r = 0; r < ExecutorHub.frameTable.length; r++)
                {
                    if (((File) ExecutorHub.frameTable[r][2])
                            .equals(ExecutorHub.referenceFile))
                    {
                    	ExecutorHub.referenceIndex = r;
                        break;
                    }
                }
            }
        }

        // The save call comes after the final order, labels and both indices are set.
        ExecutorHub.save();

        // stateReady is cleared before refresh, so only a true written after this point ends the
        // 50 ms polling loop. A true left over from an earlier refresh cannot end the wait early.
        ExecutorHub.stateReady = false;
        ExecutorHub.refresh();
        // An interrupt while sleeping is ignored and the loop keeps waiting; this loop has no
        // cancellation check.
        while (!ExecutorHub.stateReady)
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException e)
            {
            }
        }

        setProgress(Math.min(99, 100));

        // A previous pending worker is cancelled if it is still running, and then dropped, before
        // the new LightsToStackWorker starts.
        if (ExecutorHub.pendingWorker != null)
        {
            if (!ExecutorHub.pendingWorker.isDone())
            {
            	ExecutorHub.pendingWorker.cancel(true);
            }

            ExecutorHub.pendingWorker = null;
        }

        // The final table is handed to a LightsToStackWorker on ExecutorHub.executor.
        LightsToStackWorker f = new LightsToStackWorker(ExecutorHub.frameTable);
        // submit schedules the worker on the executor's thread and does not wait for it.
        ExecutorHub.executor.submit(f);

        // This thread polls every 10 ms instead of blocking in get(), so a cancel of this worker
        // can be noticed between polls.
        while (!f.isDone())
        {
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException e)
            {
                // An interrupt while polling counts as a cancel of this worker, which the check
                // below then acts on.
                cancel(true);
            }

            // Cancelling this worker also cancels the child, and the run returns before frameTable
            // is replaced.
            if (isCancelled())
            {
                f.cancel(true);
                f = null;
                return null;
            }
        }

        // On success the child's result becomes the table that done() shows. On interruption,
        // cancellation or failure, frameTable keeps the value built above; a failure is reported
        // and the run continues.
        try
        {
            ExecutorHub.frameTable =
                    (Object[][]) f.get();
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
            // The label passed to ErrorReporter names the child task, so its failures are reported
            // under that name rather than this worker's.
            ErrorReporter.report(e, "UpdateNumberOfLightsToStackWorker");
        }
        catch (CancellationException ignored)
        {

        }

        f = null;

        // After the child finishes, the run still waits for the static LightsToStackWorker.idle
        // flag, polling every 10 ms, so done() cannot start building the table model while that
        // flag is false.
        while (!LightsToStackWorker.idle)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException e)
            {
            }
        }

        // The finish message goes only to ConsoleWindow, not to the console worker.
        ConsoleWindow.writeLine("CONSTRUCT FRAME DETAILS LIST: finished");
        setProgress(Math.min(100, 100));
        return null;
    }

    /**
     * Runs on the Swing event thread once the background part has ended, whether it returned,
     * threw or was cancelled. The model is rebuilt only when get() returns normally; the cleanup
     * after the try runs in every case.
     */
    @Override
    public void done()
    {
        // get() returns null here; it is called only so that cancellation and background
        // exceptions surface in the catch blocks below.
        try
        {
            get();
            // A null table still gets a model, so the view never keeps showing rows from an
            // earlier run.
            if (ExecutorHub.frameTable != null)
            {
                // removeAll drops the table's child components; the rows themselves are replaced
                // by setModel below.
                ExecutorHub.table.removeAll();
                // The model wraps ExecutorHub.frameTable with the TABLE_COLUMNS headers. It must
                // implement TableModelListener, because it is registered as a listener on itself
                // so that its own handler sees changes made through it.
                FrameTableModel model =
                        new FrameTableModel(ExecutorHub.frameTable,
                                TalbeVik.TABLE_COLUMNS);
                model.addTableModelListener(model);

                // setModel replaces the previous model, together with the self-listener that was
                // registered on it.
                ExecutorHub.table.setModel(model);

                ExecutorHub.refreshTable(ExecutorHub.table);

                ExecutorHub.table.repaint();
            }
            else
            {
                // A DefaultTableModel built from null data shows the column headers with zero
                // rows.
                ExecutorHub.table
                        .setModel(new DefaultTableModel(null, TalbeVik.TABLE_COLUMNS));
                
                ExecutorHub.refreshTable(ExecutorHub.table);
                
                ExecutorHub.table.repaint();
            }
        }
        catch (InterruptedException ignore)
        {
            // Each failure path writes a console line and reports an error under the same task
            // name; only an ExecutionException also passes its cause to ErrorReporter.
            ConsoleWindow.writeLine("Construct Frame Details List: interrupted exception... ");
            ExecutorHub.reportError("Construct Frame Details List");
        }
        catch (ExecutionException e)
        {
            // The ExecutionException wraps whatever the background method threw, such as a
            // ClassCastException from an unexpected cell type.
            ConsoleWindow.writeLine("Construct Frame Details List: encountered an Execution exception.. ");
            ErrorReporter.report(e, "ConstructFrameDetailsListWorker");
            ExecutorHub.reportError("Construct Frame Details List");
        }
        catch (CancellationException ignored)
        {
            // Cancellation is reported like a failure, and the cleanup below still runs.
            ConsoleWindow.writeLine("Construct Frame Details List: was cancelled...");
            ExecutorHub.reportError("Construct Frame Details List");
        }

        // Any pending task is cancelled if it is still running, then cleared, on every exit path.
        if (t.pendingTask != null)
        {
            if (!t.pendingTask.isDone())
            {
                t.pendingTask.cancel(true);
            }
            t.pendingTask = null;
        }

        // The status text is set whatever the outcome.
        ExecutorHub.setStatus("Construct Frame Details List...");

        // t.worker is closed and cleared only here, after every use of it in this class; a later
        // run on the same t needs a new worker.
        t.worker.close();
        t.worker = null;

        // FrameQueue.release() and the two done flags run on every exit path, including
        // cancellation and failure.
        FrameQueue.release();

        VerifyCalibrationMastersTask.done = true;
        ReMatchCalibrationMastersTask.done = true;
        // The signal goes back to true when this worker took it or skipped the wait, so the next
        // worker polling at the start of constructFrameDetailsList can take it and proceed.
        if (t.waitForSignal || ownsSignal)
        {
            FrameQueue.signal = true;
        }
    }
}
