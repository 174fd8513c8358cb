package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

/**
 * The queue in front of the frame table. Statics: the gate that the processing steps wait on
 * before they read the table (open when no load or rebuild is pending: finished, and its other
 * names, true and pendingCount() 0), and signal, which lets one ConstructFrameDetailsListWorker
 * run at a time. An instance is one rebuild request: updateSelection sets what the rebuild does
 * and runs it.
 */
public class FrameQueue extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	/** True while no ConstructFrameDetailsListWorker runs; a waiting one takes it. */
	public static volatile boolean signal = true;
	/** The gate is open: all of these are true when pendingCount() is 0. */
	public static volatile boolean finished = true, closed = true, complete = true, ready = true, sealed = true;

	private static final AtomicInteger PENDING = new AtomicInteger();
	private static final Object GATE_LOCK = new Object();

	public boolean waitForSignal, rebuildArrays, sortFrames;
	/** The sort applied: by frame type unless a caller names another. */
	public String sortMode = TalbeVik.SORT_KEYS[1];
	public int sortDirection = 1;
	public SwingWorker pendingTask;
	public ProgressDialog worker;

	/** Waits until no rebuild runs and keeps the next one waiting until signal is set again. */
	static synchronized void takeSignal()
	{
		while (!signal)
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
				// the table is still changed, so the wait goes on
			}
		}
		signal = false;
	}

	/** One more pending load or rebuild: closes the gate. */
	static void hold()
	{
		synchronized (GATE_LOCK)
		{
			PENDING.incrementAndGet();
			setGate(false);
		}
	}

	/** One pending load or rebuild less: the gate opens at 0. */
	public static void release()
	{
		synchronized (GATE_LOCK)
		{
			if (PENDING.updateAndGet(n -> Math.max(0, n - 1)) == 0) setGate(true);
		}
	}

	private static void setGate(boolean open)
	{
		finished = closed = complete = ready = sealed = open;
	}

	public static int pendingCount()
	{
		return PENDING.get();
	}

	public static int pending()
	{
		return pendingCount();
	}

	public static int size()
	{
		return pendingCount();
	}

	public static int count()
	{
		return pendingCount();
	}

	/**
	 * Rebuilds the frame table in the background.
	 *
	 * @param sortFrames    sort the rows and rebuild the per-type file arrays
	 * @param rebuildArrays run ExecutorHub.fixFileArrays() first
	 * @param sortMode      one of TalbeVik.SORT_KEYS; null keeps sortMode
	 * @param selection     the state of the selection that changed (the rebuild reads the table)
	 * @param waitForSignal start at once instead of waiting for the running rebuild to end
	 */
	public void updateSelection(boolean sortFrames, boolean rebuildArrays, String sortMode, boolean selection,
			boolean waitForSignal)
	{
		this.sortFrames = sortFrames;
		this.rebuildArrays = rebuildArrays;
		if (sortMode != null) this.sortMode = sortMode;
		this.waitForSignal = waitForSignal;
		hold();
		execute();
	}

	@Override
	protected Void doInBackground()
	{
		worker = new ProgressDialog(TalbeVik.mainFrame, "Frame table", "CONSTRUCT FRAME DETAILS LIST", false, false,
				TalbeVik.appIcon);
		ConstructFrameDetailsListWorker rebuild = new ConstructFrameDetailsListWorker(this);
		pendingTask = rebuild;
		rebuild.addPropertyChangeListener(this);
		rebuild.run();
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("progress".equals(evt.getPropertyName()) && evt.getSource() != this && worker != null)
			worker.updateProgress((Integer) evt.getNewValue());
	}
}
