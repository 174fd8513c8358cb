package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * The histogram of the shown preview (red, green and blue levels 0-255, log counts), drawn with the bins
 * HistogramCheckBoxListener asks for while the histogram check box is ticked. It is
 * TalbeVik.histogramView, AppState.progressBar and AppState.progressModeBar; AppState.histogramTask
 * counts the levels.
 */
public class PreviewHistogram extends JPanel implements AppState.HistogramView {

	private int[][] counts;
	private int bins;

	public PreviewHistogram() {
		setPreferredSize(new Dimension(260, 60));
		setBackground(Color.BLACK);
		setVisible(false);
	}

	/***************************************************************************
	* update() : counts the levels of the preview, then redraws as the check box says
	***************************************************************************/
	static void update(BufferedImage preview) {
		SwingWorker<int[][], Void> task = new SwingWorker<int[][], Void>() {
			protected int[][] doInBackground() {
				int[][] levels = new int[3][256];
				for (int y = 0; y < preview.getHeight(); y++) {
					for (int x = 0; x < preview.getWidth(); x++) {
						int rgb = preview.getRGB(x, y);
						levels[0][(rgb >> 16) & 255]++;
						levels[1][(rgb >> 8) & 255]++;
						levels[2][rgb & 255]++;
					}
				}
				return levels;
			}

			protected void done() {
				try {
					TalbeVik.histogramView.counts = get();
				} catch (Exception e) {
					ErrorReporter.report(e, "PreviewHistogram");
				}
				new HistogramCheckBoxListener(TalbeVik.appState).actionPerformed(
						new java.awt.event.ActionEvent(TalbeVik.histogramBox, 0, TalbeVik.histogramBox.getActionCommand()));
			}
		};
		AppState.histogramTask = task;
		ExecutorHub.executor.submit(task);
	}

	/***************************************************************************
	* refresh() : draws the levels in the given number of bins, or hides the view
	* when the check box is off
	***************************************************************************/
	public void refresh(int bins) {
		this.bins = bins;
		setVisible(TalbeVik.histogramBox.isSelected());
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (this.counts == null)
			return;
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		int w = getWidth(), h = getHeight();
		for (int c = 0; c < 3; c++) {
			int[] binned = new int[this.bins];
			int max = 1;
			for (int i = 0; i < 256; i++) max = Math.max(max, binned[i * this.bins / 256] += this.counts[c][i]);
			g.setColor(colors[c]);
			for (int b = 0; b < this.bins; b++) {
				int x0 = b * w / this.bins, x1 = (b + 1) * w / this.bins;
				int y = h - (int) (h * Math.log1p(binned[b]) / Math.log1p(max));
				g.drawLine(x0, y, x1, y);
			}
		}
	}
}
