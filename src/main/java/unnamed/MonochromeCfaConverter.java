/*
 * Builds the three-band output raster, keeps its typed backing array in the matching field, cuts
 * the rows into contiguous ranges and submits one worker per range, each handed this converter,
 * then waits on them in order and returns the raster.
 */
package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Spreads a one-band Bayer mosaic into a three-band interleaved CFA raster of the same sample type:
 * each pixel goes into the band (0 red, 1 green, 2 blue) that its 2x2 pattern cell names, the other
 * two bands stay 0. The rows are split over the Byte/Short/Integer/Float/DoubleThreeBandWorker of
 * the sample type. get() returns the new raster.
 */
class MonochromeCfaConverter extends SwingWorker<WritableRaster, Void> {

	final Raster image;
	final int width, rowStride, columnStep;
	final int[] pixelOffsets;
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;

	MonochromeCfaConverter(Raster image, String pattern) {
		this.image = image;
		this.width = image.getWidth();
		// Three interleaved samples per output pixel, so a row spans 3 × width entries; width 4000
		// gives 12000.
		this.columnStep = 3;
		this.rowStride = 3 * this.width;
		this.pixelOffsets = CfaHoleFixer.cell(pattern);
	}

	@Override
	protected WritableRaster doInBackground() throws Exception {
		int type = image.getDataBuffer().getDataType(), height = image.getHeight();
		WritableRaster out = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, type).createCompatibleWritableRaster(width, height);
		DataBuffer data = out.getDataBuffer();
		// Never more workers than rows and at least one; 8 threads and 5 rows give 5 workers.
		int n = Math.max(1, Math.min(TalbeVik.threadCount, height));
		SwingWorker<?, ?>[] workers = new SwingWorker<?, ?>[n];
		// Exactly one array is set, and the worker chain below tests them in the same order;
		// signed and unsigned shorts share shortData, and every other type goes to the double
		// branch.
		if (type == DataBuffer.TYPE_BYTE) byteData = ((DataBufferByte) data).getData();
		else if (type == DataBuffer.TYPE_USHORT) shortData = ((DataBufferUShort) data).getData();
		else if (type == DataBuffer.TYPE_SHORT) shortData = ((DataBufferShort) data).getData();
		else if (type == DataBuffer.TYPE_INT) intData = ((DataBufferInt) data).getData();
		else if (type == DataBuffer.TYPE_FLOAT) floatData = ((DataBufferFloat) data).getData();
		else doubleData = ((DataBufferDouble) data).getData();
		for (int i = 0; i < n; i++) {
			// The integer split gives contiguous ranges covering every row: height 10 and n 3 give
			// 0–3, 3–6 and 6–10.
			int start = height * i / n, end = height * (i + 1) / n;
			workers[i] = byteData != null ? new ByteThreeBandWorker(this, start, end)
					: shortData != null ? new ShortThreeBandWorker(this, start, end)
					: intData != null ? new IntegerThreeBandWorker(this, start, end)
					: floatData != null ? new FloatThreeBandWorker(this, start, end) : new DoubleThreeBandWorker(this, start, end);
			ExecutorHub.monochromeExecutor.submit(workers[i]);
		}
		// get() blocks on each worker in turn and passes on its failure; progress rises in n-ths,
		// 25, 50, 75, 100 for n 4.
		for (int i = 0; i < n; i++) {
			workers[i].get();
			setProgress(100 * (i + 1) / n);
		}
		return out;
	}
}
