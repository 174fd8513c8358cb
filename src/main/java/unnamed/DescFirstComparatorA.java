/*
 * Orders float arrays by their first element, largest first, using Float.compare, so NaN sorts
 * ahead of every number.
 */
package unnamed;

import java.util.Comparator;

class DescFirstComparatorA implements Comparator
{
	final LightFrameCalibrator owner;
	
	DescFirstComparatorA(LightFrameCalibrator outer)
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
