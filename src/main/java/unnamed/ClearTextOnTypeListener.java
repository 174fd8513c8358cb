package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Only keyTyped acts, and AWT does not fire it for keys that produce no character, so those keys
 * leave the boxes set.
 */
class ClearTextOnTypeListener implements KeyListener {
   final FrameLoadWorker pw;
   ClearTextOnTypeListener(FrameLoadWorker outerInstance) {
      pw = outerInstance;
   }
   // any typing in the custom session field clears out all the session checkboxes.
   @Override
   public void keyTyped(KeyEvent e) {
      int limit = pw.sessionBoxes.length;
      for(int k = 0; k<limit; k++)
         pw.sessionBoxes[k].setSelected(false);
   }
   @Override
   public void keyPressed(KeyEvent e) {}
   @Override
   public void keyReleased(KeyEvent e) {}
}
