/*
 * Drives the real main window, which is built once and shared by all tests through static fields
 * of TalbeVik, ExecutorHub, ImageProcessor and StretchPreviewPanel. One test loads a TIFF through
 * BackgroundTask, selects its table row and checks the preview size, the depth label and the
 * status text. The other two show a frame directly and check how the DDP auto stretch and the red
 * multiplier change pixels of the resampled image. Every wait goes through await, which polls a
 * condition and then flushes the event queue before the assertions read Swing state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step "preview": a frame-table row shown fitted and stretched in the main window. */
class PreviewTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void window() throws Exception
	{
		// The console is switched off before the window is built.
		TalbeVik.consoleEnabled = false;
		SwingUtilities.invokeAndWait(() -> {
			// The window is created only when no earlier test has built it.
			if (TalbeVik.mainFrame == null) new TalbeVik();
			TalbeVik.mainFrame.setVisible(true);
		});
	}

	static void await(BooleanSupplier done) throws Exception
	{
		// Polls every 20 ms for up to 20 s; the assertion below then reports a timeout.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(done.getAsBoolean(), "timed out");
		// An empty task on the event thread runs after any updates already queued, so the
		// assertions see finished Swing state.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** A 16-bit mono image: background 970, 1000 and 1030 in diagonal stripes (1000 at (5, 5)), a star at (6, 5). */
	static BufferedImage sky(int w, int h)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		// Stripes of 970, 1000 and 1030 repeat along the diagonals; at (5, 5), (5 + 5) % 3 = 1
		// gives 1000.
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.getRaster().setSample(x, y, 0, 970 + 30 * ((x + y) % 3));
		image.getRaster().setSample(6, 5, 0, 60000);
		return image;
	}

	static ImageProcessor show(BufferedImage image) throws Exception
	{
		// Only slots 1 (image) and 2 of the 50-slot frame row are filled.
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[2] = 1;
		ImageProcessor.show(frame);
		// The processor is captured right after show so the wait follows this image and not a
		// later one.
		ImageProcessor shown = ImageProcessor.current;
		await(() -> shown.resampledImage != null && ((JLabel) ExecutorHub.previewPanel).getIcon() != null);
		return shown;
	}

	static int row(File file)
	{
		for (int r = 0; r < ExecutorHub.table.getRowCount(); r++)
			if (file.equals(ExecutorHub.table.getValueAt(r, 2))) return r;
		return -1;
	}

	@Test
	void selectingARowShowsTheFrameFittedToThePreviewWithItsSizeAndDepth() throws Exception
	{
		File tif = dir.resolve("big.tif").toFile();
		ImageIO.write(sky(1600, 1000), "tif", tif);
		// The frame table, calibration table and file info are cleared so the load starts from an
		// empty table.
		ExecutorHub.frameTable = null;
		ExecutorHub.calibrationTable = null;
		ExecutorHub.fileInfo = null;
		BackgroundTask task = new BackgroundTask(false, new File[] { tif }, TalbeVik.frameTypes[0], false, false, false, false, false, null, null);
		// The task is registered as a listener of its own property changes.
		task.addPropertyChangeListener(task);
		ExecutorHub.executor.submit(task);
		await(() -> FrameQueue.finished && row(tif) >= 0);
		// The current processor is remembered so the wait below can tell that the selection
		// produced a new one.
		ImageProcessor before = ImageProcessor.current;

		// The selection is cleared first so that selecting the row fires a change even if it was
		// already selected.
		SwingUtilities.invokeAndWait(() -> { ExecutorHub.table.clearSelection(); ExecutorHub.table.setRowSelectionInterval(row(tif), row(tif)); });
		await(() -> ImageProcessor.current != before && ImageProcessor.current.resampledImage != null);

		assertEquals(tif, ImageProcessor.current.frame[16]);
		assertEquals("1600x1000 16bits", ExecutorHub.bitsLabel);
		int w = TalbeVik.outputPreview.getWidth(), h = TalbeVik.inputPreview.getHeight();
		// The frame is scaled by the smaller ratio so it fits both ways; for example, 800 by 600
		// gives min(0.5, 0.6) = 0.5, which is 800x500.
		double fit = Math.min(w / 1600.0, h / 1000.0);
		assertEquals((int) (1600 * fit), ImageProcessor.previewWidth);
		assertEquals((int) (1000 * fit), ImageProcessor.previewHeight);
		assertEquals(ImageProcessor.previewWidth, ((JLabel) ExecutorHub.previewPanel).getIcon().getIconWidth());
		assertTrue(TalbeVik.statusLabel.getText().startsWith("1600x1000 16bits resampled to "), TalbeVik.statusLabel.getText());
	}

	@Test
	void autoDdpPutsTheSkyBackgroundAtTheModesShareOfTheOutput() throws Exception
	{
		// At the start the preview is linear: 1000 / 65535 * 255 is about 3.9, which shows as 4.
		ImageProcessor shown = show(sky(64, 40));
		// linear: 1000 of 65535
		assertEquals(4, shown.resampledImage.getRGB(5, 5) & 255);

		SwingUtilities.invokeAndWait(() -> StretchPreviewPanel.controls.ddpCheckBox.doClick());
		SwingUtilities.invokeAndWait(() -> StretchPreviewPanel.controls.autoDdpCheckBox.doClick());
		// Waits until the stretch values exist and the background pixel has left its linear value.
		await(() -> StretchPreviewPanel.blackAndWhite != null && (shown.resampledImage.getRGB(5, 5) & 255) != 4);
		Thread.sleep(200);
		// After a short sleep the empty wait flushes the event queue again, so a later redraw has
		// settled.
		await(() -> true);
		try {
			// With auto DDP the black-and-white pair starts at 1000, the background at (5, 5)
			// shows as round(0.10 * 255) = 26, and the star at (6, 5) is full white.
			assertEquals(1000.0, StretchPreviewPanel.blackAndWhite[0]);
			assertEquals(Math.round(0.10 * 255), shown.resampledImage.getRGB(5, 5) & 255);
			assertEquals(255, shown.resampledImage.getRGB(6, 5) & 255);
		} finally {
			// Both boxes are clicked again, in reverse order, so later tests start from a linear
			// stretch.
			SwingUtilities.invokeAndWait(() -> {
				StretchPreviewPanel.controls.autoDdpCheckBox.doClick();
				StretchPreviewPanel.controls.ddpCheckBox.doClick();
			});
		}
	}

	@Test
	void theRedMultiplierScalesTheRedChannelOfTheShownImage() throws Exception
	{
		BufferedImage rgb = new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR);
		// Every pixel is red 200, green 100, blue 50.
		for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) rgb.setRGB(x, y, 0xC86432);
		ImageProcessor shown = show(rgb);
		assertEquals(0xC86432, shown.resampledImage.getRGB(3, 3) & 0xFFFFFF);

		// The slider is halved from its reset value of 1000, so red 200 should become 100 (0x64)
		// while green and blue stay unchanged.
		SwingUtilities.invokeAndWait(() -> TalbeVik.rgbMultipliers.redSlider.setValue(500));
		try {
			await(() -> (shown.resampledImage.getRGB(3, 3) & 0xFFFFFF) != 0xC86432);
			assertEquals(0x646432, shown.resampledImage.getRGB(3, 3) & 0xFFFFFF);
		} finally {
			SwingUtilities.invokeAndWait(() -> TalbeVik.rgbMultipliers.redSlider.setValue(1000));
		}
	}
}
