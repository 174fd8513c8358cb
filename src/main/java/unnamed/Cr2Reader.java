package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

import fenviVex.LibRawConverter;

/**
 * Metadata of a Canon CR2 file through LibRaw, with the getters and slots of LibRawInfo. load
 * returns {Boolean ok, JTextArea message or null} like the other checked readers.
 */
public class Cr2Reader {

	private final LibRawInfo info = new LibRawInfo();

	public Object[] load(File file) {
		LibRawConverter converter = new LibRawConverter();
		try {
			converter.setFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean ok = converter.isOpened();
		converter.release();
		Object[] result = new Object[2];
		result[0] = ok;
		if (!ok) {
			JTextArea jta = new JTextArea();
			jta.append("This CR2 file is unsupported or locked by another process");
			result[1] = jta;
			return result;
		}
		info.load(file);
		return result;
	}

	public String getSizeMb() { return info.getSizeMb(); }
	public String getPixelFormat() { return info.getPixelFormat(); }
	public int[] getDimensions() { return info.getDimensions(); }
	public double getExposureTime() { return info.getExposureTime(); }
	public double getApertureValue() { return info.getApertureValue(); }
	public String getEncoded() { return info.getEncoded(); }
	public String getCameraMake() { return info.getCameraMake(); }
	public String getLensModel() { return info.getLensModel(); }
	public void clear() { info.clear(); }
}
