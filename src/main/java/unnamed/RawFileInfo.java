/*
 * Walks a JPEG's marker segments one by one, jumping over each by its length field, until the
 * image data, the end marker or the end of the file. A start-of-frame segment gives the size,
 * component count and sample precision, and an APP1 segment tagged Exif is handed to readExif,
 * which reads the TIFF block through IfdEntry. Later segments of the same kind overwrite earlier
 * values.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reads a JPEG file's frame header (size, components, bits per sample) and its Exif block
 * (camera, lens, exposure, aperture, orientation, colour space). Values that are missing or
 * unreadable stay 0 or null.
 */
public class RawFileInfo
{
	public String model, lensModel, cameraMake, encoded, colorSpace;
	public int orientation, components, bitDepth, width, height;
	public double exposureTime, apertureValue;

	public RawFileInfo(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r");
				FileImageInputStream stream = new FileImageInputStream(raf);
				SeekableStream in = new ImageInputStreamAdapter(stream))
		{
			// Skips the two-byte start-of-image marker.
			in.seek(2);
			long length = raf.length();
			// A segment needs at least four bytes: the marker and its length.
			while (in.getStreamPosition() + 4 <= length)
			{
				if (in.read() != 0xFF) break;
				int marker = in.read();
				while (marker == 0xFF) marker = in.read();
				// After start-of-scan come entropy-coded data without segment lengths, so the walk
				// stops there.
				if (marker == 0xD9 || marker == 0xDA || marker < 0) break;
				long start = in.getStreamPosition();
				// The length counts its own two bytes, so the next segment begins at start + size.
				int size = (in.read() << 8) | in.read();
				// C4, C8 and CC are not frame headers even though they lie in this range.
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
				{
					bitDepth = in.read();
					height = (in.read() << 8) | in.read();
					width = (in.read() << 8) | in.read();
					components = in.read();
				}
				else if (marker == 0xE1 && size > 14)
				{
					byte[] id = new byte[6];
					in.readFully(id);
					// start + 8 skips the two length bytes and the six-byte identifier to reach
					// the TIFF header.
					if (new String(id, "ISO-8859-1").startsWith("Exif")) readExif(in, (int) (start + 8));
				}
				in.seek(start + size);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// an unreadable header leaves the values unset
		}
	}

	private void readExif(SeekableStream in, int tiffOffset) throws IOException
	{
		in.seek(tiffOffset);
		short order = TiffReadUtil.readByteOrder(in);
		// Offset 4 of the TIFF header holds the first IFD's offset.
		in.seek(tiffOffset + 4);
		IfdEntry ifd = new IfdEntry(in, order, tiffOffset, TiffReadUtil.readInt(in, order), 0, "IFD");
		model = ifd.model;
		cameraMake = ifd.make == null ? null : ifd.make.toUpperCase().trim();
		orientation = ifd.orientation;
		if (ifd.exif != null)
		{
			exposureTime = ifd.exif.exposureTime;
			apertureValue = ifd.exif.apertureValue;
			lensModel = ifd.exif.lensModel;
			// Exif value 1 is sRGB, and any other non-zero value is reported as Adobe RGB.
			if (ifd.exif.colorSpace == 1) colorSpace = "sRGB";
			else if (ifd.exif.colorSpace != 0) colorSpace = "Adobe RGB";
		}
	}

	/**
	 * Only the strings are reset; the numbers keep their values.
	 */
	public void clear()
	{
		model = null;
		lensModel = null;
		cameraMake = null;
		encoded = null;
		colorSpace = null;
	}
}
