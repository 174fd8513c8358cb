/*
 * Refreshes the console frame on window lifecycle events. Opening, iconifying, deiconifying,
 * activation and deactivation revalidate and repaint the frame before calling
 * requestConsoleRepaint, while closing and closed events only call requestConsoleRepaint.
 */
package talbeVik;

import static talbeVik.TalbeVik.requestConsoleRepaint;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class WindowEventRefresher implements WindowListener
    {
    final ConsoleFrameBuilder builder;
    WindowEventRefresher(ConsoleFrameBuilder builder_) { builder = builder_; } 
    @Override public void windowOpened(WindowEvent e) 
        { 
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        }
    /**
     * These two touch no frame, so they run even after ConsoleDisposer has cleared the frame
     * field.
     */
    @Override public void windowClosing(WindowEvent e) { requestConsoleRepaint(); }
    @Override public void windowClosed(WindowEvent e) { requestConsoleRepaint(); }
    @Override public void windowIconified(WindowEvent e) 
        { 
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        }
    @Override public void windowDeiconified(WindowEvent e) 
        { 
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        }
    @Override public void windowActivated(WindowEvent e) 
        { 
        builder.console.frame.revalidate(); 
        builder.console.frame.repaint(); 
        requestConsoleRepaint(); 
        }
    @Override public void windowDeactivated(WindowEvent e) 
        {
        // Deactivation can arrive after ConsoleDisposer has disposed the frame and set it to null,
        // so the frame is used only while still set.
        if (builder.console.frame != null)
            {
            builder.console.frame.revalidate(); 
            builder.console.frame.repaint(); 
            }
        requestConsoleRepaint(); 
        }
    }
