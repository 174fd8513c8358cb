/*
 * Orders raw Objects, cast to double arrays, by element 0 alone via Double.compare, so NaN sorts
 * last and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class DoubleArrayComparator implements Comparator {
  final DoubleArraySorter owner;

  DoubleArrayComparator(DoubleArraySorter owner) {
    this.owner = owner;
  }

  public int compareFirst(double[] s, double[] t) {
    return Double.compare(s[0], t[0]);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareFirst((double[]) o1, (double[]) o2);
  }
}
