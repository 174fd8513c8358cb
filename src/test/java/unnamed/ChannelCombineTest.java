/*
 * Checks the channel combine tool at two levels. ChannelCombineDialog is driven by its action
 * commands on the Swing thread against the shared frame table, and ChannelCombineTask runs
 * directly on hand-made channel entries. Each entry is an Object[] of frame record, name, black
 * level, factor, gain, three colour weights and one more value. The test recomputes modes 1 to 4
 * from the medians and means of 2 x 2 frames. The dialog tests answer its warning and removal
 * windows through ImageSaveTest helpers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** The combine-channels tool: the dialog from the frame table, each mode family, the luminance stretch, the limits. */
class ChannelCombineTest
{
	@TempDir
	Path dir;

	/** A mono frame record of the data type: pixels a, except (1, 1) which is b. */
	private static Object[] frame(int type, int width, int height, float a, float b)
	{
		// A gray colour model of the given transfer type, so one helper builds both ushort and
		// float frames.
		ComponentColorModel m = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, type);
		WritableRaster r = m.createCompatibleWritableRaster(width, height);
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) r.setSample(x, y, 0, x == 1 && y == 1 ? b : a);
		Object[] f = new Object[50];
		f[1] = new BufferedImage(m, r, false, null);
		f[23] = 65535.0;
		return f;
	}

	private static double[] combine(ArrayList channels, int mode, boolean luminance, float scale) throws Exception
	{
		// run executes the worker on this thread, so get returns at once without an executor.
		ChannelCombineTask task = new ChannelCombineTask(channels, TalbeVik.combineModes[mode], luminance, scale, 0f);
		task.run();
		Raster out = ((BufferedImage) task.get()[1]).getRaster();
		// (1, 1) is the odd pixel b, the only one that differs from the background.
		return out.getPixel(1, 1, (double[]) null);
	}

	private static void click(ChannelCombineDialog dialog, String command) throws Exception
	{
		// invokeAndWait keeps every dialog call on the event thread and returns only after the
		// command has been handled.
		SwingUtilities.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(dialog, 0, command)));
	}

	@Test
	void threeLoadedFramesCombineIntoTheirColourInThePreview() throws Exception
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		File[] files = new File[3];
		int[] patch = { 5000, 3000, 2000 };
		for (int c = 0; c < 3; c++) files[c] = FitsFrameTest.save(frame(DataBuffer.TYPE_USHORT, 8, 6, 1000, patch[c]), "ch" + c,
				TalbeVik.frameTypes[4], null, null, null, null, null);
		MasterBiasTest.load(files, TalbeVik.frameTypes[4]);
		ChannelCombineDialog dialog = new ChannelCombineDialog();
		// All three loaded rows are selected before addChannels, which must then hold three
		// channels.
		SwingUtilities.invokeAndWait(() -> ExecutorHub.table.setRowSelectionInterval(0, 2));
		click(dialog, "addChannels");
		assertEquals(3, dialog.channels.size());
		SwingUtilities.invokeAndWait(() -> dialog.modeBox.setSelectedItem(TalbeVik.combineModes[1]));
		click(dialog, "combine");
		PreviewTest.await(() -> dialog.result != null);

		// each channel less its background (median 1000), in its own colour, on the mean background
		Raster rgb = ((BufferedImage) dialog.result[1]).getRaster();
		assertArrayEquals(new int[] { 5000, 3000, 2000 }, rgb.getPixel(1, 1, (int[]) null));
		assertArrayEquals(new int[] { 1000, 1000, 1000 }, rgb.getPixel(4, 3, (int[]) null));
		// shown in the preview, whose save button saves the frame shown
		assertEquals(dialog.result, ImageProcessor.current.frame);
	}

	@Test
	void eachModeFamilyScalesByBackgroundAndScaleOnImagesAndFloatBuffers() throws Exception
	{
		for (int type : new int[] { DataBuffer.TYPE_USHORT, DataBuffer.TYPE_FLOAT })
		{
			// 2x2 channels: three pixels a (the median) and one b; the mean is (3a + b) / 4
			float[] a = { 100, 200, 400 }, b = { 500, 300, 1200 };
			float black = 10, factor = 0.5f, gain = 2;
			ArrayList channels = new ArrayList();
			double targetBackground = 0, targetScale = 0;
			for (int c = 0; c < 3; c++)
			{
				channels.add(new Object[] { frame(type, 2, 2, a[c], b[c]), "c" + c, black, factor, gain, c == 0 ? 1f : 0.2f,
						c == 1 ? 1f : 0.2f, c == 2 ? 1f : 0.2f, 0f });
				// For a = 100, 200, 400 and b = 500, 300, 1200, the target background is 700 / 3 ≈
				// 233.3. The target scale, the mean of the channel means, is (200 + 225 + 600) / 3
				// ≈ 341.7.
				targetBackground += a[c] / 3.0;
				targetScale += (3 * a[c] + b[c]) / 12.0;
			}
			for (int mode = 1; mode <= 4; mode++)
			{
				double[] expected = new double[3];
				for (int c = 0; c < 3; c++)
				{
					// For channel 0, v = 2 x (500 - 10 - 0.5 x 100) = 880, weighted 1 in red and
					// 0.2 in green and blue.
					double level = a[c], range = (3 * a[c] + b[c]) / 4.0, v = gain * (b[c] - black - factor * level);
					for (int k = 0; k < 3; k++)
					{
						// Modes 3 and 4 also bring each channel to the target scale by targetScale
						// / range. Odd modes add the mixed values, and even modes scale mixed +
						// level by targetBackground over three times the level.
						double mixed = v * (k == c ? 1 : 0.2) * (mode >= 3 ? targetScale / range : 1);
						expected[k] += mode % 2 == 1 ? mixed : (mixed + level) * targetBackground / (3 * level);
					}
				}
				double[] got = combine(channels, mode, false, 1f);
				for (int k = 0; k < 3; k++)
				{
					// Odd modes get the target background added once per output colour.
					double want = expected[k] + (mode % 2 == 1 ? targetBackground : 0);
					// integer images keep the whole part
					assertEquals(want, got[k], type == DataBuffer.TYPE_FLOAT ? 1e-3 * want : 1.0, "type " + type + " mode " + mode);
				}
			}
		}
	}

	@Test
	void luminanceStretchChangesOnlyTheValue() throws Exception
	{
		ArrayList channels = new ArrayList();
		for (int c = 0; c < 3; c++)
			channels.add(new Object[] { frame(DataBuffer.TYPE_FLOAT, 2, 2, 100, 400 + 300 * c), "c" + c, 0f, 1f, 1f,
					c == 0 ? 1f : 0f, c == 1 ? 1f : 0f, c == 2 ? 1f : 0f, 0.5f });
		// The stretch with scale 1.5 must keep the hue and saturation of the plain combine.
		double[] plain = ColorSpaceConverter.rgbToHsv(combine(channels, 1, false, 1f));
		double[] stretched = ColorSpaceConverter.rgbToHsv(combine(channels, 1, true, 1.5f));
		assertEquals(plain[0], stretched[0], 1e-4);
		assertEquals(plain[1], stretched[1], 1e-4);
		// V = 900 + 100 becomes 1.5 x (V - 100) + 0.5 x (300 + 600 + 900) + 100
		assertEquals(2350.0, stretched[2], 0.05);
	}

	@Test
	void aTenthChannelIsRefusedWithTheWarningAndAChannelCanBeRemoved() throws Exception
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		MasterBiasTest.load(new File[] { FitsFrameTest.save(frame(DataBuffer.TYPE_USHORT, 2, 2, 1, 2), "l1", TalbeVik.frameTypes[4],
				null, null, null, null, null) }, TalbeVik.frameTypes[4]);
		ChannelCombineDialog dialog = new ChannelCombineDialog();
		// Nine channels go in directly, so the selected row would be the tenth.
		for (int c = 0; c < 9; c++) dialog.addChannel(frame(DataBuffer.TYPE_USHORT, 2, 2, 1, 2), "ch" + c);
		SwingUtilities.invokeAndWait(() -> ExecutorHub.table.setRowSelectionInterval(0, 0));
		click(dialog, "addChannels");
		// The refusal shows a Warning window; it is closed and the count stays at 9.
		ImageSaveTest.answer("Warning", Window::dispose);
		assertEquals(9, dialog.channels.size());

		click(dialog, "removeChannel");
		Window[] removal = new Window[1];
		ImageSaveTest.answer("remove data", w -> {
			removal[0] = w;
			// The removal window's combo box picks ch4 before ok is pressed.
			ImageSaveTest.find(w, JComboBox.class, new ArrayList<>()).get(0).setSelectedItem("ch4");
			ImageSaveTest.click(w, "ok");
		});
		// Removal ends when its window is disposed; the wait allows up to 10 seconds for that.
		long end = System.currentTimeMillis() + 10000;
		while (removal[0].isDisplayable() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(8, dialog.channels.size());
		assertTrue(dialog.channels.stream().noneMatch(c -> "ch4".equals(c[1])));
	}
}
