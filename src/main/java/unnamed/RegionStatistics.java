package unnamed;

/***************************************************************************
* RegionStatistics : statistics of the samples of one region
***************************************************************************/
class RegionStatistics
{
	/***************************************************************************
	* compute() : {median, MAD x 1.4826} of the non-zero samples of a width x height region
	* (zero is "no data", as in LocationScaleEstimator, whose one-cell levels these are), NaN
	* for both without data; mode names the statistics (TalbeVik.statisticsModes), which all
	* take these two
	***************************************************************************/
	static double[] compute(float[] data, int width, int height, String mode)
	{
		double[][] levels = LocationScaleEstimator.levels(data, width, height, 1);
		return new double[] { levels[0][0], levels[1][0] };
	}
}
