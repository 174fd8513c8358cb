/*
 * Builds and shows the main window, optionally opens a console window, fixes the log panel's
 * minimum height, attaches the window listeners and sets the split-pane dividers. It then records
 * the starting divider geometry in LayoutState, shows an error dialog when
 * TalbeVik.nativeLibLoaded is false, and finally starts a StartupTask. Each step depends on the
 * TalbeVik static fields filled in by the TalbeVik constructor, so that constructor must run
 * first. Any exception is printed and ends the launch at that point.
 */
package talbeVik;

import java.awt.Dimension;

import javax.swing.JTextArea;

import unnamed.ErrorDialog;
import unnamed.LayoutState;
import unnamed.StartupTask;

//Implement a runnable
final class AppLauncher implements Runnable {

	@Override
	public void run() {

		try {

			// Make the main frame
			new TalbeVik();

			// Show the main frame
			TalbeVik.mainFrame.setVisible(true);

			// The console is created with consoleMaxLines only when consoleEnabled is true;
			// otherwise consoleWindow keeps whatever value it already had.
			if (TalbeVik.consoleEnabled == true) {

				// Show the console but don't do anything else yet
				TalbeVik.consoleWindow = new ConsoleWindow(TalbeVik.consoleMaxLines);
				TalbeVik.consoleWindow.open();

			}

			// Keep the log panel at least 200 pixels high
			Dimension minDimLP = TalbeVik.logPanel.getMinimumSize();
			// Only the height is forced; the panel's existing minimum width is carried over,
			// truncated to int.
			Dimension minDim = new Dimension((int) minDimLP.getWidth(), 200);
			TalbeVik.logPanel.setMinimumSize(minDim);
			TalbeVik.logPanel.getMinimumSize();

			// Add the listeners before setting initial layout geometry
			TalbeVik.mainFrame.addWindowStateListener(new WindowStateHandler(this));
			TalbeVik.mainFrame.addWindowFocusListener(new WindowFocusHandler(this));
			TalbeVik.mainFrame.addComponentListener(new ComponentChangeHandler(this));
			TalbeVik.mainFrame.addWindowListener(new WindowCloseListener(this));

			TalbeVik.initLayout();

			TalbeVik.mainFrame.setVisible(true);

			// Set default divider location
			TalbeVik.splitPane.setDividerLocation(0.16);

			// The lower divider goes at 80% of the frame height: a 1000-pixel frame puts it at
			// 800, and the cast truncates any fraction.
			int dividerLocationLP = (int) (TalbeVik.mainFrame.getHeight() * 0.8);

			TalbeVik.lowerSplitPane.setDividerLocation(dividerLocationLP);

			// Width, divider location and ratio are read back after the frame is shown, so they
			// reflect the laid-out pane rather than unrealized zero sizes.
			LayoutState.width = TalbeVik.splitPane.getWidth();
			LayoutState.dividerLocation = TalbeVik.splitPane.getDividerLocation();
			// The double cast avoids integer division: width 1200, divider size 10 and location
			// 190 give 190 / 1190 ≈ 0.16.
			LayoutState.ratio = (double) LayoutState.dividerLocation
					/ (LayoutState.width - TalbeVik.splitPane.getDividerSize());

			// Informs the user through a modal error text when the native raw-file library flag is
			// false; startup continues afterwards.
			if (TalbeVik.nativeLibLoaded == false) {

				JTextArea error = new JTextArea();
				error.append(
						"Initializing Astro Pixel Processor 1.077.2 ..." + System.lineSeparator() + System.lineSeparator()
								+ "We are unable to load the LibRaw library for raw support for Sony ARW files... "
								+ System.lineSeparator() + System.lineSeparator()
								+ "Please contact support at: " + System.lineSeparator() + System.lineSeparator()
								+ "support@stacking-app.example" + System.lineSeparator() + System.lineSeparator()
								+ "to report this issue." + System.lineSeparator() + System.lineSeparator()
								+ "Thank you very much," + System.lineSeparator() + "Stellar Works Studio");
				ErrorDialog ed = new ErrorDialog();
				ed.showMessage(error);
				ed = null;
				error = null;
			}

			// Init the layout
			TalbeVik.initLayout();
			TalbeVik.mainFrame.setVisible(true);
			// Start the first task
			StartupTask startupTask = new StartupTask();
			// The startup task is launched only after the layout and any error dialog are done.
			startupTask.execute();

		} catch (Exception e) {

			// Failures are only printed, so the frame may be left partly set up.
			e.printStackTrace();
		}
	}// run
}// class
