/*
 * Asks the user to pick one channel to delete from a list of Object[] entries whose element 1 is
 * the channel name. buildLayout fills a single-column panel with a prompt, a combo box of names, a
 * cancel button and an ok button, then starts a DialogWaitWorker that shows the panel in its own
 * window and polls finished until a button sets it. Pressing ok removes the chosen entry from the
 * caller's list in place and records its old position; callers then read isConfirmed,
 * getRemovedIndex and getChannels, and may call clearReferences.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChannelRemovalPanel extends JPanel implements ActionListener
{
	
	/**
	 * Created by showDialog, then disposed and set to null by DialogDisposeTask.
	 */
	JFrame dialog;
	
	private JButton okButton;
	private JButton cancelButton;
	private JLabel topSpacer;
	private JLabel spacerAfterPrompt;
	private JLabel spacerAfterCombo;
	private JLabel spacerAfterCancel;
	private JLabel spacerBottom;
	private JLabel promptLabel;
	private JComboBox channelCombo;
	
	/**
	 * Written by the button handler on the event thread and polled by DialogWaitWorker from its
	 * own thread.
	 */
	protected boolean finished;
	private boolean confirmed;
	private ArrayList channels;
	/**
	 * The position the removed entry held before removal; it is set only when ok finds a matching
	 * name.
	 */
	private int removedIndex;
	
	protected void buildLayout(ArrayList anArrayList)
	{
		
		channels = anArrayList;
		
		// An empty list builds nothing and starts no worker, so no window appears and finished is
		// never set by this call.
		if (channels.size() == 0)
		{
			return;
		}

			 topSpacer = new JLabel("     ");
             topSpacer.setFont(TalbeVik.labelFont);
             topSpacer.setForeground(new Color(102, 255, 255));

		 promptLabel = new JLabel("   please choose the channel that you wish to remove   ");
             promptLabel.setFont(TalbeVik.labelFont);
             promptLabel.setForeground(new Color(102, 255, 255));
			
		 spacerAfterPrompt = new JLabel("     ");
             spacerAfterPrompt.setFont(TalbeVik.labelFont);
             spacerAfterPrompt.setForeground(new Color(102, 255, 255));


		 String[] choices = new String[channels.size()];
		 for (int i = 0; i < channels.size(); i++)
		 {
			 // each entry holds the channel name at index 1
			 Object[] entry = (Object[])channels.get(i);
			 choices[i] = (String)entry[1];
		 }

		 channelCombo = new JComboBox(choices);
                       channelCombo.setFont(TalbeVik.labelFont);
                       // Index 0 exists here because the empty case returned earlier.
                       channelCombo.setSelectedIndex(0);

		 spacerAfterCombo = new JLabel("     ");
			spacerAfterCombo.setFont(TalbeVik.labelFont);
			spacerAfterCombo.setForeground(new Color(102, 255, 255));

		 okButton = new JButton("ok");
             okButton.setActionCommand("ok");
             okButton.addActionListener(this);
             okButton.setFont(TalbeVik.labelFont);	
			
            spacerAfterCancel = new JLabel("     ");
            spacerAfterCancel.setFont(TalbeVik.labelFont);
            spacerAfterCancel.setForeground(new Color(102, 255, 255));
			
		cancelButton = new JButton("cancel");
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(this);     
            cancelButton.setFont(TalbeVik.labelFont);

		 spacerBottom = new JLabel("     ");
			spacerBottom.setFont(TalbeVik.labelFont);
			spacerBottom.setForeground(new Color(102, 255, 255));			

		 GridBagConstraints c;	

		 // Rows 0 to 8 form one column, with spacer labels between the controls; cancel sits above
		 // ok.
		 setLayout(new GridBagLayout());
             setBackground(Color.DARK_GRAY);
			
             c = new GridBagConstraints();
             c.gridx = 0;
             c.gridy = 0;
             c.gridwidth = 1;
             add(topSpacer, c);
			
		     c = new GridBagConstraints();
             c.gridx = 0;
             c.gridy = 1;
             c.gridwidth = 1;
             add(promptLabel, c);
			
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 1;
            add(spacerAfterPrompt, c);
						
		      c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 3;
            c.gridwidth = 1;
            add(channelCombo, c);
			
		     c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 4;
            c.gridwidth = 1;
            add(spacerAfterCombo, c);
			
		     c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 5;
            c.gridwidth = 1;
            add(cancelButton, c);

	  	     c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 6;
            c.gridwidth = 1;
            add(spacerAfterCancel, c);
			
		     c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 7;
            c.gridwidth = 1;
            add(okButton, c);
			
		     c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 8;
            c.gridwidth = 1;
            add(spacerBottom, c);
			

			// The worker starts last, so every component exists before the window is shown.
			new DialogWaitWorker(this).execute();
	}

	final void showDialog()
    {	
		dialog = new JFrame("remove data");
        // The window's close button does nothing, so only ok or cancel can set finished and end
        // the worker's wait.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        JComponent newContentPane = this;
        newContentPane.setOpaque(true);
        dialog.setContentPane(newContentPane);
        dialog.pack();
        // Expected to run on the event thread; DialogShowTask calls it through invokeLater.
        dialog.setLocationRelativeTo(TalbeVik.mainFrame);
        dialog.setVisible(true);
		
    }
	
	protected ArrayList getChannels()
	{
		return channels;
	}
	
	protected int getRemovedIndex()
	{
		return removedIndex;
	}
	
	protected boolean isConfirmed()
	{
		return confirmed;
	}
	
	/**
	 * Drops the component and list references; getChannels returns null after this.
	 */
	protected void clearReferences()
	{
		okButton = null;
		cancelButton = null;
		topSpacer = null;
		spacerAfterPrompt = null;
		channelCombo = null;
		spacerAfterCombo = null;
		spacerAfterCancel = null;
		spacerBottom = null;
		promptLabel = null;
		channels = null;
	}


	public void actionPerformed(ActionEvent e)
    {
        // Looks up the selected name and removes the first entry carrying it; if names repeat, it
        // is the earliest matching entry that goes.
        if ("ok".equals(e.getActionCommand()))
        {		
			String aString = (String)channelCombo.getItemAt(channelCombo.getSelectedIndex());
			Object[] entry = null;
			for (int i = 0; i < channels.size(); i++)
			{
				entry = (Object[])channels.get(i);
				if (((String)entry[1]).equals(aString))
				{
					channels.remove(i);
					removedIndex = i;
					break;
				}
			}
			finished = true;
			confirmed = true;			
        }
        // Cancel ends the wait with confirmed false and leaves the list and removedIndex
        // unchanged.
        if ("cancel".equals(e.getActionCommand()))
        {
            finished = true;
			confirmed = false;
        }
    }
}
