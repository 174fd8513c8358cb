package unnamed;

import java.util.Comparator;

/***************************************************************************
* SigmaXComparator : sorts float[] star rows of a StarAnalyzer ascending by PSF sigma x (column 16)
***************************************************************************/
class SigmaXComparator implements Comparator<float[]>
{
	final StarAnalyzer owner;

	SigmaXComparator(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(float[] a, float[] b)
	{
		return Float.compare(a[16], b[16]);
	}
}
