package unnamed;

/**
 * ChannelSmoothWorker on one band of a CFA light (owner.channelSamples) with the mosaic's hot pixel
 * map: every pixel marked 255 takes the kernel-weighted mean of its nearest unmarked (127)
 * same-colour neighbours.
 */
class CfaHotPixelApplyWorker extends ChannelSmoothWorker {

	CfaHotPixelApplyWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow);
	}
}
