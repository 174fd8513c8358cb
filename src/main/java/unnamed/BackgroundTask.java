package unnamed;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Adds frames of one type to the frame table and then has the table rebuilt. For each file it
 * reads the metadata through the reader of its format (FileTypes, JpegHeaderReader), appends a
 * row, and records the file's channel and session names (ExecutorHub.calibrationTable, and, once
 * frames carry names, fileInfo, the channel and session lists and the light groups the
 * integration count is shared out by). Files already in the table are skipped,
 * unreadable ones are reported. With no files it only rebuilds the table. While it runs, the
 * queue gate (FrameQueue) stays closed; at the end FrameLoadWorker.finished is set, and the
 * controls are unlocked when the flag handed in says that this load locked them.
 */
public class BackgroundTask extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	/** Marker in the channel names: take the channel from the file's FILTER header. */
	static final String CHANNEL_FROM_HEADER = "useChannelMetaDataString";

	private final File[] files;
	private final String frameType;
	private final boolean controlsFlag;
	private final boolean rebuildArrays;
	private final String[] channelNames;
	private final String[] sessionNames;

	/**
	 * @param rebuildOnly   only rebuild the table (the remove buttons)
	 * @param files         the frames to add, or null
	 * @param frameType     their label, one of TalbeVik.frameTypes
	 * @param controlsFlag  the flag AppState.updateControls returned, handed back at the end
	 * @param rebuildArrays have ExecutorHub.fixFileArrays() run before the rebuild
	 * @param channelNames  channel names of these frames, or null
	 * @param sessionNames  session names of these frames, or null
	 */
	public BackgroundTask(boolean rebuildOnly, File[] files, String frameType, boolean controlsFlag, boolean b4,
			boolean b5, boolean rebuildArrays, boolean b7, String[] channelNames, String[] sessionNames)
	{
		this.files = rebuildOnly ? null : files;
		this.frameType = frameType;
		this.controlsFlag = controlsFlag;
		this.rebuildArrays = rebuildArrays;
		this.channelNames = channelNames;
		this.sessionNames = sessionNames;
		FrameQueue.hold();
	}

	@Override
	protected Void doInBackground()
	{
		try
		{
			if (files != null) load();
			FrameQueue rebuild = new FrameQueue();
			rebuild.addPropertyChangeListener(rebuild);
			rebuild.updateSelection(true, rebuildArrays, null, false, false);
		}
		finally
		{
			FrameQueue.release();
		}
		return null;
	}

	private void load()
	{
		List<Object[]> rows = new ArrayList<>();
		List<Object[]> names = new ArrayList<>();
		StringBuilder errors = new StringBuilder();
		ConsoleWindow.writeLine("LOAD FRAMES: " + files.length + " " + frameType + " file(s)");
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			setProgress(Math.min(100, (int) (100.0 * i / files.length)));
			if (isCancelled()) return;
			if (inTable(f, rows)) continue;
			String format = FileTypes.describeFile(f);
			JpegHeaderReader reader = new JpegHeaderReader();
			Object[] result = reader.loadByFormat(f, format);
			if (!(Boolean) result[0])
			{
				String reason = result[1] == null ? format : ((JTextArea) result[1]).getText();
				errors.append(f.getName()).append(": ").append(reason).append(System.lineSeparator());
				ConsoleWindow.writeLine("LOAD FRAMES: " + f.getName() + ": " + reason);
				continue;
			}
			Object[] row = new Object[TalbeVik.TABLE_COLUMNS.length];
			for (int c = 5; c < row.length; c++) row[c] = "-";
			row[0] = Boolean.TRUE;
			row[1] = frameType;
			row[2] = f;
			row[3] = reader.getGain();
			row[4] = reader.getExposure();
			String filter = reader.getFilter();
			row[12] = reader.getMake() + (filter != null && !filter.isEmpty() ? " " + filter : "");
			row[14] = reader.getPixels();
			row[15] = reader.getDate() != null ? reader.getDate() : "no";
			row[16] = format;
			rows.add(row);
			names.add(new Object[] { f, channels(filter), sessionNames });
			reader.clear();
		}
		// a running rebuild replaces the table when it ends, so adding rows waits for it
		FrameQueue.takeSignal();
		try
		{
			addToTables(rows, names);
		}
		finally
		{
			FrameQueue.signal = true;
		}
		if (errors.length() > 0)
		{
			new ErrorDialog().showMessage(
					new JTextArea("These files were not loaded:" + System.lineSeparator() + System.lineSeparator() + errors));
		}
	}

	/** Appends the rows to the frame table and the names to the channel and session tables. */
	private static void addToTables(List<Object[]> rows, List<Object[]> names)
	{
		ExecutorHub.frameTable = append(ExecutorHub.frameTable, rows);
		ExecutorHub.calibrationTable = append(ExecutorHub.calibrationTable, names);
		boolean named = false;
		for (Object[] n : names) named |= n[1] != null || n[2] != null;
		if (named) ExecutorHub.fileInfo = append(ExecutorHub.fileInfo, names);
		if (ExecutorHub.frameTable != null && (named || ExecutorHub.groups != null))
		{
			List<String> groups = new ArrayList<>();
			for (Object[] row : ExecutorHub.frameTable)
				if (ExecutorHub.frameType((String) row[1]).equals(TalbeVik.frameTypes[0]))
					addNames(groups, new String[] { ExecutorHub.groupKey((File) row[2], ExecutorHub.calibrationTable) });
			ExecutorHub.groups = groups;
		}
		for (Object[] n : names)
		{
			addNames(ExecutorHub.channelList, (String[]) n[1]);
			addNames(ExecutorHub.sessionList, (String[]) n[2]);
		}
	}

	/** The channel names of one file, with the header marker replaced by its FILTER value. */
	private String[] channels(String filter)
	{
		if (channelNames == null) return null;
		List<String> list = new ArrayList<>();
		for (String n : channelNames)
		{
			if (!n.equals(CHANNEL_FROM_HEADER)) list.add(n);
			else if (filter != null && !filter.trim().isEmpty() && !list.contains(filter.trim())) list.add(filter.trim());
		}
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	private static void addNames(List<String> list, String[] names)
	{
		if (list == null || names == null) return;
		for (String n : names) if (!list.contains(n)) list.add(n);
	}

	private static boolean inTable(File f, List<Object[]> rows)
	{
		Object[][] table = ExecutorHub.frameTable;
		if (table != null) for (Object[] row : table) if (f.equals(row[2])) return true;
		for (Object[] row : rows) if (f.equals(row[2])) return true;
		return false;
	}

	private static Object[][] append(Object[][] table, List<Object[]> rows)
	{
		int n = table == null ? 0 : table.length;
		if (n + rows.size() == 0) return table;
		Object[][] result = new Object[n + rows.size()][];
		if (table != null) System.arraycopy(table, 0, result, 0, n);
		for (int i = 0; i < rows.size(); i++) result[n + i] = rows.get(i);
		return result;
	}

	@Override
	protected void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException | java.util.concurrent.CancellationException ignore)
		{
		}
		catch (java.util.concurrent.ExecutionException e)
		{
			ErrorReporter.report(e, "BackgroundTask");
		}
		FrameLoadWorker.finished = true;
		if (controlsFlag) ExecutorHub.reenableFrame(true, false, false, true, false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("progress".equals(evt.getPropertyName())) ExecutorHub.setStatus("Loading frames... " + evt.getNewValue() + "%");
	}
}
