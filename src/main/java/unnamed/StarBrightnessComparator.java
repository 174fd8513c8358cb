package unnamed;

/***************************************************************************
* StarBrightnessComparator : sorts float[] star rows of a StarAnalyzer descending by luminosity
* (column 5), the brightest first: the order of DescFifthComparatorA
***************************************************************************/
class StarBrightnessComparator extends DescFifthComparatorA
{
	StarBrightnessComparator(StarAnalyzer owner)
	{
		super(null);
	}
}
