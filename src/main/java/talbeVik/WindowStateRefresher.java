/*
 * Refreshes the console frame on any window state change, such as maximizing or restoring: it
 * revalidates and repaints the frame and then calls requestConsoleRepaint.
 */
package talbeVik;

import static talbeVik.TalbeVik.requestConsoleRepaint;

import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

class WindowStateRefresher implements WindowStateListener
    {
    final ConsoleFrameBuilder builder;
    WindowStateRefresher(ConsoleFrameBuilder builder_) { builder = builder_; }
    @Override public void windowStateChanged(WindowEvent e) 
        {
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        } 
    }
