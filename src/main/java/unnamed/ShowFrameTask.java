/*
 * Runnable queued on the event thread so that the panel's frame is built and shown there.
 */
package unnamed;

class ShowFrameTask implements Runnable
{
    final JpegQualityPanel panel;
    
    ShowFrameTask(JpegQualityPanel panel)
    {
        this.panel = panel;
    }
        
    public void run()
    {
        this.panel.showFrame();
    }
}
