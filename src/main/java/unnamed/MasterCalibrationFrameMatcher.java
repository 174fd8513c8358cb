package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Picks the master calibration frames for one frame from the candidates of the table. Candidate
 * rows: bias {File, tag, ISO/gain, w, h}, dark {File, tag, ISO/gain, exposure, w, h}, master flat
 * {File, tag, ISO/gain, w, h}, bad pixel map {File, tag, note, w, h}. Only candidates of the
 * frame's size count; of those the bias and the flat with the closest ISO/gain, the dark with the
 * closest ISO/gain and then the closest exposure, and a bad pixel map with the frame's note (else
 * the first of that size). get() returns {bias File, tag, dark File, tag, flat File, tag, bad pixel
 * map File, tag}, nulls where none fits. reset() starts the count of frames of a new run.
 */
class MasterCalibrationFrameMatcher extends SwingWorker<Object, Void>
{
	private static int matchedFrames;

	private final ArrayList biasEntries, darkEntries, flatEntries, badPixelMapEntries;
	private final double isoGain, exposure;
	private final String note, frameType;
	private final int width, height;
	private final File file;
	private final boolean darkScaling;

	MasterCalibrationFrameMatcher(ArrayList biasEntries, ArrayList darkEntries, ArrayList flatEntries,
			ArrayList badPixelMapEntries, double isoGain, double exposure, String note, int width, int height, File file,
			String frameType, boolean darkScaling)
	{
		this.biasEntries = biasEntries;
		this.darkEntries = darkEntries;
		this.flatEntries = flatEntries;
		this.badPixelMapEntries = badPixelMapEntries;
		this.isoGain = isoGain;
		this.exposure = exposure;
		this.note = note;
		this.width = width;
		this.height = height;
		this.file = file;
		this.frameType = frameType;
		this.darkScaling = darkScaling;
	}

	static synchronized void reset()
	{
		matchedFrames = 0;
	}

	@Override
	protected Object doInBackground()
	{
		Object[] match = new Object[8];
		pick(biasEntries, 3, false, match, 0);
		pick(darkEntries, 4, true, match, 2);
		pick(flatEntries, 3, false, match, 4);
		Object[] map = null;
		for (Object o : badPixelMapEntries)
			{
			Object[] entry = (Object[]) o;
			if (sameSize(entry, 3) && (map == null || (! Objects.equals(note, map[2]) && Objects.equals(note, entry[2]))))
				{
				map = entry;
				}
			}
		if (map != null)
			{
			match[6] = map[0];
			match[7] = map[1];
			}
		int n;
		synchronized (MasterCalibrationFrameMatcher.class)
			{
			n = ++ matchedFrames;
			}
		talbeVik.ConsoleWindow.writeLine("2) CALIBRATE: " + frameType + " frame " + n + " " + file.getName() + ": masters "
				+ name(match[0]) + ", " + name(match[2]) + (darkScaling ? " (dark scaling)" : "") + ", " + name(match[4]) + ", "
				+ name(match[6]));
		return match;
	}

	/** The same-size entry closest in ISO/gain (then in exposure when withExposure) into match[at], match[at + 1]. */
	private void pick(ArrayList entries, int sizeAt, boolean withExposure, Object[] match, int at)
	{
		Object[] best = null;
		for (Object o : entries)
			{
			Object[] entry = (Object[]) o;
			if (sameSize(entry, sizeAt) && (best == null || closer(entry, best, withExposure)))
				{
				best = entry;
				}
			}
		if (best != null)
			{
			match[at] = best[0];
			match[at + 1] = best[1];
			}
	}

	private boolean closer(Object[] a, Object[] b, boolean withExposure)
	{
		double da = Math.abs((Double) a[2] - isoGain);
		double db = Math.abs((Double) b[2] - isoGain);
		if (da != db || ! withExposure)
			{
			return da < db;
			}
		return Math.abs((Double) a[3] - exposure) < Math.abs((Double) b[3] - exposure);
	}

	private boolean sameSize(Object[] entry, int at)
	{
		return (Integer) entry[at] == width && (Integer) entry[at + 1] == height;
	}

	private static String name(Object file)
	{
		return file == null ? "none" : ((File) file).getName();
	}
}
