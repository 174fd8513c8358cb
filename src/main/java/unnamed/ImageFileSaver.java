package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import talbeVik.ConsoleWindow;

/**
 * ExecutorHub.imageSaver and fastImageSaver: write an image as TIFF, JPEG or PNG.
 */
public class ImageFileSaver {

	/***************************************************************************
	* save() : writes the image in the format of the name's extension (.jpg,
	* .jpeg, .png, else TIFF, ".tif" added to a name without one) to the name's
	* path, a relative one in the working directory. With ask "yes" TiffBitDepthPanel
	* asks for the depth of a 16-bit (8 or 16) or float (8, 16 or 32) TIFF and
	* JpegQualityPanel for the JPEG quality; otherwise a TIFF keeps the depth of
	* dataType and a JPEG gets quality 75. 16-bit integers scale to floats by
	* 1/65535, to 8 bits by 1/257; a PNG of floats gets 16 bits. Returns the file
	* written, null when a dialog was cancelled or the writing failed. The
	* orientation is not applied.
	***************************************************************************/
	public File save(BufferedImage image, Integer orientation, String name, int dataType, String ask) {
		String lower = name.toLowerCase();
		String format = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpeg" : lower.endsWith(".png") ? "png" : "tif";
		if (format.equals("tif") && !lower.endsWith(".tif") && !lower.endsWith(".tiff"))
			name = name + ".tif";
		File file = new File(name).isAbsolute() ? new File(name) : new File(ExecutorHub.workingDir, name);
		boolean floats = dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE;
		int target = dataType == DataBuffer.TYPE_BYTE ? DataBuffer.TYPE_BYTE : floats ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_USHORT;
		float quality = 0.75f;
		if ("yes".equals(ask) && format.equals("tif") && dataType != DataBuffer.TYPE_BYTE) {
			TiffBitDepthPanel panel = new TiffBitDepthPanel(floats ? 32 : 16);
			if (!panel.isConfirmed())
				return null;
			String depth = panel.getSelectedDepth();
			target = depth.startsWith("8") ? DataBuffer.TYPE_BYTE : depth.startsWith("16") ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_FLOAT;
			panel.releaseComponents();
		} else if ("yes".equals(ask) && format.equals("jpeg")) {
			JpegQualityPanel panel = new JpegQualityPanel();
			if (!panel.isConfirmed())
				return null;
			quality = panel.getQuality() / 100f;
			panel.releaseComponents();
		}
		if (format.equals("jpeg"))
			target = DataBuffer.TYPE_BYTE;
		else if (format.equals("png") && floats)
			target = DataBuffer.TYPE_USHORT;
		BufferedImage out = convert(image, target);
		try {
			file.delete();
			ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (format.equals("jpeg")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
			}
			try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
				writer.setOutput(stream);
				writer.write(null, new IIOImage(out, null, null), param);
			} finally {
				writer.dispose();
			}
			ConsoleWindow.writeLine("SAVE: " + file.getPath());
		} catch (Exception e) {
			ErrorReporter.report(e, "ImageFileSaver");
			return null;
		}
		return file;
	}

	/***************************************************************************
	* convert() : the image with its samples in dataType (8-bit, 16-bit or float
	* 0..1 ranges, integer samples by their bit size), or the image itself when
	* it has that type
	***************************************************************************/
	static BufferedImage convert(BufferedImage image, int dataType) {
		Raster in = image.getRaster();
		int type = in.getDataBuffer().getDataType();
		if (type == dataType || (dataType == DataBuffer.TYPE_USHORT && type == DataBuffer.TYPE_SHORT))
			return image;
		double from = type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE ? 1 : (1 << in.getSampleModel().getSampleSize(0)) - 1;
		double to = dataType == DataBuffer.TYPE_BYTE ? 255 : dataType == DataBuffer.TYPE_USHORT ? 65535 : 1;
		int bands = in.getNumBands();
		ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, dataType);
		WritableRaster raster = model.createCompatibleWritableRaster(in.getWidth(), in.getHeight());
		double[] row = new double[in.getWidth() * bands];
		for (int y = 0; y < in.getHeight(); y++) {
			in.getPixels(0, y, in.getWidth(), 1, row);
			for (int i = 0; i < row.length; i++) {
				double v = row[i] * to / from;
				row[i] = dataType == DataBuffer.TYPE_FLOAT ? v : Math.min(to, Math.max(0, Math.round(v)));
			}
			raster.setPixels(0, y, in.getWidth(), 1, row);
		}
		return new BufferedImage(model, raster, false, null);
	}
}
