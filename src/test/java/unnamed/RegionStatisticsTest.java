package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class RegionStatisticsTest {

	/** Each channel of region 1 gets the median and MAD x 1.4826 of its own pixels, zeros left out. */
	@Test
	void workerFillsTheStatisticsOfItsRegionForEveryChannel() throws Exception {
		BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++)
			for (int x = 4; x < 8; x++) {
				image.getRaster().setSample(x, y, 0, x == 4 && y == 0 ? 0 : 10 + (x + y) % 2);
				image.getRaster().setSample(x, y, 1, 100);
			}
		SamplingSettings settings = new SamplingSettings();
		settings.channelCount = 2;
		settings.multiChannel = true;
		settings.image = image;
		settings.regions = new int[][] { { 0, 3, 0, 3 }, { 4, 7, 0, 3 } };
		settings.regionStats = new double[2][2][];
		settings.statisticsMode = TalbeVik.statisticsModes[0];
		GridBuilder.buffers = new float[][][] { { new float[0], new float[0] } };
		RegionStatisticsWorker worker = new RegionStatisticsWorker(settings, 1, 0);
		worker.execute();
		worker.get();
		// channel 0: 7 values of 10 and 8 of 11 (one pixel 0 is no data)
		assertArrayEquals(new double[] { 11, 0 }, settings.regionStats[0][1], 1e-9);
		assertArrayEquals(new double[] { 100, 0 }, settings.regionStats[1][1], 1e-9);
	}
}
