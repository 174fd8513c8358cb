package unnamed;

import java.awt.image.Raster;
import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Marks rows [startRow, endRow) of owner.bandBuffer: 100 where every band of the image holds data
 * (is not 0), 0 where it does not.
 */
class FillerWorker extends SwingWorker {

	private int startRow, endRow;
	final MultiBandBlender owner;

	public FillerWorker(MultiBandBlender x, int startRow, int endRow) {
		owner = x;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	protected Object doInBackground() {
		Raster raster = ((BufferedImage) owner.arguments[1]).getRaster();
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < owner.imageWidth; x++) {
				byte weight = 100;
				for (int b = 0; b < owner.bandCount; b++)
					if (raster.getSampleFloat(x, y, b) == 0) weight = 0;
				owner.bandBuffer[y][x] = weight;
			}
		}
		return null;
	}
}
