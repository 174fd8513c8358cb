package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingWorker;

/**
 * Location (median) and dispersion (median absolute deviation × 1.4826) of every channel of one
 * flat: R, G and B of a CFA mosaic (cfaMode "yes"), else each band. get() returns
 * {Double[] locations, Double[] dispersions} as Object[2][channels]. The sample positions of a
 * frame size and pattern are kept for the next flat of the group until reset().
 */
class AnalyseFlatTask extends SwingWorker<Object, Void> implements PropertyChangeListener
{
	/** At most this many samples of a channel are used (evenly spaced). */
	private static final int MAX_SAMPLES = 1 << 20;
	private static final Map<String, int[][]> POSITIONS = new HashMap<String, int[][]>();

	private Object[] frame;
	private final String cfaMode;
	private final String cfaPattern;

	AnalyseFlatTask(Object[] frame, String cfaMode, String cfaPattern)
	{
		this.frame = frame;
		this.cfaMode = cfaMode;
		this.cfaPattern = cfaPattern;
	}

	static void reset()
	{
		synchronized (POSITIONS)
			{
			POSITIONS.clear();
			}
	}

	@Override
	protected Object doInBackground()
	{
		double[][] statistics = channelStatistics((BufferedImage) frame[1], cfaMode.equals("yes"), cfaPattern);
		frame = null;
		Object[][] analysis = new Object[2][statistics.length];
		for (int c = 0; c < statistics.length; c ++)
			{
			analysis[0][c] = statistics[c][0];
			analysis[1][c] = statistics[c][2];
			}
		return analysis;
	}

	/**
	 * Per channel {median, standard deviation, dispersion}. For CFA data the channels are R, G and
	 * B of the 2x2 pattern (RGGB when the pattern is empty or unknown).
	 */
	static double[][] channelStatistics(BufferedImage image, boolean cfa, String cfaPattern)
	{
		Raster raster = image.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int channels = cfa ? 3 : raster.getNumBands();
		int[][] positions = positions(width, height, cfa, cfaPattern);
		double[][] statistics = new double[channels][];
		float[] band = null;
		for (int c = 0; c < channels; c ++)
			{
			if (band == null || ! cfa)
				{
				band = raster.getSamples(0, 0, width, height, cfa ? 0 : c, band);
				}
			int[] index = positions[cfa ? c : 0];
			float[] samples = new float[index.length];
			for (int i = 0; i < index.length; i ++)
				{
				samples[i] = band[index[i]];
				}
			float median = StatsUtil.median(samples, true);
			float deviation = StatsUtil.standardDeviation(samples, median, true);
			statistics[c] = new double[] { median, deviation, StatsUtil.dispersion(samples, median) };
			}
		return statistics;
	}

	/** Sample indices per channel: R, G, B of the pattern for CFA data, else one list for all bands. */
	private static int[][] positions(int width, int height, boolean cfa, String cfaPattern)
	{
		String key = width + "x" + height + (cfa ? cfaPattern : "");
		synchronized (POSITIONS)
			{
			int[][] positions = POSITIONS.get(key);
			if (positions != null)
				{
				return positions;
				}
			// colour (0 R, 1 G, 2 B) of the 4 pixels of a 2x2 cell, row by row
			int[] cell = CfaHoleFixer.cell(cfaPattern);
			long pixels = (long) width * height;
			int step = (int) Math.max(1, (pixels + MAX_SAMPLES - 1) / MAX_SAMPLES);
			int channels = cfa ? 3 : 1;
			int[] counts = new int[channels];
			int[][] lists = new int[channels][(int) Math.min(pixels, MAX_SAMPLES + 1L)];
			for (int y = 0; y < height; y ++)
				{
				for (int x = 0; x < width; x ++)
					{
					int i = x + y * width;
					int c = cfa ? cell[(y % 2) * 2 + x % 2] : 0;
					// every step-th pixel of its own colour
					if ((cfa ? (y / 2 * ((width + 1) / 2) + x / 2) : i) % step == 0 && counts[c] < lists[c].length)
						{
						lists[c][counts[c] ++] = i;
						}
					}
				}
			positions = new int[channels][];
			for (int c = 0; c < channels; c ++)
				{
				positions[c] = java.util.Arrays.copyOf(lists[c], counts[c]);
				}
			POSITIONS.put(key, positions);
			return positions;
			}
	}

	/** The task is its own listener, as CalibrationTask registers it; its progress is not relayed. */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	}
}
