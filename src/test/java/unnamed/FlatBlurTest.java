package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 2's flat blur: "blur 2" spreads the master flat by a Gaussian of sigma 2 (ImageBlurrer, ConvolutionWorker's vertical pass). */
class FlatBlurTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTable()
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
	}

	/** 10000 everywhere and 20000 at (30, 20). */
	private static double spike(double x, double y)
	{
		return x == 30 && y == 20 ? 2.0 : 1.0;
	}

	@Test
	void blurTwoSpreadsASpikeByAGaussianAndKeepsAFlatEdge() throws Exception
	{
		File[] flats = { MasterFlatTest.flat("s1", 10000, 64, 48, FlatBlurTest::spike), MasterFlatTest.flat("s2", 10000, 64, 48, FlatBlurTest::spike),
				MasterFlatTest.flat("s3", 10000, 64, 48, FlatBlurTest::spike) };
		File file = (File) MasterFlatTest.masterFlat(flats, TalbeVik.blurMethods[2], TalbeVik.normalizationModes[2])[2];
		Raster r = ((BufferedImage) FitsFrameTest.load(file, TalbeVik.frameTypes[7])[1]).getRaster();
		// normalised kernel of sigma 2 over radius 6: the spike keeps c^2 of its 10000 at its centre
		double sum = 0.0;
		for (int i = -6; i <= 6; i++) sum += Math.exp(-i * i / 8.0);
		double c = 1.0 / sum;
		assertEquals(10000 + 10000 * c * c, r.getSample(30, 20, 0), 1.0);
		assertEquals(10000 + 10000 * c * c * Math.exp(-9 / 8.0), r.getSample(33, 20, 0), 1.0);
		assertEquals(10000 + 10000 * c * c * Math.exp(-9 / 8.0), r.getSample(30, 17, 0), 1.0);
		// near the edges only the taps inside the frame count, so the plain level stays
		assertEquals(10000, r.getSample(0, 0, 0), 1.0);
		assertEquals(10000, r.getSample(63, 47, 0), 1.0);
	}
}
