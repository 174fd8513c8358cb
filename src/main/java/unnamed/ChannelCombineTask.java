package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/*******************************************************************************
* ChannelCombineTask : the runner of the combine-channels tool. Loads the 1 to
* 9 mono channels, measures each channel's background (median) and scale
* (mean), fills the holder of the combine worker for that channel count under
* the names that worker reads, splits the rows (8- and 16-bit images) or the
* pixels (32-bit float data, and always for 9 channels) over
* TalbeVik.threadCount workers and returns the RGB frame record: [0] tag,
* [1] 3-band image of the channels' data type, [21] {width, height}, [23] white level.
* A channel is an Object[] {File or loaded frame record, name, black,
* background factor, gain, red, green, blue, luminance weight} (Floats).
*******************************************************************************/
class ChannelCombineTask extends SwingWorker<Object[], Void> {

	// Each worker's names by role, in this order: input, black, background factor, gain,
	// background, scale, red, green, blue, luminance weight (one per channel: # is the channel
	// id, or a comma list names each channel), then target background, target scale, luminance
	// on, luminance scale, white level, output, output offset, width (- for none).
	private static final String NUMBERS = "1 2 3 4 5 6 7 8 9";
	private static final String RGB = " #Background #MedianFactor #Gain #Median #Average #ToRed #ToGreen #ToBlue"
			+ " #LuminanceWeight targetMedian targetAverage luminanceEnabled luminanceScale maxValue ";
	private static final String ONE = " channelOffset# pivotFactor# channelGain# channelLevel# channelRange# channel#Red"
			+ " channel#Green channel#Blue luminanceWeight# outputLevel outputRange useLuminance luminanceScale colorDepth ";
	private static final String FOUR = " black# scale# gain# offset# size# weight#0 weight#1 weight#2 lumWeight# baseLevel"
			+ " scaleFactor colorTransform lightnessScale sampleMax ";
	private static final String FIVE = " black# refFactor# gain# level# divisor# redCoef# greenCoef# blueCoef# alpha# baseline"
			+ " exposure colorCorrect lumaScale colorSpace ";
	private static final String NINE = " black# gain# factor# weight# norm# coefA# coefB# coefC# extra# baseLevel scale"
			+ " hasExtra extraGain bitDepth ";

