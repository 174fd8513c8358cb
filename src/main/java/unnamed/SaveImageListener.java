package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/**
 * The save button of the preview: writes the image shown (ImageProcessor.current) to the file the
 * user chooses, FITS through GeneralImageSaver, TIFF, JPEG and PNG through ExecutorHub.imageSaver
 * with the bit depth and quality dialogs.
 */
public class SaveImageListener implements ActionListener {

	/***************************************************************************
	* actionPerformed() : asks for the file and saves off the event thread
	***************************************************************************/
	public void actionPerformed(ActionEvent e) {
		ImageProcessor shown = ImageProcessor.current;
		if (shown == null)
			return;
		JFileChooser chooser = new JFileChooser(ExecutorHub.workingDir);
		chooser.setDialogTitle("save the shown image");
		chooser.setFileFilter(new FileNameExtensionFilter("TIFF, PNG, JPEG or FITS", "tif", "tiff", "png", "jpg", "jpeg", "fits", "fit"));
		if (chooser.showSaveDialog(TalbeVik.mainFrame) != JFileChooser.APPROVE_OPTION)
			return;
		String path = chooser.getSelectedFile().getPath();
		BufferedImage image = (BufferedImage) shown.frame[1];
		ExecutorHub.saveExecutor.submit(() -> {
			if (path.toLowerCase().matches(".*\\.fits?")) {
				GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, path.substring(0, path.lastIndexOf('.')), false,
						shown.frame, TalbeVik.frameTypes[4], "no", null, null, 0, null, 0, null, null, null, null, null, null,
						false, false, null, null, null, null, null, null, null, null);
				saver.addPropertyChangeListener(saver);
				saver.run();
				try {
					ConsoleWindow.writeLine("SAVE: " + saver.get());
				} catch (Exception ex) {
					ErrorReporter.report(ex, "GeneralImageSaver");
				}
			} else
				ExecutorHub.imageSaver.save(image, (Integer) shown.frame[2], path, image.getRaster().getDataBuffer().getDataType(), "yes");
		});
	}
}
