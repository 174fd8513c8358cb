/*
 * Reads display metadata for one image file through LibRawConverter and keeps it in string and
 * number fields for the getters. The load method opens the file, reads metadata, configures the
 * decoder, copies the values and then releases and clears the decoder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import fenviVex.LibRawConverter;

public class LibRawInfo
{

	private String pixelFormat;
	private int[] dimensions;
	private String sizeMb;

	private double exposureTime;
	private double apertureValue;
	private String encoded;
	private String cameraMake;
	private String lensModel;

	public String getSizeMb()
	{
		return sizeMb;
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
	public String getEncoded()
	{
		return encoded;
	}
	public String getCameraMake()
	{
		return cameraMake;
	}
	public String getLensModel()
	{
		return lensModel;
	}
	public void clear()
	{
		pixelFormat = null;
		dimensions = null;
		sizeMb = null;
		lensModel = null;
		cameraMake = null;
		encoded = null;
	}

	public void load(File file)
	{
		// Whole mebibytes, rounded down.
		sizeMb = Long.toString(file.length() / (1024 * 1024));

		LibRawConverter decoder = new LibRawConverter();
		try
		{
			decoder.setFile(file);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			// When the file cannot be set, only sizeMb is updated; every other field keeps the
			// value from any earlier load.
			return;
		}
		// Metadata is read and the decoder configured before any getter below is called.
		decoder.readMetadata();
		decoder.isOpened();
		decoder.configure(true, true);

		pixelFormat = Integer.toString(decoder.getBitDepth()) + "b " + decoder.getColorSpaceName();

		dimensions = decoder.getAppliedDimensions();
		exposureTime = decoder.getExposure();
		apertureValue = decoder.getIso();
		encoded = decoder.getExposureTime();
		cameraMake = decoder.getFilterPattern();
		lensModel = decoder.getModel();

		// The decoder is released and cleared after the values are copied, so the fields do not
		// depend on it afterwards.
		decoder.release();
		try
		{
			decoder.clear();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		decoder = null;
	}
}
