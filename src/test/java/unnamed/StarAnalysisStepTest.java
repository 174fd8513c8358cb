/*
 * Holds helpers that RegistrationStepTest also uses: a synthetic star-grid frame writer, a driver
 * for the analyse-stars step and a closer for warning dialogs. The tests load bias, darks and
 * lights, calibrate, and then check the measured FWHM, the reference choice and the failed
 * starless light. A master left unchecked must fail the verify task until the rematch task runs,
 * and cancelling from the step's dialog must leave no star data. Each test starts from the empty
 * table and working directory of MasterBiasTest.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 3 from behind the licence check: "3) ANALYSE STARS" after a calibrate run with bias and dark. */
class StarAnalysisStepTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTableAndWorkingDirectory()
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
	}

	/** A 16-bit 128x128 FITS frame: level plus noise 10 and 16 round Gaussian stars of the given FWHM (none when 0) on a 4x4 grid shifted by (dx, dy). */
	static File frame(Path dir, String name, int level, double fwhm, double dx, double dy) throws Exception
	{
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_USHORT_GRAY);
		Random random = new Random(name.hashCode());
		// With a FWHM of 0, s2 is 0, but the star loop is guarded by fwhm > 0, so no division by
		// it happens.
		double s2 = 2 * Math.pow(fwhm / 2.35482, 2);
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++) {
				double v = level + 10 * random.nextGaussian();
				for (int k = 0; fwhm > 0 && k < 16; k++) {
					// Star centres lie at 16 + 32 * column and 16 + 32 * row, moved by (dx, dy).
					double sx = 16 + (k % 4) * 32 + dx - x, sy = 16 + (k / 4) * 32 + dy - y;
					// Peaks rise from 3000 to 5250 by 150 per star.
					v += (3000 + 150 * k) * Math.exp(-(sx * sx + sy * sy) / s2);
				}
				image.getRaster().setSample(x, y, 0, (int) Math.round(v));
			}
		Object[] frame = new Object[50];
		frame[1] = image;
		return FitsFrameTest.save(frame, dir.resolve(name.replace(".fits", "")).toString(), TalbeVik.frameTypes[0], "no", null, null, null, null);
	}

	/** Clicks "3) ANALYSE STARS", closes the warning a failed frame brings and waits for the table's rebuild. */
	static void analyseStars() throws Exception
	{
		// Clicks the analyse-stars button, then waits up to 120 s for the step and the queue,
		// closing warnings on each pass.
		new NormalizationFlags().actionPerformed(new ActionEvent(TalbeVik.analyseStarsButton, 0, TalbeVik.analyseStarsButton.getActionCommand()));
		long end = System.currentTimeMillis() + 120000;
		while (!(NormalizationFlags.ready && FrameQueue.finished && FrameQueue.pendingCount() == 0) && System.currentTimeMillis() < end) {
			closeWarnings();
			Thread.sleep(100);
		}
		assertTrue(NormalizationFlags.ready, "the star analysis did not end");
	}

	/** Closes the warning dialogs shown; true when there was one. */
	static boolean closeWarnings() throws Exception
	{
		// A one-element array carries the result out of the lambda run on the event thread.
		boolean[] shown = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && "Warning".equals(((JDialog) w).getTitle())) {
					shown[0] = true;
					w.dispose();
				}
		});
		return shown[0];
	}

	/** Loads bias, darks and the lights of the given FWHM and clicks "2) CALIBRATE". */
	private File[] calibratedLights(double... fwhm) throws Exception
	{
		// Bias at 300 and darks at 340; the lights sit at 1340, so calibration leaves a background
		// near 1000.
		MasterBiasTest.load(new File[] { frame(dir, "b1.fits", 300, 0, 0, 0), frame(dir, "b2.fits", 300, 0, 0, 0) }, TalbeVik.frameTypes[3]);
		MasterBiasTest.load(new File[] { frame(dir, "d1.fits", 340, 0, 0, 0), frame(dir, "d2.fits", 340, 0, 0, 0) }, TalbeVik.frameTypes[2]);
		File[] lights = new File[fwhm.length];
		// Light i is shifted by (0.7 i, -0.4 i).
		for (int i = 0; i < fwhm.length; i++) lights[i] = frame(dir, "l" + i + ".fits", 1340, fwhm[i], i * 0.7, -i * 0.4);
		MasterBiasTest.load(lights, TalbeVik.frameTypes[0]);
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));
		return lights;
	}

	@Test
	void analyseStarsButtonMeasuresTheCalibratedLightsPicksTheSharpestAsReferenceAndMarksAStarlessOneFailed() throws Exception
	{
		// Light 4 has no stars, and light 2, with a FWHM of 3.0, is the sharpest.
		double[] fwhm = { 4.0, 4.5, 3.0, 4.0, 0 };
		File[] lights = calibratedLights(fwhm);
		analyseStars();

		assertTrue(NormalizationFlags.failed);
		for (int i = 0; i < 5; i++) {
			Object[] row = null;
			for (Object[] r : ExecutorHub.frameTable) if (lights[i].equals(r[2])) row = r;
			if (fwhm[i] == 0) {
				assertEquals("star analysis failed", row[6]);
				continue;
			}
			assertTrue(((String) row[1]).contains(" STAR"), (String) row[1]);
			// 16 stars are expected, one for each grid point.
			assertEquals("16", row[6]);
			// Row slot 9 holds space-separated values, which may use decimal commas. Each must lie
			// within 0.3 of the light's FWHM.
			String[] range = ((String) row[9]).split(" ");
			for (String v : range) assertEquals(fwhm[i], Double.parseDouble(v.replace(',', '.')), 0.3, (String) row[9]);
		}
		assertEquals(lights[2], ExecutorHub.referenceFile);
	}

	@Test
	void aMasterUncheckedAfterCalibrationFailsTheCheckAndTheLightsAreMatchedAgainWithoutIt() throws Exception
	{
		File light = calibratedLights(4.0)[0];
		long end = System.currentTimeMillis() + 60000;
		// Waits until a row of frame type 8 exists and calibration is running.
		while ((MasterBiasTest.row(TalbeVik.frameTypes[8]) == null || !CalibrationSettings.running) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		VerifyCalibrationMastersTask verify = new VerifyCalibrationMastersTask();
		verify.run();
		assertTrue(verify.get());
		// Slot 0 of that row is its checked flag; clearing it must make the check fail.
		MasterBiasTest.row(TalbeVik.frameTypes[8])[0] = false;
		verify = new VerifyCalibrationMastersTask();
		verify.run();
		assertFalse(verify.get());
		ReMatchCalibrationMastersTask rematch = new ReMatchCalibrationMastersTask();
		// The rematch task listens to its own property changes.
		rematch.addPropertyChangeListener(rematch);
		rematch.execute();
		assertTrue(rematch.get());
		// After the rematch, slot 1 of the light's masters is found and slot 3 is empty.
		Object[] masters = LightFrameCalibrator.findCalibrationMasters(light);
		assertNotNull(masters[1]);
		assertNull(masters[3]);
	}

	@Test
	void cancelOnTheStepsConsoleEndsItWithoutResultsAndTellsRegistrationSo() throws Exception
	{
		// Lights are loaded one at a time, and no calibration runs before the step.
		for (int i = 0; i < 5; i++) MasterBiasTest.load(new File[] { frame(dir, "l" + i + ".fits", 1340, 4.0, i, i) }, TalbeVik.frameTypes[0]);
		// Star data is cleared, so a null at the end shows that nothing was stored.
		ExecutorHub.starData = null;
		new NormalizationFlags().actionPerformed(new ActionEvent(TalbeVik.analyseStarsButton, 0, TalbeVik.analyseStarsButton.getActionCommand()));
		JButton[] cancel = new JButton[1];
		// Polls the event thread until a visible dialog titled "3) ANALYSE STARS" shows; the last
		// JButton in its content pane is taken as cancel.
		while (cancel[0] == null) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isVisible() && w instanceof JDialog && "3) ANALYSE STARS".equals(((JDialog) w).getTitle()))
						for (Component c : ((JDialog) w).getContentPane().getComponents())
							if (c instanceof JButton) cancel[0] = (JButton) c;
			});
		}
		SwingUtilities.invokeAndWait(() -> cancel[0].doClick());
		long end = System.currentTimeMillis() + 60000;
		while (!(NormalizationFlags.ready && FrameQueue.finished && FrameQueue.pendingCount() == 0) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(NormalizationFlags.cancelled);
		// Cancelling must set the cancelled flag and leave no star data.
		assertNull(ExecutorHub.starData);
	}
}
