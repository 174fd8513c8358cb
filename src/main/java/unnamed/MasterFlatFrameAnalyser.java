package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Statistics of a master flat for its file header: get() returns one row per channel
 * {String channel, Double median, Double standard deviation, Double dispersion, Integer frames},
 * channels R, G, B for a CFA mosaic (cfaMode "yes"), else one per band. Frames is slot 33 of the
 * frame when set, else 1; CalibrationTask puts the group's flat count in [0][4].
 */
class MasterFlatFrameAnalyser extends SwingWorker<Object, Void>
{
	private Object[] frame;
	private final String cfaMode;
	private final String cfaPattern;

	MasterFlatFrameAnalyser(Object[] frame, String cfaMode, String cfaPattern)
	{
		this.frame = frame;
		this.cfaMode = cfaMode;
		this.cfaPattern = cfaPattern;
	}

	@Override
	protected Object doInBackground()
	{
		boolean cfa = cfaMode.equals("yes");
		double[][] statistics = AnalyseFlatTask.channelStatistics((BufferedImage) frame[1], cfa, cfaPattern);
		Integer frames = (frame[33] instanceof Integer) ? (Integer) frame[33] : 1;
		frame = null;
		Object[][] analysis = new Object[statistics.length][];
		for (int c = 0; c < statistics.length; c ++)
			{
			String channel = cfa ? new String[] { "R", "G", "B" }[c] : Integer.toString(c + 1);
			analysis[c] = new Object[] { channel, statistics[c][0], statistics[c][1], statistics[c][2], frames };
			}
		return analysis;
	}
}
