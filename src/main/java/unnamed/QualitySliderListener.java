package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps JpegQualityPanel's quality and its label "   quality: N   " at the slider's value.
 */
class QualitySliderListener implements ChangeListener {

	final JpegQualityPanel panel;

	QualitySliderListener(JpegQualityPanel panel) {
		this.panel = panel;
	}

	/***************************************************************************
	* stateChanged() : takes the slider's value as the jpeg quality
	***************************************************************************/
	public void stateChanged(ChangeEvent e) {
		this.panel.quality = ((JSlider) e.getSource()).getValue();
		this.panel.qualityLabel.setText("   quality: " + this.panel.quality + "   ");
	}
}