	// per channel count: {worker, channel ids, names}; 9 channels have no image worker
	private static final Object[][] IMAGE_WORKERS = {
		{ CombineThreeChannelBufferedImageWorker2.class, NUMBERS, "sourceImages" + NINE + "outputImage outputOffset width" },
		{ CombineTwoChannelBufferedImageWorker.class, "red green", "#Channel" + RGB + "resultImage outputOffset width" },
		{ CombineThreeChannelBufferedImageWorker.class, "red green blue", "#Channel" + RGB + "resultImage outputOffset width" },
		{ CombineFourChannelBufferedImageWorker.class, NUMBERS, "channel#Image" + FOUR + "outputImage outputOffset dimensions" },
		{ CombineFiveChannelBufferedImageWorker.class, NUMBERS, "images#" + FIVE + "outputImage offset widths" },
		{ CombineSixChannelWorker.class, NUMBERS, "channel#Images channelOffset# backgroundFactor# channelScale# background#"
				+ " channelCalibration# ch#ToRed ch#ToGreen ch#ToBlue luminanceWeight# targetBackground calibrationReference"
				+ " adjustLuminance luminanceFactor outputRange combinedImage outputOffset imageSize" },
		{ CombineSevenChannelBufferedImageWorker.class, NUMBERS, "channel#Images" + ONE + "outputImage outputOffset imageSize" },
		{ CombineEightChannelWorker.class, NUMBERS, "channel#Data channel#Offset channel#SkyFactor channel#Gain channel#Level"
				+ " channel#Weight channel#Red channel#Green channel#Blue channel#Saturation backgroundLevel referenceWeight"
				+ " saturationEnabled lightnessFactor valueRange outputImage outputOffset imageDimensions" } };
	private static final Object[][] FLOAT_WORKERS = {
		{ CombineOneChannelFloatBufferWorker.class, NUMBERS, "inputBuffer" + ONE + "outputBuffer outputOffset -" },
		{ ChannelCombineWorker.class, "X Y", "xCoords,yCoords center# widthScale,heightScale scale# halfWidth,halfHeight"
				+ " sourceWidth,sourceHeight rFactor# gFactor# bFactor# weight# margin zoom useColorMatrix saturation clipLimit"
				+ " coloredSamples outputOffset -" },
		{ CombineThreeChannelFloatBufferWorker.class, "red green blue", "#Data" + RGB + "resultData outputOffset -" },
		{ CombineFourChannelFloatBufferWorker.class, NUMBERS, "channel#Buffer" + FOUR + "outputBuffer outputOffset -" },
		{ CombineFiveChannelFloatBufferWorker.class, NUMBERS, "channelData#" + FIVE + "outputFloats offset -" },
		{ CombineSixChannelFloatBufferWorker.class, NUMBERS, "channel# black# weight# normalize# scale# range# r1c# r2c# r3c#"
				+ " lumaWeight# bias exposure lumaEnabled lumaScale colorSpace output outputOffset -" },
		{ CombineSevenChannelFloatBufferWorker.class, "0 1 2 3 4 5 6", "inputBuffer# pedestal# gain# scale# background#"
				+ " EdgeBoost,Attenuation,NREThreshold,NREFade,BoostThreshold,BoostFade,Lch"
				+ " ChebC00,ChebD00,Curve00,a00,Desaturation00,MagentaSuppression00,Color00"
				+ " ChebC01,ChebD01,Curve01,a01,Desaturation01,MagentaSuppression01,Color01"
				+ " ChebC02,ChebD02,Curve02,a02,Desaturation02,MagentaSuppression02,Color02"
				+ " WeightA,WeightB,WeightC,WeightD,WeightE,WeightF,WeightG Bias Exposure Correction lightnessScale valueRange"
				+ " finalVector outputOffset -" },
		{ CombineEightChannelFloatBufferWorker.class, NUMBERS, "channel#Buffer channel#Offset channel#BaseFactor channel#Scale"
				+ " channel#Base channel#Norm channel#RedWeight channel#GreenWeight channel#BlueWeight channel#LuminanceWeight"
				+ " backgroundLevel normReference luminanceEnabled luminanceFactor dataRange outputBuffer outputOffset -" },
		{ CombineNineChannelFloatBufferWorker.class, NUMBERS, "data#" + NINE + "outputBuffer outputOffset -" } };

	private final ArrayList channels;
	private final String mode;
	private final boolean luminance;
	private final float luminanceScale, outputOffset;

	ChannelCombineTask(ArrayList channels, String mode, boolean luminance, float luminanceScale, float outputOffset) {
		this.channels = channels;
		this.mode = mode;
		this.luminance = luminance;
		this.luminanceScale = luminanceScale;
		this.outputOffset = outputOffset;
	}

