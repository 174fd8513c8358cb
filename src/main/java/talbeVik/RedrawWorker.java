/*
 * Delays a redraw by half a second on a SwingWorker background thread. It then revalidates and
 * repaints TalbeVik.mainPanel and TalbeVik.plotPanel in done, which SwingWorker runs on the event
 * dispatch thread. doInBackground only calls delay.
 */
package talbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.ErrorReporter;

/*******************************************************************************
* Class RedrawWorker() : waits briefly, then revalidates and repaints panels
*******************************************************************************/
public class RedrawWorker extends SwingWorker {
	/**************************************************************************
	* method delay() : waits 500 ms before the panels are redrawn
	**************************************************************************/
	public Void delay() {
		try {
			Thread.sleep(500);
		}
		catch (InterruptedException e) {
			// An interrupted sleep cancels the worker, so get in done throws CancellationException
			// and the panels are not redrawn.
			cancel(true);
		}
		
		if (isCancelled()) {
			return null;
		}
		
		return null;
	}
	
	/***************************************************************************
	* override default SwingWorker.done() method :
	***************************************************************************/
	@Override
	public void done() {
		// get rethrows any failure from doInBackground as an ExecutionException, so the redraw
		// runs only after a normal finish.
		try {
			get();		
			
			// Each panel is revalidated before it is repainted, so its layout is recomputed before
			// painting.
			TalbeVik.mainPanel.revalidate();
			TalbeVik.mainPanel.repaint();
			TalbeVik.plotPanel.revalidate();
			TalbeVik.plotPanel.repaint();
		}
		catch (InterruptedException e) {
			// empty catch
		}
		catch (ExecutionException e) {
			String method = "ReDrawAPPWorker";
			ErrorReporter.report(e, method);
		} catch (CancellationException e) {
			// not reported
		}
	}
	
	/**************************************************************************
	* doInBackground() method executes background tasks :
	**************************************************************************/
	@Override
	public Object doInBackground() {
		
		return delay();
	}
}
