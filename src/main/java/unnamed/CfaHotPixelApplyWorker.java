package unnamed;

/**
 * Replaces, in rows [startRow, endRow) of one band of a CFA light (owner.channelSamples), every
 * pixel marked 255 in owner.pixelSamples with the mean of its unmarked (127) same-colour
 * neighbours two pixels away; a pixel without such neighbours stays.
 */
class CfaHotPixelApplyWorker extends CosmeticStripWorker {

	CfaHotPixelApplyWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 1, 1, 0, 0, 1, 1, null, "CfaHotPixelApplyWorker");
	}

	@Override
	void step(int y) {
		int width = owner.frameWidth;
		for (int x = 2; x < width - 2; x++) {
			int idx = y * width + x;
			if (owner.pixelSamples[idx] != 255) continue;
			double sum = 0;
			int n = 0;
			for (int dy = -2; dy <= 2; dy += 2) {
				for (int dx = -2; dx <= 2; dx += 2) {
					int j = idx + dy * width + dx;
					if (j != idx && owner.pixelSamples[j] == 127) {
						sum += owner.channelSamples[j];
						n++;
					}
				}
			}
			if (n > 0) owner.channelSamples[idx] = sum / n;
		}
	}
}