	/***************************************************************************
	* doInBackground() : loads and measures the channels, fills the holder and
	* runs the workers; returns the RGB frame record
	***************************************************************************/
	@Override
	protected Object[] doInBackground() throws Exception {
		int n = channels.size();
		Object[][] frames = new Object[n][];
		float[][] samples = new float[n][];
		Object[][] values = new Object[n][];
		boolean floatInput = false;
		float white = 0f, targetBackground = 0f, targetScale = 0f;
		for (int c = 0; c < n; c++) {
			Object[] entry = (Object[]) channels.get(c);
			frames[c] = entry[0] instanceof File ? load((File) entry[0], (String) entry[1]) : (Object[]) entry[0];
			Raster raster = ((BufferedImage) frames[c][1]).getRaster();
			samples[c] = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (float[]) null);
			double sum = 0.0;
			for (float v : samples[c]) sum += v;
			float median = StatsUtil.median(samples[c], true), mean = (float) (sum / samples[c].length);
			values[c] = new Object[] { null, entry[2], entry[3], entry[4], median, mean, entry[5], entry[6], entry[7], entry[8] };
			int type = raster.getDataBuffer().getDataType();
			floatInput |= type != DataBuffer.TYPE_BYTE && type != DataBuffer.TYPE_USHORT;
			white = Math.max(white, (float) StatsUtil.normalizationOf(frames[c]));
			targetBackground += median / n;
			targetScale += mean / n;
		}
		BufferedImage first = (BufferedImage) frames[0][1];
		int width = first.getWidth(), height = first.getHeight();
		// 9 channels have only a float worker: its result goes back into 8- or 16-bit data
		boolean floatData = floatInput || n == 9;
		int dataType = floatInput ? DataBuffer.TYPE_FLOAT : first.getRaster().getDataBuffer().getDataType();
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, dataType);
		WritableRaster result = model.createCompatibleWritableRaster(width, height);
		Object output = floatData ? new float[width * height * 3] : new BufferedImage(model, result, false, null);
		for (int c = 0; c < n; c++) values[c][0] = floatData ? samples[c] : frames[c];

		Object[] worker = (floatData ? FLOAT_WORKERS : IMAGE_WORKERS)[n - 1];
		Constructor<?> make = ((Class<?>) worker[0]).getDeclaredConstructors()[0];
		Object holder = make.getParameterTypes()[0].getDeclaredConstructor().newInstance();
		fill(holder, ((String) worker[1]).split(" "), ((String) worker[2]).split(" "), values, new Object[] { targetBackground,
				targetScale, luminance, luminanceScale, white, output, outputOffset, new int[] { width, height } });

		// rows of the image, or pixels of the buffers, in one band per thread
		int parts = floatData ? width * height : height;
		int threads = Math.max(1, Math.min(TalbeVik.threadCount, parts));
		List<SwingWorker<?, ?>> running = new ArrayList<>();
		for (int t = 0; t < threads; t++) {
			SwingWorker<?, ?> part = (SwingWorker<?, ?>) make.newInstance(holder, (int) ((long) parts * t / threads),
					(int) ((long) parts * (t + 1) / threads), mode);
			TalbeVik.workerPool.submit(part);
			running.add(part);
		}
		for (SwingWorker<?, ?> part : running) part.get();
		if (floatData) result.setPixels(0, 0, width, height, (float[]) output);

		Object[] frame = new Object[50];
		frame[0] = "combined RGB";
		frame[1] = new BufferedImage(model, result, false, null);
		frame[21] = new int[] { width, height };
		frame[23] = (double) white;
		return frame;
	}

	/***************************************************************************
	* fill() : sets each role's value under the worker's name for it
	***************************************************************************/
	private static void fill(Object holder, String[] ids, String[] names, Object[][] values, Object[] settings)
			throws ReflectiveOperationException {
		for (int role = 0; role < 10; role++) {
			String[] list = names[role].split(",");
			for (int c = 0; c < values.length; c++) {
				set(holder, list.length > 1 ? list[c] : names[role].replace("#", ids[c]), values[c][role]);
			}
		}
		for (int role = 10; role < names.length; role++) {
			if (!names[role].equals("-")) set(holder, names[role], settings[role - 10]);
		}
	}

	private static void set(Object holder, String name, Object value) throws ReflectiveOperationException {
		Field field = holder.getClass().getDeclaredField(name);
		field.set(holder, field.getType() == int.class ? ((int[]) value)[0] : value);
	}

	/***************************************************************************
	* load() : reads a channel's file as the other steps' loader does
	***************************************************************************/
	private static Object[] load(File file, String name) throws Exception {
		FrameInput loader = new FrameInput(name, "rawLinearImage", false, file, 1, 1, 1, false, null, null, false, false, false,
				null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0, null, null,
				null, false, false, false, 1, 1, null, false, ExecutorHub.workingDir, null, null, null, "getComposition", false, 0,
				TalbeVik.frameTypes[4], false, null, false, null, null, false, 1, false, 1, false, 1);
		loader.execute();
		return (Object[]) loader.get();
	}
}
