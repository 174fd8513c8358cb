package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Random;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** Cosmetic correction (hot pixels, hot and cold columns) of a light through LightFrameCalibrator, without masters. */
class CosmeticCorrectionTest {

	/**
	 * A 128 x 128 light of noise (sigma 20) around 1000 with a hot pixel at (40, 50) and column 60
	 * raised by 2 sigma; cfa: a 3-band sparse RGGB light, green around 2000, with column 91 lowered
	 * by 4 sigma, else mono.
	 */
	private static WritableRaster calibrate(boolean cfa, boolean coldColumns) throws Exception {
		TalbeVik.consoleEnabled = false;
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 128, 128, cfa ? 3 : 1, null);
		Random noise = new Random(7);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				int band = !cfa ? 0 : (x % 2 == 0 && y % 2 == 0) ? 0 : (x % 2 == 1 && y % 2 == 1) ? 2 : 1;
				double v = (band == 1 ? 2000 : 1000) + 20 * noise.nextGaussian() + (x == 60 ? 40 : 0) - (cfa && x == 91 ? 80 : 0);
				r.setSample(x, y, band, (int) Math.round(v));
			}
		}
		r.setSample(40, 50, 0, 30000);
		ColorSpace space = ColorSpace.getInstance(cfa ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
		Object[] light = new Object[50];
		light[1] = new BufferedImage(new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT), r, false, null);
		light[15] = new int[4];
		light[22] = cfa ? "RGGB" : null;
		LightFrameCalibrator c = new LightFrameCalibrator(light, "b", "d", "f", "p", null, null, null, null,
				false, null, "no", 60.0, 800.0, false, coldColumns, 3.0, true, 3.0, true, 3.0, 1.0);
		c.execute();
		c.get();
		return r;
	}

	/** Mean of column x over rows 4..123 in the band that holds each pixel. */
	private static double column(WritableRaster r, int x) {
		double sum = 0;
		for (int y = 4; y < 124; y++) {
			int band = r.getNumBands() == 1 ? 0 : (x % 2 == 0 && y % 2 == 0) ? 0 : (x % 2 == 1 && y % 2 == 1) ? 2 : 1;
			sum += r.getSample(x, y, band) - (band == 1 ? 1000 : 0);
		}
		return sum / 120;
	}

	@Test
	void monoHotPixelAndHotColumnTakeTheirNeighbourhoodLevel() throws Exception {
		WritableRaster r = calibrate(false, false);
		assertEquals(1000, r.getSample(40, 50, 0), 60);
		assertEquals(1000, column(r, 60), 10);
	}

	@Test
	void cfaHotPixelAndColumnsTakeTheLevelOfTheirColour() throws Exception {
		WritableRaster r = calibrate(true, true);
		assertEquals(1000, r.getSample(40, 50, 0), 60);
		assertEquals(1000, column(r, 60), 10);
		assertEquals(1000, column(r, 91), 10);
	}
}
