package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This keeps at most one channel box selected: selecting box k clears the others, the custom field
 * and the filter tag, and deselecting does nothing.
 */
class SingleSelectListener implements ActionListener {
   final int k;
   final FrameLoadWorker pw;
   SingleSelectListener(FrameLoadWorker outerInstance, int chi) {
      pw = outerInstance;
      k = chi;
   }
   // When any channel box is selected then the rest of the channel boxes are cleared as well as the custom channel field.
   @Override
   public void actionPerformed(ActionEvent e) {
      int limit = pw.channelBoxes.length;
      if(pw.channelBoxes[k].isSelected()) {
         for(int i = 0; i<limit; i++) {
            if(i!=k) {
               pw.channelBoxes[i].setSelected(false);
            }
         }
         pw.customChannelField.setText("");
         pw.filterTagBox.setSelected(false);
      }
   }
}
