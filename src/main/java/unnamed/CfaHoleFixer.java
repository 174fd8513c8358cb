package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Brings a three-band image back to the CFA layout: each pixel keeps only the band that the 2x2
 * pattern assigns to its position (0 red, 1 green, 2 blue, listed row by row over the cell), and
 * the other bands become holes of 0, which CfaImageCreator then collapses into the mosaic.
 * get() returns the new image. Also named CFAHoleFixxer.
 */
public class CfaHoleFixer extends SwingWorker<Object, Void> {

	private final int[] cfaPattern;
	private BufferedImage inputImage;
	private final int bands;

	public CfaHoleFixer(int[] cfaPattern, BufferedImage inputImage, int bands) {
		this.cfaPattern = cfaPattern;
		this.inputImage = inputImage;
		this.bands = bands;
	}

	public CfaHoleFixer(String pattern, BufferedImage inputImage, int bands) {
		this(cell(pattern), inputImage, bands);
	}

	/**
	 * The band of each 2x2 cell position, row by row, for pattern "RGGB", "GBRG", "BGGR" or
	 * "GRBG"; any other string counts as RGGB.
	 */
	static int[] cell(String pattern) {
		return "GBRG".equals(pattern) ? new int[] { 1, 2, 0, 1 } : "BGGR".equals(pattern) ? new int[] { 2, 1, 1, 0 }
			: "GRBG".equals(pattern) ? new int[] { 1, 0, 2, 1 } : new int[] { 0, 1, 1, 2 };
	}

	@Override
	protected Object doInBackground() {
		Raster in = inputImage.getRaster();
		ColorModel cm = inputImage.getColorModel();
		WritableRaster out = in.createCompatibleWritableRaster();
		int width = in.getWidth();
		int height = in.getHeight();
		int n = Math.min(bands, in.getNumBands());
		double[] row = new double[width];
		for (int y = 0; y < height && !isCancelled(); y++) {
			for (int b = 0; b < n; b++) {
				in.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					if (cfaPattern[(y % 2) * 2 + x % 2] != b) row[x] = 0;
				}
				out.setSamples(0, y, width, 1, b, row);
			}
			setProgress((int) (100L * (y + 1) / height));
		}
		inputImage = null;
		return new BufferedImage(cm, out, cm.isAlphaPremultiplied(), null);
	}
}
