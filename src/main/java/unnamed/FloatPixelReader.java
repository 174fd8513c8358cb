package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Reads one block of one channel of every frame of an integration from the owner's mapped files
 * (IntegrationWorker2.integrationMap, and IntegrationWorker2.stackB for the per-pixel weights)
 * into owner.energy and owner.outputRows. The read goes to own arrays first; the copy into the
 * owner's rows waits while owner.flipped says the previous block has not yet been taken, and sets
 * it when done. The owner clears it once it has copied the rows. Readers hand their blocks on in
 * the order they were made, whatever the executor runs first.
 */
class FloatPixelReader extends SwingWorker<Object, Void> {

	private final IntegrationWorker2 owner;
	private final int blockStart;
	private final int channel;
	private final int blockSize;
	private final boolean noWeightImage;
	private int count;
	/** The reader made just before this one for the same owner, until this one has copied. */
	private FloatPixelReader before;
	private volatile boolean copied;
	private static FloatPixelReader last;

	FloatPixelReader(IntegrationWorker2 owner, int blockStart, int channel, int blockSize, boolean noWeightImage, int dataType) {
		this.owner = owner;
		this.blockStart = blockStart;
		this.channel = channel;
		this.blockSize = blockSize;
		this.noWeightImage = noWeightImage;
		synchronized (FloatPixelReader.class) {
			this.before = (last != null && last.owner == owner) ? last : null;
			last = this;
		}
	}

	/** Number of pixels read, at most the block size. */
	public int getLeft() {
		return this.count;
	}

	/** First pixel of the block within the channel plane. */
	public int getRight() {
		return this.blockStart;
	}

	/** The channel read. */
	public int getRow() {
		return this.channel;
	}

	@Override
	protected Object doInBackground() throws InterruptedException {
		int frames = this.owner.frameCount;
		this.count = Math.min(this.blockSize, IntegrationWorker2.pixelsPerFrame - this.blockStart);
		int offset = this.channel * IntegrationWorker2.pixelsPerFrame + this.blockStart;
		float[][] values = new float[frames][this.count];
		short[][] weights = null;
		if (this.owner.frameWeights != null) {
			weights = new short[frames][this.count];
		}
		float[] weightValues = (weights != null && !this.noWeightImage) ? new float[this.count] : null;
		for (int f = 0; f < frames; f++) {
			if (isCancelled()) {
				return null;
			}
			IntegrationWorker2.integrationMap.readSlice(offset, this.count, f, values[f]);
			if (weights != null) {
				if (this.noWeightImage) {
					Arrays.fill(weights[f], this.owner.frameWeights[f]);
				} else {
					IntegrationWorker2.stackB.readSlice(offset, this.count, f, weightValues);
					for (int i = 0; i < this.count; i++) {
						weights[f][i] = (short) weightValues[i];
					}
				}
			}
		}
		synchronized (this.owner) {
			while (this.owner.flipped || (this.before != null && !this.before.copied)) {
				if (isCancelled()) {
					return null;
				}
				this.owner.wait(20);
			}
			for (int f = 0; f < frames; f++) {
				System.arraycopy(values[f], 0, this.owner.energy[f], 0, this.count);
				if (weights != null) {
					System.arraycopy(weights[f], 0, this.owner.outputRows[f], 0, this.count);
				}
			}
			this.owner.flipped = true;
			this.copied = true;
			this.before = null;
		}
		int depth = IntegrationWorker2.depth;
		double done = ((double) this.blockStart * depth + (double) (this.channel + 1) * this.count)
				/ ((double) IntegrationWorker2.pixelsPerFrame * depth);
		this.owner.progressStep = 25 + (int) (73 * done);
		return null;
	}
}
