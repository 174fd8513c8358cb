package unnamed;

/** CalibrationSettings under the name MasterBiasTask, BadPixelMapTask and StarAnalysisWorker use. */
public class CalibrationSession extends CalibrationSettings {
}
