package unnamed;

import java.awt.image.BufferedImage;

/***************************************************************************
* SamplingSettings : what a per-region statistics pass (RegionStatisticsWorker) reads and fills:
* the regions {x0, x1, y0, y1} (inclusive), the image and its channelCount bands (multiChannel),
* or monoChannel of monoImage for every channel, the statisticsMode
* (TalbeVik.statisticsModes) and regionStats[channel][region] = RegionStatistics.compute
***************************************************************************/
class SamplingSettings
{
	int channelCount, monoChannel;
	boolean multiChannel;
	int[][] regions;
	BufferedImage image, monoImage;
	double[][][] regionStats;
	String statisticsMode;
}
