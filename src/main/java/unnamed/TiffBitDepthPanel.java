/*
 * Asks the user which TIFF bit depth to use and keeps the chosen label for the caller. The
 * constructor fills a combo box from the bitDepth argument and lays out one GridBag column. It
 * then hands the panel to an ActionRunner on the event thread and sleeps in 100 ms steps until
 * actionPerformed sets finished, finally queuing a DisposeRunner. Construction returns only after
 * Ok or cancel, and isConfirmed and getSelectedDepth then report the outcome.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// TIFF BIT DEPTH SELECTION PANEL 
// SHOWS AN OPTION IF 16 OR 32 BITS IMAGE IS ENCOUNTERED
// ALLOWING THE USER TO CHOOSE 8 OR 16 FOR 16, OR 8, 16 OR 32 FOR 32
// TAKES THE ORIGINAL BITDEPTH AS ARGUMENT AND BASED ON THAT DISPLAYS COMBOBOX OPTIONS
public class TiffBitDepthPanel extends JPanel implements ActionListener
{	
	JFrame frame;
	
	private JLabel topSpacer;
	private JLabel bitDepthLabel;
    private JLabel spacerLabel1;
    private JLabel spacerLabel2;
    private JLabel spacerLabel3; 
    private JLabel spacerLabel4;
    private JButton okButton; 
    private JButton cancelButton;
    private JComboBox depthComboBox;
    /**
     * Holds the chosen entry's display text, for example "16 bits integers", not a number. It
     * stays null until Ok is pressed.
     */
    private String selectedDepth;
    
    /**
     * Volatile because the event thread sets it while the constructing thread polls it.
     */
    private volatile boolean finished;
    /**
     * Not volatile, but it is written before finished, so the waiting thread sees it once it reads
     * finished as true.
     */
    private boolean confirmed;

	/**
	 * Blocks its caller until Ok or cancel, so it must not run on the event dispatch thread, where
	 * the polling loop would hold back the very events it waits for.
	 */
	protected TiffBitDepthPanel(int bitDepth)
	{		
		this.topSpacer = new JLabel("     "); 
		this.topSpacer.setFont(TalbeVik.mainFont); 
		this.topSpacer.setForeground(new Color(102, 255, 255)); 
		
		this.bitDepthLabel = new JLabel("   TIFF image bitdepth   "); 
		this.bitDepthLabel.setFont(TalbeVik.mainFont); 
		this.bitDepthLabel.setForeground(new Color(102, 255, 255));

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
		
		this.cancelButton = new JButton("cancel");
		this.cancelButton.setActionCommand("cancel");
		this.cancelButton.addActionListener(this);
		this.cancelButton.setFont(TalbeVik.mainFont);
		
		this.okButton = new JButton("Ok");
		this.okButton.setActionCommand("Ok");
		this.okButton.addActionListener(this);
		this.okButton.setFont(TalbeVik.mainFont);
		
		// The option labels become the value handed to callers, so code comparing them must match
		// this text exactly. bitDepth values other than 16 and 32 leave choices null.
		String[] choices = null;
		if(bitDepth == 16) 
		{
			choices = new String[2];
			choices[0] = "8 bits integers";
			choices[1] = "16 bits integers";
		}
		else if(bitDepth == 32) 
		{
			choices = new String[3];
			choices[0] = "8 bits integers";
			choices[1] = "16 bits integers";
			choices[2] = "32 bits floats";
		}	
		// The combo box starts with its first entry selected, so pressing Ok without touching it
		// yields "8 bits integers".
		this.depthComboBox = new JComboBox(choices);
				
		this.setLayout(new GridBagLayout());		
		this.setBackground(Color.DARK_GRAY);	
		
		// Components sit in rows 0 to 8 of column 0, all filling BOTH. Blank labels in rows 0, 2,
		// 4, 6 and 8 act as vertical gaps.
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
		this.add(this.bitDepthLabel, c);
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
		this.add(this.depthComboBox, c);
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
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.okButton, c);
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
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.cancelButton, c);
		c = null;	
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;	
		this.add(this.spacerLabel4, c);
		c = null;	
		
		this.finished = false;
        // invokeLater only queues the ActionRunner; this thread then polls finished until a button
        // press sets it.
        SwingUtilities.invokeLater(new ActionRunner(this));
        // block until the user confirms or cancels
        while(!this.finished)
        {
            // Interrupts are swallowed and waiting continues, so the return lags the click by up
            // to 100 ms.
            try
            {
                Thread.sleep(100L);
            }             
            catch(InterruptedException e)
            {
            } 
        }
        // The DisposeRunner is queued rather than run, so the constructor returns before it
        // executes.
        SwingUtilities.invokeLater(new DisposeRunner(this));   
	}

	/**
	 * Meaningful only after construction: false after cancel, true after Ok.
	 */
	protected boolean isConfirmed()
	{
		return this.confirmed;
	}
	
	/**
	 * Returns null after cancel or after releaseComponents, so read it before releasing.
	 */
	protected String getSelectedDepth()
	{
		return this.selectedDepth;
	}	

	/**
	 * Clears selectedDepth along with the components, while confirmed and frame are kept.
	 */
	protected void releaseComponents()
	{
		this.topSpacer = null;
		this.bitDepthLabel = null;
	    this.spacerLabel1 = null;
	    this.spacerLabel2 = null;
	    this.spacerLabel3 = null;
	    this.spacerLabel4 = null;
	    this.okButton = null;
	    this.cancelButton = null;
	    this.depthComboBox = null;
		this.selectedDepth = null;
		return;
	}
	
    /**
     * Builds the window on the event thread. The fixed 600 by 300 preferred size overrides the
     * content's own size when pack runs, and DO_NOTHING_ON_CLOSE leaves Ok and cancel to end the
     * wait.
     */
    final void showFrame()
    {
        this.frame = new JFrame("TIFF Bit Depth");
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.frame.setIconImage(TalbeVik.appIcon);
        
        Dimension dim = new Dimension(600,300); 
        this.frame.setPreferredSize(dim);
        
        JComponent newContentPane = this;
        newContentPane.setOpaque(true);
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
	 * Ok reads the selected entry before raising the flags, so selectedDepth and confirmed are
	 * both written before the volatile write to finished that releases the waiting thread.
	 * Commands other than cancel and Ok change nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if("cancel".equals(e.getActionCommand()))
		{
			ConsoleWindow.writeLine("TIFF BITDEPTH ASKER: cancelled...");
			this.confirmed = false;
			this.finished = true;
		}
		if("Ok".equals(e.getActionCommand()) )
		{	
			this.selectedDepth = (String)this.depthComboBox.getItemAt(this.depthComboBox.getSelectedIndex());
			ConsoleWindow.writeLine("TIFF BITDEPTH ASKER: confirmed: "+this.selectedDepth);
			this.confirmed = true;
			this.finished = true;
		}
	}
}
