package unnamed;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/**
 * Dark scaling factors for LightFrameCalibrator's bias + dark branches. The dark current (master
 * dark - master bias) is taken as linear in exposure time and gain, so the light needs it scaled by
 * A = (light exposure / dark exposure) * (light ISO / dark ISO); a value that is missing or 0 counts
 * as equal. get() returns the pedestal curve {A, B, light exposure, dark exposure} that
 * findCalibrationMasters reads back, with B, the quadratic term, 0.
 */
class PedestalEstimator extends SwingWorker<double[], Void> {

	private final double[] medianBias, medianDark, dispersionDark;
	private final double darkExposure, lightExposure, darkIso, lightIso;

	PedestalEstimator(LightFrameCalibrator owner, double[] medianBias, double[] medianDark, double[] dispersionDark,
			double darkExposure, double lightExposure, double darkIso, double lightIso) {
		this.medianBias = medianBias;
		this.medianDark = medianDark;
		this.dispersionDark = dispersionDark;
		this.darkExposure = darkExposure;
		this.lightExposure = lightExposure;
		this.darkIso = darkIso;
		this.lightIso = lightIso;
	}

	@Override
	protected double[] doInBackground() {
		double a = ratio(lightExposure, darkExposure) * ratio(lightIso, darkIso);
		String msg = "2) CALIBRATE: dark scale factor: " + NumberFormatter.format(a, 10);
		// the dark current each channel of the light gets, with the dark's dispersion beside it
		for (int c = 0, n = Math.min(medianBias.length, medianDark.length); c < n; c++) {
			msg += System.lineSeparator() + "2) CALIBRATE: channel " + (c + 1) + " scaled dark current: "
					+ NumberFormatter.format(a * (medianDark[c] - medianBias[c]), 10) + " dispersion: "
					+ NumberFormatter.format(dispersionDark[Math.min(c, dispersionDark.length - 1)], 10);
		}
		ConsoleWindow.writeLine(msg);
		return new double[] {a, 0.0, lightExposure, darkExposure};
	}

	private static double ratio(double light, double dark) {
		return (light > 0 && dark > 0) ? light / dark : 1.0;
	}
}
