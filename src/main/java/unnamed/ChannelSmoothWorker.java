package unnamed;

/**
 * Replaces, in rows [startRow, endRow) of the owner's channelSamples, every pixel whose
 * pixelSamples mark is 0 (cold) or 255 (hot) by the mean of its nearest unmarked (127) neighbours,
 * weighted by the owner's triangular kernel. A one-band light is mono (as the cosmetic correction
 * takes it), so neighbours are 1 pixel apart; in a sparse CFA light they are 2 apart, the same
 * colour. Rings of growing size are searched up to kernelCenter steps; the first ring holding any
 * unmarked neighbour gives the value. A pixel without one keeps its value.
 */
class ChannelSmoothWorker extends CosmeticStripWorker {

	ChannelSmoothWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 1, 1, 0, 0, 1, 1, null, "ChannelSmoothWorker");
	}

	@Override
	void step(int y) {
		final int w = owner.frameWidth;
		final int h = owner.frameHeight;
		final int step = owner.lightChannels == 1 ? 1 : 2;
		for (int x = 0; x < w; x++) {
			final int mark = owner.pixelSamples[y * w + x];
			if (mark != 0 && mark != 255) continue;
			for (int r = 1; r <= owner.kernelCenter; r++) {
				double sum = 0.0;
				double weights = 0.0;
				for (int j = -r; j <= r; j++) {
					for (int i = -r; i <= r; i++) {
						if (Math.abs(i) != r && Math.abs(j) != r) continue;
						final int nx = x + step * i;
						final int ny = y + step * j;
						if (nx < 0 || ny < 0 || nx >= w || ny >= h || owner.pixelSamples[ny * w + nx] != 127) continue;
						final double weight = owner.kernelWeights[(int)(owner.kernelResolution * (owner.kernelCenter + i))]
								* owner.kernelWeights[(int)(owner.kernelResolution * (owner.kernelCenter + j))];
						sum += owner.channelSamples[ny * w + nx] * weight;
						weights += weight;
					}
				}
				if (weights > 0) {
					owner.channelSamples[y * w + x] = sum / weights;
					break;
				}
			}
		}
	}
}
