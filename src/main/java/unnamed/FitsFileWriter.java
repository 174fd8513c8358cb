package unnamed;

import java.io.File;

/**
 * The name under which the star analysis, registration and bad pixel map steps hand their
 * results to the frame table: the same task as BackgroundTask.
 */
public class FitsFileWriter extends BackgroundTask
{
	public FitsFileWriter(boolean rebuildOnly, File[] files, String frameType, boolean controlsFlag, boolean b4,
			boolean b5, boolean rebuildArrays, boolean b7, String[] channelNames, String[] sessionNames)
	{
		super(rebuildOnly, files, frameType, controlsFlag, b4, b5, rebuildArrays, b7, channelNames, sessionNames);
	}
}
