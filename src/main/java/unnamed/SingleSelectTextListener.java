package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This keeps at most one session box selected: selecting box k clears the other session boxes and
 * the custom session field.
 */
class SingleSelectTextListener implements ActionListener {
   final int k;
   final FrameLoadWorker pw;
   SingleSelectTextListener(FrameLoadWorker outerInstance, int chi) {
      pw = outerInstance;
      k = chi;
   }
   // if one session box is selected then all other boxes are cleared
   // and the custom session field is cleared.
   @Override
   public void actionPerformed(ActionEvent e) {
      int limit = pw.sessionBoxes.length;
      if(pw.sessionBoxes[k].isSelected()) {
         for(int i = 0; i<limit; i++) {
            if(i!=k)
               pw.sessionBoxes[i].setSelected(false);
         }
         pw.customSessionField.setText("");
      }
   }
}
