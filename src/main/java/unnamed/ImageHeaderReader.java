package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reads the camera model and the orientation from the first IFD of a TIFF file. Both stay unset
 * (null, 0) when the file has none or cannot be read.
 */
public class ImageHeaderReader
{
	public String model;
	public int orientation;

	public ImageHeaderReader(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r");
				FileImageInputStream stream = new FileImageInputStream(raf);
				SeekableStream input = new ImageInputStreamAdapter(stream))
		{
			input.seek(0);
			short order = TiffReadUtil.readByteOrder(input);
			input.seek(4);
			IfdEntry ifd = new IfdEntry(input, order, 0, TiffReadUtil.readNextIfdOffset(input, order), 0, "IFD");
			model = ifd.model;
			orientation = ifd.orientation;
		}
		catch (IOException e)
		{
			model = null;
			orientation = 0;
		}
	}

	public void clear()
	{
		model = null;
	}
}
