package unnamed;

import java.awt.Cursor;

import talbeVik.TalbeVik;

/***************************************************************************
* BusyIndicator : shows that the program works on a frame: ExecutorHub.busy and the wait cursor
* of the main window
***************************************************************************/
class BusyIndicator
{
	static void setBusy(boolean busy)
	{
		ExecutorHub.busy = busy;
		if (TalbeVik.mainFrame != null)
			TalbeVik.mainFrame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}
}
