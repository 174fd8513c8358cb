package talbeVik;

import static talbeVik.TalbeVik.consoleEnabled;
import static talbeVik.TalbeVik.consoleWindow;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/************************************
* ConsoleWindow is de GUI console for APP.  
* This class launches its own worker
* thread: ConsoleUpdater
 ***********************************/
public class ConsoleWindow extends JPanel
    {
    /**
     * ScrollTracker switches this off while the user drags the scroll bar away from the bottom.
     */
    public boolean autoScroll;
    boolean ready;
    boolean pending;
    JScrollPane scrollPane;
    public JFrame frame;
    public JTextArea textArea;
    /**
     * Line count above which ConsoleLineTrimmer removes text.
     */
    int maxLines;
    
    /************************************
    * The console worker thread
    ************************************/
    protected ConsoleUpdater worker;
    
    /**
     * Cancelled in close() if it has not finished.
     */
    ScrollTracker2 task;
    
    public ConsoleWindow (int maxLines_)
        {
        maxLines = maxLines_;
        autoScroll = true;
        ready = false;
        
        // initialize threaded SwingWorker
        worker = new ConsoleUpdater(this);
        // The worker starts here, before open() builds the frame on the event dispatch thread.
        worker.execute();    
        }
    
    /************************************
    * Sets rendering hints for the
    * fastest possible GUI rendering.
    * @param g
     ***********************************/
    @Override
    protected void paintComponent(Graphics g) 
        {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        
        // fastest possible gui rendering settings
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // These hints are set after super.paintComponent, so the panel's own background is painted
        // with the default hints.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }   
    
    /************************************
    * Closes the console window and stops worker threads.
     ***********************************/
    public void close()
        {
        // The frame is disposed later on the event dispatch thread, so it is still non-null when
        // close() returns.
        if (worker!=null)
            {
            if (!worker.isDone()) worker.stop();
            }
        if (task!=null)
            {
            if (!task.isDone()) task.cancel(true);
            task = null;
            }
        SwingUtilities.invokeLater(new ConsoleDisposer(this));
        } 
    
    /************************************
    * Creates the APP console text window
     ***********************************/
    public void open()
        {
        // The frame is built asynchronously; frame, scrollPane and textArea stay null until
        // ConsoleFrameBuilder runs.
        SwingUtilities.invokeLater(new ConsoleFrameBuilder(this));
        }     
    
    /************************************
    * Write a line of text to the console
    * @param string
     ***********************************/
    public static synchronized void writeLine(String string)
        {
        // This relies on consoleWindow being non-null whenever consoleEnabled is true. The static
        // methods lock on the class, while sendToWorker locks on the instance.
        if (consoleEnabled) consoleWindow.sendToWorker("writeLineToConsoleString", 0, 0, string, null, 0, 0);
        }    
    
    /************************************
    * Write a line of text to the console
    * using the worker operation that also
    * gets the start of the last line.
    * @param string
     ***********************************/
    public static synchronized void writeLineAndGetStart(String string)
        {
        if (consoleEnabled) consoleWindow.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, string, null, 0, 0);
        }   

    /************************************
    * Replaces the last line written to the 
    * console with a new String.
    * @param string
     ***********************************/
    public static synchronized void replaceLastLine(String string)
        {    
        if (consoleEnabled) consoleWindow.sendToWorker("replaceLastLineOfConsoleString", 0, 0, string, null, 0, 0);
        }   
    
    /************************************
    * Removes the text between the start
    * and end offsets from the console.
    * @param start
    * @param end
     ***********************************/
    public static synchronized void removeBlock(int start, int end)
        {    
        // start and end are character offsets in the text area's document.
        if (consoleEnabled) consoleWindow.sendToWorker("removeBlockFromConsoleString", start, end, null, null, 0, 0);
        } 
 
    /***************************************
     * This method sends requests to the APP
     * console worker thread while it is running.
     * @param operation
     * @param value_1
     * @param value_2
     * @param string 
     **************************************/
    private synchronized void sendToWorker(String operation, int value_1, int value_2, String string, String shortString, int counter, int size )
        {
        // Requests are silently dropped while the worker is not running.
        if (worker.running)
            {
            worker.enqueue(operation, value_1, value_2, string, shortString, size);
            }
        }

    }
