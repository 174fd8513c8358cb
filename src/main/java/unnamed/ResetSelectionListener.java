package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This acts only when the all-channels box becomes selected; unchecking it leaves the other boxes
 * and the custom field as they are.
 */
class ResetSelectionListener implements ActionListener {
   final FrameLoadWorker pw;
   ResetSelectionListener(FrameLoadWorker outerInstance) {
      pw = outerInstance;
   }
   // If the allChannels box is checked, all channel boxes are deselected, as is the filter tag box and the custom channel field is cleaned.
   @Override
   public void actionPerformed(ActionEvent e) {
      if(pw.allChannelsBox.isSelected()) {
         pw.filterTagBox.setSelected(false);
         int limit = pw.channelBoxes.length;
         for(int k = 0; k<limit; k++)
            pw.channelBoxes[k].setSelected(false);
         pw.customChannelField.setText("");
      }
   }
}
