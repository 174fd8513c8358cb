/*
 * Asks the user for a JPEG quality between 1 and 100 in a small always-on-top window and keeps the
 * answer for the caller. The constructor builds the components in a single GridBag column and
 * queues a ShowFrameTask so the frame is built on the event thread. It then sleeps in 100 ms steps
 * until actionPerformed sets finished, and finally queues a DisposeFrameTask. Construction
 * therefore returns only after a button press, and isConfirmed and getQuality then report the
 * outcome. State crosses threads through finished, confirmed and quality.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

public class JpegQualityPanel extends JPanel implements ActionListener
{	
	/**
	 * Created by showFrame and set back to null by DisposeFrameTask, both on the event thread, so
	 * it is null before the first and after the second.
	 */
	JFrame frame;
	
	private JLabel topSpacer;
	private JLabel compressionLabel;
    private JLabel spacerLabel1;
    private JLabel spacerLabel2;
    private JLabel spacerLabel3;
    private JLabel spacerLabel4;
    private JLabel spacerLabel5;  
    private JButton okButton; 
    private JButton cancelButton;
    private JSlider qualitySlider;
    /**
     * qualityLabel and quality are package-visible, unlike the other components. quality starts at
     * 75 and is the value that getQuality returns and the Ok log prints.
     */
    JLabel qualityLabel;
    int quality;
    
    /**
     * Volatile because the event thread sets it in actionPerformed while the constructing thread
     * polls it. Without volatile, the loop might never see the change.
     */
    private volatile boolean finished;
    /**
     * Not volatile, but actionPerformed writes it before finished, so once the waiting thread
     * reads finished as true it also sees this value.
     */
    private boolean confirmed;

	/**
	 * Blocks its caller until Ok or cancel is pressed. It must not run on the event dispatch
	 * thread: the queued ShowFrameTask and the button events would wait behind the polling loop,
	 * so the frame would never appear and finished would never be set.
	 */
	protected JpegQualityPanel()
	{		
		this.topSpacer = new JLabel("     "); 
		this.topSpacer.setFont(TalbeVik.mainFont); 
		this.topSpacer.setForeground(new Color(102, 255, 255)); 
		
		this.compressionLabel = new JLabel("   jpeg compression quality   "); 
		this.compressionLabel.setFont(TalbeVik.mainFont); 
		this.compressionLabel.setForeground(new Color(102, 255, 255));

		this.spacerLabel1 = new JLabel("     "); 
		this.spacerLabel1.setFont(TalbeVik.mainFont); 
		this.spacerLabel1.setForeground(new Color(102, 255, 255));
		
		this.spacerLabel2 = new JLabel("     "); 
		this.spacerLabel2.setFont(TalbeVik.mainFont); 
		this.spacerLabel2.setForeground(new Color(102, 255, 255));
		
		this.spacerLabel3 = new JLabel("     "); 
		this.spacerLabel3.setFont(TalbeVik.mainFont); 
		this.spacerLabel3.setForeground(new Color(102, 255, 255));
		
		this.spacerLabel4 = new JLabel("     "); 
		this.spacerLabel4.setFont(TalbeVik.mainFont); 
		this.spacerLabel4.setForeground(new Color(102, 255, 255));
		
		this.spacerLabel5 = new JLabel("     "); 
		this.spacerLabel5.setFont(TalbeVik.mainFont); 
		this.spacerLabel5.setForeground(new Color(102, 255, 255));
		
		this.cancelButton = new JButton("cancel");
		this.cancelButton.setActionCommand("cancel");
		this.cancelButton.addActionListener(this);
		this.cancelButton.setFont(TalbeVik.mainFont);
		
		this.okButton = new JButton("Ok");
		this.okButton.setActionCommand("Ok");
		this.okButton.addActionListener(this);
		this.okButton.setFont(TalbeVik.mainFont);
		
		this.quality = 75; //initial jpegquality
		this.qualityLabel = new JLabel("   quality: "+this.quality+"   ");
		this.qualityLabel.setFont(TalbeVik.mainFont);
		this.qualityLabel.setForeground(new Color(102, 255, 255)); 		
		
		// The slider runs from 1 to 100 and starts at the same value as quality, so the label and
		// the slider agree before any change. Its change listener is a QualitySliderListener given
		// this panel.
		this.qualitySlider = new JSlider(1, 100, this.quality);	
		this.qualitySlider.setFont(TalbeVik.mainFont);
		this.qualitySlider.addChangeListener(new QualitySliderListener(this));
		
		this.setLayout(new GridBagLayout());		
		this.setBackground(Color.DARK_GRAY);	
		
		// Each component gets its own constraints in column 0, one row each from 0 to 10, and
		// blank labels fill alternate rows as vertical gaps. The slider and both buttons use
		// VERTICAL fill, so they keep their preferred width instead of stretching to the widest
		// label.
		GridBagConstraints c = null;
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
	    this.add(this.topSpacer, c);
		c = null;		
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.compressionLabel, c);
		c = null;
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel1, c);
		c = null;
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.qualityLabel, c);
		c = null;		
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel2, c);
		c = null;	
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.VERTICAL;	
		this.add(this.qualitySlider, c);
		c = null;
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel3, c);
		c = null;		
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.VERTICAL;	
		this.add(this.okButton, c);
		c = null;	
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel4, c);
		c = null;	

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 9;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.VERTICAL;	
		this.add(this.cancelButton, c);
		c = null;		
				
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 10;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel5, c);
		c = null;	
		
		this.finished = false;
        // invokeLater only queues the task, so showFrame runs later on the event thread while this
        // thread waits below.
        SwingUtilities.invokeLater(new ShowFrameTask(this));
        // block until the user confirms or cancels
        while(!this.finished)
        {
            // An interrupt is swallowed and the loop keeps waiting, so only finished ends it.
            // Because the loop polls every 100 ms, the return lags the click by up to that long.
            try
            {
                Thread.sleep(100L);
            }             
            catch(InterruptedException e)
            {
            }  
        }      
        // The task is queued, not run, so the constructor returns before the frame is disposed and
        // frame may still be non-null at that point.
        SwingUtilities.invokeLater(new DisposeFrameTask(this));      
	}

	/**
	 * Meaningful only after construction: false after cancel, true after Ok.
	 */
	protected boolean isConfirmed()
	{
		return this.confirmed;
	}
	
	protected int getQuality()
	{
		return this.quality;
	}
	
	/**
	 * Drops only the component references. frame, quality and confirmed stay, so the getters still
	 * answer afterwards.
	 */
	protected void releaseComponents()
	{
		this.topSpacer = null;
		this.compressionLabel = null;
	    this.spacerLabel1 = null;
	    this.spacerLabel2 = null;
	    this.spacerLabel3 = null;
	    this.spacerLabel4 = null;
	    this.spacerLabel5 = null;  
	    this.okButton = null; 
	    this.cancelButton = null;
	    this.qualitySlider = null;
	    this.qualityLabel= null;
		return;
	}
	
    /**
     * Runs on the event thread through ShowFrameTask. DO_NOTHING_ON_CLOSE makes the window's close
     * button do nothing, which leaves Ok and cancel to end the constructor's wait.
     */
    final void showFrame()
    {
        this.frame = new JFrame("provide jpeg compression quality");
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.frame.setIconImage(TalbeVik.appIcon);
        
        // The panel itself becomes the content pane, so pack sizes the window from this layout's
        // preferred sizes.
        JComponent newContentPane = this;
        newContentPane.setOpaque(true); //content panes must be opaque
        this.frame.setContentPane(newContentPane);
        
        this.frame.pack();
        this.frame.setLocationRelativeTo(TalbeVik.mainFrame);
        this.frame.setVisible(true);
        this.frame.toFront();
        this.frame.setAlwaysOnTop(true);
        this.frame.requestFocus();
        this.frame.repaint();
    }
	
	/**
	 * Runs on the event thread for both buttons, matched by the action commands set in the
	 * constructor, and any other command changes nothing. Each branch writes confirmed before
	 * finished; reversing the two could let the waiting thread return and read a stale confirmed.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if("cancel".equals(e.getActionCommand()))
		{
			ConsoleWindow.writeLine("JPEG QUALITY ASKER: cancelled...");
			this.confirmed = false;
			this.finished = true;
		}
		if("Ok".equals(e.getActionCommand()) )
		{	
			ConsoleWindow.writeLine("JPEG QUALITY ASKER: confirmed "+this.quality+"%");
			this.confirmed = true;
			this.finished = true;
		}
	}
}
