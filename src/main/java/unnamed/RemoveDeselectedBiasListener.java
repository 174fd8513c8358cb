/*
 * Drops deselected rows of one frame type from the shared frame table. Column 0 of each row is
 * read as a Boolean selection flag, column 1 as a type name mapped by AppState.frameTypeOf and
 * compared with TalbeVik.frameTypes[3], and column 2 as a File. The deselected rows of that type
 * are counted and subtracted from AppState.biasCount. The table is then either rebuilt without
 * them, with the selected and other files located again, or fully cleared when the count equals
 * the row total. A BackgroundTask is then submitted to AppState.executor.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedBiasListener implements ActionListener 
{
	final AppState baseRef;
	
	public RemoveDeselectedBiasListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if("removeDeselectedBiass".equals(e.getActionCommand()))
		{
			int toRemove = 0;
			
			// Nothing is removed unless both the table and ExecutorHub.biasFiles exist, but the
			// task at the end still runs.
			if(ExecutorHub.frameTable != null && ExecutorHub.biasFiles != null)
			{				
				// The total counts rows of every type, not just the matching type.
				int total = ExecutorHub.frameTable.length;
				
				for(int i = 0; i < ExecutorHub.frameTable.length; i++)
				{
					if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[3]) && !(boolean)ExecutorHub.frameTable[i][0])
					{
						toRemove++;
					}
				}
				
				AppState.biasCount -= toRemove;
				
				// For example, 10 rows with 3 deselected of this type give a new 7-row array. An
				// empty table (0 equals 0), or one made only of such rows, takes the clearing
				// branch instead.
				if(toRemove != total)
				{
					int columns = TalbeVik.tableColumns.length;
					// The array is sized to the kept rows exactly, so the copy loop fills it from
					// index 0 without gaps.
					Object[][] newData = new Object[total-toRemove][columns];
	
					int count = 0;
					for(int i = 0; i < ExecutorHub.frameTable.length; i++)
					{
						// Matching rows survive only when ticked; rows of other types are copied
						// as they are, in their original order.
						if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[3]))
						{
							if((boolean)ExecutorHub.frameTable[i][0])
							{
								for(int j = 0; j < columns; j++)
								{
									newData[count][j] = ExecutorHub.frameTable[i][j];
								}
								
								count++;
							}
						}
						else
						{
							for(int j = 0; j < columns; j++)
							{
								newData[count][j] = ExecutorHub.frameTable[i][j];
							}
							
							count++;
						}
					}
					
					//Update state to reflect the changes made
					ExecutorHub.frameTable = newData;
					newData = null;
					
					// Row positions shift after removal, so both remembered files are searched
					// again by File equality; -1 means the file is no longer present or was null.
					AppState.selectedFileIndex = -1;
					for(int i = 0; i < ExecutorHub.frameTable.length; i++)
					{
						if(((File) ExecutorHub.frameTable[i][2]).equals(AppState.selectedFile))
						{
							AppState.selectedFileIndex = i;
							break;
						}
					}
					
					AppState.otherFileIndex = -1;
					for(int i = 0; i < ExecutorHub.frameTable.length; i++)
					{
						if(((File) ExecutorHub.frameTable[i][2]).equals(AppState.otherFile))
						{
							AppState.otherFileIndex = i;
							break;
						}
					}
				}
				else
				{
					// Every row is going, so all row and frame collections and both selections are
					// dropped, and the table gets an empty model with only the column headers.
					AppState.otherFileIndex = -1;
					AppState.selectedFileIndex = -1;
					AppState.selectedFile = null;
					AppState.otherFile = null;
					
					ExecutorHub.frameTable = null;
					AppState.biasRows = null;
					AppState.darkRows = null;
					AppState.channelRows = null;
					AppState.masterFlatRows = null;
					AppState.masterDarkRows = null;
					AppState.darkFlatFrames = null;
					
					AppState.flatRows = null;
					
					AppState.biasFrames = null;
					AppState.lightFrames = null;
					AppState.masterBiasRows = null;
					AppState.darkFlatRows = null;
					AppState.masterDarkFlatRows = null;
					AppState.bpmFrames = null;
					AppState.otherRows = null;
					AppState.bpmRows = null;
					
					AppState.table.removeAll();
					AppState.table.setModel(new DefaultTableModel(null, TalbeVik.tableColumns));
					AppState.refreshTable(AppState.table);
				}
			}
			
			// The task runs even when nothing was removed, and it is registered as its own
			// property change listener before submission.
			BackgroundTask task = new BackgroundTask(true, null, null, false, false, false, true, false, null, null);
			task.addPropertyChangeListener(task);
			AppState.executor.submit(task);
		}
	}
}
