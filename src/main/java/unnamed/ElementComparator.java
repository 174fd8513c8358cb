/*
 * Orders double arrays ascending by their fifth element, and Double.compare places NaN last and
 * -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class ElementComparator
    implements Comparator
{
    final StarCatalog catalog;

    ElementComparator(StarCatalog catalog)
    {
        this.catalog = catalog;
    }

    public int compareValues(double[] a, double[] b) {
        return Double.compare(a[4], b[4]);
    }
    @Override
    public int compare(Object a, Object b) {
        // Elements that are not double arrays fail here with a ClassCastException.
        return compareValues((double[])a, (double[])b);
    }
}
