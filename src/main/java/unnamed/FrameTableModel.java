package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The frame table's model over the live ExecutorHub.frameTable array: column 0 (use this frame)
 * is a check box the user can change, the other columns are read only. When the user ticks or
 * unticks a frame the table is rebuilt, so the numbers and the integration count follow.
 */
public class FrameTableModel extends AbstractTableModel implements TableModelListener
{
	private final Object[][] data;
	private final Object[] columns;

	public FrameTableModel(Object[][] data, Object[] columns)
	{
		this.data = data;
		this.columns = columns;
	}

	@Override
	public int getRowCount()
	{
		return data.length;
	}

	@Override
	public int getColumnCount()
	{
		return columns.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return String.valueOf(columns[column]);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return column == 0 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return column == 0;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		Object v = data[row][column];
		if (v instanceof int[])
		{
			int[] d = (int[]) v;
			return d.length >= 2 ? d[0] + "x" + d[1] : "";
		}
		return v;
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		data[row][column] = value;
		fireTableCellUpdated(row, column);
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 0)
		{
			FrameQueue rebuild = new FrameQueue();
			rebuild.addPropertyChangeListener(rebuild);
			rebuild.updateSelection(false, false, null, false, false);
		}
	}
}
