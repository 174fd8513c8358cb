/*
 * Builds a three-row grid of red, green and blue sliders, each with a name label on the left and a
 * value label on the right, and keeps the value labels in step with the sliders. Slider positions
 * are integers from 0 to 2000, starting at 1000, and are shown as position divided by 1000 through
 * TalbeVik.decimalFormat, so the default reads as 1 and the range spans 0 to 2. The panel
 * registers itself as the change listener of all three sliders, which are public fields.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RgbMultiplierPanel extends JPanel implements ChangeListener 
{
	private JLabel redLabel;
	private JLabel greenLabel;
	private JLabel blueLabel;
	
	/**
	 * Positions run from 0 to 2000, and position divided by 1000 is the multiplier shown beside
	 * each slider.
	 */
	public JSlider redSlider;
	public JSlider greenSlider;
	public JSlider blueSlider;
	
	private JLabel redValue;
	private JLabel greenValue;
	private JLabel blueValue;
	
	/**
	 * A single preferred size of 170 by 24 pixels is shared by all three sliders.
	 */
	private final Dimension sliderSize = new Dimension(170,24);
	
	final AppState baseRef;
	
	public RgbMultiplierPanel(AppState baseRef) 
	{
		super();
		
		this.baseRef = baseRef;
		
		// Column 0 holds the names, column 1 the sliders and column 2 the values, with one row per
		// colour from 0 to 2.
		setLayout(new GridBagLayout());
		
		setBackground(Color.BLACK);
		
	    GridBagConstraints gridBagConstraints;
	    

		
		//redLabel
		redLabel = new JLabel("Red   ");
		redLabel.setForeground(new Color(204, 255, 255));
		redLabel.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		

		add(redLabel, gridBagConstraints);
		

		
		//redSlider
		redSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 1000);
		// Registering the panel means stateChanged rewrites all three value labels whenever this
		// slider moves.
		redSlider.addChangeListener(this);
		
		// All three sliders carry this same HTML tooltip.
		redSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		
		redSlider.setPaintTicks(false);
		
		redSlider.setPreferredSize(sliderSize);

		redSlider.setBackground(Color.BLACK);
		redSlider.setForeground(Color.WHITE);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		
		add(redSlider, gridBagConstraints);
		

		//redValue		
		redValue = new JLabel();

		// The initial text comes from the slider itself, so 1000 / 1000.0 gives 1 before
		// formatting, with a leading space for separation.
		redValue.setText(" " + TalbeVik.decimalFormat.format(redSlider.getValue() / (double)1000));
		redValue.setForeground(new Color(204, 255, 255));
		redValue.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		
		add(redValue, gridBagConstraints);
		
		
		//greenLabel
		greenLabel = new JLabel("Green ");
		greenLabel.setForeground(new Color(204, 255, 255));
		greenLabel.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		

		add(greenLabel, gridBagConstraints);
		

		
		//greenSlider
		greenSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 1000);
		// The panel listens to this slider too, so moving green refreshes every value label.
		greenSlider.addChangeListener(this);
		
		greenSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		greenSlider.setPaintTicks(false);
		
		greenSlider.setPreferredSize(sliderSize);
		

		greenSlider.setBackground(Color.BLACK);
		greenSlider.setForeground(Color.WHITE);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		
		add(greenSlider, gridBagConstraints);
		
		//greenValue
		greenValue = new JLabel();

		// The cast to double keeps the fraction: 1000 / 1000.0 is 1.0, while integer division of
		// 1500 by 1000 would lose the .5.
		greenValue.setText(" " + TalbeVik.decimalFormat.format(greenSlider.getValue() / (double)1000));
		greenValue.setForeground(new Color(204, 255, 255));
		greenValue.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		
		add(greenValue, gridBagConstraints);
		

		
		//blueLabel
		blueLabel = new JLabel("Blue  ");
		blueLabel.setForeground(new Color(204, 255, 255));
		blueLabel.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		

		add(blueLabel, gridBagConstraints);
		

		
		//blueSlider
		blueSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 1000);
		// This is the third slider handled by the same stateChanged method.
		blueSlider.addChangeListener(this);
		
		blueSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		blueSlider.setPaintTicks(false);
		
		blueSlider.setPreferredSize(sliderSize);
		

		blueSlider.setBackground(Color.BLACK);
		blueSlider.setForeground(Color.WHITE);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		
		add(blueSlider, gridBagConstraints);
		
		
		//blueValue
		blueValue = new JLabel();

		blueValue.setText(" " + TalbeVik.decimalFormat.format(blueSlider.getValue() / (double)1000));
		blueValue.setForeground(new Color(204, 255, 255));
		blueValue.setFont(TalbeVik.uiFont);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		
		add(blueValue, gridBagConstraints);
		
		
		
		return;
	}


	@Override
	public void stateChanged(ChangeEvent e) 
	{
		// Within this class, only the three sliders register this listener, so the source is one
		// of them.
		JSlider source = (JSlider) e.getSource();
		
		//Labels are refreshed both while dragging and after release
		if(source.getValueIsAdjusting() || !source.getValueIsAdjusting())
		{
			// All three labels are rewritten whichever slider fired; for example, red at 1500
			// yields 1.5 before formatting, and 0 yields 0.
			redValue.setText(" " + TalbeVik.decimalFormat.format(redSlider.getValue() / (double)1000));
			greenValue.setText(" " + TalbeVik.decimalFormat.format(greenSlider.getValue() / (double)1000));
			blueValue.setText(" " + TalbeVik.decimalFormat.format(blueSlider.getValue() / (double)1000));
		}
		
	}

}
