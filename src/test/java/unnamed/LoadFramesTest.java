/*
 * Tests loading frames into the frame table. fits writes minimal 16-bit FITS files with chosen
 * header cards. load submits a BackgroundTask to ExecutorHub.executor, or a test runs
 * FrameLoadWorker as the open action does, and awaitTable then polls FrameQueue until the table
 * rebuild is over. The checks cover row labels and order, header values copied into row columns,
 * channels taken from the header or from a dialog, and RemoveDeselectedBiasListener. The
 * ExecutorHub tables are static, so emptyTable clears them before each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 1 from behind the licence check: loads as FrameLoadWorker starts them, and the remove button. */
class LoadFramesTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTable()
	{
		TalbeVik.consoleEnabled = false;
		ExecutorHub.frameTable = null;
		ExecutorHub.calibrationTable = null;
		ExecutorHub.fileInfo = null;
	}

	/** A 16-bit 8x6 FITS frame with the given header keywords and values. */
	private File fits(String name, String... cards) throws Exception
	{
		List<String> c = new ArrayList<>(List.of("SIMPLE  =                    T", "BITPIX  =                   16",
				"NAXIS   =                    2", "NAXIS1  =                    8", "NAXIS2  =                    6"));
		// Cards come in keyword, value pairs, and the value is written as given, so string values
		// need their quotes: EXPTIME, 120.0 gives "EXPTIME = 120.0" with the keyword padded to 8
		// columns.
		for (int i = 0; i < cards.length; i += 2) c.add(String.format("%-8s= %s", cards[i], cards[i + 1]));
		c.add("END");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each card is padded to 80 bytes and the header to a whole 2880-byte block, the FITS
		// record size.
		for (String s : c) out.write(String.format("%-80s", s).getBytes("US-ASCII"));
		while (out.size() % 2880 != 0) out.write(' ');
		DataOutputStream d = new DataOutputStream(out);
		// 48 big-endian shorts fill the 8x6 image with 100..147; the data is then zero-padded to
		// the next block.
		for (int i = 0; i < 48; i++) d.writeShort(100 + i);
		while (out.size() % 2880 != 0) out.write(0);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static void load(String type, String[] channels, File... files)
	{
		BackgroundTask task = new BackgroundTask(false, files, type, false, false, false, false, false, channels, null);
		task.addPropertyChangeListener(task);
		ExecutorHub.executor.submit(task);
	}

	private static void awaitTable() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// Ends once FrameQueue is finished with nothing pending, or after 20 s. Any Warning dialog
		// is disposed on the event thread so that a run with a display is not held up.
		while ((!FrameQueue.finished || FrameQueue.pendingCount() != 0) && System.currentTimeMillis() < end)
		{
			// with a display, the warning about unreadable files waits for its OK
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Warning".equals(((JDialog) w).getTitle())) SwingUtilities.invokeLater(w::dispose);
			Thread.sleep(20);
		}
		assertTrue(FrameQueue.finished, "table rebuild did not end");
		// An empty task, run and waited for on the event thread, lets events queued before it,
		// such as table model updates, finish before the checks read ExecutorHub.table.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static String[] labels()
	{
		return Arrays.stream(ExecutorHub.frameTable).map(r -> (String) r[1]).toArray(String[]::new);
	}

	@Test
	void loadingLightsAndBiasGivesNumberedRowsAndSkipsUnreadableFiles() throws Exception
	{
		File l1 = fits("l1.fits", "EXPTIME", "120.0", "GAIN", "139", "INSTRUME", "'CAM1'");
		File l2 = fits("l2.fits", "EXPTIME", "120.0", "GAIN", "139", "INSTRUME", "'CAM1'");
		File b1 = fits("b1.fits", "EXPTIME", "0.001", "INSTRUME", "'CAM2'", "BAYERPAT", "'RGGB'");
		File text = dir.resolve("notes.fits").toFile();
		Files.writeString(text.toPath(), "not an image");
		load(TalbeVik.frameTypes[3], null, b1);
		// The bias is loaded first and l2 before l1, yet the labels below put the lights before
		// the bias and give l1 the label light 1. The text file yields no row.
		load(TalbeVik.frameTypes[0], null, l2, text, l1);
		awaitTable();

		assertArrayEquals(new String[] { "light 1", "light 2", "bias 1" }, labels());
		Object[] light = ExecutorHub.frameTable[0];
		assertEquals(l1, light[2]);
		assertEquals(139.0, light[3]);
		assertEquals(120.0, light[4]);
		assertEquals("CAM1", light[12]);
		assertArrayEquals(new int[] { 8, 6 }, (int[]) light[14]);
		assertEquals("no", light[15]);
		// The bias file's BAYERPAT card lands in column 15, where the light without one holds
		// "no".
		assertEquals("RGGB", ExecutorHub.frameTable[2][15]);
		assertEquals(2, ExecutorHub.lightCount);
		assertEquals(3, ExecutorHub.table.getRowCount());
	}

	@Test
	void filterHeaderChoiceTakesTheChannelFromTheFitsHeader() throws Exception
	{
		File l1 = fits("ha.fits", "EXPTIME", "300.0", "FILTER", "'Ha'");
		load(TalbeVik.frameTypes[0], new String[] { BackgroundTask.CHANNEL_FROM_HEADER }, l1);
		awaitTable();

		assertArrayEquals(new String[] { "Ha" }, (String[]) ExecutorHub.calibrationTable[0][1]);
		assertEquals("light 1 Ha", ExecutorHub.frameTable[0][1]);
		assertTrue(ExecutorHub.channelList.contains("Ha"));
	}

	@Test
	void askChannelOnLoadGivesTheLightsTheChannelChosenInItsDialogOnTheEventThread() throws Exception
	{
		File l1 = fits("l1.fits", "EXPTIME", "60.0");
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setSelectedFiles(new File[] { l1 });
		TalbeVik.assignChannelBox.setSelected(true);
		try {
			new FrameLoadWorker(chooser, "OpenLights", false, new ActionEvent(this, 0, "OpenLights")).execute();
			String[] shownBy = new String[1];
			ImageSaveTest.answer("To which channel", w -> {
				shownBy[0] = ImageSaveTest.dialogThread();
				ImageSaveTest.find(w, javax.swing.JCheckBox.class, new ArrayList<>()).stream()
						.filter(b -> ExecutorHub.defaultChannels[0].equals(b.getText())).findFirst().get().doClick();
				ImageSaveTest.click(w, "OK");
			});
			long end = System.currentTimeMillis() + 20000;
			while (ExecutorHub.frameTable == null && System.currentTimeMillis() < end) Thread.sleep(20);
			awaitTable();
			// The dialog has to be built on the Swing event thread, whose thread names start with
			// AWT-EventQueue.
			assertTrue(shownBy[0].startsWith("AWT-EventQueue"), shownBy[0]);
			assertArrayEquals(new String[] { (String) ExecutorHub.defaultChannels[0] }, (String[]) ExecutorHub.calibrationTable[0][1]);
		} finally {
			TalbeVik.assignChannelBox.setSelected(false);
		}
	}

	@Test
	void removeButtonDropsOnlyTheUncheckedBiasRows() throws Exception
	{
		File b1 = fits("b1.fits", "EXPTIME", "0.001");
		File b2 = fits("b2.fits", "EXPTIME", "0.001");
		File l1 = fits("l1.fits", "EXPTIME", "60.0");
		load(TalbeVik.frameTypes[3], null, b1, b2);
		load(TalbeVik.frameTypes[0], null, l1);
		awaitTable();
		// Column 0 is the check flag; row 1 is bias 1, loaded from b1.
		ExecutorHub.frameTable[1][0] = Boolean.FALSE;

		new RemoveDeselectedBiasListener(new AppState()).actionPerformed(new ActionEvent(this, 0, "removeDeselectedBiass"));
		awaitTable();

		// The remaining bias, loaded from b2, is renumbered to bias 1.
		assertArrayEquals(new String[] { "light 1", "bias 1" }, labels());
		assertEquals(b2, ExecutorHub.frameTable[1][2]);
	}
}
