package unnamed;

/**
 * The flags of the calibration master check that the frame table rebuild sets when it ends.
 */
public class VerifyCalibrationMastersTask
{
	public static volatile boolean verified = true, finished = true, done = true;
}
