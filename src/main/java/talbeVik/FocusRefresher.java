/*
 * Refreshes the console frame whenever it gains or loses window focus: each handler revalidates
 * and repaints the frame, then calls requestConsoleRepaint.
 */
package talbeVik;

import static talbeVik.TalbeVik.requestConsoleRepaint;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class FocusRefresher implements WindowFocusListener
    {
    final ConsoleFrameBuilder builder;
    FocusRefresher(ConsoleFrameBuilder builder_) { builder = builder_; }
    @Override
    public void windowGainedFocus(WindowEvent e) 
        { 
        // The frame is read through builder.console on each event, so it must still be set.
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        }
    @Override
    public void windowLostFocus(WindowEvent e) 
        {
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        } 
    }
