package unnamed;

import javax.swing.SwingWorker;

/***************************************************************************
* IdentifyStarsStepThreeWorker : last step of the star candidate search on the rows rowStart to
* rowEnd - 1. A star map peak at or above thresholdLevel whose 3 x 3 mean is a 5 sigma detection
* (at least 5 times the residual noise, which bounds the noise of the mean also when the noise is
* spatially correlated, as in debayered frames) is a final candidate: its connected pixels above 3 times
* the noise and 5 % of the peak, within 1.5 times the FWHM estimate, get its candidate number.
***************************************************************************/
public class IdentifyStarsStepThreeWorker extends SwingWorker<Object, Void>
{
	final StarCandidateWorker owner;
	private final int rowStart, rowEnd;
	private final float thresholdLevel;

	public IdentifyStarsStepThreeWorker(StarCandidateWorker owner, int rowStart, int rowEnd, float thresholdLevel)
	{
		this.owner = owner;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.thresholdLevel = thresholdLevel;
	}

	@Override
	protected Object doInBackground()
	{
		StarAnalyzer p = owner.parameters;
		float[] map = StarAnalyzer.scratchFloats;
		int radius = Math.max(3, (int) Math.ceil(1.5 * p.noiseLevel));
		for (int y = rowStart; y < rowEnd && !isCancelled(); y++) {
			for (int x = p.edgeMargin; x < p.width - p.edgeMargin; x++) {
				int i = x + y * p.width;
				float v = map[i];
				if (v < thresholdLevel || StarAnalyzer.starLabels[i] != 0 || !IdentifyStarsStepOneWorker.isPeak(p, x, y, 2)) continue;
				float sum = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) sum += map[i + dx + dy * p.width];
				if (sum < 45f * p.residualNoise) continue;
				IdentifyStarsStepOneWorker.label(p, x, y, Math.max(3f * p.residualNoise, 0.05f * v), radius, owner.candidateCount.incrementAndGet());
			}
		}
		return null;
	}
}
