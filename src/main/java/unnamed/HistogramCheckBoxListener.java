/*
 * Reacts to the histogram check box command. It only acts once a histogram task exists and has
 * finished. It then refreshes the mode progress bar with 10 when channels and sessions are both
 * split, and otherwise refreshes the main progress bar with 50.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HistogramCheckBoxListener implements ActionListener
{
	final AppState baseRef;
	
	public HistogramCheckBoxListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if("histogramCheckBoxPushed".equals(e.getActionCommand()))
		{
			if(AppState.histogramTask != null && AppState.histogramTask.isDone())
			{
				if(TalbeVik.channelsSplit && TalbeVik.sessionsSplit)
				{
					AppState.progressModeBar.refresh(10);
				}
				else
				{
					AppState.progressBar.refresh(50);
				}
			}
		}
	}
}
