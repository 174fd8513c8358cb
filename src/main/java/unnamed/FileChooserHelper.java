/*
 * Sets up an open dialog's filters: one filter for all FITS, TIFF, JPEG and camera raw extensions,
 * one per format group, plus the accept-all filter, with the combined filter selected at the
 * start.
 */
package unnamed;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File filters of the open dialogs: the formats FileTypes knows, all together and one by one.
 */
public class FileChooserHelper
{
	public static void configure(JFileChooser chooser)
	{
		// Keeps the accept-all filter, so files with other extensions can still be chosen.
		chooser.setAcceptAllFileFilterUsed(true);
		FileNameExtensionFilter all = new FileNameExtensionFilter("Images (FITS, TIFF, JPEG, raw)", "fit", "fits",
				"fts", "tif", "tiff", "jpg", "jpeg", "cr2", "cr3", "nef", "pef", "arw", "dng", "orf", "rwl", "raw", "rw2",
				"fff", "3fr");
		chooser.addChoosableFileFilter(all);
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("FITS", "fit", "fits", "fts"));
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("TIFF", "tif", "tiff"));
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("JPEG", "jpg", "jpeg"));
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("Camera raw", "cr2", "cr3", "nef", "pef", "arw",
				"dng", "orf", "rwl", "raw", "rw2", "fff", "3fr"));
		// Selecting the combined filter after adding it makes the dialog open on it rather than on
		// the accept-all filter.
		chooser.setFileFilter(all);
	}
}
