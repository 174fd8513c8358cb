/*
 * Orders float arrays by element 5 from largest to smallest. Negating Float.compare puts NaN
 * entries first, since Float.compare ranks NaN above every number.
 */
package unnamed;

import java.util.Comparator;

class DescFifthComparatorE implements Comparator
{
    final RemoveCloseStarsWorker owner;

    DescFifthComparatorE(RemoveCloseStarsWorker owner) {
        this.owner = owner;
    }

    public int compareFifth(float[] a, float[] b)
    {
        return -Float.compare(a[5], b[5]);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        // The raw Comparator gets Objects, so any non-float[] argument fails with
        // ClassCastException.
        return compareFifth((float[]) o1, (float[]) o2);
    }
}
