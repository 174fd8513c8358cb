package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

/**
 * Writes the image of a frame record (slot 1) as FITS to &lt;working directory&gt;/&lt;name&gt;.fits (an absolute name: &lt;name&gt;.fits):
 * 8-bit and 16-bit integer images as BITPIX 8 and 16 (BZERO 32768), all others as 32-bit float.
 * The header carries what FrameInput and FitsReader read back: IMAGETYP, BAYERPAT, GAIN, EXPTIME,
 * INSTRUME (the note), CHLOCn (channel centre values), MEDIANn/STDEVn/DISPn (columns 1-3 of the
 * statistics rows) and NCOMBINE (frame count: statistics [0][5] or flat analysis [0][4]); besides
 * them the bad pixel map analysis (BPMAn) and the channel and session tags. get() returns the File written.
 */
public class GeneralImageSaver extends SwingWorker<Object, Void> implements PropertyChangeListener {

	private final String name, frameType, cfaMode, cfaPattern, note;
	private Object[] frame;
	private final double isoGain, exposure;
	private final double[] centreValues;
	private final Object[][] statistics, flatAnalysis;
	private final Object[] badPixelAnalysis;
	private final String[] channels, sessions;

	public GeneralImageSaver(String format, int unused2, Object unused3, Object unused4, String name, boolean unused6,
			Object[] frame, String frameType, String cfaMode, String cfaPattern, Object unused11, double isoGain,
			String note, double exposure, double[] centreValues, Object unused16, Object unused17, Object unused18,
			Object unused19, double[][] unused20, boolean unused21, boolean unused22, Object[][] statistics,
			Object[][] flatAnalysis, Object[] badPixelAnalysis, Object unused26, double[][] unused27, Object unused28,
			String[] channels, String[] sessions) {
		this.name = name;
		this.frame = frame;
		this.frameType = frameType;
		this.cfaMode = cfaMode;
		this.cfaPattern = cfaPattern;
		this.isoGain = isoGain;
		this.note = note;
		this.exposure = exposure;
		this.centreValues = centreValues;
		this.statistics = statistics;
		this.flatAnalysis = flatAnalysis;
		this.badPixelAnalysis = badPixelAnalysis;
		this.channels = channels;
		this.sessions = sessions;
	}

	@Override
	protected Object doInBackground() throws Exception {
		Raster raster = ((BufferedImage) this.frame[1]).getRaster();
		int width = raster.getWidth(), height = raster.getHeight(), bands = raster.getNumBands();
		int type = raster.getDataBuffer().getDataType();
		Object[] planes = new Object[bands];
		for (int b = 0; b < bands; b++) {
			if (type == DataBuffer.TYPE_BYTE) {
				byte[][] plane = new byte[height][width];
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) plane[y][x] = (byte) raster.getSample(x, y, b);
				planes[b] = plane;
			} else if (type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT) {
				short[][] plane = new short[height][width];
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) plane[y][x] = (short) ((raster.getSample(x, y, b) & 0xFFFF) - 32768);
				planes[b] = plane;
			} else {
				float[][] plane = new float[height][width];
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) plane[y][x] = raster.getSampleFloat(x, y, b);
				planes[b] = plane;
			}
		}
		Object kernel = planes[0];
		if (bands > 1) {
			kernel = type == DataBuffer.TYPE_BYTE ? new byte[bands][][] : type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE
					|| type == DataBuffer.TYPE_INT ? new float[bands][][] : new short[bands][][];
			System.arraycopy(planes, 0, (Object[]) kernel, 0, bands);
		}
		BasicHDU<?> hdu = Fits.makeHDU(kernel);
		Header h = hdu.getHeader();
		if (type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT) {
			h.addValue("BZERO", 32768, "unsigned 16-bit data");
			h.addValue("BSCALE", 1, "");
		}
		h.addValue("IMAGETYP", this.frameType, "frame type");
		// The CFA mode is "no", "yes" (RGGB unless a pattern is given) or the pattern itself.
		if (this.cfaMode != null && !this.cfaMode.equals("no") && bands == 1) {
			String pattern = this.cfaPattern != null && !this.cfaPattern.isEmpty() ? this.cfaPattern
					: this.cfaMode.equals("yes") ? "RGGB" : this.cfaMode;
			h.addValue("BAYERPAT", pattern, "CFA pattern");
		}
		h.addValue("GAIN", this.isoGain, "ISO or gain");
		h.addValue("EXPTIME", this.exposure, "exposure time [s]");
		if (this.note != null) h.addValue("INSTRUME", this.note, "camera");
		values(h, "CHLOC", this.centreValues);
		if (this.statistics != null) {
			for (int i = 0; i < this.statistics.length; i++) {
				addNumber(h, "MEDIAN" + (i + 1), this.statistics[i][1]);
				addNumber(h, "STDEV" + (i + 1), this.statistics[i][2]);
				addNumber(h, "DISP" + (i + 1), this.statistics[i][3]);
			}
			addNumber(h, "NCOMBINE", this.statistics[0][5]);
		}
		if (this.flatAnalysis != null) addNumber(h, "NCOMBINE", this.flatAnalysis[0][4]);
		if (this.badPixelAnalysis != null) {
			for (int i = 0; i < this.badPixelAnalysis.length; i++) {
				Object value = this.badPixelAnalysis[i];
				if (value instanceof Number) addNumber(h, "BPMA" + i, value);
				else if (value != null) h.addValue("BPMA" + i, value.toString(), "");
			}
		}
		if (this.channels != null) h.addValue("CHANNELS", String.join(",", this.channels), "channel tags");
		if (this.sessions != null) h.addValue("SESSIONS", String.join(",", this.sessions), "session tags");
		File out = new File(this.name).isAbsolute() ? new File(this.name + ".fits") : new File(ExecutorHub.workingDir, this.name + ".fits");
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(out);
		}
		return out;
	}

	private static void values(Header h, String key, double[] values) throws Exception {
		if (values != null) for (int i = 0; i < values.length; i++) h.addValue(key + (i + 1), values[i], "");
	}

	private static void addNumber(Header h, String key, Object value) throws Exception {
		if (value instanceof Number) h.addValue(key, (Number) value, "");
	}

	/** Drops the frame so its image can be collected while the caller still holds the saver. */
	public void release() {
		this.frame = null;
	}

	/** Each caller registers the saver on itself; a save has no steps worth relaying. */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
