package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/***************************************************************************
* RemoveCloseStarsWorker : fifth star analysis stage. Going from the brightest star (column 5)
* down, a star closer to a brighter kept star than the sum of their larger FWHMs is rejected
* (column 0 set to 0), since their profiles overlap. With the star limit on only the starLimit
* brightest stars are kept.
***************************************************************************/
public class RemoveCloseStarsWorker extends SwingWorker<Object, Void>
{
	final StarAnalyzer owner;

	public RemoveCloseStarsWorker(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	protected Object doInBackground()
	{
		// the sorted array holds the rows themselves, so rejecting one rejects it in rawStars
		float[][] rows = owner.rawStars.clone();
		Arrays.sort(rows, new DescFifthComparatorA(this));
		int kept = 0, removed = 0;
		float[][] keptRows = new float[rows.length][];
		for (float[] row : rows) {
			if (row[0] == 0 || isCancelled()) continue;
			float fwhm = Math.max(row[18], row[19]);
			boolean close = false;
			for (int k = 0; k < kept && !close; k++) {
				float dx = row[1] - keptRows[k][1], dy = row[2] - keptRows[k][2];
				float limit = fwhm + Math.max(keptRows[k][18], keptRows[k][19]);
				close = dx * dx + dy * dy < limit * limit;
			}
			if (close) {
				row[0] = 0;
				removed++;
			} else {
				keptRows[kept++] = row;
			}
		}
		// keptRows is in brightness order
		if (owner.useStarLimit) {
			for (int k = owner.starLimit; k < kept; k++) keptRows[k][0] = 0;
		}
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": removed " + removed + " stars that are too close to a brighter star");
		return null;
	}
}
