/*
 * The panel keeps a list of channel rows behind a table model and turns its action commands into
 * edits of that list or a combine run. A row is {source, name, then seven Floats}; the model hides
 * slot 0, so table column c is row slot c + 1. Combining hands ChannelCombineTask the list object
 * itself. When the task ends, its listener keeps the result, sets ExecutorHub's stack fields and
 * shows the image.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import talbeVik.TalbeVik;

/*******************************************************************************
* ChannelCombineDialog : the combine-channels tool of the main window. Its
* table lists the 1 to 9 mono channels (frames selected in the frame table,
* loaded or integrated) with black, background factor, gain, red, green, blue
* and luminance weight; the mode, luminance stretch and output offset apply to
* all. "combine" runs ChannelCombineTask and shows the RGB result in the
* preview, whose "save image" button saves it.
*******************************************************************************/
public class ChannelCombineDialog extends JPanel implements ActionListener {

	/**
	 * ChannelCombineTask picks its worker from tables of nine entries indexed by channel count
	 * minus one, so more rows would find no worker.
	 */
	static final int MAX_CHANNELS = 9;
	private static final String[] COLUMNS = { "channel", "black", "background factor", "gain", "red", "green", "blue",
			"luminance weight" };

	/**
	 * Rows are in the order ChannelCombineTask reads them: slots 2 to 8 become black, background
	 * factor, gain, red, green, blue and luminance weight, so the slots must not be reordered.
	 */
	final ArrayList<Object[]> channels = new ArrayList<>();
	final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() { return channels.size(); }
		public int getColumnCount() { return COLUMNS.length; }
		public String getColumnName(int column) { return COLUMNS[column]; }
		public Object getValueAt(int row, int column) { return channels.get(row)[column + 1]; }
		public boolean isCellEditable(int row, int column) { return column > 0; }
		public void setValueAt(Object value, int row, int column) {
			// The edit is parsed from its text form; text that is not a float makes Float.valueOf
			// throw, and the slot keeps its old Float.
			channels.get(row)[column + 1] = Float.valueOf(value.toString());
		}
	};
	final JComboBox<String> modeBox = new JComboBox<>();
	final JCheckBox luminanceBox = new JCheckBox("luminance (HSV value) stretch");
	final JTextField luminanceScaleField = new JTextField("1.0", 5);
	final JTextField offsetField = new JTextField("0", 5);
	private JFrame frame;
	Object[] result;

	public ChannelCombineDialog() {
		super(new BorderLayout());
		// Index 0 of TalbeVik.combineModes is left out; the chosen string is passed to every
		// worker as its mode.
		for (int i = 1; i < TalbeVik.combineModes.length; i++) modeBox.addItem(TalbeVik.combineModes[i]);
		JPanel options = new JPanel();
		options.add(new JLabel("mode"));
		options.add(modeBox);
		options.add(luminanceBox);
		options.add(new JLabel("scale"));
		options.add(luminanceScaleField);
		options.add(new JLabel("output offset"));
		options.add(offsetField);
		JPanel buttons = new JPanel();
		for (String[] b : new String[][] { { "add selected frames", "addChannels" }, { "remove channel", "removeChannel" },
				{ "combine", "combine" } }) {
			JButton button = new JButton(b[0]);
			button.setActionCommand(b[1]);
			button.addActionListener(this);
			buttons.add(button);
		}
		JPanel south = new JPanel(new BorderLayout());
		south.add(options, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/***************************************************************************
	* actionPerformed() : opens the tool, adds or removes channels, combines
	***************************************************************************/
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		// None of this panel's buttons sets this command, so it comes from another component that
		// has this panel as a listener.
		case "combineChannels":
			if (frame == null) {
				frame = new JFrame("combine channels");
				frame.setContentPane(this);
				frame.setSize(980, 360);
				frame.setLocationRelativeTo(TalbeVik.mainFrame);
			}
			frame.setVisible(true);
			break;
		case "addChannels":
			int[] rows = ExecutorHub.table.getSelectedRows();
			// The whole selection is added or none of it: 7 channels plus 3 selected rows gives 10
			// > 9, so the warning shows and nothing is added, while 2 selected rows would reach
			// exactly 9.
			if (channels.size() + rows.length > MAX_CHANNELS) {
				new TooManyChannelsWarningWorker(new JTextArea("   at most " + MAX_CHANNELS + " channels can be combined   "))
						.execute();
				break;
			}
			for (int row : rows) {
				Object[] source = ExecutorHub.frameTable[ExecutorHub.table.convertRowIndexToModel(row)];
				addChannel(source[2], (String) source[1]);
			}
			break;
		case "removeChannel":
			ChannelRemovalPanel removal = new ChannelRemovalPanel();
			// The executor is started before the removal panel is laid out. If the list is not
			// empty afterwards, a pool thread waits on the executor and then posts the table
			// refresh, so the wait never blocks the event thread.
			TaskManager.executor.start();
			removal.buildLayout(channels);
			if (!channels.isEmpty()) {
				TalbeVik.workerPool.submit(() -> {
					TaskManager.executor.await();
					SwingUtilities.invokeLater(model::fireTableDataChanged);
					return null;
				});
			}
			break;
		case "combine":
			float scale, offset;
			// Both fields are parsed before any task exists; text such as "1,5" fails, and only
			// the message is shown.
			try {
				scale = Float.parseFloat(luminanceScaleField.getText());
				offset = Float.parseFloat(offsetField.getText());
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(frame, "scale and output offset must be numbers");
				break;
			}
			ChannelCombineTask task = new ChannelCombineTask(channels, (String) modeBox.getSelectedItem(),
					luminanceBox.isSelected(), scale, offset);
			task.addPropertyChangeListener(evt -> {
				// SwingWorker calls listeners on the event thread for every property change; only
				// the state change seen once the task is done reads the result. get() rethrows a
				// failure as an ExecutionException, which goes to ErrorReporter.
				if (task.isDone() && "state".equals(evt.getPropertyName())) {
					try {
						result = task.get();
						ExecutorHub.stackMode = "combine channels";
						ExecutorHub.stackMethod = (String) modeBox.getSelectedItem();
						ExecutorHub.frameCount = channels.size();
						ImageProcessor.show(result);
					} catch (Exception ex) {
						ErrorReporter.report(ex, "ChannelCombineTask");
					}
				}
			});
			TalbeVik.workerPool.submit(task);
			break;
		}
	}

	/***************************************************************************
	* addChannel() : a channel with the defaults: no black, the whole background off,
	* gain 1, the colour of its place (red, green, blue, red, ...), no
	* luminance weight; source is a File or a loaded frame record
	***************************************************************************/
	void addChannel(Object source, String name) {
		// The row's place picks the colour: the fifth channel finds size 4, and 4 % 3 = 1, so its
		// green weight is 1 and its red and blue weights are 0.
		int colour = channels.size() % 3;
		channels.add(new Object[] { source, name, 0f, 1f, 1f, colour == 0 ? 1f : 0f, colour == 1 ? 1f : 0f,
				colour == 2 ? 1f : 0f, 0f });
		model.fireTableDataChanged();
	}
}
