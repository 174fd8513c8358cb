package unnamed;

import java.util.Comparator;

/***************************************************************************
* SigmaYComparator : sorts float[] star rows of a StarAnalyzer ascending by PSF sigma y (column 17)
***************************************************************************/
class SigmaYComparator implements Comparator<float[]>
{
	final StarAnalyzer owner;

	SigmaYComparator(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(float[] a, float[] b)
	{
		return Float.compare(a[17], b[17]);
	}
}
