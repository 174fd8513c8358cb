package unnamed;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/***************************************************************************
* ProbeStarPositionsWorker : third star analysis stage. Makes the owner's rawStars, one row per
* star label, and fills columns 0 (label number), 1-2 (x, y of the label's brightest pixel),
* 3 (its luminance) and 4 (the 3 x 3 luminance sum around it). A label whose peak lies within
* the edge margin is rejected (column 0 stays 0).
***************************************************************************/
public class ProbeStarPositionsWorker extends SwingWorker<Object, Void>
{
	final StarAnalyzer owner;

	public ProbeStarPositionsWorker(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	protected Object doInBackground()
	{
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": probing star positions...");
		int width = owner.width, height = owner.height, margin = owner.edgeMargin;
		float[] lum = StarAnalyzer.luminanceMap;
		float[][] rows = new float[owner.luminousStarCount][29];
		boolean[] seen = new boolean[rows.length];
		for (int i = 0; i < owner.pixelCount; i++) {
			int id = StarAnalyzer.starLabels[i];
			if (id <= 0 || id > rows.length) continue;
			float[] row = rows[id - 1];
			if (!seen[id - 1] || lum[i] > row[3]) {
				seen[id - 1] = true;
				row[1] = i % width;
				row[2] = i / width;
				row[3] = lum[i];
			}
		}
		for (int s = 0; s < rows.length && !isCancelled(); s++) {
			int x = (int) rows[s][1], y = (int) rows[s][2];
			if (!seen[s] || x < margin || y < margin || x >= width - margin || y >= height - margin) continue;
			rows[s][0] = s + 1;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) rows[s][4] += lum[x + dx + (y + dy) * width];
		}
		owner.rawStars = rows;
		return null;
	}
}
