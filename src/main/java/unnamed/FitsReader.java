package unnamed;

import java.io.File;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

/**
 * Reads the primary header of a FITS file for JpegHeaderReader. The getters fill the same fields
 * as the other readers there: make is the camera (INSTRUME), model the time of exposure (DATE-OBS,
 * where the raw readers put their time string), date the CFA column value (the BAYERPAT pattern
 * or "no"), description the pixel format, pixels {width, height} and path the size in MB.
 */
public class FitsReader {
	private double exposure, gain;
	private String model, make, description, date, path, frameType, filter;
	private int[] pixels;
	private double[] sampleValues, sampleWeights;
	private boolean color, monochrome, valid;

	public FitsReader() {
		super();
	}

	/** Returns [true, null], or [false, JTextArea] with the reason when the header can't be read. */
	public Object[] load(File f) {
		Object[] result = new Object[2];
		try (Fits fits = new Fits(f)) {
			BasicHDU<?> hdu = fits.readHDU();
			if (hdu == null) throw new java.io.IOException("no header data unit");
			Header h = hdu.getHeader();
			int bitpix = h.getIntValue("BITPIX", 0);
			int w = h.getIntValue("NAXIS1", 0), ht = h.getIntValue("NAXIS2", 0);
			if (h.getIntValue("NAXIS", 0) < 2 || w < 1 || ht < 1) throw new java.io.IOException("no image in the primary header data unit");
			this.exposure = h.getDoubleValue("EXPTIME", h.getDoubleValue("EXPOSURE", 0.0));
			this.gain = h.getDoubleValue("GAIN", h.getDoubleValue("ISOSPEED", 0.0));
			this.make = h.getStringValue("INSTRUME", "notAvailable").toUpperCase().trim();
			this.model = h.getStringValue("DATE-OBS", "N/A").trim();
			this.frameType = h.getStringValue("IMAGETYP");
			this.filter = h.getStringValue("FILTER");
			this.color = h.getIntValue("NAXIS", 2) > 2 && h.getIntValue("NAXIS3", 1) == 3;
			String pattern = h.getStringValue("BAYERPAT");
			this.date = pattern == null || this.color ? "no" : pattern.trim().toUpperCase();
			this.monochrome = !this.color && this.date.equals("no");
			this.description = Math.abs(bitpix) + "b " + (this.color ? "RGB" : "gray");
			this.pixels = new int[] {w, ht};
			this.path = Long.toString(f.length() / (1024 * 1024));
			int bands = this.color ? 3 : 1;
			if (h.containsKey("CHLOC1")) {
				this.sampleValues = new double[bands];
				for (int i = 0; i < bands; i++) this.sampleValues[i] = h.getDoubleValue("CHLOC" + (i + 1), 0.0);
			}
			if (h.containsKey("DISP1")) {
				this.sampleWeights = new double[bands];
				for (int i = 0; i < bands; i++) this.sampleWeights[i] = h.getDoubleValue("DISP" + (i + 1), 0.0);
			}
			this.valid = true;
			result[0] = true;
		} catch (Exception e) {
			this.valid = false;
			result[0] = false;
			JTextArea jta = new JTextArea();
			jta.append("This FITS file could not be read: " + e.getMessage());
			result[1] = jta;
		}
		return result;
	}

	public double getExposure() 		{ return this.exposure; }
	public double getGain() 			{ return this.gain; }
	public String getModel() 			{ return this.model; }
	public String getMake() 			{ return this.make; }
	public String getDescription() 		{ return this.description; }
	public String getDate() 			{ return this.date; }
	public String getPath() 			{ return this.path; }
	public String getFrameType() 		{ return this.frameType; }
	public String getFilter() 			{ return this.filter; }
	public int[] getPixels() 			{ return this.pixels; }
	public double[] getSampleValues() 	{ return this.sampleValues; }
	public double[] getSampleWeights() 	{ return this.sampleWeights; }
	public boolean getColor() 			{ return this.color; }
	public boolean getMonochrome() 		{ return this.monochrome; }
	public boolean getValid() 			{ return this.valid; }

	/** Drops the object references, as the other readers' clear() does. */
	public void clear() {
		this.model = null;
		this.make = null;
		this.description = null;
		this.date = null;
		this.path = null;
		this.pixels = null;
		this.sampleValues = null;
		this.sampleWeights = null;
	}
}
