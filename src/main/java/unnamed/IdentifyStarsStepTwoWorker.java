package unnamed;

import javax.swing.SwingWorker;

/***************************************************************************
* IdentifyStarsStepTwoWorker : second step of the star candidate search on the rows rowStart to
* rowEnd - 1. In every block of the owner's pixelStep the highest star map pixel that is a peak
* adds its level, in units of the residual noise, to the level histogram.
***************************************************************************/
public class IdentifyStarsStepTwoWorker extends SwingWorker<Object, Void>
{
	final StarCandidateWorker owner;
	private final int rowStart, rowEnd;

	public IdentifyStarsStepTwoWorker(StarCandidateWorker owner, int rowStart, int rowEnd)
	{
		this.owner = owner;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
	}

	@Override
	protected Object doInBackground()
	{
		StarAnalyzer p = owner.parameters;
		float[] map = StarAnalyzer.scratchFloats;
		int step = p.pixelStep;
		for (int y0 = rowStart; y0 < rowEnd && !isCancelled(); y0 += step) {
			for (int x0 = p.edgeMargin; x0 < p.width - p.edgeMargin; x0 += step) {
				int bx = x0, by = y0;
				for (int y = y0; y < Math.min(y0 + step, rowEnd); y++)
					for (int x = x0; x < Math.min(x0 + step, p.width - p.edgeMargin); x++)
						if (map[x + y * p.width] > map[bx + by * p.width]) {
							bx = x;
							by = y;
						}
				float v = map[bx + by * p.width];
				if (v > 0 && IdentifyStarsStepOneWorker.isPeak(p, bx, by, 2)) {
					owner.addToLevelHistogram((int) Math.min(v / p.residualNoise, 299999f));
				}
			}
		}
		return null;
	}
}
