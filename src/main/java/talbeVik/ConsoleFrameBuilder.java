/*
 * Builds and shows the console frame on the Swing event thread, queued by ConsoleWindow.open, and
 * stores the frame, scroll pane and text area in the ConsoleWindow fields that the listeners and
 * the worker use. The text area sits in a dark panel that is the scroll pane's viewport view.
 * Window listeners, the scroll tracker and the line trimmer receive this builder and reach the
 * frame through builder.console, while the mouse handlers receive the console itself.
 */
package talbeVik;

import static talbeVik.TalbeVik.labelFont;
import static talbeVik.TalbeVik.windowIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

class ConsoleFrameBuilder implements Runnable
    {
    final ConsoleWindow console;
    ConsoleFrameBuilder(ConsoleWindow console_) { console = console_; }
    @Override public void run()  
        { 
        console.frame = new JFrame("Astro Pixel Processor Console");
        console.frame.getContentPane().setForeground(Color.WHITE);
        console.frame.setMaximumSize(new Dimension(7680, 4320));
        console.frame.setMinimumSize(new Dimension(900, 450));
        // The close button does nothing; the frame goes away only through ConsoleWindow.close,
        // which also stops the worker.
        console.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // This title replaces the one given to the constructor.
        console.frame.setTitle("  Astro Pixel Processor version 1.077.2 \u00a9 Example Works - Console");
        ((JFrame)console.frame).getContentPane().setBackground(Color.BLACK);
        console.frame.setIconImage(windowIcon);
        console.frame.addWindowFocusListener(new FocusRefresher(this));
        console.frame.addWindowStateListener(new WindowStateRefresher(this));
        console.frame.addComponentListener(new ComponentRefresher(this));
        console.frame.addWindowListener(new WindowEventRefresher(this));

        console.scrollPane = new JScrollPane();
        console.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        console.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Arrow clicks and wheel units move the view 16 pixels.
        console.scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        console.scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        
        MouseWheelHandler mwhl = new MouseWheelHandler(console);
        console.scrollPane.addMouseWheelListener(mwhl);
        
        MouseHandler mouse = new MouseHandler(console);
        console.scrollPane.getVerticalScrollBar().addMouseListener(mouse);
        console.scrollPane.getHorizontalScrollBar().addMouseListener(mouse);

        console.scrollPane.getVerticalScrollBar().addAdjustmentListener(new ScrollTracker(this) );        
        
        console.frame.getContentPane().add(console.scrollPane);

        EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.DARK_GRAY, Color.black);
        JPanel textPanel = new JPanel();
        textPanel.setBackground(Color.DARK_GRAY);
        textPanel.setBorder(etchedBorder);
        textPanel.setLayout( new BorderLayout() );
        console.scrollPane.setViewportView(textPanel);

        console.textArea = new javax.swing.JTextArea("starting console output..." + System.lineSeparator());
        console.textArea.setMargin(new Insets(10,10,10,10));
        console.textArea.setFont(labelFont);
        console.textArea.setBackground(Color.DARK_GRAY);
        console.textArea.setForeground(new Color(204, 255, 255));
        ((DefaultCaret)console.textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        console.textArea.setEditable(false);
        
        // The trimmer sees every change to the document, including the removals it requests
        // itself.
        console.textArea.getDocument().addDocumentListener(new ConsoleLineTrimmer(this));
        
        textPanel.add(console.textArea, BorderLayout.CENTER);

        console.frame.setVisible(true);
        // Shown behind other windows, so opening the console does not cover the main frame.
        console.frame.toBack();        
        console.frame.repaint();
        }
    }
