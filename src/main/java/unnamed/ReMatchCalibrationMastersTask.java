package unnamed;

/**
 * The flags of the new matching of calibration masters that the frame table rebuild sets when it ends.
 */
public class ReMatchCalibrationMastersTask
{
	public static volatile boolean rematched = true, finished = true, done = true;
}
