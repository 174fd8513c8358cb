package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Only keyTyped acts, and AWT does not fire it for keys that produce no character, such as arrows.
 */
class ClearOnTypeListener implements KeyListener {
   final FrameLoadWorker pw;
   ClearOnTypeListener(FrameLoadWorker outerInstance) {
      pw = outerInstance;
   }
   // if typing in chosen custom channel field all channel boxes and the filter tag box are deselected
   @Override
   public void keyTyped(KeyEvent e) {
      int limit = pw.channelBoxes.length;
      for(int k = 0; k<limit; k++)
         pw.channelBoxes[k].setSelected(false);
      pw.filterTagBox.setSelected(false);
   }
   @Override
   public void keyPressed(KeyEvent e) {}
   @Override
   public void keyReleased(KeyEvent e) {}
}
