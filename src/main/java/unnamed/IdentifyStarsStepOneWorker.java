package unnamed;

import javax.swing.SwingWorker;

/***************************************************************************
* IdentifyStarsStepOneWorker : first step of the star candidate search on the rows rowStart to
* rowEnd - 1. Every local maximum of the initial star map above 4 (undersampled: 3) times the
* residual noise, and the highest within half the owner's initialFwhm, starts a candidate: its
* connected pixels above that level, within 25 pixels, are labelled with a new candidate number
* and their count goes to the size histogram.
***************************************************************************/
public class IdentifyStarsStepOneWorker extends SwingWorker<Object, Void>
{
	final StarCandidateWorker owner;
	private final int rowStart, rowEnd;
	private final boolean undersampled;

	public IdentifyStarsStepOneWorker(StarCandidateWorker owner, int rowStart, int rowEnd, boolean undersampled)
	{
		this.owner = owner;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.undersampled = undersampled;
	}

	@Override
	protected Object doInBackground()
	{
		StarAnalyzer p = owner.parameters;
		float level = (undersampled ? 3f : 4f) * p.residualNoise;
		int peakRadius = Math.max(1, Math.round(p.initialFwhm / 2));
		for (int y = rowStart; y < rowEnd && !isCancelled(); y++) {
			for (int x = p.edgeMargin; x < p.width - p.edgeMargin; x++) {
				int i = x + y * p.width;
				if (StarAnalyzer.scratchFloats[i] < level || StarAnalyzer.starLabels[i] != 0 || !isPeak(p, x, y, peakRadius)) continue;
				int area = label(p, x, y, level, 25, owner.candidateCount.incrementAndGet());
				owner.addToSizeHistogram(Math.min(area, 2000));
			}
		}
		return null;
	}

	/***************************************************************************
	* isPeak() : the star map pixel is the highest within r pixels (ties go to the first)
	***************************************************************************/
	static boolean isPeak(StarAnalyzer p, int x, int y, int r)
	{
		float[] map = StarAnalyzer.scratchFloats;
		float v = map[x + y * p.width];
		for (int dy = -r; dy <= r; dy++) {
			int yy = y + dy;
			if (yy < 0 || yy >= p.height) continue;
			for (int dx = -r; dx <= r; dx++) {
				int xx = x + dx;
				if (xx < 0 || xx >= p.width || (dx == 0 && dy == 0)) continue;
				float w = map[xx + yy * p.width];
				if (w > v || (w == v && (dy < 0 || (dy == 0 && dx < 0)))) return false;
			}
		}
		return true;
	}

	/***************************************************************************
	* label() : labels the unlabelled pixels connected to (x, y) with star map values of at least
	* level, within radius of it, with id; returns their count
	***************************************************************************/
	static int label(StarAnalyzer p, int x, int y, float level, int radius, int id)
	{
		int[] stack = new int[(2 * radius + 1) * (2 * radius + 1) * 4 + 1];
		int top = 0, count = 0;
		stack[top++] = x + y * p.width;
		StarAnalyzer.starLabels[x + y * p.width] = id;
		while (top > 0) {
			int i = stack[--top];
			count++;
			int cx = i % p.width, cy = i / p.width;
			int[] next = { cx > 0 ? i - 1 : -1, cx < p.width - 1 ? i + 1 : -1, cy > 0 ? i - p.width : -1, cy < p.height - 1 ? i + p.width : -1 };
			for (int n : next) {
				if (n < 0 || StarAnalyzer.starLabels[n] != 0 || StarAnalyzer.scratchFloats[n] < level) continue;
				if (Math.abs(n % p.width - x) > radius || Math.abs(n / p.width - y) > radius) continue;
				StarAnalyzer.starLabels[n] = id;
				stack[top++] = n;
			}
		}
		return count;
	}
}
