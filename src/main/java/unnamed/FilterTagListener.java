package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * This ActionListener deselects all channels, when the filterTagBox is selected / activated
 * 
 */
class FilterTagListener implements ActionListener {

	final FrameLoadWorker ror;

	FilterTagListener(FrameLoadWorker currentWorker) {
		ror = currentWorker;
	}
	
        public void actionPerformed(ActionEvent e) {
        	
        	// all channels must be set to false
        	if (ror.filterTagBox.isSelected()) {
        		// Checking the tag box clears every explicit channel choice, the custom text and,
        		// when it exists, the all-channels box; unchecking it changes nothing.
        		int length = ror.channelBoxes.length;
        		for (int i = 0; i < length; i++) {
        			ror.channelBoxes[i].setSelected(false);
        		}
        		ror.customChannelField.setText("");
        		if (ror.allChannelsBox != null) {
        			ror.allChannelsBox.setSelected(false);
        		}
        	}
        }
    }

/* [EOF] */
