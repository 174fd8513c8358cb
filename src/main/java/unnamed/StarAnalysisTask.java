package unnamed;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/***************************************************************************
* StarAnalysisTask : finds and measures the stars of one image set with a StarAnalyzer and its
* stage workers (initial star map, star candidates, positions, luminosity profiles, star details,
* close stars), as StarDetectionWorker does, without charts or star map. get() returns
* Object[][]: with perChannel one row per band of the image, else one row for its luminance;
* a row is StarAnalyzer.getFinalDetails(), or getEmptyDetails() when no stars were found.
* starLimitOn and starTarget are the analyser's star limit; imageIndex is handed on.
***************************************************************************/
public class StarAnalysisTask extends SwingWorker<Object, Void> implements PropertyChangeListener
{
	private Object[] imageSet;
	private final boolean perChannel, starLimitOn;
	private final String name;
	private final int starTarget, imageIndex;

	public StarAnalysisTask(Object[] imageSet, boolean perChannel, String name, boolean starLimitOn, int starTarget, int imageIndex)
	{
		this.imageSet = imageSet;
		this.perChannel = perChannel;
		this.name = name;
		this.starLimitOn = starLimitOn;
		this.starTarget = starTarget;
		this.imageIndex = imageIndex;
	}

	/***************************************************************************
	* propertyChange() : the progress is read by the task's caller through getProgress()
	***************************************************************************/
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	@Override
	protected Object doInBackground()
	{
		int bands = perChannel ? ((BufferedImage) imageSet[1]).getRaster().getNumBands() : 1;
		Object[][] results = new Object[bands][];
		setProgress(1);
		for (int c = 0; c < bands; c++) {
			StarAnalyzer analyser = new StarAnalyzer();
			analyser.analyseFullImage(imageSet, perChannel, name, starLimitOn, starTarget, imageIndex, true);
			if (perChannel) {
				analyser.extractChannel(c);
			} else {
				analyser.computeLuminance();
			}
			Boolean found = analyse(analyser, c, bands);
			if (found == null) {
				analyser.close();
				return null;
			}
			results[c] = found && analyser.refineStarList(false) ? analyser.getFinalDetails() : analyser.getEmptyDetails();
			analyser.close();
			setProgress((c + 1) * 100 / bands);
		}
		imageSet = null;
		return results;
	}

	/***************************************************************************
	* analyse() : runs the stage workers in turn; true when stars were found, null when cancelled
	***************************************************************************/
	private Boolean analyse(StarAnalyzer a, int c, int bands)
	{
		if (run(a.initialStarMapWorker = new CreateInitialStarMapWorker(a), "createInitialStarMapWorker", c, bands, 10) == null) return null;
		Object found = run(a.identifyStarsWorker = new StarCandidateWorker(a), "identifyStarsWorker", c, bands, 30);
		if (found != Boolean.TRUE) return found == null ? null : false;
		if (run(a.probeStarPositionsWorker = new ProbeStarPositionsWorker(a), "ProbingStarPositionsWorker", c, bands, 40) == null) return null;
		found = run(a.luminosityProfilesWorker = new StarLuminosityProfileWorker(a, null), "StarLuminosityBackGroundProfilesNoiseAndFHWMWorker", c, bands, 50);
		if (found != Boolean.TRUE) return found == null ? null : false;
		found = run(a.starDetailsWorker = new StarDetailsWorker(a, true), "starDetailsWorker", c, bands, 85);
		if (found != Boolean.TRUE) return found == null ? null : false;
		return run(a.removeCloseStarsWorker = new RemoveCloseStarsWorker(a), "removeStarsThatAreTooCloseWorker", c, bands, 95) == null ? null : true;
	}

	/***************************************************************************
	* run() : submits one stage to ExecutorHub.workerPool and waits for it; its result, Boolean
	* FALSE for a stage that failed or gave no result, or null when this task was cancelled
	***************************************************************************/
	private Object run(SwingWorker<?, ?> stage, String tag, int c, int bands, int progress)
	{
		ExecutorHub.workerPool.submit(stage);
		while (!stage.isDone()) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ie) {
				cancel(true);
			}
			if (isCancelled()) {
				stage.cancel(true);
				return null;
			}
		}
		setProgress((c * 100 + progress) / bands);
		try {
			Object result = stage.get();
			return result == null ? Boolean.FALSE : result;
		} catch (InterruptedException | CancellationException e) {
			return Boolean.FALSE;
		} catch (ExecutionException ee) {
			ErrorReporter.report(ee, "starAnalysis." + tag);
			return Boolean.FALSE;
		}
	}
}
