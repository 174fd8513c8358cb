package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

public class IntegrationWorker2 extends SwingWorker implements PropertyChangeListener {

	/**
	 * Equals 255, the cap used by both byte conversions.
	 */
	private static final short UNSIGNED_BYTE_MAX = (short) (int) (Math.pow(2, 8) - 1);

	private FrameInput[] frameLoaders;

	float[][][] frameData;
	float[][][] channelData;
	float[][][] frameScalesX;
	float[][] pixelSums;
	float[][] chromaU;

	private Object[] results;
	private ChunkIntegrator[] chunkIntegrators;
	private IntegrationPipeline[] pipelines;

	short[][] outputRows;

	/**
	 * Static, so all workers share one count, and getPixelCount can read it without an instance.
	 */
	public static int pixelCount = 0;
	int frameCount;
	int index;
	static String logPrefix;
	public long bufferBytes;
	private int[] dimensions;

	public int getFrameCount() {
		return frameCount;
	}


	public int[] getDimensions() {
		return dimensions;
	}

	/**
	 * Forwards "progress" property changes to the main progress bar.
	 *
	 * @param e the property change event carrying the new progress value
	 */
@Override
public void propertyChange(final PropertyChangeEvent e) {
      if ("progress" == e.getPropertyName()) {
            // get the integer value of the progress
            int progress = (Integer) e.getNewValue();
            // update it in the main window
            TalbeVik.progressBar.setValue(progress);
        }
    }


  /** Logs the size of one frame in megabytes and returns it in gigabytes. */
  public double getFrameSize(){
	  ConsoleWindow.writeLine(logPrefix+" got size of 1 frame: "+((int) Math.round(bufferBytes  / (1024.0 * 1024.0)))+" MegaBytes");
	  ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got size of 1 frame: "+((int) Math.round(bufferBytes  / (1024.0 * 1024.0)))+" MegaBytes", null, 0, 0 );
	// Divides by 2^30, so 536870912 bytes returns 0.5 while the log line shows 512 MegaBytes.
	return (double) (bufferBytes/(1024.0*1024.0*1024.0));
  }

  /** Logs the data size of one frame in mega pixels and returns it in giga pixels. */
  public double getDataSize(){
	ConsoleWindow.writeLine(logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + ((int)Math.round(pixelCount/(1024.0*1024.0)))+" Mega Pixels");
	ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + ((int)Math.round(pixelCount/(1024.0*1024.0)))+" Mega Pixels" , null, 0, 0 );
	return (double) (pixelCount/(1024.0*1024.0*1024.0));
  }

  public static int getPixelCount(){
	ConsoleWindow.writeLine(logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount+" pixels ");
	ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount+" pixels " , null, 0, 0 );
	return pixelCount;
  }

	/**
	 * Caps the value at UNSIGNED_BYTE_MAX and casts it to byte, without scaling.
	 */
	private static byte clampToByte(double d) {
		// Only values above 255 are capped, so negative input is not raised to zero. The cast
		// turns 128..255 into negative bytes (255 becomes -1), so callers must read the result as
		// unsigned.
		if (d > UNSIGNED_BYTE_MAX) d = UNSIGNED_BYTE_MAX;
		return (byte) (int) d;
	}

	private static byte scaleToByte(double d) {
		// Example: 1000 gives about 25.6, which becomes 25; 65535 gives about 1677.6, which is
		// capped at 255.
		double s = (d * 6.5535) / 256;
		if (s > UNSIGNED_BYTE_MAX) s = UNSIGNED_BYTE_MAX;
		return (byte) (int) s;
	}

	/**
	 * Cancels any unfinished frame loader tasks and clears their references.
	 */
	private void cancelFrameTasks() {
		if (frameLoaders != null) {
			for (int i = 0; i < frameLoaders.length; i++) {
				if (frameLoaders[i] != null) {
					// cancel(true) may interrupt a running task; tasks that have finished are only
					// dropped.
					if (!frameLoaders[i].isDone()) {
						frameLoaders[i].cancel(true);
					}
					// The cleared slot is skipped on a later call, so running this twice is
					// harmless.
					frameLoaders[i] = null;
				}
			}
		}
	}



	/**
	 * Cancels any unfinished pipeline and chunk integrator tasks and clears their references.
	 */
	private void cancelAllTasks() {
		if (pipelines != null) {
			for (int i = 0; i < pipelines.length; i++) {
				if (pipelines[i] != null) {
					if (!pipelines[i].isDone()) {
						pipelines[i].cancel(true);
					}
					pipelines[i] = null;
				}
			}
		}
		if (chunkIntegrators != null) {
			for (int i = 0; i < chunkIntegrators.length; i++) {
				if (chunkIntegrators[i] != null) {
					if (!chunkIntegrators[i].isDone()) {
						chunkIntegrators[i].cancel(true);
					}
					chunkIntegrators[i] = null;
				}
			}
		}
	}


}
