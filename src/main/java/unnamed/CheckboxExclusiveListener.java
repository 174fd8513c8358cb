package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selecting channel box k clears the filter tag and all-channels boxes; deselecting it changes
 * nothing.
 */
class CheckboxExclusiveListener implements ActionListener {
   final int k;
   final FrameLoadWorker pw;
   CheckboxExclusiveListener(FrameLoadWorker outerInstance, int chi) {
      pw = outerInstance;
      k = chi;
   }
   // listener for all channel boxes.  If a channel is chosen then
   // the all channel box and the filter tag must be deselected
   @Override
   public void actionPerformed(ActionEvent e) {
      if(pw.channelBoxes[k].isSelected()) {
         pw.filterTagBox.setSelected(false);
         pw.allChannelsBox.setSelected(false);
      }
   }
}
