/*
 * Loads header metadata for a file whose format label came from describeFile. It hands the file to
 * a format-specific reader and copies that reader's values into its own fields before clearing the
 * reader. loadByFormat returns a two-slot array whose slot 0 is a Boolean success flag and whose
 * slot 1, on failure, is a JTextArea holding a message; the FITS path and the Cr2Reader path pass
 * back their reader's own array instead. Fields a branch does not set keep the values from the
 * previous load, so one instance carries state between calls.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;

import javax.swing.JTextArea;

public class JpegHeaderReader {
	/**
	 * Field names do not match what each branch stores. In the RawReader, NefReader and Cr2Reader
	 * branches, model holds getEncoded, make holds the lens model, date holds the camera make and
	 * path holds getSizeMb. The TIFF and JPEG branches instead put the lens model in model, the
	 * camera make in make, getEncoded in date and getOrientation in bitDepth.
	 */
	private double exposure;
	private double gain;
	private String model, make, description;
	private int[] pixels;
	private String date, path;
	/**
	 * valid is set only by the FITS branch; every other branch leaves it as it was, which is false
	 * on a fresh instance.
	 */
	private boolean color, valid, monochrome;
	private String frameType, filter;
	private String comment;
	private int bitDepth;
	/**
	 * Both sample arrays are filled only from FitsReader.
	 */
	private double[] sampleValues;
	private double[] sampleWeights;

	public JpegHeaderReader() {
		super();
	}

	/**
	 * format must not be null, because equals is called on it; a label no branch recognises falls
	 * to the final else and reports failure with the same message as "unsupported image".
	 */
	public Object[] loadByFormat(File f, String format) {

		if (format.equals("unsupported image")) {
			Object[] result = new Object[2];
			result[0] = false;
			JTextArea jta = new JTextArea();
			jta.append("This file type is unsupported or locked by another process");
			result[1] = jta;
			return result;
		}

		if (format.equals("FITS image")) {
			FitsReader fr = new FitsReader();
			// On failure, the reader's own result array is returned unchanged and none of this
			// object's fields are touched.
			Object[] stderror = fr.load(f);
			if (!(boolean) stderror[0]) {
				fr.clear();
				return stderror;
			}
			this.exposure = fr.getExposure();
			this.gain = fr.getGain();
			this.model = fr.getModel();
			this.make = fr.getMake();
			this.description = fr.getDescription();
			this.pixels = fr.getPixels();
			this.date = fr.getDate();
			this.path = fr.getPath();
			this.sampleValues = fr.getSampleValues();
			this.sampleWeights = fr.getSampleWeights();
			this.color = fr.getColor();
			this.monochrome = fr.getMonochrome();
			this.valid = fr.getValid();
			this.frameType = fr.getFrameType();
			this.filter = fr.getFilter();
			fr.clear();

		} else if (format.equals("TIFF image")) {
			TiffMetadata tr = new TiffMetadata();
			tr.load(f);
			// Only this branch checks validity after load; the raw and JPEG branches copy whatever
			// their reader holds.
			if (!tr.isValid()) {
				Object[] result = new Object[2];
				result[0] = false;
				JTextArea jta = new JTextArea();
				jta.append("This TIFF file is unsupported or locked by another process."
						+ System.lineSeparator() + System.lineSeparator()
						+ "Please send it to support@imaging.example if loading keeps failing.");
				result[1] = jta;
				return result;
			}
			this.exposure = tr.getExposureTime();
			this.gain = tr.getApertureValue();
			this.model = tr.getLensModel();
			this.make = tr.getCameraMake();
			this.description = tr.getPixelFormat();
			this.pixels = tr.getDimensions();
			this.date = tr.getEncoded();
			this.path = tr.getSizeMb();
			// Orientation is kept in bitDepth, and the reader's getModel goes to comment, not to
			// model.
			this.bitDepth = tr.getOrientation();
			this.comment = tr.getModel();
			this.color = false;
			this.monochrome = false;
			this.frameType = null;
			this.filter = null;
			tr.clear();

		} else if (format.equals("Nikon NEF image")) {
			// TalbeVik.preferRawReader is a static switch read on each call that chooses RawReader
			// over NefReader; both branches store the same getters in the same fields.
			if (TalbeVik.preferRawReader) {
				RawReader libRaw = new RawReader();
				libRaw.load(f);
				this.exposure = libRaw.getExposureTime();
				this.gain = libRaw.getApertureValue();
				this.model = libRaw.getEncoded();
				this.make = libRaw.getLensModel();
				this.description = libRaw.getPixelFormat();
				this.pixels = libRaw.getDimensions();
				this.date = libRaw.getCameraMake();
				this.path = libRaw.getSizeMb();
				this.color = false;
				this.monochrome = false;
				this.frameType = null;
				this.filter = null;
				libRaw.clear();
			} else {
				NefReader nr = new NefReader();
				nr.load(f);
				this.exposure = nr.getExposureTime();
				this.gain = nr.getApertureValue();
				this.model = nr.getEncoded();
				this.make = nr.getLensModel();
				this.description = nr.getPixelFormat();
				this.pixels = nr.getDimensions();
				this.date = nr.getCameraMake();
				this.path = nr.getSizeMb();
				this.color = false;
				this.monochrome = false;
				this.frameType = null;
				this.filter = null;
				nr.clear();
			}

		}  else if (format.equals("Sony ARW image") 
					|| format.equals("Adobe DNG image") 
					|| format.equals("Canon CR3 image")
					|| format.equals("Pentax PEF image")
					|| format.equals("Olympus ORF image")
					|| format.equals("Leica RWL image")
					|| format.equals("Panasonic RW2 image")
					|| format.equals("Hasselblad FFF image")
					|| format.equals("Hasselblad 3FR image")
					|| format.equals("RAW image")) { 

			// All these labels share one RawReader path, with the same field mapping as the NEF
			// and CR2 RawReader branches.
			RawReader libRaw = new RawReader();
			libRaw.load(f);
			this.exposure = libRaw.getExposureTime();
			this.gain = libRaw.getApertureValue();
			this.model = libRaw.getEncoded();
			this.make = libRaw.getLensModel();
			this.description = libRaw.getPixelFormat();
			this.pixels = libRaw.getDimensions();
			this.date = libRaw.getCameraMake();
			this.path = libRaw.getSizeMb();
			this.color = false;
			this.monochrome = false;
			this.frameType = null;
			this.filter = null;
			libRaw.clear();
			
		} else if (format.equals("JPEG image")) {
			ImageInfo ji = new ImageInfo();
			ji.load(f);
			this.exposure = ji.getExposureTime();
			this.gain = ji.getApertureValue();
			this.model = ji.getLensModel();
			this.make = ji.getCameraMake();
			this.description = ji.getPixelFormat();
			this.pixels = ji.getDimensions();
			this.date = ji.getEncoded();
			this.path = ji.getSizeMb();
			this.bitDepth = ji.getOrientation();
			this.comment = ji.getModel();
			this.color = false;
			this.monochrome = false;
			this.frameType = null;
			this.filter = null;
			ji.clear();
		} else if (format.equals("Canon CR2 image")) {
			if (TalbeVik.preferRawReader) {
				RawReader libRaw = new RawReader();
				libRaw.load(f);
				this.exposure = libRaw.getExposureTime();
				this.gain = libRaw.getApertureValue();
				this.model = libRaw.getEncoded();
				this.make = libRaw.getLensModel();
				this.description = libRaw.getPixelFormat();
				this.pixels = libRaw.getDimensions();
				this.date = libRaw.getCameraMake();
				this.path = libRaw.getSizeMb();
				this.color = false;
				this.monochrome = false;
				this.frameType = null;
				this.filter = null;
				libRaw.clear();
			} else {
				Cr2Reader cr2 = new Cr2Reader();
				// Like FitsReader, Cr2Reader reports failure through its own array, which is
				// returned after the reader is cleared.
				Object[] stderror = cr2.load(f); 
				if (!(boolean) stderror[0]) {
					cr2.clear();
					return stderror;
				}
				this.exposure = cr2.getExposureTime();
				this.gain = cr2.getApertureValue();
				this.model = cr2.getEncoded();
				this.make = cr2.getLensModel();
				this.description = cr2.getPixelFormat();
				this.pixels = cr2.getDimensions();
				this.date = cr2.getCameraMake();
				this.path = cr2.getSizeMb();
				this.color = false;
				this.monochrome = false;
				this.frameType = null;
				this.filter = null;
				cr2.clear();
		}

	
		} else {
	
		Object[] result = new Object[2];
		result[0] = false;
		JTextArea jta = new JTextArea();
		jta.append("This file type is unsupported or locked by another process");
		result[1] = jta;
		return result;
	}
	
	// Success leaves slot 1 null; callers read the loaded values through the getters, not from
	// this array.
	Object[] result = new Object[2];
	result[0] = true;
	return result;
	}

	public String getPath() 			{ return this.path; }
	public String getDescription() 		{ return this.description; }
	public int[] getPixels() 			{ return this.pixels; }
	public double getExposure() 		{ return this.exposure; }
	public String getComment() 			{ return this.comment; }
	public int getBitDepth() 			{ return this.bitDepth; }

	public double getGain() 			{ return this.gain; }
	public String getModel() 			{ return this.model; }
	public String getDate() 			{ return this.date; }
	public String getMake() 			{ return this.make; }
	/**
	 * color and monochrome are primitives, so these Boolean getters never return null; they are
	 * false after every load except FITS.
	 */
	public Boolean getColor() 			{ return this.color; }
	public boolean getValid() 			{ return this.valid; }

	public Boolean getMonochrome() 		{ return this.monochrome; }
	public String getFilter() 			{ return this.filter; }

	// The names JpegProcessingWorker reads, after LibRawConverter's: ISO/gain, time of exposure
	// (the model slot), size, CFA pattern ("no" when none) and orientation (the TIFF and JPEG
	// branches keep it in bitDepth).
	public Object[] read(File f, String format) { return loadByFormat(f, format); }
	public double getIso() 				{ return this.gain; }
	public String getExposureTime() 	{ return this.model; }
	public int[] getAppliedDimensions() { return this.pixels; }
	public String getFilterPattern() 	{ return this.date; }
	public int getOrientation() 		{ return this.bitDepth; }
	public void release() 				{ clear(); }

	/**
	 * pixels must hold at least two values, so call this after a successful load and before
	 * clear(), which sets pixels to null; for example, pixels {6000, 4000} print as "6000x4000".
	 */
	public String getMetadata() {
		return this.make + ", " + this.description + ", " + this.pixels[0] + "x" + this.pixels[1]
				+ ", exposure " + this.exposure + " s, ISO/gain " + this.gain;
	}
	/**
	 * When frameType equals an alias, it is replaced in place with the name at the same index, so
	 * frameTypeNames must be at least as long as frameTypeAliases. The loop does not stop at a
	 * match, so a replaced name is still compared with the later aliases. A null frameType, which
	 * every non-FITS load leaves, becomes "frameTypeNotFound" and stays that way on later calls.
	 */
	public String resolveFrameType() {
		if (this.frameType != null) {
			for (int ii = 0; ii < TalbeVik.frameTypeAliases.length; ii++) {
				if (this.frameType.equals(TalbeVik.frameTypeAliases[ii])) { this.frameType = TalbeVik.frameTypeNames[ii]; }
			}
		} else { this.frameType = "frameTypeNotFound"; }
		return this.frameType;
	}

	/**
	 * Only the reference fields listed are nulled; exposure, gain, bitDepth, comment, the flags,
	 * frameType and filter keep their values until the next load sets them.
	 */
	public void clear() {
		this.model = null;
		this.make = null;
		this.description = null;
		this.pixels = null;
		this.date = null;
		this.path = null;
		this.sampleValues = null;
		this.sampleWeights = null;
	}
}
