package unnamed;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

/**
 * The rejection map of the last integration by IntegrationWorker2 (its memory-mapped
 * rejectionMapFile, one byte per sample, bands interleaved) as an 8-bit image of the integration's
 * size and colour space.
 */
class RejectionMapBuilder {

	static BufferedImage build() {
		byte[] samples = new byte[IntegrationWorker2.pixelCount];
		IntegrationWorker2.rejectionMapFile.getMapping()[0].duplicate().get(samples);
		int width = IntegrationWorker2.imageWidth;
		int depth = IntegrationWorker2.depth;
		WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
				width, IntegrationWorker2.height, depth, width * depth, IntegrationWorker2.bandIndices),
				new DataBufferByte(samples, samples.length), null);
		ComponentColorModel model = new ComponentColorModel(IntegrationWorker2.colorSpace, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);
		return new BufferedImage(model, raster, false, new Properties());
	}
}
