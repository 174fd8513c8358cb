/*
 * Compares two strings, passed as Objects, for equality only: it returns 0 when they are equal and
 * 1 otherwise, whatever the argument order.
 */
package unnamed;

import java.util.Comparator;

class StringEqualityComparator implements Comparator {
   final FrameLoadWorker pw;
   StringEqualityComparator(FrameLoadWorker outerInstance) {
      pw = outerInstance;
   }
   public int equalStrings(String sh1, String sh2) {
     if(sh1.equals(sh2)) {
         return 0;
      } else {
         return 1;
      }
   }
   @Override
   public int compare(Object e1, Object e2) {
      return equalStrings((String) e1, (String) e2);
   }
}
