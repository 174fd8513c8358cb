/*
 * Shows an ErrorDialog for the given text area from a background thread; done() reports any
 * failure under a fixed label.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class TooManyChannelsWarningWorker extends SwingWorker<Object[], Object>
{

    JTextArea textArea;

    protected TooManyChannelsWarningWorker(JTextArea outer)
    {
        textArea = outer;
    }


    protected Object[] showWarning()
    {

        new ErrorDialog().display(textArea);

        return null;
    }


    /**
     * Interruption and cancellation are ignored, and textArea is cleared in every case, because
     * the assignment follows the try.
     */
    public void done()
    {
        try
        {
            get();
        }
        catch(InterruptedException interruptedException)
        {}
        catch(ExecutionException executionException)
        {
            ErrorReporter.report(executionException, "CombineRGBTooManyChannelsWarning");
        }
        catch(CancellationException cancellationException)
        {}

        textArea = null;
    }

    protected Object[] doInBackground()
    {
        return showWarning();
    }

}
