/*
 * Returns 0 for equal strings and 1 for any unequal pair, in either order; a null first argument
 * throws NullPointerException.
 */
package unnamed;

import java.util.Comparator;

class StringEqualsComparator implements Comparator {
   final FrameLoadWorker pw;
   StringEqualsComparator(FrameLoadWorker outerInstance) {
      pw = outerInstance;
   }
   public int equalStrings(String s1, String s2) {
      if(s1.equals(s2)) {
         return 0;
      } else {
         return 1;
      }
   }
   @Override
   public int compare(Object o1, Object o2) {
      return equalStrings((String) o1, (String) o2);
   }
}
