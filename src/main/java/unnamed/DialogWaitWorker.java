/*
 * Keeps the removal dialog open until a button is pressed: on a background thread it resets
 * finished, shows the window through the event queue and polls every 100 ms, leaving the event
 * thread free for clicks, then disposes the window and calls TaskManager.executor.finish().
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class DialogWaitWorker extends SwingWorker<Void, Object> 
{
	final ChannelRemovalPanel panel;
	
    DialogWaitWorker(ChannelRemovalPanel outer)
    {
		super();
		panel = outer;
    }

	
	protected Void awaitDialog()
    {

		panel.finished = false;
		SwingUtilities.invokeLater(new DialogShowTask(this));
		while (!panel.finished)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		SwingUtilities.invokeLater(new DialogDisposeTask(this));
		TaskManager.executor.finish();
		
        return null;
    }
	
	
    protected Void doInBackground()
    {
        return awaitDialog();
    }
}
