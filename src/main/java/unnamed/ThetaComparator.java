package unnamed;

import java.util.Comparator;

/***************************************************************************
* ThetaComparator : sorts float[] star rows of a StarAnalyzer ascending by PSF angle theta (column 20)
***************************************************************************/
class ThetaComparator implements Comparator<float[]>
{
	final StarAnalyzer owner;

	ThetaComparator(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(float[] a, float[] b)
	{
		return Float.compare(a[20], b[20]);
	}
}
