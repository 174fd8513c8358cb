/*
 * Orders float arrays by element 5 from largest to smallest. Negating Float.compare puts NaN
 * entries first, since Float.compare ranks NaN above every number.
 */
package unnamed;

import java.util.Comparator;

class DescFifthComparatorD implements Comparator
{
    final RemoveCloseStarsWorker owner;

    DescFifthComparatorD(RemoveCloseStarsWorker owner) {
        this.owner = owner;
    }

    public int compareFifth(float[] a, float[] b)
    {
        return -Float.compare(a[5], b[5]);
    }

    @Override
    public int compare(Object c, Object d)
    {
        // The raw Comparator gets Objects, so any non-float[] argument fails with
        // ClassCastException.
        return compareFifth((float[]) c, (float[]) d);
    }
}
