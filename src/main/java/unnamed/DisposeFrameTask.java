/*
 * Runnable queued on the event thread that disposes the panel's frame and then clears its
 * reference.
 */
package unnamed;

class DisposeFrameTask implements Runnable
{
    final JpegQualityPanel panel;
    
    DisposeFrameTask(JpegQualityPanel panel)
    {
        this.panel = panel;
    }
        
    public void run()
    {
        this.panel.frame.dispose();
        this.panel.frame = null;
    }
}
