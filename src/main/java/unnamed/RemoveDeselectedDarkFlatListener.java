/*
 * Drops deselected rows of one frame type from the shared frame table. Column 0 of each row is
 * read as a Boolean selection flag, column 1 as a type name resolved by AppState.frameTypeOf and
 * compared with TalbeVik.frameTypes[11], and column 2 as a File. The deselected rows of that type
 * are counted and subtracted from AppState.darkFlatCount. The table is then either rebuilt without
 * them, with the selected and other files located again, or fully cleared when the count equals
 * the number of rows. A BackgroundTask is then submitted to AppState.executor.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedDarkFlatListener implements ActionListener 
{
	final AppState baseRef;
	
	public RemoveDeselectedDarkFlatListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if("removeDeselectedDarkFlats".equals(e.getActionCommand()))
		{
			int toRemove = 0;
			
			// Both the table and ExecutorHub.flatDarkFiles must be non-null for anything to be
			// removed; the task at the end runs regardless.
			if(ExecutorHub.frameTable != null && ExecutorHub.flatDarkFiles != null)
			{				
				// The total includes rows of all types.
				int total = ExecutorHub.frameTable.length;
				
				for(int i = 0; i < ExecutorHub.frameTable.length; i++)
				{
					if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[11]) && !(boolean)ExecutorHub.frameTable[i][0])
					{
						toRemove++;
					}
				}
				
				AppState.darkFlatCount -= toRemove;
				
				// For example, 12 rows with 4 deselected of this type give an 8-row array. An
				// empty table (0 equals 0), or one consisting only of such rows, falls to the
				// clearing branch.
				if(toRemove != total)
				{
					int columns = TalbeVik.tableColumns.length;
					// The array is sized to the surviving rows, so the copy fills it from index 0
					// without gaps.
					Object[][] newData = new Object[total-toRemove][columns];
	
					int count = 0;
					for(int i = 0; i < ExecutorHub.frameTable.length; i++)
					{
						// A row of this type is copied only when ticked; rows of other types are
						// copied unchanged in their original order.
						if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[11]))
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
					
					// Removal shifts the row positions, so the selected and other files are looked
					// up again by File equality; -1 remains when the file is gone or null.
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
					// All rows go, so both selections and every row and frame collection are
					// dropped, and the table is reset to an empty model with only the column
					// headers.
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
			
			// The task is submitted whatever happened above, after being registered as its own
			// property change listener.
			BackgroundTask task = new BackgroundTask(true, null, null, false, false, false, true, false, null, null);
			task.addPropertyChangeListener(task);
			AppState.executor.submit(task);
		}
	}
}
