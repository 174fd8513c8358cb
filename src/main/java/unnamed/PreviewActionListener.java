/*
 * Defers each action event to the Swing event thread by queueing a PreviewUpdateTask through
 * invokeLater.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class PreviewActionListener implements ActionListener 
{

	@Override
	public void actionPerformed(ActionEvent event) 
	{
		SwingUtilities.invokeLater(new PreviewUpdateTask(this, event));		
	}
	
}
