/*
 * Keeps the console frame laid out and painted while it is resized or moved: both handlers
 * revalidate the frame, repaint it and then call requestConsoleRepaint.
 */
package talbeVik;

import static talbeVik.TalbeVik.requestConsoleRepaint;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentRefresher extends ComponentAdapter
    {
    final ConsoleFrameBuilder builder;
    /**
     * The builder is kept instead of the frame, so the frame is looked up through builder.console
     * each time an event arrives.
     */
    ComponentRefresher(ConsoleFrameBuilder builder_) { builder = builder_; }
    @Override public void componentResized(ComponentEvent e) 
        {
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        } 
    @Override public void componentMoved(ComponentEvent e) 
        {
        builder.console.frame.revalidate();
        builder.console.frame.repaint();
        requestConsoleRepaint(); 
        } 
    }
