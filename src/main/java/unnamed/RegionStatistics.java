package unnamed;

import java.util.Arrays;

/***************************************************************************
* RegionStatistics : statistics of the samples of one region
***************************************************************************/
class RegionStatistics
{
	/***************************************************************************
	* compute() : {median, MAD x 1.4826} of the non-zero samples of a width x height region
	* (zero is "no data", as in LocationScaleEstimator), NaN for both without data; mode names
	* the statistics (TalbeVik.statisticsModes), which all take these two
	***************************************************************************/
	static double[] compute(float[] data, int width, int height, String mode)
	{
		float[] used = new float[width * height];
		int n = 0;
		for (int i = 0; i < used.length; i++)
			if (data[i] != 0) used[n++] = data[i];
		if (n == 0) return new double[] { Double.NaN, Double.NaN };
		used = Arrays.copyOf(used, n);
		float median = StatsUtil.median(used, false);
		return new double[] { median, StatsUtil.dispersion(used, median) };
	}
}
