package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Statistics of a master bias or master dark (slot 1 of the frame record), per channel: one row
 * for a mono frame, three for RGB, four (R, G1, G2, B) for a CFA frame. Each row holds
 * [0] channel name, [1] median, [2] standard deviation, [3] dispersion (MAD × 1.4826), all as
 * fractions of the frame's white level, and free columns 4 and 5 (callers put the frame count in
 * [0][5]).
 */
class MasterBiasAnalyser extends SwingWorker<Object[][], Void> {

	private final Object[] frame;
	private final boolean cfa;
	private final String pattern;

	/** cfa is "yes" for a CFA frame; pattern is its layout ("RGGB", ...; RGGB when empty). */
	MasterBiasAnalyser(Object[] frame, String cfa, String pattern) {
		this.frame = frame;
		this.cfa = "yes".equals(cfa);
		this.pattern = (pattern == null || pattern.length() != 4) ? "RGGB" : pattern.toUpperCase();
	}

	@Override
	protected Object[][] doInBackground() {
		Raster raster = ((BufferedImage) frame[1]).getRaster();
		int w = raster.getWidth();
		int h = raster.getHeight();
		int bands = raster.getNumBands();
		float[] plane = new float[w * h];
		double white = StatsUtil.normalizationOf(frame);
		if (!cfa || bands != 1) {
			Object[][] rows = new Object[bands][];
			String[] names = bands == 3 ? new String[] {"R", "G", "B"} : null;
			for (int b = 0; b < bands; b++) {
				if (isCancelled()) return null;
				raster.getSamples(0, 0, w, h, b, plane);
				rows[b] = row(names == null ? "L" + (b + 1) : names[b], plane, white);
			}
			return rows;
		}
		raster.getSamples(0, 0, w, h, 0, plane);
		// the four cells of the 2x2 pattern in R, G1, G2, B order
		int g = pattern.indexOf('G');
		int[] cells = {pattern.indexOf('R'), g, pattern.indexOf('G', g + 1), pattern.indexOf('B')};
		String[] names = {"R", "G1", "G2", "B"};
		Object[][] rows = new Object[4][];
		for (int c = 0; c < 4; c++) {
			if (isCancelled()) return null;
			int dx = cells[c] % 2, dy = cells[c] / 2;
			float[] values = new float[((w - dx + 1) / 2) * ((h - dy + 1) / 2)];
			int n = 0;
			for (int y = dy; y < h; y += 2) {
				for (int x = dx; x < w; x += 2) {
					values[n++] = plane[y * w + x];
				}
			}
			rows[c] = row(names[c], values, white);
		}
		return rows;
	}

	/** {name, median, std, dispersion, null, null} of one channel's samples (reordered), over white. */
	private static Object[] row(String name, float[] values, double white) {
		double sum = 0.0;
		for (float v : values) sum += v;
		float std = StatsUtil.standardDeviation(values, (float) (sum / values.length), true);
		float median = StatsUtil.median(values, false);
		double dispersion = StatsUtil.dispersion(values, median);
		return new Object[] {name, median / white, std / white, dispersion / white, null, null};
	}
}
