/*
 * Sorts float arrays by element 0 in descending order; Float.compare puts NaN first and 0.0 before
 * -0.0.
 */
package unnamed;

import java.util.Comparator;

class DescFirstComparatorD implements Comparator
{
	final LightFrameCalibrator owner;
	
	DescFirstComparatorD(LightFrameCalibrator outer)
	{
		owner = outer;
	}
	

    public int compareDescending(float[] array1, float[] array2)
    {
        return -Float.compare(array1[0], array2[0]);
    }
	
	public int compare(Object object1, Object object2)
	{
		return compareDescending((float[])object1, (float[])object2);
	}
}
