/*
 * Drives BadPixelMapCreator and BadPixelMapCfaCreator directly on in-memory 16-bit frames, without
 * files or the frame table. Each creator is submitted to ExecutorHub.badPixelExecutor and its
 * result is taken with get. The 8-bit map is then checked to be 127 everywhere except at the one
 * planted defect.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.SwingWorker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class BadPixelMapTest {

	@BeforeAll
	static void console() {
		TalbeVik.consoleEnabled = false;
		// Console output is turned off and a ProgressDialog is put in as ConsoleLog.console before
		// any creator runs.
		ConsoleLog.console = new ProgressDialog(null, "test", null, false, false, null);
	}

	/** A frame record whose slot 1 holds a 16-bit plane: level plus Gaussian noise. */
	static Object[] frame(int w, int h, double level, double noise) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		// A fixed seed makes the noise, and so which pixels pass the thresholds, the same on every
		// run.
		Random random = new Random(7);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.getRaster().setSample(x, y, 0, (int) Math.round(level + noise * random.nextGaussian()));
		Object[] frame = new Object[50];
		frame[1] = image;
		return frame;
	}

	static BufferedImage run(SwingWorker<?, ?> creator) throws Exception {
		ExecutorHub.badPixelExecutor.submit(creator);
		return (BufferedImage) creator.get();
	}

	/** The map is 127 everywhere but at (x, y), which holds value. */
	static void assertMap(BufferedImage map, int x, int y, int value) {
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, map.getType());
		for (int j = 0; j < map.getHeight(); j++)
			for (int i = 0; i < map.getWidth(); i++)
				assertEquals(i == x && j == y ? value : 127, map.getRaster().getSample(i, j, 0), i + "," + j);
	}

	@Test
	void monoMapMarksColdPixelsFromFlatAndHotPixelsFromDark() throws Exception {
		// Level 1000 with sigma 10: the 5000 pixel is 400 sigma high, the 100 pixel 90 sigma low.
		Object[] master = frame(96, 96, 1000, 10);
		((BufferedImage) master[1]).getRaster().setSample(20, 30, 0, 5000);
		((BufferedImage) master[1]).getRaster().setSample(60, 70, 0, 100);
		// as CalibrationTask runs it on a master flat, and CreateMasterDarkTask / BadPixelMapTask on a dark
		assertMap(run(new BadPixelMapCreator(master, 5.0, 0.5, false, true)), 60, 70, 0);
		// The same master with the two flags swapped marks only the hot pixel, so each flag
		// selects one side.
		assertMap(run(new BadPixelMapCreator(master, 5.0, 0.5, true, false)), 20, 30, 255);
	}

	@Test
	void cfaMapMarksAHotPixelOfOneChannel() throws Exception {
		Object[] master = frame(64, 64, 100, 5);
		((BufferedImage) master[1]).getRaster().setSample(11, 20, 0, 2000);
		assertMap(run(new BadPixelMapCfaCreator(master, "RGGB", 5.0, 0.5, true, false)), 11, 20, 255);
	}
}
