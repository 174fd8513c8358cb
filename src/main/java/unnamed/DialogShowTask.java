/*
 * Event-thread task that builds and shows the channel removal dialog window.
 */
package unnamed;

class DialogShowTask implements Runnable
{
    final DialogWaitWorker owner;

    DialogShowTask(DialogWaitWorker outer)
    {
        owner = outer;
    }

    public void run()
    {
        owner.panel.showDialog();
    }
}
