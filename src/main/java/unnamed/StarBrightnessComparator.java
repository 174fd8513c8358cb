package unnamed;

import java.util.Comparator;

/***************************************************************************
* StarBrightnessComparator : sorts float[] star rows of a StarAnalyzer descending by luminosity (column 5), the brightest first
***************************************************************************/
class StarBrightnessComparator implements Comparator<float[]>
{
	final StarAnalyzer owner;

	StarBrightnessComparator(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(float[] a, float[] b)
	{
		return -Float.compare(a[5], b[5]);
	}
}
