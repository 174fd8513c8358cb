/*
 * Shows the modal configuration dialog when the "configureAPP" command fires, and applies its
 * choices. It loads the VM options map from VmOptionsFile, derives a heap size range from
 * appHeapMb and systemRamMb, and builds labels, a GB combo box and three check boxes that mirror
 * the shared flags in TalbeVik. On Ok it writes the tool tip, console and sound flags back to
 * those statics, opens or closes the shared console window to match, and saves the chosen size as
 * the "-Xmx" entry; the new heap size takes effect only at the next start.
 */
package talbeVik;

import static talbeVik.TalbeVik.appHeapMb;
import static talbeVik.TalbeVik.consoleEnabled;
import static talbeVik.TalbeVik.consoleMaxLines;
import static talbeVik.TalbeVik.consoleWindow;
import static talbeVik.TalbeVik.dialogIcon;
import static talbeVik.TalbeVik.labelFont;
import static talbeVik.TalbeVik.mainFrame;
import static talbeVik.TalbeVik.soundEnabled;
import static talbeVik.TalbeVik.systemRamMb;
import static talbeVik.TalbeVik.toolTipsEnabled;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

public class ConfigDialogAction implements ActionListener
    {
    
    @Override
    public void actionPerformed(ActionEvent e) 
        {
        
        // Other action commands do nothing here.
        if ("configureAPP".equals(e.getActionCommand()) )
            {
            VmOptionsFile vmFile = new VmOptionsFile();
            Map<String,String> optionsMap = vmFile.load();

            // set the RAM range
            int GBofRAM = (int)Math.round(appHeapMb/1024d);
            // Megabytes are rounded to whole gigabytes, e.g. 8192 MB gives 8 and 3500 MB gives 3
            // (3.42 rounded).
            int GBofSystemRAM = (int)Math.round(systemRamMb/1024d);
            // Below 2 GB of system RAM the total is forced to 2, so the combo box below still gets
            // one entry, and the current amount is shown as 1.
            if (GBofSystemRAM < 2) { GBofSystemRAM = 2; GBofRAM = 1; }
            // the label shows the current amount, the combo box preselects the clamped one
            int GBtoSelect = GBofRAM;
            // The highest offered size is one GB less than the system total; with 8 GB of RAM and
            // an 8 GB heap, 7 is preselected and "-Xmx7G" is saved at once, even if the dialog is
            // later cancelled.
            if (GBofRAM > GBofSystemRAM -1)
                {
                GBtoSelect = GBofSystemRAM -1;
                if (GBtoSelect<1) GBtoSelect =1; 
                optionsMap.put("-Xmx", GBtoSelect + "G");
                vmFile.save(optionsMap);
                }
            
            JLabel blankLabel = new JLabel("");
            blankLabel.setFont(labelFont);
            blankLabel.setHorizontalAlignment(JLabel.CENTER);

            JLabel appLabel = new JLabel("Astro Pixel Processor uses a maximum of ");
            appLabel.setFont(labelFont);

            JLabel gapLabel1 = new JLabel("");
            gapLabel1.setFont(labelFont);

            JLabel useLabel = new JLabel("               " + GBofRAM + " GBs              ");
            useLabel.setFont(labelFont);

            JLabel gapLabel2 = new JLabel("");
            gapLabel2.setFont(labelFont);

            JLabel ofLabel = new JLabel("      of your system's RAM memory.      ");
            ofLabel.setFont(labelFont);

            JLabel gapLabel3 = new JLabel("");
            gapLabel3.setFont(labelFont);

            JLabel toChangeLabel1 = new JLabel("         To change this amount,         ");
            toChangeLabel1.setFont(labelFont);

            JLabel toChangeLabel2 = new JLabel("  please select one of the options below ");
            toChangeLabel2.setFont(labelFont);

            JLabel toChangeLabel3 = new JLabel("             and select Ok             ");
            toChangeLabel3.setFont(labelFont);

            int indexToSet = 0;
            // Entries run from 1 to GBofSystemRAM-1, so 8 GB gives the choices 1 through 7;
            // indexToSet stays 0, the 1 GB entry, if no entry matches GBtoSelect.
            Integer[] ints = new Integer[GBofSystemRAM -1];
            for (int k=0;k<ints.length;k++) 
                { 
                ints[k]=k+1; 
                if (ints[k]==GBtoSelect) { indexToSet=k; }
                }

            JComboBox<Integer> selectRAM = new JComboBox<Integer>(ints);
            selectRAM.setFont(labelFont);
            selectRAM.setSelectedIndex(indexToSet);

            JLabel nextStartLabel1 = new JLabel("      This setting will be applied      ");
            nextStartLabel1.setFont(labelFont);

            JLabel nextStartLabel2 = new JLabel("      the next time you start APP       ");
            nextStartLabel2.setFont(labelFont);

            JCheckBox checkBoxToolTips = new JCheckBox("           Enable tool tips            ");
            checkBoxToolTips.setFont(labelFont);
            if (toolTipsEnabled) checkBoxToolTips.setSelected(true);
            else checkBoxToolTips.setSelected(false);

            JCheckBox checkBoxOutput = new JCheckBox("           Enable console output            ");
            checkBoxOutput.setFont(labelFont);
            if (consoleEnabled) checkBoxOutput.setSelected(true);
            else checkBoxOutput.setSelected(false);
            
            JCheckBox checkBoxSound = new JCheckBox("        Enable sound on process completion     ");
            checkBoxSound.setFont(labelFont);
            if (soundEnabled) checkBoxSound.setSelected(true);
            else checkBoxSound.setSelected(false);

            JComponent[] messages = { blankLabel, appLabel, gapLabel1, useLabel, gapLabel2, ofLabel, gapLabel3, toChangeLabel1, toChangeLabel2,
                toChangeLabel3, selectRAM, nextStartLabel1, nextStartLabel2, checkBoxToolTips, checkBoxOutput, checkBoxSound };
            // The component array is stacked vertically as the dialog message; the call blocks
            // until Ok, Cancel or close, and only OK_OPTION applies anything.
            int option = JOptionPane.showConfirmDialog(mainFrame, messages, "Astro Pixel Processor configuration", 
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon );
                        
            if (option == JOptionPane.OK_OPTION)
                {
                if (checkBoxToolTips.isSelected()) toolTipsEnabled = true;
                else toolTipsEnabled = false;
                // The shared ToolTipManager switches tool tips for the whole application, not just
                // this dialog.
                ToolTipManager.sharedInstance().setEnabled(toolTipsEnabled);
                
                if (checkBoxOutput.isSelected()) 
                    { 
                    consoleEnabled = true;
                    // A window is created only when none exists, so pressing Ok with the box
                    // already ticked does not open a second console.
                    if (consoleWindow==null)
                        {
                        consoleWindow = new ConsoleWindow(consoleMaxLines);
                        consoleWindow.open();
                        }
                    }
                else 
                    {
                    consoleEnabled = false;
                    // Closing stops the console's worker and disposes its frame later on the event
                    // thread; clearing the field lets the next enable build a fresh window.
                    if (consoleWindow!=null)
                        {
                        consoleWindow.close();
                        consoleWindow = null;
                        }
                    }

                if (checkBoxSound.isSelected()) 
                    {
                    soundEnabled = true;
                    }
                else soundEnabled = false;

                // The stored value becomes for example "-Xmx4G" for 4; only the "-Xmx" entry of
                // the loaded map is changed before saving.
                int selectedRAM = (int)(selectRAM.getItemAt(selectRAM.getSelectedIndex()));
                if (selectedRAM<1) selectedRAM=1;

                optionsMap.put("-Xmx", selectedRAM + "G");
                vmFile.save(optionsMap);
                }
                    
            blankLabel= null;
            appLabel = null;
            gapLabel1 = null;
            useLabel = null;
            gapLabel2 = null;
            ofLabel = null;
            gapLabel3 = null;
            toChangeLabel1 = null;
            toChangeLabel2 = null;
            toChangeLabel3 = null;
            selectRAM = null;
            nextStartLabel1 = null;
            nextStartLabel2 = null;
            checkBoxToolTips = null;
            checkBoxOutput = null;
            checkBoxSound = null;
            vmFile.release();
            vmFile = null;
            }
        }

    }
