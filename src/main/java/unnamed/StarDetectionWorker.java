/*
 * Drives whole-image star detection on a worker thread and shows the outcome in shared ExecutorHub
 * and TalbeVik components. runAnalysis builds a StarAnalyzer and runs its image and luminance
 * steps directly. It then hands the analyser to a series of sub-workers on ExecutorHub.workerPool,
 * one at a time, storing each on the analyser and polling it every 50 ms; if this task is
 * cancelled, it cancels the sub-worker and closes the analyser. Boolean results of the candidate,
 * profile and details stages decide whether later stages run. On success the star list is refined,
 * a report, charts and a star map are produced, and the map image is saved. Failure dialogs end in
 * null, a successful run returns the chart array that done() lays out on the event thread, and
 * propertyChange copies progress to TalbeVik.progressBar.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Each progress event this object receives as a listener sets the shared TalbeVik.progressBar,
 * whichever worker fired it.
 */
public class StarDetectionWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * Passed unchanged to analyseFullImage, as are frameName, verbose, intensityLimit and
     * maxStars.
     */
    private Object[] args;
    /**
     * When true, runAnalysis only sets progress to 1 and 5 and returns null; inside the analysis
     * branch the value handed on is therefore always false.
     */
    private boolean skipAnalysis;
    private String frameName;
    private boolean verbose;
    private int intensityLimit;
    private int maxStars;

    /**
     * Only stores its arguments; nothing runs until the worker is executed.
     */
    public StarDetectionWorker(Object[] args, boolean skipAnalysis, String frameName, boolean verbose,
                               int intensityLimit, int maxStars) {

        this.maxStars = maxStars;
        this.args = args;
        this.skipAnalysis = skipAnalysis;
        this.frameName = frameName;
        this.verbose = verbose;
        this.intensityLimit = intensityLimit;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Only the progress property is handled; its new value is the int given to setProgress,
        // within 0 to 100.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TalbeVik.progressBar.setValue(progress);
        }
    }

    @Override
    public Object doInBackground() throws Exception {
        return runAnalysis();
    }

    public Object[] runAnalysis() throws Exception {

        // Thread.interrupted clears the flag as it tests it; before the analyser exists there is
        // nothing to close.
        if (Thread.interrupted()) {
            return null;
        }

        // Progress milestones run 1, 5, 15, 20, 22, 25, 35, 45, 65, 80, 87, 90, 100; SwingWorker
        // may merge close updates into one event.
        setProgress(1);

        Object[] validationResult = null;

        if (Thread.interrupted()) {
            return null;
        }

        setProgress(5);

        if (!skipAnalysis) {

            if (isCancelled()) {
                return null;
            }

            // create a new star analyser
            StarAnalyzer starAnalyser = new StarAnalyzer();

            // Runs on this thread; an exception here leaves runAnalysis and reaches done() as an
            // ExecutionException.
            starAnalyser.analyseFullImage(args, skipAnalysis, frameName, verbose, intensityLimit, maxStars, false);

            // From here on, interrupt checks close the analyser, while it is still open, before
            // returning null.
            if (Thread.interrupted()) {

                starAnalyser.close();
                starAnalyser = null;

                return null;
            }

            setProgress(15);

            starAnalyser.computeLuminance();

            if (Thread.interrupted()) {

                starAnalyser.close();
                starAnalyser = null;

                return null;
            }

            setProgress(20);

            // The sub-worker is kept in a field of the analyser and cleared once its result has
            // been read.
            starAnalyser.initialStarMapWorker = new CreateInitialStarMapWorker(starAnalyser);
            ExecutorHub.workerPool.submit(starAnalyser.initialStarMapWorker);

            // poll until the worker finishes, aborting it when this task gets cancelled
            while (!starAnalyser.initialStarMapWorker.isDone()) {
                try {
                    // An interrupt during the sleep becomes cancel(true) on this task, which the
                    // isCancelled test below turns into an exit.
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                    cancel(true);
                }

                if (isCancelled()) {

                    // cancel(true) on the sub-worker interrupts its thread if it is running; the
                    // analyser is then closed.
                    starAnalyser.initialStarMapWorker.cancel(true);
                    starAnalyser.close();
                    starAnalyser = null;

                    return null;
                }
            }

            try {
                // get() does not block because isDone is already true; it only surfaces the
                // sub-worker's outcome. Any failure calls cancel(true) on this task, which
                // interrupts this same thread, so the Thread.interrupted check below closes the
                // analyser and returns null.
                starAnalyser.initialStarMapWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ErrorReporter.report(ee, "starAnalysis.createInitialStarMapWorker");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }

            starAnalyser.initialStarMapWorker = null;

            if (Thread.interrupted()) {

                starAnalyser.close();
                starAnalyser = null;

                return null;
            }

            setProgress(22);

            starAnalyser.identifyStarsWorker = new StarCandidateWorker(starAnalyser);
            ExecutorHub.workerPool.submit(starAnalyser.identifyStarsWorker);

            while (!starAnalyser.identifyStarsWorker.isDone()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                    cancel(true);
                }

                if (isCancelled()) {

                    starAnalyser.identifyStarsWorker.cancel(true);
                    starAnalyser.close();
                    starAnalyser = null;

                    return null;
                }
            }

            // Starts false, so a failed get() leaves it false and the later stages are skipped.
            boolean starsFound = false;

            try {
                starsFound = (Boolean) starAnalyser.identifyStarsWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ErrorReporter.report(ee, "starAnalysis.identifyStarsWorker");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }

            starAnalyser.identifyStarsWorker = null;

            if (Thread.interrupted()) {

                starAnalyser.close();
                starAnalyser = null;

                return null;
            }

            setProgress(25);

            // With no candidates, probing and profiling are skipped; starsFound stays false, so
            // details and close-star removal are skipped too and the initial-detection warning is
            // shown.
            if (starsFound) {

                starAnalyser.probeStarPositionsWorker = new ProbeStarPositionsWorker(starAnalyser);
                ExecutorHub.workerPool.submit(starAnalyser.probeStarPositionsWorker);

                while (!starAnalyser.probeStarPositionsWorker.isDone()) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        cancel(true);
                    }

                    if (isCancelled()) {

                        starAnalyser.probeStarPositionsWorker.cancel(true);
                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }
                }

                try {
                    starAnalyser.probeStarPositionsWorker.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ErrorReporter.report(ee, "starAnalysis.ProbingStarPositionsWorker");
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }

                starAnalyser.probeStarPositionsWorker = null;

                if (Thread.interrupted()) {

                    starAnalyser.close();
                    starAnalyser = null;

                    return null;
                }

                setProgress(35);

                // The second constructor argument is passed as null.
                starAnalyser.luminosityProfilesWorker =
                        new StarLuminosityProfileWorker(starAnalyser, null);
                ExecutorHub.workerPool.submit(starAnalyser.luminosityProfilesWorker);

                while (!starAnalyser.luminosityProfilesWorker.isDone()) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        cancel(true);
                    }

                    if (isCancelled()) {

                        starAnalyser.luminosityProfilesWorker.cancel(true);
                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }
                }

                // Reset so that a failed get() cannot carry over the candidate stage's true.
                starsFound = false;

                try {
                    starsFound = (Boolean) starAnalyser.luminosityProfilesWorker.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ErrorReporter.report(ee, "starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker");
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }

                starAnalyser.luminosityProfilesWorker = null;

                if (Thread.interrupted()) {

                    starAnalyser.close();
                    starAnalyser = null;

                    return null;
                }
            }

            if (Thread.interrupted()) {

                starAnalyser.close();
                starAnalyser = null;

                return null;
            }

            setProgress(45);

            // Details run only when the profile stage returned true; the details result, read the
            // same way, then gates close-star removal.
            if (starsFound) {

                starAnalyser.starDetailsWorker = new StarDetailsWorker(starAnalyser, true);
                ExecutorHub.workerPool.submit(starAnalyser.starDetailsWorker);

                while (!starAnalyser.starDetailsWorker.isDone()) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        cancel(true);
                    }

                    if (isCancelled()) {

                        starAnalyser.starDetailsWorker.cancel(true);
                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }
                }

                starsFound = false;

                try {
                    starsFound = (Boolean) starAnalyser.starDetailsWorker.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ErrorReporter.report(ee, "starAnalysis.starDetailsWorker");
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }

                starAnalyser.starDetailsWorker = null;
            }

            // Any false or failed result from the candidate, profile or details stage ends in the
            // else branch below, with the dialog saying initial star detection failed.
            if (starsFound) {

                starAnalyser.removeCloseStarsWorker = new RemoveCloseStarsWorker(starAnalyser);
                ExecutorHub.workerPool.submit(starAnalyser.removeCloseStarsWorker);

                while (!starAnalyser.removeCloseStarsWorker.isDone()) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        cancel(true);
                    }

                    if (isCancelled()) {

                        starAnalyser.removeCloseStarsWorker.cancel(true);
                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }
                }

                try {
                    starAnalyser.removeCloseStarsWorker.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ErrorReporter.report(ee, "starAnalysis.removeStarsThatAreTooCloseWorker");
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }

                starAnalyser.removeCloseStarsWorker = null;

                if (Thread.interrupted()) {

                    starAnalyser.close();
                    starAnalyser = null;

                    return null;
                }

                setProgress(65);

                // A false result leads to the dialog saying no decent intensity profile could be
                // fitted.
                if (starAnalyser.refineStarList(true)) {

                    if (Thread.interrupted()) {

                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }

                    setProgress(80);

                    // The report is copied into the shared status text and then cleared from the
                    // analyser.
                    String report = starAnalyser.getReport();
                    ExecutorHub.statusText.setText(report);
                    report = null;

                    starAnalyser.clearReport();

                    if (Thread.interrupted()) {

                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }

                    setProgress(87);

                    Object[] chartResult = null;

                    // Called with a null argument; the returned array becomes this task's result,
                    // which done() reads as map chart at 0, profile chart at 1 and text area at 2.
                    chartResult = starAnalyser.createCharts(null);

                    if (Thread.interrupted()) {

                        starAnalyser.close();
                        starAnalyser = null;

                        return null;
                    }

                    setProgress(90);

                    // The star map array carries the image at 1, an Integer passed to the saver at
                    // 2 and a File at 16; the analyser is closed right after because nothing else
                    // of it is needed.
                    validationResult = starAnalyser.createStarMap();
                    starAnalyser.close();
                    starAnalyser = null;

                    // Names over 75 characters keep only their last 67, so an 80-character name
                    // drops its first 13, and a truncated name plus the 8-character prefix is
                    // exactly 75 long.
                    String starMapFileName = ((File) validationResult[16]).getName().toString();
                    if (starMapFileName.length() > 75) {
                        starMapFileName = starMapFileName.substring(starMapFileName.length() - 67, starMapFileName.length());
                    }

                    String starMapName = "starmap-" + starMapFileName;

                    // The fast saver is used only when it is both enabled and supported; otherwise
                    // the regular saver gets identical arguments, including the buffer's data type
                    // and the flag no.
                    if (TalbeVik.fastSaveEnabled && TalbeVik.fastSaveSupported) {

                        ExecutorHub.fastImageSaver.save((BufferedImage) validationResult[1],
                                (Integer) validationResult[2],
                                starMapName,
                                ((BufferedImage) validationResult[1]).getRaster().getDataBuffer().getDataType(),
                                "no");
                    } else {

                        ExecutorHub.imageSaver.save((BufferedImage) validationResult[1],
                                (Integer) validationResult[2],
                                starMapName,
                                ((BufferedImage) validationResult[1]).getRaster().getDataBuffer().getDataType(),
                                "no");
                    }

                    validationResult = null;

                    if (Thread.interrupted()) {

                        return null;
                    }

                    setProgress(100);

                    // The only return of a non-null result.
                    return chartResult;

                } else {

                    // Message text for the case where refinement found no usable profile.
                    JTextArea pane = new JTextArea();
                    pane.setEditable(false);
                    pane.setFont(TalbeVik.consoleFont);
                    pane.setBackground(Color.DARK_GRAY);
                    pane.setForeground(new Color(204, 255, 255));

                    pane.append(System.lineSeparator());
                    pane.append("Couldn't fit a decent intensity profile on any star..");
                    pane.append(System.lineSeparator() + System.lineSeparator());
                    pane.append("This frame is possibly a bad frame.");
                    pane.append(System.lineSeparator() + System.lineSeparator());

                    // Shown on the event thread; invokeAndWait blocks until the dialog is
                    // dismissed, so this task does not finish before that.
                    JTextArea shown = pane;
                    SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame,
                            shown,
                            "Star detection failed",
                            JOptionPane.WARNING_MESSAGE,
                            TalbeVik.warningIcon));

                    pane = null;
                    // Closed only after the dialog, which invokeAndWait keeps this thread waiting
                    // on until it is dismissed.
                    starAnalyser.close();
                    starAnalyser = null;

                    validationResult = null;

                    if (Thread.interrupted()) {

                        return null;
                    }

                    // Falls through to return null below, so done() builds no charts.
                    setProgress(100);
                }

            } else {

                JTextArea pane = new JTextArea();
                pane.setEditable(false);
                pane.setFont(TalbeVik.consoleFont);
                pane.setBackground(Color.DARK_GRAY);
                pane.setForeground(new Color(204, 255, 255));

                pane.append(System.lineSeparator());
                pane.append("Initial star detection failed");
                pane.append(System.lineSeparator() + System.lineSeparator());
                pane.append("Possibly, this frame has no stars");
                pane.append(System.lineSeparator() + System.lineSeparator());

                // A separate copy is needed because pane is set to null afterwards, and a lambda
                // may capture only effectively final locals.
                JTextArea shown = pane;
                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame,
                        shown,
                        "Star detection failed",
                        JOptionPane.WARNING_MESSAGE,
                        TalbeVik.warningIcon));

                pane = null;

                starAnalyser.close();
                starAnalyser = null;

                validationResult = null;

                if (Thread.interrupted()) {

                    return null;
                }

                setProgress(100);
            }

        }

        // Null for skipped analysis and for the dialog paths; done() then only clears the busy
        // indicator.
        return null;

    }

    @Override
    public void done() {

        Object[] chartResult = null;

        try {
            // get() rethrows failures from runAnalysis; the busy indicator is cleared once it
            // returns, whether or not the result is null.
            chartResult = (Object[]) get();

            BusyIndicator.setBusy(false);

            if (chartResult != null) {

                // Reads the text area at element 2; element 1 is the profile chart and element 0
                // the map chart.
                JTextArea area = (JTextArea) chartResult[2];

                // The result panel is emptied and rebuilt with the text area as its only cell.
                ExecutorHub.resultPanel.removeAll();
                GridBagLayout perViewPortLayout = new GridBagLayout();
                ExecutorHub.resultPanel.setLayout(perViewPortLayout);

                GridBagConstraints c = new GridBagConstraints();

                c.gridx = 0;
                c.gridy = 0;

                ExecutorHub.resultPanel.add(area, c);

                ExecutorHub.resultPanel.repaint();

                ExecutorHub.resultPanel.updateUI();

                // Both charts are square, with a side of the container width minus 50; a 650-pixel
                // container gives 600 by 600.
                int chartDim = ExecutorHub.chartsContainer.getWidth() - 50;
                int chartRate = chartDim;

                ExecutorHub.profileChartPanel = new ChartPanel((JFreeChart) chartResult[1]);
                ExecutorHub.profileChartPanel.setPreferredSize(new Dimension(chartDim, chartRate));
                // The charts' popup menus are emptied.
                ExecutorHub.profileChartPanel.getPopupMenu().removeAll();

                ExecutorHub.mapChartPanel = new ChartPanel((JFreeChart) chartResult[0]);
                ExecutorHub.mapChartPanel.setPreferredSize(new Dimension(chartDim, chartRate));
                ExecutorHub.mapChartPanel.getPopupMenu().removeAll();

                // The first display marks charts as shown. Both branches reset resultsDirty and
                // rebuild the container with the result panel, profile chart and map chart in rows
                // 0 to 2, and the first also forces doLayout.
                if (!ExecutorHub.chartsShown) {
                    ExecutorHub.resultsDirty = false;
                    ExecutorHub.chartsShown = true;

                    ExecutorHub.chartsContainer.removeAll();

                    GridBagConstraints gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 0;

                    ExecutorHub.chartsContainer.add(ExecutorHub.resultPanel, gbc);

                    gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 1;

                    ExecutorHub.chartsContainer.add(ExecutorHub.profileChartPanel, gbc);

                    gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 2;

                    ExecutorHub.chartsContainer.add(ExecutorHub.mapChartPanel, gbc);

                    ExecutorHub.chartsContainer.doLayout();
                    ExecutorHub.chartsContainer.revalidate();
                    ExecutorHub.chartsContainer.repaint();

                } else {
                    ExecutorHub.resultsDirty = false;
                    ExecutorHub.chartsContainer.removeAll();

                    GridBagConstraints gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 0;

                    ExecutorHub.chartsContainer.add(ExecutorHub.resultPanel, gbc);

                    gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 1;

                    ExecutorHub.chartsContainer.add(ExecutorHub.profileChartPanel, gbc);

                    gbc = new GridBagConstraints();

                    gbc.gridx = 0;
                    gbc.gridy = 2;

                    ExecutorHub.chartsContainer.add(ExecutorHub.mapChartPanel, gbc);

                    ExecutorHub.chartsContainer.revalidate();
                    ExecutorHub.chartsContainer.repaint();

                }

                chartResult = null;

            }
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ee) {
            ErrorReporter.report(ee, "ShowStarDetectionResultTask");
        } catch (CancellationException ce) {
        }

        // Requests garbage collection after every completion, including failure and cancellation.
        System.gc();

    }
}
