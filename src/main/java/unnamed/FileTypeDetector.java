package unnamed;

import java.io.File;

/**
 * The short code of a raw format ("cr2", "nef", "dng", ...) from FileTypes' label, or the lower
 * case extension when the label names none.
 */
public class FileTypeDetector
{
	public static String detect(File file)
	{
		String label = FileTypes.describeFile(file);
		String[] words = label.split(" ");
		if (words.length == 3 && words[2].equals("image"))
		{
			return words[1].toLowerCase();
		}
		if (label.equals("RAW image")) return "raw";
		return FileTypes.fileExtension(file);
	}
}
