/*
 * Reads display metadata for one image file through NikonColorData and keeps it for the getters.
 * The load method runs the decoder's load and decode steps and notes whether either one failed. It
 * then releases the decoder and either copies its values or clears the fields. Finally it clears
 * the decoder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import fenviVex.NikonColorData;

public class RawDecoderInfo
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

		NikonColorData decoder = new NikonColorData();
		boolean failed = false;
		try
		{
			decoder.load(file);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			// The failure is only recorded, so decode below is still attempted after a failed
			// load.
			failed = true;
		}
		try
		{
			decoder.decode();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			failed = true;
		}
		decoder.release();
		// After any failure the reference fields, including sizeMb, become null, while
		// exposureTime and apertureValue keep their earlier values.
		if (failed)
		{
			clear();
		}
		else
		{
			pixelFormat = Integer.toString(decoder.getBitDepth()) + "b " + decoder.getColorSpaceName();
			dimensions = decoder.getDimensions();
			exposureTime = decoder.getExposureTime();
			apertureValue = decoder.getApertureValue();
			encoded = decoder.getEncoded();
			cameraMake = decoder.getCameraMake();
			lensModel = decoder.getLensModel();
		}
		try
		{
			// The decoder is cleared on both paths, after its values have been copied.
			decoder.clear();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		decoder = null;
	}
}
