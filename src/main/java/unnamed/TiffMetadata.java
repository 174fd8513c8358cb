/*
 * Reads display metadata from a TIFF-structured file by walking its IFD chain into IfdEntry
 * objects and taking most values from the first one. Model and orientation come instead from a
 * separate ImageHeaderReader pass over the same file. The valid flag records whether the IFD walk
 * finished without an IOException. The getters return what the last load left.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.imageio.stream.FileImageInputStream;

public class TiffMetadata
{
	private String pixelFormat;
	private int[] dimensions;
	private String sizeMb;
	private String cameraMake;
	private String encoded;
	private double exposureTime;
	private double apertureValue;
	private String lensModel;
	private String model;
	private int orientation = 1;
	/**
	 * Set true only after the whole IFD chain has been read; an IOException sets it false.
	 */
	private boolean valid;

	public boolean isValid()
	{
		return valid;
	}
	public String getSizeMb()
	{
		return sizeMb;
	}
	public String getModel()
	{
		return model;
	}
	public int getOrientation()
	{
		return orientation;
	}
	public String getPixelFormat()
	{
		return pixelFormat;
	}
	public int[] getDimensions()
	{
		return dimensions;
	}
	public double getExposureTime()
	{
		return exposureTime;
	}
	public double getApertureValue()
	{
		return apertureValue;
	}
	public String getLensModel()
	{
		return lensModel;
	}
	public String getCameraMake()
	{
		return cameraMake;
	}
	public String getEncoded()
	{
		return encoded;
	}
	public void clear()
	{
		pixelFormat = null;
		dimensions = null;
		sizeMb = null;
		cameraMake = null;
		encoded = null;
		lensModel = null;
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// load method
	//
	///////////////////////////////////////////////////////////////////////////////

	public void load(File file)
	{
		// Whole mebibytes, rounded down.
		sizeMb = Long.toString(file.length() / (1024 * 1024));

		// parse metadata
		int nifds = 0;
		IfdEntry[] ifds = new IfdEntry[10];

		try
		{
			// The three streams are closed in reverse order when the block ends, before the IFD
			// data is used below.
			try (RandomAccessFile _file = new RandomAccessFile(file, "r");
					FileImageInputStream _stream = new FileImageInputStream(_file);
					SeekableStream input = new ImageInputStreamAdapter(_stream))
			{
				input.seek(0);
				// The byte order comes from the start of the file, and the first IFD offset is
				// read from byte 4.
				short byteOrder = TiffReadUtil.readByteOrder(input);
				input.seek(4);

				int nextIfd;
				// Each pass reads an offset from wherever the stream stands after the previous
				// IfdEntry was built, and a zero offset ends the chain.
				while ((nextIfd = TiffReadUtil.readInt(input, byteOrder)) != 0)
				{
					if (nifds == ifds.length) ifds = Arrays.copyOf(ifds, ifds.length * 2);
					// The array index is evaluated before nifds - 1, so the index passed is the
					// slot just filled: 0 for the first IFD, 1 for the second. The array doubles
					// from 10 when full.
					ifds[nifds++] = new IfdEntry(input, byteOrder, 0, nextIfd, nifds - 1, "IFD");
				}

				valid = true;
			}
		}
		catch (IOException ioe)
		{
			valid = false;
			// On an IOException only sizeMb and valid change, and other fields keep their earlier
			// values.
			return;
		}
		dimensions = new int[2];
		dimensions[0] = ifds[0].width;
		dimensions[1] = ifds[0].height;

		String cSpace = null;
		int[] bps = ifds[0].bitsPerSample;
		// An EXIF colorSpace of 1 gives sRGB; otherwise one sample gives GRAY and three give RGB.
		// Example: samples {8,8,8} with EXIF colorSpace 1 give "8b sRGB". A missing sample array
		// or any other sample count gives "???".
		if (bps == null) cSpace = null;
		else if (ifds[0].exif != null)
		{
			if (ifds[0].exif.colorSpace == 1) cSpace = "sRGB";
			else if (bps.length == 1) cSpace = "GRAY";
			else if (bps.length == 3) cSpace = "RGB";
		}
		else
		{
			if (bps.length == 1) cSpace = "GRAY";
			else if (bps.length == 3) cSpace = "RGB";
		}

		if (bps == null || cSpace == null)
		{
			pixelFormat = "???";
		}
		else pixelFormat = Integer.toString(bps[0]) + "b " + cSpace;

		cSpace = null;
		bps = null;

		// This tag value marks the image as encoded, and the EXIF encoding string replaces "yes"
		// when present.
		if (ifds[0].tag == 32803)
		{
			encoded = "yes";
			if (ifds[0].exif != null && ifds[0].exif.encoding != null) encoded = ifds[0].exif.encoding;
		}
		else encoded = "no";

		if (ifds[0].exif != null)
		{
			if (ifds[0].exif.exposureTime != 0) exposureTime = ifds[0].exif.exposureTime;
			else exposureTime = 0.000;
		}
		else exposureTime = 0.000;
		if (ifds[0].exif != null)
		{
			if (ifds[0].exif.apertureValue != 0) apertureValue = (double) ifds[0].exif.apertureValue;
			else apertureValue = 0.000;
		}
		else apertureValue = 0.000;
		if (ifds[0].exif != null)
		{
			if (ifds[0].exif.lensModel != null) lensModel = ifds[0].exif.lensModel;
			else lensModel = "N/A";
		}
		else lensModel = "N/A";

		// The make is upper-cased and trimmed, and "notAvailable" is used when it is absent.
		if (ifds[0].make != null) cameraMake = ifds[0].make.toUpperCase().trim();
		else cameraMake = "notAvailable";

		ifds[0].exif = null;
		// The IFD entries are dropped once their values have been copied.
		for (int idf = 0; idf < nifds; idf++) ifds[idf] = null;

		String camera = null;
		model = null;

		// Model and orientation are read in a second, separate pass over the file; an orientation
		// of 0 is treated as 1.
		ImageHeaderReader iheader = new ImageHeaderReader(file);
		model = iheader.model;

		if (iheader.orientation != 0) orientation = iheader.orientation;
		else orientation = 1;

		iheader.clear();
		iheader = null;
		camera = null;

	}
}
