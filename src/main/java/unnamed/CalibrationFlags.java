package unnamed;

/** Settings and state of step "4) REGISTER" (RegistrationTask). */
public class CalibrationFlags {

	public static volatile boolean active, finished, failureShown, detectionHint;
	// the state of the last registration
	public static Object savedState;

	public volatile boolean cancelRequested;
	public ProgressDialog console;
	public String registrationMode, modelType;
	public boolean projectionSettings, distortionCorrection, simpleDistortion, useCalibration;
	public double[] distortionParams;
	public double[][] distortionMatrix;
	public String starSampling;
	public Float threshold;
	public int matchTolerance, filterName;
	// 0 = from the first frame's width
	public double mosaicScale;
	public Object distortionTerms, calibrationTerms;
	// the table rebuild after the registration
	public boolean target;
	public FileMapper cache;
	public Object currentState;
}
