/*
 * Event-thread task that disposes the panel's dialog window and then clears the panel's reference
 * to it.
 */
package unnamed;

class DialogDisposeTask implements Runnable
{
    final DialogWaitWorker owner;

    DialogDisposeTask(DialogWaitWorker outer)
    {
        owner = outer;
    }

    public void run()
    {
        owner.panel.dialog.dispose();
        owner.panel.dialog = null;
    }
}
