/*
 * Runs on the Swing event thread to apply one preview-filter action to the static state and
 * controls of StretchPreviewPanel; the event's action command picks the action. Each branch
 * enables or greys out the tuning controls and sets flags such as ddpEnabled, saturationEnabled,
 * autoDdpEnabled and refreshNeeded. It then logs a line to ConsoleWindow and in most cases calls
 * refreshPreview(true). The combo selection read first drives both the DDP branch and the
 * parameter parsing in the mode branch. An unrecognised command only reads that selection and
 * changes nothing.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;

import talbeVik.ConsoleWindow;

class PreviewUpdateTask implements Runnable 
{
	/**
	 * Its action command selects the branch that run takes.
	 */
	final ActionEvent event;
	final PreviewActionListener listener;

	PreviewUpdateTask(PreviewActionListener type, ActionEvent event)
	{	this.listener = type;
		this.event = event;
	}

	@Override
	public void run() 
	{
		// Combo items are cast to String; the exact text "no stretch (data as is)" is compared in
		// several branches, and substrings of the text set the DDP parameters.
		String selectedItem = (String)StretchPreviewPanel.stretchCombo.getItemAt(StretchPreviewPanel.stretchCombo.getSelectedIndex());
		// Three cases follow: DDP checked with a stretch mode, DDP checked with no stretch, and
		// DDP unchecked.
		if ("useDDP".equals(event.getActionCommand()))
		{
			// sets the status of some controls and refreshes the preview image
			if (StretchPreviewPanel.controls.ddpCheckBox.isSelected() && !selectedItem.equals("no stretch (data as is)"))
			{
				// DDP with a stretch: the combo and every tuning control are enabled, including
				// both saturation controls, which the enhanceColors test below then overrides.
				StretchPreviewPanel.ddpEnabled = true;
				StretchPreviewPanel.stretchCombo.setEnabled(true);
				StretchPreviewPanel.controls.shadowControl.setEnabled(true);
				StretchPreviewPanel.controls.highlightControl.setEnabled(true);
				StretchPreviewPanel.controls.midtoneControl.setEnabled(true);
				StretchPreviewPanel.controls.curveControl.setEnabled(true);
				StretchPreviewPanel.controls.clipControl.setEnabled(true);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(true);
				StretchPreviewPanel.controls.saturationControl.setEnabled(true);
				StretchPreviewPanel.controls.strengthControl.setEnabled(true);
				StretchPreviewPanel.controls.autoDdpCheckBox.setEnabled(true);
				StretchPreviewPanel.controls.autoDdpCheckBox.setForeground(new Color(204,255,255));
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setEnabled(true);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setForeground(new Color(204,255,255));
				// This choice decides the final saturation state; refreshNeeded is raised only
				// when auto DDP is checked, and the preview is redrawn either way.
				if (StretchPreviewPanel.controls.enhanceColorsCheckBox.isSelected()) 
				{
					StretchPreviewPanel.saturationEnabled = true;
					StretchPreviewPanel.controls.saturationControl.setEnabled(true);
					StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(true);

					if (StretchPreviewPanel.controls.autoDdpCheckBox.isSelected()) StretchPreviewPanel.refreshNeeded = true;
					// Both filter states are reported in one write, split by the platform line
					// separator.
					ConsoleWindow.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator()+"PREVIEW FILTER: saturation on ");
					StretchPreviewPanel.refreshPreview(true);
				}
				else
				{	StretchPreviewPanel.saturationEnabled = false;
					StretchPreviewPanel.controls.saturationControl.setEnabled(false);
					StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);

					if (StretchPreviewPanel.controls.autoDdpCheckBox.isSelected()) StretchPreviewPanel.refreshNeeded = true;
					ConsoleWindow.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator()+"PREVIEW FILTER: saturation off ");
					StretchPreviewPanel.refreshPreview(true);
				}
			}
			else if (StretchPreviewPanel.controls.ddpCheckBox.isSelected() && selectedItem.equals("no stretch (data as is)"))
			{
				// DDP with no stretch: the combo stays enabled, while all tuning controls and both
				// checkboxes are disabled and greyed.
				StretchPreviewPanel.ddpEnabled = true;
				StretchPreviewPanel.stretchCombo.setEnabled(true);
				StretchPreviewPanel.controls.shadowControl.setEnabled(false);
				StretchPreviewPanel.controls.highlightControl.setEnabled(false);
				StretchPreviewPanel.controls.midtoneControl.setEnabled(false);
				StretchPreviewPanel.controls.curveControl.setEnabled(false);
				StretchPreviewPanel.controls.clipControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationControl.setEnabled(false);
				StretchPreviewPanel.controls.strengthControl.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setForeground(Color.GRAY);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setForeground(Color.GRAY);
				// Logs the chosen mode instead of a DDP on/off line.
				ConsoleWindow.writeLine("PREVIEW FILTER: auto DDP set to: "+selectedItem);
				StretchPreviewPanel.refreshPreview(true);
			}
			else
			{
				// DDP off: the combo is disabled too, so none of the controls handled here stays
				// enabled.
				StretchPreviewPanel.ddpEnabled = false;
				StretchPreviewPanel.stretchCombo.setEnabled(false);
				StretchPreviewPanel.controls.shadowControl.setEnabled(false);
				StretchPreviewPanel.controls.highlightControl.setEnabled(false);
				StretchPreviewPanel.controls.midtoneControl.setEnabled(false);
				StretchPreviewPanel.controls.curveControl.setEnabled(false);
				StretchPreviewPanel.controls.clipControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationControl.setEnabled(false);
				StretchPreviewPanel.controls.strengthControl.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setForeground(Color.GRAY);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setForeground(Color.GRAY);
				ConsoleWindow.writeLine("PREVIEW FILTER: DDP off");
				StretchPreviewPanel.refreshPreview(true);
			}
		}
		else if ("enhanceColors".equals(event.getActionCommand()))
		{
			// Mirrors the checkbox into saturationEnabled and the two saturation controls, then
			// redraws.
			if (StretchPreviewPanel.controls.enhanceColorsCheckBox.isSelected()) 
			{
				StretchPreviewPanel.saturationEnabled = true;
				StretchPreviewPanel.controls.saturationControl.setEnabled(true);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(true);
				ConsoleWindow.writeLine("PREVIEW FILTER: saturation on ");
				StretchPreviewPanel.refreshPreview(true);
			}
			else
			{
				StretchPreviewPanel.saturationEnabled = false;
				StretchPreviewPanel.controls.saturationControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);
				ConsoleWindow.writeLine("PREVIEW FILTER: saturation off ");
				StretchPreviewPanel.refreshPreview(true);
			}			
		}
		else if ("autoDDP".equals(event.getActionCommand()))
		{
			// sets the status of some controls and refreshes the preview image
			if (StretchPreviewPanel.controls.autoDdpCheckBox.isSelected())
			{
				// Turning auto DDP on sets refreshNeeded before redrawing; turning it off only
				// clears the flag and leaves the current preview as drawn.
				StretchPreviewPanel.autoDdpEnabled = true;
				StretchPreviewPanel.refreshNeeded = true;
				ConsoleWindow.writeLine("PREVIEW FILTER: auto DDP on");
				StretchPreviewPanel.refreshPreview(true);
			}
			else
			{
				StretchPreviewPanel.autoDdpEnabled = false;
				ConsoleWindow.writeLine("PREVIEW FILTER: auto DDP off");
			}
		}
		
		else if ("setAutoDDPMode".equals(event.getActionCommand()))
		{	// sets the DDP parameters for the different selections
			// The item text is matched by substring: background fraction 0.30, 0.20 or 0.15, else
			// 0.10; clip 0.025 only for "2,5%", else 0; sigma 2 or 5, else 3.
			StretchPreviewPanel.autoDdpModeIndex = StretchPreviewPanel.stretchCombo.getSelectedIndex();
			if (selectedItem.contains("30% BG")) StretchPreviewPanel.backgroundFraction = 0.30;
			else if (selectedItem.contains("20% BG")) StretchPreviewPanel.backgroundFraction = 0.20;
			else if (selectedItem.contains("15% BG")) StretchPreviewPanel.backgroundFraction = 0.15;
			else StretchPreviewPanel.backgroundFraction = 0.10;
			if (selectedItem.contains("2,5%")) StretchPreviewPanel.clipFraction = 0.025;
			else StretchPreviewPanel.clipFraction = 0.0;
			// E.g. an item with "20% BG" and "5 sigma" but no "2,5%" yields 0.20, 0.0 and 5.0,
			// while "no stretch (data as is)" yields 0.10, 0.0 and 3.0.
			if (selectedItem.contains("2 sigma")) StretchPreviewPanel.sigmaLevel = 2.0;
			else if (selectedItem.contains("5 sigma")) StretchPreviewPanel.sigmaLevel = 5.0;
			else StretchPreviewPanel.sigmaLevel = 3.0;
			if (selectedItem.equals("no stretch (data as is)"))
			{
				// No stretch disables the tuning controls and greys both checkboxes, but leaves
				// ddpEnabled and the combo as they are.
				StretchPreviewPanel.controls.shadowControl.setEnabled(false);
				StretchPreviewPanel.controls.highlightControl.setEnabled(false);
				StretchPreviewPanel.controls.midtoneControl.setEnabled(false);
				StretchPreviewPanel.controls.curveControl.setEnabled(false);
				StretchPreviewPanel.controls.clipControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);
				StretchPreviewPanel.controls.saturationControl.setEnabled(false);
				StretchPreviewPanel.controls.strengthControl.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.autoDdpCheckBox.setForeground(Color.GRAY);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setEnabled(false);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setForeground(Color.GRAY);
			}
			else if (StretchPreviewPanel.controls!=null && StretchPreviewPanel.controls.ddpCheckBox!=null && StretchPreviewPanel.controls.ddpCheckBox.isSelected()) 
			{
				// With DDP checked the controls come back, and the saturation controls follow
				// enhanceColors, though saturationEnabled is not changed here. With DDP unchecked
				// no control is touched.
				StretchPreviewPanel.ddpEnabled = true;
				StretchPreviewPanel.controls.shadowControl.setEnabled(true);
				StretchPreviewPanel.controls.highlightControl.setEnabled(true);
				StretchPreviewPanel.controls.midtoneControl.setEnabled(true);
				StretchPreviewPanel.controls.curveControl.setEnabled(true);
				StretchPreviewPanel.controls.clipControl.setEnabled(true);
				StretchPreviewPanel.controls.strengthControl.setEnabled(true);
				StretchPreviewPanel.controls.autoDdpCheckBox.setEnabled(true);
				StretchPreviewPanel.controls.autoDdpCheckBox.setForeground(new Color(204,255,255));
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setEnabled(true);
				StretchPreviewPanel.controls.enhanceColorsCheckBox.setForeground(new Color(204,255,255));
				if (StretchPreviewPanel.controls.enhanceColorsCheckBox.isSelected()) 
				{
					StretchPreviewPanel.controls.saturationControl.setEnabled(true);
					StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(true);
				}
				else
				{
					StretchPreviewPanel.controls.saturationControl.setEnabled(false);
					StretchPreviewPanel.controls.saturationStrengthControl.setEnabled(false);
				}
			}
			// Every mode change sets refreshNeeded and redraws, whichever branch ran.
			StretchPreviewPanel.refreshNeeded = true;
			ConsoleWindow.writeLine("PREVIEW FILTER: auto DDP set to: "+selectedItem);
			StretchPreviewPanel.refreshPreview(true);
		}
		
		Object dummy = null;
	}

}
