package unnamed;

import java.util.Comparator;

/**
 * Orders the {location, dispersion} rows of one channel by location, ascending, so that
 * CalibrationTask.computeMedianAndDispersion can take the median row.
 */
class ChannelValueComparator implements Comparator<double[]>
{
	/** The task whose analysis rows are sorted. */
	ChannelValueComparator(CalibrationTask owner)
	{
	}

	@Override
	public int compare(double[] a, double[] b)
	{
		return Double.compare(a[0], b[0]);
	}
}
