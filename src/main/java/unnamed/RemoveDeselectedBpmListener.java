/*
 * Drops deselected rows of one frame type from the shared frame table. Column 0 of each row is
 * read as a Boolean selection flag, column 1 as a type name passed through AppState.frameTypeOf
 * and matched against TalbeVik.frameTypes[6], and column 2 as a File. The deselected rows of that
 * type are counted and subtracted from AppState.bpmCount. The table is then either rebuilt without
 * them, with the selected and other files located again, or cleared entirely when every row is
 * being removed. A BackgroundTask is then submitted to AppState.executor.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedBpmListener implements ActionListener 
{
	final AppState baseRef;
	
	public RemoveDeselectedBpmListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if("removeDeselectedBPM".equals(e.getActionCommand()))
		{
			int toRemove = 0;
			
			// Removal needs both the table and ExecutorHub.badPixelMapFiles; if either is null,
			// only the task at the end runs.
			if(ExecutorHub.frameTable != null && ExecutorHub.badPixelMapFiles != null)
			{				
				// This is the row count across every frame type.
				int total = ExecutorHub.frameTable.length;
				
				for(int i = 0; i < ExecutorHub.frameTable.length; i++)
				{
					if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[6]) && !(boolean)ExecutorHub.frameTable[i][0])
					{
						toRemove++;
					}
				}
				
				AppState.bpmCount -= toRemove;
				
				// For example, 8 rows with 2 deselected of this type yield a 6-row array. An empty
				// table (0 equals 0), or a table holding only such rows, goes to the clearing
				// branch.
				if(toRemove != total)
				{
					int columns = TalbeVik.tableColumns.length;
					// The array has exactly one slot per kept row, so count ends equal to its
					// length.
					Object[][] newData = new Object[total-toRemove][columns];
	
					int count = 0;
					for(int i = 0; i < ExecutorHub.frameTable.length; i++)
					{
						// A matching row is kept only when its flag is true; a row of any other
						// type is always copied, keeping its relative order.
						if(AppState.frameTypeOf((String) ExecutorHub.frameTable[i][1]).equals(TalbeVik.frameTypes[6]))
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
					
					// Indexes from before the rebuild would point at the wrong rows, so each
					// remembered File is found again; it stays -1 when the file is absent or null.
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
					//If we are removing all the files then just clean the state
					AppState.otherFileIndex = -1;
					// Both selections are reset along with every row and frame collection, and the
					// table gets an empty model that keeps the column headers.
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

			// The task is submitted whether or not anything changed, registered as its own
			// property change listener first.
			BackgroundTask task = new BackgroundTask(true, null, null, false, false, false, true, false, null, null);
			task.addPropertyChangeListener(task);
			AppState.executor.submit(task);
		}
	}
}
