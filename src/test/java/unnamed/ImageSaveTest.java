/*
 * Drives saving through the Swing interface: find, answer and click locate windows and buttons by
 * title and text and act on them on the event thread, while the save itself runs elsewhere. Each
 * format is read back with ImageIO or FitsFrameTest.load and compared pixel by pixel with the 48 x
 * 32 gradient. Saves that show a dialog run on another thread, so the test thread stays free to
 * answer it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Saving the shown image: the save button with its chooser and dialogs, and what each format reads back. */
class ImageSaveTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void window() throws Exception
	{
		PreviewTest.window();
	}

	/**
	 * Walks the component tree depth first, root included, and appends each instance of type to
	 * found.
	 */
	static <T> List<T> find(Component c, Class<T> type, List<T> found)
	{
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) find(child, type, found);
		return found;
	}

	/** The name of the thread that is showing a JOptionPane dialog, or null. */
	static String dialogThread()
	{
		// Returns the first match in the map's iteration order, which is not fixed.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().equals(javax.swing.JOptionPane.class.getName()) && s.getMethodName().startsWith("show"))
					return e.getKey().getName();
		return null;
	}

	/** Waits for a showing window whose title starts with title and hands it to act on the event thread. */
	static void answer(String title, Consumer<Window> act) throws Exception
	{
		// Polls every 50 ms for up to 20 seconds; windows that are neither frames nor dialogs get
		// an empty title, which only an empty prefix matches.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				String t = w instanceof JFrame ? ((JFrame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
				if (w.isShowing() && t != null && t.startsWith(title)) {
					// invokeAndWait makes sure act has finished on the event thread before answer
					// returns.
					SwingUtilities.invokeAndWait(() -> act.accept(w));
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	static void click(Window w, String text)
	{
		// Takes the first button whose text equals text exactly; get throws if none matches.
		find(w, AbstractButton.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
	}

	/** Clicks the save button and chooses the file in its chooser. */
	static void saveAs(File file) throws Exception
	{
		// invokeLater returns at once, so the test thread can go on to find and answer the chooser
		// while the click runs on the event thread.
		SwingUtilities.invokeLater(() -> TalbeVik.savePreviewButton.doClick());
		answer("save the shown image", w -> {
			JFileChooser chooser = find(w, JFileChooser.class, new ArrayList<>()).get(0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static BufferedImage readBack(File file) throws Exception
	{
		// A file can exist before its writer has finished, hence the extra pause before reading.
		PreviewTest.await(file::exists);
		Thread.sleep(300);
		return ImageIO.read(file);
	}

	static BufferedImage gradient()
	{
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_USHORT_GRAY);
		// Values run from 1000 at (0, 0) to 1000 + 1200·47 + 50·31 = 58950 at (47, 31), within 16
		// bits.
		for (int y = 0; y < 32; y++) for (int x = 0; x < 48; x++) image.getRaster().setSample(x, y, 0, 1000 + 1200 * x + 50 * y);
		return image;
	}

	static void assertSamples(BufferedImage expected, BufferedImage actual, double scale, double tolerance)
	{
		// Compares band 0 only, and the failure message names the pixel as x,y.
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals(expected.getRaster().getSampleDouble(x, y, 0) * scale, actual.getRaster().getSampleDouble(x, y, 0), tolerance, x + "," + y);
	}

	@Test
	void saveButtonWritesTheShownFrameAsA16BitTiffWithTheSamePixels() throws Exception
	{
		BufferedImage shown = gradient();
		PreviewTest.show(shown);
		File tif = dir.resolve("shown.tif").toFile();

		saveAs(tif);
		answer("TIFF Bit Depth", w -> {
			// The 16-bit choice keeps the samples, so they must match exactly with tolerance 0.
			find(w, JComboBox.class, new ArrayList<>()).get(0).setSelectedItem("16 bits integers");
			click(w, "Ok");
		});

		BufferedImage back = readBack(tif);
		assertEquals(DataBuffer.TYPE_USHORT, back.getRaster().getDataBuffer().getDataType());
		assertSamples(shown, back, 1, 0);
	}

	@Test
	void saveButtonWritesFitsThatLoadsBackWithTheSamePixels() throws Exception
	{
		BufferedImage shown = gradient();
		PreviewTest.show(shown);
		File fits = dir.resolve("shown.fits").toFile();

		saveAs(fits);

		PreviewTest.await(fits::exists);
		Thread.sleep(300);
		// No dialog appears for FITS here, so the test only waits for the file.
		assertSamples(shown, (BufferedImage) FitsFrameTest.load(fits, TalbeVik.frameTypes[4])[1], 1, 0);
	}

	@Test
	void eightBitTiffScalesThe16BitSamplesBy1Over257() throws Exception
	{
		File tif = dir.resolve("eight.tif").toFile();
		// save does not return until its dialog is answered, so it runs on another thread while
		// this one answers.
		CompletableFuture.runAsync(() -> ExecutorHub.imageSaver.save(gradient(), 1, tif.getPath(), DataBuffer.TYPE_USHORT, "yes"));
		answer("TIFF Bit Depth", w -> click(w, "Ok"));

		BufferedImage back = readBack(tif);
		assertEquals(DataBuffer.TYPE_BYTE, back.getRaster().getDataBuffer().getDataType());
		// With the dialog's default the TIFF is 8 bits: 58950 / 257 ≈ 229.4, and the 0.5 tolerance
		// covers the rounding.
		assertSamples(gradient(), back, 1 / 257.0, 0.5);
	}

	@Test
	void jpegAtTheChosenQualityReadsBackWithinJpegError() throws Exception
	{
		File jpg = dir.resolve("q.jpg").toFile();
		CompletableFuture.runAsync(() -> ExecutorHub.imageSaver.save(gradient(), 1, jpg.getPath(), DataBuffer.TYPE_USHORT, "yes"));
		answer("provide jpeg compression quality", w -> {
			// Quality 90; the tolerance of 3 is in 8-bit units after the division by 257.
			find(w, JSlider.class, new ArrayList<>()).get(0).setValue(90);
			click(w, "Ok");
		});

		assertSamples(gradient(), readBack(jpg), 1 / 257.0, 3);
	}

	@Test
	void pngKeeps16BitsAndAFloatTiffKeepsTheFloats() throws Exception
	{
		File png = dir.resolve("as-is.png").toFile();
		// With "no" save shows no dialog and runs on this thread.
		ExecutorHub.imageSaver.save(gradient(), 1, png.getPath(), DataBuffer.TYPE_USHORT, "no");
		assertSamples(gradient(), readBack(png), 1, 0);

		BufferedImage floats = ImageFileSaver.convert(gradient(), DataBuffer.TYPE_FLOAT);
		// The name has no extension, so the returned file, not a guessed name, is read back.
		File tif = ExecutorHub.imageSaver.save(floats, 1, dir.resolve("floats").toString(), DataBuffer.TYPE_FLOAT, "no");
		BufferedImage back = readBack(tif);
		assertEquals(DataBuffer.TYPE_FLOAT, back.getRaster().getDataBuffer().getDataType());
		// The float TIFF reads back as the 16-bit values over 65535, e.g. 1000 as about 0.01526.
		assertSamples(gradient(), back, 1 / 65535.0, 1e-7);
	}

	@Test
	void cancellingTheBitDepthDialogWritesNothing() throws Exception
	{
		File tif = dir.resolve("never.tif").toFile();
		CompletableFuture<File> saved = CompletableFuture.supplyAsync(() -> ExecutorHub.imageSaver.save(gradient(), 1, tif.getPath(), DataBuffer.TYPE_USHORT, "yes"));
		answer("TIFF Bit Depth", w -> click(w, "cancel"));

		// Cancelling makes save return null, and no file is written.
		assertNull(saved.get());
		assertFalse(tif.exists());
	}
}
