package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** J4: one 32x32 USHORT mono light calibrated in place with masters seeded in LightFrameCalibrator's static caches. */
class LightFrameCalibratorTest {

	@BeforeAll
	static void quiet() {
		TalbeVik.consoleEnabled = false;
	}

	/** A frame record with a 32x32 USHORT image whose pixel (x, y) is value(x, y). */
	private static Object[] frame(java.util.function.IntBinaryOperator value) {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = image.getRaster();
		for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) r.setSample(x, y, 0, value.applyAsInt(x, y));
		Object[] f = new Object[50];
		f[1] = image;
		f[15] = new int[4];
		f[39] = new double[] {0.01};
		f[40] = new double[] {0.001};
		f[41] = new double[] {0.001};
		return f;
	}

	private static Object[] calibrate(Object[] light, File bias, File dark, File flat, File map, boolean adaptive) throws Exception {
		LightFrameCalibrator c = new LightFrameCalibrator(light, "b", "d", "f", "p", bias, dark, flat, map,
				false, null, "no", 60.0, 800.0, adaptive, false, 3.0, false, 3.0, false, 3.0, 1.0);
		c.execute();
		c.get();
		return light;
	}

	/** Dark and flat: (light - dark) / (flat / flat level), per pixel; a pixel the bad pixel map marks hot gets its neighbours' mean. */
	@Test
	void darkFlatAndBadPixelMap() throws Exception {
		File dark = new File("dark.fits"), flat = new File("flat.fits"), map = new File("bpm.fits");
		LightFrameCalibrator.masterDark = frame((x, y) -> 200 + x);
		LightFrameCalibrator.lastDarkFile = dark;
		LightFrameCalibrator.masterFlat = frame((x, y) -> x < 16 ? 2000 : 4000);
		LightFrameCalibrator.masterFlat[5] = new double[] {2000.0};
		LightFrameCalibrator.lastFlatFile = flat;
		LightFrameCalibrator.badPixelMap = frame((x, y) -> x == 10 && y == 10 ? 255 : 127);
		LightFrameCalibrator.lastBadPixelFile = map;
		// a hot pixel at (10, 10); its neighbours lie on a plane, so their mean is the plane's value
		Object[] light = calibrate(frame((x, y) -> x == 10 && y == 10 ? 60000 : 1000 + 10 * y), null, dark, flat, map, false);
		WritableRaster r = ((BufferedImage)light[1]).getRaster();
		for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++)
			assertEquals(Math.rint((800 + 10 * y - x) / (x < 16 ? 1.0 : 2.0)), r.getSample(x, y, 0), "at " + x + "," + y);
	}

	/** Bias with adaptive pedestal: more than 100 clipped pixels raise the pedestal by 8 std, and the bias is subtracted once. */
	@Test
	void biasWithAdaptivePedestal() throws Exception {
		File bias = new File("bias.fits");
		LightFrameCalibrator.masterBias = frame((x, y) -> 500);
		LightFrameCalibrator.lastBiasFile = bias;
		LightFrameCalibrator.pedestalLevel = 0.0;
		// the first 8 rows lie 300 below the bias
		Object[] light = calibrate(frame((x, y) -> y < 8 ? 200 : 500 + x), bias, null, null, null, true);
		WritableRaster r = ((BufferedImage)light[1]).getRaster();
		double pedestal = 0.008 * 65535;
		assertEquals(0.008, (double)light[49], 1e-12);
		for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++)
			assertEquals(Math.rint((y < 8 ? -300 : x) + pedestal), r.getSample(x, y, 0), "at " + x + "," + y);
	}
}
