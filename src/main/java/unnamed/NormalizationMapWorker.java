/*
 * Estimates a normalization map for one image by running a LocationScaleEstimator on the shared
 * normalization-map executor and relaying its progress. estimateNormalizationMap submits the
 * estimator, polls it every 100 ms, cancels it if this worker is cancelled, and returns its
 * double[][] result. Any failure while fetching that result cancels this worker, so the method
 * then returns null. done releases the image array.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NormalizationMapWorker extends SwingWorker<double[][], Void> {

    private Object[] fitImageAsObjectArray;

    public NormalizationMapWorker(Object[] o) {

        fitImageAsObjectArray = o;
    }

    protected double[][] estimateNormalizationMap() {

        if (isCancelled()) {
            return null;
        }

        // Set before submission so a progress of 1 signals that the estimate has started.
        setProgress(1);

        String lokationStorageFilename = "lokationForNormalizationMap";
        String scaleStorageFilename = "scaleForNormalizationMap";
        String normalizationEvaluationFileName = null;

        LocationScaleEstimator normalizationMapCreator = new LocationScaleEstimator(fitImageAsObjectArray, normalizationEvaluationFileName, lokationStorageFilename, scaleStorageFilename, false, -1, -1, -1, false, 0, null, false);
        AppState.normalizationMapExecutor.submit(normalizationMapCreator);

        while (normalizationMapCreator.isDone() == false) {

            try {
                // An interrupt is ignored here; stopping relies on the isCancelled check that
                // follows, which also cancels the estimator.
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }

            if (isCancelled()) {
                normalizationMapCreator.cancel(true);
                return null;
            }

            // Estimator progress 50 gives (int)(1 + 49.0) = 50; the value 100 is set only after
            // the result is fetched.
            setProgress((int) (1 + (0.98 * normalizationMapCreator.getProgress())));
        }

        double[][] retVal = null;

        try {
            retVal = (double[][]) normalizationMapCreator.get();
        } catch (InterruptedException ignore) {
            // Every failure path cancels this worker, so the check below returns null rather than
            // a partial result.
            cancel(true);
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "LokationAndScaleEstimateWorker");
            cancel(true);
        } catch (CancellationException ignore) {
            cancel(true);
        }

        normalizationMapCreator = null;

        if (isCancelled()) {
            return null;
        }

        setProgress(100);

        return retVal;
    }

    @Override
    public void done() {

        try {
            // get rethrows failures from doInBackground for reporting; the map itself is not used
            // here.
            Object lokationMap = get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "NormalizationMapAnalyzer");

        } catch (CancellationException ignore) {
        }

        // Runs after success, failure or cancellation alike.
        fitImageAsObjectArray = null;
    }

    @Override
    protected double[][] doInBackground() {

        double[][] normalizationMap = estimateNormalizationMap();

        return normalizationMap;
    }

}
