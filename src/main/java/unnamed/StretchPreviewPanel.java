package unnamed;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The preview's stretch controls: the DDP stretch (digital development: y = t(1+a)/(t+a) of the
 * sample t between the black and the white point, a the knee) on or off, its automatic mode
 * (black point sigmaLevel background scales below the sky background that BlackPointEstimator
 * finds, knee set so the background shows at backgroundFraction, the top clipFraction of the
 * range clipped) and the colour enhancement. PreviewActionListener handles the check boxes and the
 * mode combo; any slider set refreshes the preview.
 */
public class StretchPreviewPanel extends JPanel {

	static JComboBox<String> stretchCombo = new JComboBox<String>(new String[] { "no stretch (data as is)", "10% BG",
			"15% BG", "20% BG", "30% BG", "20% BG, 2 sigma", "20% BG, 5 sigma", "20% BG, 2,5% clipped" });
	static volatile boolean ddpEnabled, saturationEnabled, refreshNeeded, autoDdpEnabled;
	static int autoDdpModeIndex = 1;
	static double backgroundFraction = 0.10, clipFraction = 0.0, sigmaLevel = 3.0;
	// {black, white} of the shown image from BlackPointEstimator (null: none yet)
	static volatile double[] blackAndWhite;
	static Controls controls = new Controls();

	/** The check boxes and the sliders of the stretch. */
	static class Controls {
		JCheckBox ddpCheckBox = new JCheckBox("DDP stretch");
		JCheckBox autoDdpCheckBox = new JCheckBox("auto DDP");
		JCheckBox enhanceColorsCheckBox = new JCheckBox("enhance colors");
		// black point and white point in thousandths of the range, knee a in thousandths
		JSlider shadowControl = new JSlider(0, 200, 0), highlightControl = new JSlider(500, 1000, 1000);
		JSlider midtoneControl = new JSlider(1, 500, 50);
		// gamma after the stretch in percent, top of the range clipped in thousandths
		JSlider curveControl = new JSlider(50, 300, 100), clipControl = new JSlider(0, 100, 0);
		// saturation factor in percent and the share of it applied
		JSlider saturationStrengthControl = new JSlider(0, 100, 100), saturationControl = new JSlider(0, 300, 150);
		// share of the stretched value against the linear one, in percent
		JSlider strengthControl = new JSlider(0, 100, 100);
	}

	public StretchPreviewPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		PreviewActionListener listener = new PreviewActionListener();
		JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.ddpCheckBox.setActionCommand("useDDP");
		controls.autoDdpCheckBox.setActionCommand("autoDDP");
		controls.enhanceColorsCheckBox.setActionCommand("enhanceColors");
		stretchCombo.setActionCommand("setAutoDDPMode");
		stretchCombo.setSelectedIndex(autoDdpModeIndex);
		// light on dark, as the RGB multipliers and the colours PreviewUpdateTask gives the check boxes
		Color light = new Color(204, 255, 255);
		for (JCheckBox box : new JCheckBox[] { controls.ddpCheckBox, controls.autoDdpCheckBox, controls.enhanceColorsCheckBox }) {
			box.addActionListener(listener);
			box.setOpaque(false);
			box.setForeground(light);
		}
		stretchCombo.addActionListener(listener);
		boxes.add(controls.ddpCheckBox);
		boxes.add(stretchCombo);
		boxes.add(controls.autoDdpCheckBox);
		boxes.add(controls.enhanceColorsCheckBox);
		add(boxes);
		JPanel sliders = new JPanel(new GridLayout(0, 4));
		String[] names = { "shadow", "highlight", "midtone", "curve", "clip", "strength", "saturation", "sat. strength" };
		JSlider[] all = { controls.shadowControl, controls.highlightControl, controls.midtoneControl, controls.curveControl,
				controls.clipControl, controls.strengthControl, controls.saturationControl, controls.saturationStrengthControl };
		for (int i = 0; i < all.length; i++) {
			JPanel one = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			JLabel label = new JLabel(names[i]);
			label.setForeground(light);
			one.add(label);
			one.setBackground(Color.DARK_GRAY);
			all[i].setBackground(Color.DARK_GRAY);
			all[i].setPreferredSize(new java.awt.Dimension(80, 20));
			all[i].setEnabled(false);
			all[i].addChangeListener(e -> {
				if (!((JSlider) e.getSource()).getValueIsAdjusting()) refreshPreview(true);
			});
			one.add(all[i]);
			sliders.add(one);
		}
		add(sliders);
		for (java.awt.Component part : new java.awt.Component[] { this, boxes, sliders }) part.setBackground(Color.DARK_GRAY);
		stretchCombo.setEnabled(false);
		controls.autoDdpCheckBox.setEnabled(false);
		controls.autoDdpCheckBox.setForeground(Color.GRAY);
		controls.enhanceColorsCheckBox.setEnabled(false);
		controls.enhanceColorsCheckBox.setForeground(Color.GRAY);
	}

	/***************************************************************************
	* refreshPreview() : stretches the shown image again (after a new black point
	* when auto DDP wants one); with status, the status line shows its label again
	***************************************************************************/
	public static void refreshPreview(boolean status) {
		ImageProcessor shown = ImageProcessor.current;
		if (shown == null || ImageProcessor.loadedImage == null)
			return;
		if (status)
			SwingUtilities.invokeLater(new ResultStatusRefresher(shown));
		if (autoDdpEnabled && refreshNeeded) {
			refreshNeeded = false;
			BlackPointEstimator estimator = new BlackPointEstimator(shown.frame);
			estimator.addPropertyChangeListener(e -> {
				if (e.getNewValue() == SwingWorker.StateValue.DONE) {
					try {
						blackAndWhite = (double[]) estimator.get();
					} catch (Exception ignore) {
						// reported by the estimator's done()
					}
					shown.resample();
				}
			});
			ExecutorHub.executor.submit(estimator);
		} else
			shown.resample();
	}
}
