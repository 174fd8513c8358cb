/*
 * Turns a camera raw file into a three-band 16-bit image. It combines TIFF metadata parsed in Java
 * with values and pixels returned by native LibRaw calls. The call order matters: setFile, then
 * readMetadata fills the IFD array and the info string, and configure derives dimensions,
 * orientation, CFA layout, camera matrix, white balance, color space and black and white levels
 * from both sources. loadPixels then allocates the raster and fills it with worker tasks. Later
 * steps change the shared pixel arrays and multipliers in place: black subtraction, white-balance
 * and normalization multipliers, updateColorMatrix before convertColorSpace, then image creation,
 * gamma curve and cropping. Most steps append to conversionLog, which loadPixels starts anew and
 * logDetails prints.
 */
package fenviVex;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.stream.FileImageInputStream;

import unnamed.ErrorReporter;
import unnamed.FileTypeDetector;
import unnamed.FloatRounder;
import unnamed.ImageInputStreamAdapter;
import unnamed.ImageNormalizer;
import unnamed.IfdEntry;
import unnamed.NumberFormatter;
import unnamed.RasterConverter;
import unnamed.SeekableStream;
import unnamed.TiffReadUtil;

public class LibRawConverter {
	
	/**
	 * Row-major 3x3 matrices. updateColorMatrix points colorMatrix at one of these shared arrays,
	 * and convertColorSpace multiplies the camera matrix by it.
	 */
	private static final double[][] srgbMatrix =  {
		{ 0.4124564, 0.3575761, 0.1804375 },
		{ 0.2126729, 0.7151522, 0.0721750 },
		{ 0.0193339, 0.1191920, 0.9503041 }
	};
	
	private static final double[][] adobeRgbMatrix = {
		{ 0.5767309, 0.1855540, 0.1881852 },
		{ 0.2973769, 0.6273491, 0.0752741 },
		{ 0.0270343, 0.0706872, 0.9911085 }
	};
	
	/**
	 * CFA index cells read across a 2x2 block, with 0, 1 and 2 as the red, green and blue indices
	 * used by the string-to-cell mapping in loadPixels; configure compares a table cell against
	 * these two to name it.
	 */
	private static final int[] rggbPattern = { 0, 1, 1, 2 };
	private static final int[] gbrgPattern = { 1, 2, 0, 1 };
	
	/**
	 * Holds up to ten top-level IFDs read by readMetadata. Slot 0 drives the metadata overrides in
	 * loadCameraData, and a null slot 0 makes configure fall back to native values.
	 */
	private IfdEntry[] ifds = new IfdEntry[10];
	
	private boolean useFloatBuffer;
	private File file;
	private String filePath;
	/**
	 * Copy of the native dimension array, reworked in place by loadCameraData. Entries 6 and 7
	 * hold an alternative useful width and height and entries 8 and 9 alternative margins, with
	 * zeros treated as not reported.
	 */
	private short[] rawDimensions;
	private String dimensionsInfo;
	private float[] floatPixels;
	/**
	 * rawPixels, computedMax, width, filterPattern, cfaPattern, the strides and pixels are
	 * package-private, so they are reachable from the worker objects that receive this converter.
	 */
	short[] rawPixels;
	int computedMax = 0;
	private String conversionLog;
	/**
	 * whiteLevel minus appliedBlack, set in loadPixels; 65535 divided by it gives
	 * normalizationFactor.
	 */
	private int range;
	int width;
	private int height;
	private int orientation;
	private short offsetX = 0;
	private short offsetY = 0;
	private double[] whiteBalance;
	private float[] cameraMatrix;
	private String fileType;
	private String brand;
	private String model;
	/**
	 * 1 or 2 as set by configure; configure and updateColorMatrix both read any other id as sRGB.
	 */
	private int colorSpaceId = 1;
	private int bitDepth;
	private String colorSpace = "sRGB";
	private double[][] colorMatrix;
	private double iso;
	private double exposure;
	private String info = null;
	private String exposureTime;
	String filterPattern = "no";
	int[] cfaPattern;
	private int whiteLevel;
	private int rawWhiteLevel;
	private int highlightLimit;
	/**
	 * appliedBlack is the level actually subtracted and may be forced to 0. savedBlack keeps the
	 * chosen level so applyWhiteBalanceCorrection can still allow for it.
	 */
	private int appliedBlack;
	private int cBlackAverage;
	private int libRawBlack;
	private int savedBlack;
	private BufferedImage image = null;
	private int rasterDataType;
	private int[] bandOffsets;
	private int bandCount;
	int pixelStride;
	int scanlineStride;
	/**
	 * After loadPixels, raster and pixels describe the same buffer; setImage moves both, setRaster
	 * only the raster.
	 */
	private WritableRaster raster;
	short[] pixels;
	/**
	 * The multipliers start at 1 and are multiplied, never assigned, so repeated calls compound.
	 */
	private double redMultiplier = 1;
	private double green1Multiplier = 1; 
	private double green2Multiplier = 1;
	private double blueMultiplier = 1;
	private double normalizationFactor;
	/**
	 * Native pair read as unsigned: [0] black and [1] white. It is set in configure and read again
	 * by loadPixels.
	 */
	private short[] blackAndWhiteLevels;
	private int ifdCount;
	
	// JNI Native Methods
	private native int openFile(String filePath);
	/**
	 * No native query takes a file argument, and each is called on a freshly built instance, so
	 * results never depend on this object's fields.
	 */
	private native int closeProcessor();
	private native String identifyCameraBrand();
	private native String identifyCameraModel();
	private native String getTimeOFExposure();
	private native String getFILTERPattern();
	private native float identifyISO(); 
	private native float identifyExposure();
	private native short[] identifyRawDimensions();
	private native float[] getWhiteBalanceMultipliers();
	private native float[] getCameraFromXYZMatrix();
	private native short getHighLightLimit();
	private native short[] getBlackAndWhiteLevel();
	private native short[] getCBlack();
	private native short[] getRawData(int rows, int cols);
	private native String getLibRawColorSpace();
	private native int getLibRawOrientation();

	/**
	 * These flags are static, so each brand's color-data class is constructed at most once per
	 * JVM, and all converters share that.
	 */
	private static boolean canonLoaded = false;
	private static boolean nikonLoaded = false;

	/**
	 * Resets useFloatBuffer, which setImage may have turned on for an earlier float image. Also
	 * stores the absolute path that readMetadata and isOpened use.
	 */
	public void setFile(File file) throws IOException {	
		this.useFloatBuffer = false;
		this.file = file;
		this.filePath = this.file.getAbsolutePath();
	}

	/**
	 * Asks the native side to open filePath; only a return of 1 counts as success. setFile must
	 * come first, or a null path is handed to the native call as is.
	 */
	public boolean isOpened() {
		LibRawConverter converter = new LibRawConverter();
		int ret = converter.openFile(filePath);
		if (ret == 1) return true;
		else return false;
	}

	
	/**
	 * Calls the native closeProcessor and ignores its return value.
	 */
	public void release() {
		LibRawConverter converter = new LibRawConverter();
		converter.closeProcessor();
	}

	public String getColorSpaceName() {
		return colorSpace;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Returns the first four dimension entries, useful width and height then raw width and height.
	 * For one model the useful pair is scaled by 3008 and 1960 over the useful size and truncated,
	 * matching the rescale in getCropRegion. configure must have run, since rawDimensions and
	 * model are read.
	 */
	public int[] getAppliedDimensions() {
		int[] dims = new int[4];
		dims[0] = rawDimensions[0];
		dims[1] = rawDimensions[1];
		dims[2] = rawDimensions[2];
		dims[3] = rawDimensions[3];
		if (model.equals("NIKON D1X")) {
			dims[0] = (int)(dims[0] * (3008d/(float)rawDimensions[0]));
			dims[1] = (int)(dims[1] * (1960d/(float)rawDimensions[1]));
		}
		return dims;
	}

	public String getModel() {
		return model;
	}

	public double getIso() {
		return iso;
	}
	
	public double getExposure() {
		return exposure;
	}
	
	public String getExposureTime() {
		return exposureTime;
	}
	
	public int getBitDepth() {
		return bitDepth;
	}

	/**
	 * Builds a readable metadata summary from the TIFF IFDs. Any exception gives "unsupported
	 * image", which loadCameraData later checks for. CR3 files return early with no IFD kept.
	 */
	public String readMetadata() {
		// Clears results from any earlier file, so a failure or an early return doesn't leave
		// stale IFDs for loadCameraData.
		info = null;
		Arrays.fill(ifds, null);
		ifdCount = 0;
		
		String type = FileTypeDetector.detect(file);
		if (type.equals("cr3")) {
			info = "Canon CR3 complete metadata read and interpretation not yet supported";
			return info;
		}
		try {
			
			// Open the file for random access (RandomAccessFile) and read it as a 
			// stream of bytes (FileImageInputStream), that can be positioned at any offset (SeekableStream)
			try (RandomAccessFile raf = new RandomAccessFile(filePath, "r");
				FileImageInputStream fis = new FileImageInputStream(raf);
				SeekableStream iis = new ImageInputStreamAdapter(fis)) {

				// start reading at the beginning of the file
				int offset = 0;
				iis.seek(offset);
				// establish the byte order, followed by the next ifd offset
				short byteOrder = TiffReadUtil.readByteOrder(iis);
				int nextIfdOffset;
				int ifdIndex = 0;
				// read the first offset and create a IFD entry
				iis.seek(4);
				while ((nextIfdOffset = TiffReadUtil.readNextIfdOffset(iis, byteOrder)) != 0) {
					try {
						// ifdIndex is already incremented when the constructor argument is
						// evaluated, so ifdIndex - 1 is the slot being filled. With ten stored,
						// the eleventh IfdEntry is still built, then the array store throws
						// ArrayIndexOutOfBoundsException and the loop stops, keeping the first
						// ten.
						this.ifds[ifdIndex++]
							= new IfdEntry(iis, byteOrder, offset, nextIfdOffset, ifdIndex - 1, "IFD");
					} catch (IndexOutOfBoundsException iobe) {
						break;
					}
				}
				
				// The file type only picks the heading line; the remaining lines come from the IFD
				// objects.
				if (type.equals("dng")) {
					info = "Adobe DNG IFDs, Exif, MakerNote";
				} else if (type.equals("arw")) {
					info = "Sony ARW IFDs, Exif, MakerNote";
				} else if (type.equals("cr2")) {
					info = "Canon CR2 IFDs, Exif, MakerNote";
				} else if (type.equals("nef")) {
					info = "Nikon NEF IFDs, Exif, MakerNote";
				} else if (type.equals("pef")) {
					info = "Pentax PEF IFDs, Exif, MakerNote";
				} else if (type.equals("rw2")) {
					info = "Panasonic RW2 IFDs, Exif, MakerNote";
				} else if (type.equals("3fr")) {
					info = "Hasselblad 3FR IFDs, Exif, MakerNote";
				} else if (type.equals("fff")) {
					info = "Hasselblad fff IFDs, Exif, MakerNote";
				} else if (type.equals("rwl")) {
					info = "Leica RWL IFDs, Exif, MakerNote";
				} else if (type.equals("orf")) {
					info = "Olympus ORF IFDs, Exif, MakerNote";
				} else if (type.equals("raw")) {
					info = "RAW IFDs, Exif, MakerNote";
				} else {
					info = "IFDs, Exif, MakerNote";
				}

				// If no IFD was stored, ifds[0] is null, this dereference throws into the outer
				// catch, and the result is "unsupported image".
				info += "\n" + ifds[0].summary;
				
				// Only one of maker note text, profile name or ICC profile name is appended, in
				// that priority. A maker note whose text is null still blocks the other two.
				if (ifds[0].exif != null) {
					info += "\n" + ifds[0].exif.label;
					if (ifds[0].exif.makerNote != null) {
						if (ifds[0].exif.makerNote.text != null) {
							info += "\n" + ifds[0].exif.makerNote.text;
						}
					} else if (ifds[0].exif.profile != null) {
						if (ifds[0].exif.profile.name != null) {
							info += "\n" + ifds[0].exif.profile.name;
						}
					} else if (ifds[0].exif.iccProfile != null) {
						if (ifds[0].exif.iccProfile.name != null) {
							info += "\n" + ifds[0].exif.iccProfile.name;
						}
					}
				}
				
				if (ifds[0].extra != null) {
					info += "\n" + ifds[0].extra.text;
				}
	
				// ifdCount keeps the sub-IFD count of IFD 0; loadCameraData loops over the same
				// sub-IFDs with it.
				ifdCount = ifds[0].subIfdCount;
				if (ifdCount > 0) {
					for (int i = 0; i < ifdCount; i++) {
						info += "\n" + ifds[0].subIfds[i].summary;
					}
				}
				
				// Only the summaries of slots 1 to 4 are appended here.
				if (ifds[1] != null && ifds[1].summary != null) {
					info += "\n" + ifds[1].summary;
				}
				if (ifds[2] != null && ifds[2].summary != null) {
					info += "\n" + ifds[2].summary;
				}
				if (ifds[3] != null && ifds[3].summary != null) {
					info += "\n" + ifds[3].summary;
				}
				if (ifds[4] != null && ifds[4].summary != null) {
					info += "\n" + ifds[4].summary;
				}
			} 
		} catch (Exception e) {
			// Any failure, including one inside IfdEntry, replaces the partial text. ifds and
			// ifdCount keep whatever was filled before the failure.
			info = "unsupported image";
		}
		return info;
	}
	
	/**
	 * Needs setFile, since the file type is detected from file. Needs readMetadata first when IFD
	 * data should apply: loadCameraData reads ifds, ifdCount and info, and calls info.equals
	 * whenever ifds[0] is set.
	 */
	public void configure(boolean processRaw, boolean useExternalBlack) {
		loadCameraData(processRaw, useExternalBlack);
	}
	
	
	private void loadCameraData(boolean processRaw, boolean useExternalBlack) {

		// Reads the data about the image from LibRaw
		brand = new LibRawConverter().identifyCameraBrand().toUpperCase().trim();
		// load correction matrices for brand if needed
		if (brand.equals("CANON")) {
			if (!canonLoaded) {
				CanonColorData canonMatrices = new CanonColorData();
				canonMatrices = null;
				canonLoaded = true;
			}
		}
		if (brand.equals("NIKON")) {
			if (!nikonLoaded) {
				NikonColorData nikonMatrices = new NikonColorData();
				nikonMatrices = null;
				nikonLoaded = true;
			}
		}
		model = new LibRawConverter().identifyCameraModel().toUpperCase().trim();
		// After this step model always contains the brand: a model lacking it gets the brand and a
		// space put in front.
		if (!model.contains(brand)) {
			model = brand + " " + model;
			model.toUpperCase().trim();
		}

		// LibRaw dimensions: [0] [1] width and height of useful data,
		// [2] [3] raw width and height, [4] [5] left and top margins
		short[] rdims = new LibRawConverter().identifyRawDimensions();
		// dimensionsInfo records the values as received, before the corrections below, for the
		// log.
		dimensionsInfo = "LibRaw dimensions: ";
		rawDimensions = new short[rdims.length];
		for (int i = 0; i < rdims.length; i++) {
			rawDimensions[i] = rdims[i];
			dimensionsInfo += rawDimensions[i] + " ";
		}
		rdims = null;

		// From here rawDimensions is corrected by file type, then by brand, using IFD crop data,
		// fixed per-model tables or entries 6 to 9. Entries 2 and 3 change only in the IFD crop
		// copies, and they become the raster size.
		fileType = FileTypeDetector.detect(file);
		if (fileType.equals("dng")) {
			// use TIFF IFD data to get exceptions of interest
			if (brand.equals("HASSELBLAD")) {
				if (ifds[0] != null) {
					for (int i = 0; i < ifdCount; i++) {
						// Each sub-IFD of kind 0 overwrites entries 0 to 3 and adds its offsets to
						// the margins. With several such sub-IFDs the last crop wins, while the
						// offsets add up.
						if (ifds[0].subIfds[i].kind == 0) {
							rawDimensions[0] = (short)ifds[0].subIfds[i].cropLeft;
							rawDimensions[1] = (short)ifds[0].subIfds[i].cropTop;
							rawDimensions[2] = (short)ifds[0].subIfds[i].cropWidth;
							rawDimensions[3] = (short)ifds[0].subIfds[i].cropHeight;
							offsetX = (short)ifds[0].subIfds[i].offsetX;
							offsetY = (short)ifds[0].subIfds[i].offsetY;
							// dimensions changed, the data doesn't:
							rawDimensions[4] += offsetX;
							rawDimensions[5] += offsetY;
						}
					}
				}
			} else if (brand.equals("OLYMPUS")) {
				// Olympus cameras that do not report valid width and height
				if (rawDimensions[6] == 0 && rawDimensions[7] == 0) {
					// When entries 6 and 7 are both zero, each listed model gets a fixed useful
					// width, height and both margins.
					if (model.equals("OLYMPUS C8080WZ")) {
						rawDimensions[0] = 3264;
						rawDimensions[1] = 2445;
						rawDimensions[4] = 10;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS E-500")) {
						rawDimensions[0] = 3264;
						rawDimensions[1] = 2448;
						rawDimensions[4] = 12;
						rawDimensions[5] = 39;
					} else if (model.equals("OLYMPUS E-510")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2736;
						rawDimensions[4] = 32;
						rawDimensions[5] = 24;
					} else if (model.equals("OLYMPUS C7070WZ")) {
						rawDimensions[0] = 3072;
						rawDimensions[1] = 2302;
						rawDimensions[4] = 6;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS SP500UZ")) {
						rawDimensions[0] = 2816;
						rawDimensions[1] = 2109;
						rawDimensions[4] = 6;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS SP510UZ")) {
						rawDimensions[0] = 3072;
						rawDimensions[1] = 2301;
						rawDimensions[4] = 6;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS SP565UZ")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2734;
						rawDimensions[4] = 6;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS SP350")) {
						rawDimensions[0] = 3264;
						rawDimensions[1] = 2445;
						rawDimensions[4] = 6;
						rawDimensions[5] = 4;
					} else if (model.equals("OLYMPUS E-3")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2736;
						rawDimensions[4] = 54;
						rawDimensions[5] = 22;
					} else if (model.equals("OLYMPUS E-300")) {
						rawDimensions[0] = 3264;
						rawDimensions[1] = 2448;
						rawDimensions[4] = 9;
						rawDimensions[5] = 26;
					} else if (model.equals("OLYMPUS E-520")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2736;
						rawDimensions[4] = 12;
						rawDimensions[5] = 46;
					} else if (model.equals("OLYMPUS E-420")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2736;
						rawDimensions[4] = 40;
						rawDimensions[5] = 14;
					} else if (model.equals("OLYMPUS E-400")) {
						rawDimensions[0] = 3648;
						rawDimensions[1] = 2736;
						rawDimensions[4] = 74;
						rawDimensions[5] = 52;
					} else if (model.equals("OLYMPUS E-450") || model.equals("OLYMPUS E-1")
						|| model.equals("OLYMPUS E-330") || model.equals("OLYMPUS E-410")) {
						if (ifds[0] != null) {
							for (int i = 0; i < ifdCount; i++) {
								if (ifds[0].subIfds[i].kind == 0) {
									rawDimensions[0] = (short)ifds[0].subIfds[i].cropLeft;
									rawDimensions[1] = (short)ifds[0].subIfds[i].cropTop;
									rawDimensions[2] = (short)ifds[0].subIfds[i].cropWidth;
									rawDimensions[3] = (short)ifds[0].subIfds[i].cropHeight;
									offsetX = (short)ifds[0].subIfds[i].offsetX;
									offsetY = (short)ifds[0].subIfds[i].offsetY;
									// dimensions changed, the data doesn't:
									rawDimensions[4] += offsetX;
									rawDimensions[5] += offsetY;
								}
							}
						}
					} else if ((rawDimensions[0] == rawDimensions[2]) && 
							(rawDimensions[1] == rawDimensions[3])) {
						// An unlisted model whose useful area equals the raw area loses 4 pixels
						// on each side; e.g. 4000 by 3000 becomes 3992 by 2992, with margins 4 and
						// 4.
						rawDimensions[0] -= 8;
						rawDimensions[1] -= 8;
						rawDimensions[4] = 4;
						rawDimensions[5] = 4;
						}
				} else {
					// When entries 6 or 7 are reported, the IFD crop data is used instead of the
					// tables.
					if (ifds[0] != null) {
						for (int i = 0; i < ifdCount; i++) {
							if (ifds[0].subIfds[i].kind == 0) {
								rawDimensions[0] = (short)ifds[0].subIfds[i].cropLeft;
								rawDimensions[1] = (short)ifds[0].subIfds[i].cropTop;
								rawDimensions[2] = (short)ifds[0].subIfds[i].cropWidth;
								rawDimensions[3] = (short)ifds[0].subIfds[i].cropHeight;
								offsetX = (short)ifds[0].subIfds[i].offsetX;
								offsetY = (short)ifds[0].subIfds[i].offsetY;
								// dimensions changed, the data doesn't:
								rawDimensions[4] += offsetX;
								rawDimensions[5] += offsetY;
							}
						}
					}
				}
			} else {
				// Other brands with this file type take the IFD crop data whenever IFD 0 was read.
				if (ifds[0] != null) {
					for (int i = 0; i < ifdCount; i++) {
						if (ifds[0].subIfds[i].kind == 0) {
							rawDimensions[0] = (short)ifds[0].subIfds[i].cropLeft;
							rawDimensions[1] = (short)ifds[0].subIfds[i].cropTop;
							rawDimensions[2] = (short)ifds[0].subIfds[i].cropWidth;
							rawDimensions[3] = (short)ifds[0].subIfds[i].cropHeight;
							offsetX = (short)ifds[0].subIfds[i].offsetX;
							offsetY = (short)ifds[0].subIfds[i].offsetY;
							// dimensions changed, the data doesn't:
							rawDimensions[4] += offsetX;
							rawDimensions[5] += offsetY;
						}
					}
				}
			}
		} else if (fileType.equals("arw")) {
			// For this type the alternative size is always taken and the margins reset to 0, and
			// one model then gets a fixed size. Zero margins make getCropRegion split the border
			// evenly.
			rawDimensions[0] = rawDimensions[6];
			rawDimensions[1] = rawDimensions[7];
			rawDimensions[4] = 0;
			rawDimensions[5] = 0;
			if (model.equals("SONY DSLR-A100")) {
				rawDimensions[0] = 3872;
				rawDimensions[1] = 2592;
			}
		} else if (fileType.equals("cr3")) {
			rawDimensions[0] = rawDimensions[6];
			rawDimensions[1] = rawDimensions[7];
			rawDimensions[4] = rawDimensions[8];
			rawDimensions[5] = rawDimensions[9];
		} else if (fileType.equals("pef")) {
			// If entry 6 or 7 is zero, the fixed per-model table is used; models not listed keep
			// the native values unchanged.
			if (rawDimensions[6] == 0 || rawDimensions[7] == 0) {
				if (model.equals("PENTAX K-S1")) {
					rawDimensions[0] = 5472;
					rawDimensions[1] = 3648;
					rawDimensions[4] = 10;
					rawDimensions[5] = 4;
				} else if (model.equals("PENTAX K-S2")) {
					rawDimensions[0] = 5472;
					rawDimensions[1] = 3648;
					rawDimensions[4] = 10;
					rawDimensions[5] = 4;
				} else if (model.equals("PENTAX K-1")) {
					rawDimensions[0] = 7360;
					rawDimensions[1] = 4912;
					rawDimensions[4] = 14;
					rawDimensions[5] = 28;
				} else if (model.equals("PENTAX K-3")) {
					rawDimensions[0] = 6016;
					rawDimensions[1] = 4000;
					rawDimensions[4] = 16;
					rawDimensions[5] = 16;
				} else if (model.equals("PENTAX K-3 II")) {
					rawDimensions[0] = 6016;
					rawDimensions[1] = 4000;
					rawDimensions[4] = 16;
					rawDimensions[5] = 16;
				} else if (model.equals("PENTAX K-70")) {
					rawDimensions[0] = 6000;
					rawDimensions[1] = 4000;
					rawDimensions[4] = 66;
					rawDimensions[5] = 32;
				} else if (model.equals("PENTAX KP")) {
					rawDimensions[0] = 6016;
					rawDimensions[1] = 4000;
					rawDimensions[4] = 60;
					rawDimensions[5] = 44;
				} else if (model.equals("PENTAX 645Z")) {
					rawDimensions[0] = 8256;
					rawDimensions[1] = 6192;
					rawDimensions[4] = 58;
					rawDimensions[5] = 8;
				} else if (model.equals("PENTAX K-1 MARK II")) {
					rawDimensions[0] = 7360;
					rawDimensions[1] = 4912;
					rawDimensions[4] = 14;
					rawDimensions[5] = 28;
				}
			} else {
				rawDimensions[0] = rawDimensions[6];
				rawDimensions[1] = rawDimensions[7];
				rawDimensions[4] = rawDimensions[8];
				rawDimensions[5] = rawDimensions[9];
			}
		} else if (fileType.equals("orf")) {
			// Here reported entries 6 and 7 select the per-model table, and unlisted models fall
			// back to entries 6 to 9. When both are zero, only the equal-size case is trimmed;
			// otherwise nothing changes.
			if (rawDimensions[6] != 0 && rawDimensions[7] != 0) {
				if (model.equals("OLYMPUS C8080WZ")) {
					rawDimensions[0] = 3264;
					rawDimensions[1] = 2446;
					rawDimensions[4] = 10;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS C7070WZ")) {
					rawDimensions[0] = 3072;
					rawDimensions[1] = 2302;
					rawDimensions[4] = 6;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS SP500UZ")) {
					rawDimensions[0] = 2816;
					rawDimensions[1] = 2110;
					rawDimensions[4] = 6;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS SP510UZ")) {
					rawDimensions[0] = 3072;
					rawDimensions[1] = 2302;
					rawDimensions[4] = 6;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS SP565UZ")) {
					rawDimensions[0] = 3648;
					rawDimensions[1] = 2734;
					rawDimensions[4] = 6;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS SP350")) {
					rawDimensions[0] = 3264;
					rawDimensions[1] = 2446;
					rawDimensions[4] = 6;
					rawDimensions[5] = 4;
				} else if (model.equals("OLYMPUS E-30")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 30;
					rawDimensions[5] = 26;
				} else if (model.equals("OLYMPUS E-P1")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 28;
					rawDimensions[5] = 30;
				} else if (model.equals("OLYMPUS E-620")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 30;
					rawDimensions[5] = 28;
				} else if (model.equals("OLYMPUS E-600")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 30;
					rawDimensions[5] = 30;
				} else if (model.equals("OLYMPUS E-P3")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS STYLUS1")) {
					rawDimensions[0] = 3968;
					rawDimensions[1] = 2976;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS E-P2")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 2688;
					rawDimensions[4] = 30;
					rawDimensions[5] = 198;
				} else if (model.equals("OLYMPUS XZ-1")) {
					rawDimensions[0] = 3648;
					rawDimensions[1] = 2736;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS TG-4")) {
					rawDimensions[0] = 4608;
					rawDimensions[1] = 3456;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS E-M1")) {
					rawDimensions[0] = 4608;
					rawDimensions[1] = 3456;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS XZ-10")) {
					rawDimensions[0] = 3968;
					rawDimensions[1] = 2976;
					rawDimensions[4] = 8;
					rawDimensions[5] = 7;
				} else if (model.equals("OLYMPUS XZ-2")) {
					rawDimensions[0] = 3968;
					rawDimensions[1] = 2976;
					rawDimensions[4] = 8;
					rawDimensions[5] = 10;
				} else if (model.equals("OLYMPUS E-PL6")
					|| model.equals("OLYMPUS E-PM2")
					|| model.equals("OLYMPUS E-M10MARKII")
					|| model.equals("OLYMPUS E-PL9")
					|| model.equals("OLYMPUS E-PL7")
					|| model.equals("OLYMPUS E-P5")
					|| model.equals("OLYMPUS E-M5")
					|| model.equals("OLYMPUS E-M10")
					|| model.equals("OLYMPUS E-PL8")
					|| model.equals("OLYMPUS E-PL5")
					|| model.equals("OLYMPUS E-M10 MARK III")) {
					rawDimensions[0] = 4608;
					rawDimensions[1] = 3456;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS E-PL3")
					|| model.equals("OLYMPUS E-PM1")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS E-PL1")
					|| model.equals("OLYMPUS E-PL2")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 30;
					rawDimensions[5] = 30;
				} else if (model.equals("OLYMPUS SH-2")) {
					rawDimensions[0] = 4608;
					rawDimensions[1] = 3456;
					rawDimensions[4] = 7;
					rawDimensions[5] = 6;
				} else if (model.equals("OLYMPUS E-5")) {
					rawDimensions[0] = 4032;
					rawDimensions[1] = 3024;
					rawDimensions[4] = 42;
					rawDimensions[5] = 24;
				} else if (model.equals("OLYMPUS TG-5")
					|| model.equals("OLYMPUS TG-6")) {
					rawDimensions[0] = 4000;
					rawDimensions[1] = 3000;
					rawDimensions[4] = 8;
					rawDimensions[5] = 8;
				} else if (model.equals("OLYMPUS E-M1MARKII")
					|| model.equals("OLYMPUS E-M1X")) {
					rawDimensions[0] = 5184;
					rawDimensions[1] = 3888;
					rawDimensions[4] = 12;
					rawDimensions[5] = 12;
				} else if (model.equals("OLYMPUS E-M5MARKII")) {
					rawDimensions[0] = 9216;
					rawDimensions[1] = 6912;
					rawDimensions[4] = 10;
					rawDimensions[5] = 10;
				} else if (model.equals("OLYMPUS PEN-F")) {
					rawDimensions[0] = 10368;
					rawDimensions[1] = 7776;
					rawDimensions[4] = 10;
					rawDimensions[5] = 10;
				} else {
					rawDimensions[0] = rawDimensions[6];
					rawDimensions[1] = rawDimensions[7];
					rawDimensions[4] = rawDimensions[8];
					rawDimensions[5] = rawDimensions[9];
				}
			} else if (rawDimensions[6] == 0 && rawDimensions[7] == 0
				&& (rawDimensions[0] == rawDimensions[2])
				&& (rawDimensions[1] == rawDimensions[3])) {
				// no useful area reported: trim a border of 4 pixels on each side
				rawDimensions[0] -= 8;
				rawDimensions[1] -= 8;
				rawDimensions[4] = 4;
				rawDimensions[5] = 4;
			}
		} else if (fileType.equals("rwl")) {
			rawDimensions[0] = rawDimensions[6];
			rawDimensions[1] = rawDimensions[7];
			rawDimensions[4] = rawDimensions[8];
			rawDimensions[5] = rawDimensions[9];
		} else if (fileType.equals("3fr")) {
			// For this type and the next, only listed models get fixed sizes and margins; others
			// keep the native values.
			if (model.equals("HASSELBLAD CFV-16")) {
				rawDimensions[0] = 4080;
				rawDimensions[1] = 4080;
				rawDimensions[4] = 8;
				rawDimensions[5] = 8;
			} else if (model.equals("HASSELBLAD CF-22")) {
				rawDimensions[0] = 4080;
				rawDimensions[1] = 5440;
				rawDimensions[4] = 8;
				rawDimensions[5] = 8;
			} else if (model.equals("HASSELBLAD H4D-60")) {
				rawDimensions[0] = 8956;
				rawDimensions[1] = 6708;
				rawDimensions[4] = 40;
				rawDimensions[5] = 8;
			} else if (model.equals("HASSELBLAD X1D-50C")) {
				rawDimensions[0] = 8272;
				rawDimensions[1] = 6200;
				rawDimensions[4] = 48;
				rawDimensions[5] = 96;
			} else if (model.equals("HASSELBLAD H3DII-39")) {
				rawDimensions[0] = 7216;
				rawDimensions[1] = 5412;
				rawDimensions[4] = 22;
				rawDimensions[5] = 22;
			} else if (model.equals("HASSELBLAD X1D II 50C")) {
				rawDimensions[0] = 8272;
				rawDimensions[1] = 6200;
				rawDimensions[4] = 48;
				rawDimensions[5] = 96;
			}
		} else if (fileType.equals("fff")) {
			if (model.equals("HASSELBLAD H5D-40")
				|| model.equals("HASSELBLAD H4D-40")) {
				rawDimensions[0] = 7304;
				rawDimensions[1] = 5478;
				rawDimensions[4] = 50;
				rawDimensions[5] = 12;
			} else if (model.equals("HASSELBLAD CFV-50")) {
				rawDimensions[0] = 8176;
				rawDimensions[1] = 6132;
				rawDimensions[4] = 50;
				rawDimensions[5] = 12;
			} else if (model.equals("HASSELBLAD H6D-100CMS")) {
				rawDimensions[0] = 11600;
				rawDimensions[1] = 8700;
				rawDimensions[4] = 68;
				rawDimensions[5] = 112;
			}
		} else if (brand.equals("NIKON")) {
			// Reached for file types not handled above. The table entry is cloned at the outer
			// array and at row 2, the two levels the overrides touch, so the shared static table
			// stays unchanged.
			if (NikonColorData.modelMap.get(model) != null) {
				int[][] dp = NikonColorData.modelMap.get(model).clone();
				dp[2] = dp[2].clone();
				if (dp[2][0] != 0) { // if there are cropping parameters
					if (model.equals("NIKON D800") | model.equals("NIKON D800E")) {
						// For two models a raw height of 4980 sets the top margin to 64; another
						// model gets fixed left and right margins of 16.
						if (rawDimensions[3] == 4980) dp[2][3] = 64;
					} else if (model.equals("NIKON D100")) {
						dp[2][1] = 16;
						dp[2][2] = 16;
					}	
					// After a nonzero flag, row 2 holds left, right, top and bottom margins.
					// Useful size is raw size minus both margins; e.g. raw width 6080 with left 4
					// and right 12 gives 6064, with margin 4.
					int left = dp[2][1];
					int right = dp[2][2];
					int top = dp[2][3];
					int bottom = dp[2][4];
					rawDimensions[0] = (short)(rawDimensions[2] - left - right);
					rawDimensions[1] = (short)(rawDimensions[3] - top - bottom);
					rawDimensions[4] = (short)left; 
					rawDimensions[5] = (short)top;
				}
				dp = null;
			} else if (rawDimensions[6] != 0 && rawDimensions[7] != 0) {
				// Without a table entry, entries 6 to 9 are used only when both sizes are
				// reported.
				rawDimensions[0] = rawDimensions[6];
				rawDimensions[1] = rawDimensions[7];
				rawDimensions[4] = rawDimensions[8];
				rawDimensions[5] = rawDimensions[9];
			}
		} else {
			if (rawDimensions[6] != 0 && rawDimensions[7] != 0) {
				rawDimensions[0] = rawDimensions[6];
				rawDimensions[1] = rawDimensions[7];
				rawDimensions[4] = rawDimensions[8];
				rawDimensions[5] = rawDimensions[9];
			}
		}
		
		// The raster covers the full raw area; getCropRegion applies the useful area and margins
		// later.
		width = rawDimensions[2];
		height = rawDimensions[3];

		// With IFD 0 read successfully, orientation comes only from IFD 0. Otherwise the native
		// code is mapped: 0 becomes 1 and 5 becomes 8, while 3, 6 and any other code stay as
		// returned.
		if (ifds[0] != null) {
			if (!info.equals("unsupported image")) {
				// there is data in the IFD
				if (brand.toLowerCase().equals("sony")) {
					if (ifds[0].orientation != 1) orientation = ifds[0].orientation;
				} 
			} else {
				// metadata could not be read, use LibRaw orientation
				orientation = new LibRawConverter().getLibRawOrientation();
				if (orientation == 0) {
					orientation = 1;
				} else if (orientation == 3) {
					orientation = 3;
				} else if (orientation == 5) {
					orientation = 8;
				}  else if (orientation == 6) {
					orientation = 6;
				} 
			}
		} else {
			// take orientation data from LibRaw
			orientation = new LibRawConverter().getLibRawOrientation();
			if (orientation == 0) {
				orientation = 1;
			} else if (orientation == 3) {
				orientation = 3;
			} else if (orientation == 5) {
				orientation = 8;
			}  else if (orientation == 6) {
				orientation = 6;
			} 
		}
		// a TIFF orientation other than 1 takes precedence
		if (ifds[0] != null && ifds[0].orientation != 1) {
			orientation = ifds[0].orientation;
		}
		
		// ISO, exposure and exposure time come from the native side only.
		iso = new LibRawConverter().identifyISO();
		exposure = new LibRawConverter().identifyExposure();
		exposureTime = new LibRawConverter().getTimeOFExposure();

		String fpattern = new LibRawConverter().getFILTERPattern();
		// The pattern string is cut to 16 characters. Its first four letters become filterPattern
		// below, so it must hold at least four characters.
		if (fpattern.length() > 16) fpattern = fpattern.substring(0, 16);

		cameraMatrix = new LibRawConverter().getCameraFromXYZMatrix();
		// A zero first entry marks the native matrix as unset, and then all nine entries become 1.
		if (cameraMatrix[0] == 0) for (int i = 0; i < cameraMatrix.length; i++) cameraMatrix[i] = 1;

		if (brand.equals("SONY")) {
			// filterPattern is used for Bayer indices
			filterPattern = fpattern.substring(0, 4);
			cfaPattern = new int[] { 0, 1, 1, 2 }; 
			if (this.filterPattern.equals("RGGB")) cfaPattern = new int[] { 0, 1, 1, 2 }; 
			else if (this.filterPattern.equals("GBRG")) cfaPattern = new int[] { 1, 2, 0, 1 };
			else if (this.filterPattern.equals("BGGR")) cfaPattern = new int[] {2, 1, 1, 0};
			else if (this.filterPattern.equals("GRBG")) cfaPattern = new int[] { 1, 0, 2, 1 };
		
		} else if (brand.equals("CANON")) {
			// use the built-in matrix and pattern for known models
			if (CanonColorData.modelMap.get(model) != null) {
				// Row 0 of the table entry is built into a 3x3 matrix and copied row-major into
				// cameraMatrix; row 1 is the CFA cell. Only RGGB and GBRG cells are named, so
				// other cells leave filterPattern at its earlier value.
				int[] mat = CanonColorData.modelMap.get(model)[0];
				double[][] xyzcamera = CanonColorData.buildMatrix(mat);

				cameraMatrix[0] = (float)xyzcamera[0][0];
				cameraMatrix[1] = (float)xyzcamera[0][1];
				cameraMatrix[2] = (float)xyzcamera[0][2];
				cameraMatrix[3] = (float)xyzcamera[1][0];
				cameraMatrix[4] = (float)xyzcamera[1][1];
				cameraMatrix[5] = (float)xyzcamera[1][2];
				cameraMatrix[6] = (float)xyzcamera[2][0];
				cameraMatrix[7] = (float)xyzcamera[2][1];
				cameraMatrix[8] = (float)xyzcamera[2][2];
				xyzcamera = null;
				
				cfaPattern =  CanonColorData.modelMap.get(model)[1]; 
				mat = null;
				if (cfaPattern[0] == rggbPattern[0] &&
					cfaPattern[1] == rggbPattern[1] &&
					cfaPattern[2] == rggbPattern[2] &&
					cfaPattern[3] == rggbPattern[3]) {
					this.filterPattern = "RGGB";
				} else if (cfaPattern[0] == gbrgPattern[0] &&
					cfaPattern[1] == gbrgPattern[1] &&
					cfaPattern[2] == gbrgPattern[2] &&
					cfaPattern[3] == gbrgPattern[3]) {
					this.filterPattern = "GBRG";
				}
				
			} else {
				cfaPattern = new int[] { 0, 1, 1, 2 };
				filterPattern = "RGGB"; 
			}

		} else if (brand.equals("NIKON")) {
			if (NikonColorData.modelMap.get(model) != null) {
				// A listed model's table matrix replaces the native one, but the CFA cell still
				// comes from the native pattern string.
				int[] mat = NikonColorData.modelMap.get(model)[0];
				double[][] xyzcamera = NikonColorData.buildMatrix(mat);

				cameraMatrix[0] = (float)xyzcamera[0][0];
				cameraMatrix[1] = (float)xyzcamera[0][1];
				cameraMatrix[2] = (float)xyzcamera[0][2];
				cameraMatrix[3] = (float)xyzcamera[1][0];
				cameraMatrix[4] = (float)xyzcamera[1][1];
				cameraMatrix[5] = (float)xyzcamera[1][2];
				cameraMatrix[6] = (float)xyzcamera[2][0];
				cameraMatrix[7] = (float)xyzcamera[2][1];
				cameraMatrix[8] = (float)xyzcamera[2][2];
				xyzcamera = null;
			}
			// filterPattern is used for Bayer indices
			this.filterPattern = fpattern.substring(0, 4);
			cfaPattern = new int[] { 0, 1, 1, 2 }; 
			if (this.filterPattern.equals("RGGB")) cfaPattern = new int[] { 0, 1, 1, 2 }; 
			else if (this.filterPattern.equals("GBRG")) cfaPattern = new int[] { 1, 2, 0, 1 };
			else if (this.filterPattern.equals("BGGR")) cfaPattern = new int[] {2, 1, 1, 0};
			else if (this.filterPattern.equals("GRBG")) cfaPattern = new int[] { 1, 0, 2, 1 };
		} else {
			// filterPattern is used for Bayer indices
			this.filterPattern = fpattern.substring(0, 4);
			cfaPattern = new int[] { 0, 1, 1, 2 }; 
			if (this.filterPattern.equals("RGGB")) cfaPattern = new int[] { 0, 1, 1, 2 }; 
			else if (this.filterPattern.equals("GBRG")) cfaPattern = new int[] { 1, 2, 0, 1 };
			else if (this.filterPattern.equals("BGGR")) cfaPattern = new int[] {2, 1, 1, 0};
			else if (this.filterPattern.equals("GRBG")) cfaPattern = new int[] { 1, 0, 2, 1 };
		}
		
		// Matrices from IFD 0 take precedence over native and table matrices, the main field
		// before the alternate one.
		if (ifds[0] != null) {
			if (ifds[0].cameraMatrix != null) {
				cameraMatrix = ifds[0].cameraMatrix;
			} else if (ifds[0].altCameraMatrix != null) {
				cameraMatrix = ifds[0].altCameraMatrix;
			}
		}
		
		// Multipliers are scaled so the first green is 1; e.g. 2048, 1024, 1536, 1024 becomes 2,
		// 1, 1.5, 1. A zero green gives infinite or NaN values, not an exception. loadPixels logs
		// indices 0 to 3, so four entries are expected.
		float[] wb = new LibRawConverter().getWhiteBalanceMultipliers();
		whiteBalance = new double[wb.length];
		double gMax = wb[1];
		for (int i = 0; i < wb.length; i++) {
			whiteBalance[i] = (wb[i] / gMax); 
		}
		wb = null;

		// White balance from IFD 0 replaces the native values as given, without the green scaling.
		if (ifds[0] != null) {
			if (ifds[0].whiteBalance != null) {
				whiteBalance = ifds[0].whiteBalance;
			}
		}
		
		// colorSpace: 1 = sRGB, 2 = Adobe RGB
		// use LibRaw and then TIFF if available
		// highest priority to TIFF
		String clrSpace = new LibRawConverter().getLibRawColorSpace();
		if (clrSpace.equals("sRGB")) colorSpaceId = 1;
		else if (clrSpace.equals("Adobe RGB")) colorSpaceId = 2;
		else colorSpaceId = 1;
		
		// The ICC profile check runs after the profile check, so it wins when both exist.
		if (ifds[0] != null && ifds[0].exif != null) {
			if (ifds[0].exif.profile != null) {
				colorSpaceId = ifds[0].exif.profile.colorSpaceId; 
			}	
		}
		
		if (ifds[0] != null && ifds[0].exif != null) {
			if (ifds[0].exif.iccProfile != null) {
				colorSpaceId = ifds[0].exif.iccProfile.colorSpaceId; 
			}
		}
		
		if (colorSpaceId == 1) colorSpace = "sRGB";
		else if (colorSpaceId == 2) colorSpace = "Adobe RGB";
		else colorSpace = "sRGB";
		
		// Native shorts are masked to unsigned, so a stored -1 reads as 65535.
		int highLightLimit = new LibRawConverter().getHighLightLimit();
		this.highlightLimit = highLightLimit & 0xffff;
		
		blackAndWhiteLevels = new LibRawConverter().getBlackAndWhiteLevel();
		rawWhiteLevel = blackAndWhiteLevels[1] & 0xffff;
		if (ifds[0] != null) {
			for (int i = 0; i < ifdCount; i++) {
				if (ifds[0].subIfds[i].kind == 0) {
					whiteLevel = ifds[0].subIfds[i].whiteLevel;
				}
			}
		}
		// Every branch but cr3 takes the native white level; cr3 takes the highlight limit.
		if (fileType.equals("cr2")) {
			whiteLevel = rawWhiteLevel;
		} else if (fileType.equals("cr3")) {
			whiteLevel = highlightLimit;
		} else if (fileType.equals("nef")) {
			whiteLevel = rawWhiteLevel;
		} else if (fileType.equals("pef")) {
			whiteLevel = rawWhiteLevel;
		} else if (fileType.equals("orf")) {
			whiteLevel = rawWhiteLevel;
		} else if (fileType.equals("dng")) {
			if (brand.equals("LEICA")) {
				whiteLevel = rawWhiteLevel;
			} else {
				whiteLevel = rawWhiteLevel;
			}
		} else {
			whiteLevel = rawWhiteLevel;
		}
		
		// If exactly one of the two native values is zero, the other is used. If both are zero,
		// 65535 is assumed.
		if ((highlightLimit != 0) && (rawWhiteLevel == 0)) {
			whiteLevel = highlightLimit;
		} else if ((rawWhiteLevel != 0) && (highlightLimit == 0)) {
			whiteLevel = rawWhiteLevel;
		} else if ((rawWhiteLevel == 0) && (highlightLimit == 0)) {
			whiteLevel = 65535;
		}
		
		// Bit depth is the smallest of 12 to 16 bits that holds whiteLevel; e.g. 16383 gives 14,
		// 4096 gives 13 and 4095 gives 12. Values of 255 or less get 16, except one model that
		// gets 12 and its native white level.
		if (whiteLevel > (Math.pow(2, 15) - 1)) {
			bitDepth = 16;
		} else if ((whiteLevel <= (Math.pow(2, 15) - 1)) && (whiteLevel > (Math.pow(2, 14) - 1))) {
			bitDepth = 15;
		} else if ((whiteLevel <= (Math.pow(2, 14) - 1)) && (whiteLevel > (Math.pow(2, 13) - 1))) {
			bitDepth = 14;
		} else if ((whiteLevel <= (Math.pow(2, 13) - 1)) && (whiteLevel > (Math.pow(2, 12) - 1))) {
			bitDepth = 13;
		} else if ((whiteLevel <= (Math.pow(2, 12) - 1)) && (whiteLevel > (Math.pow(2, 8) - 1))) {
			bitDepth = 12;
		} else {
			if (brand.toLowerCase().equals("sony")) {
				if (model.equals("SONY DSLR-A100")) {
					bitDepth = 12;
					whiteLevel = rawWhiteLevel;
				} else {
					bitDepth = 16;
				}
			} else {
				bitDepth = 16;
			}
		}
			
	}	

	/**
	 * Must run before convertColorSpace, which multiplies by colorMatrix. colorMatrix is the
	 * shared static array, not a copy, so it must not be written to.
	 */
	public void updateColorMatrix() {
		if (colorSpaceId == 1) {
			colorSpace = "sRGB";
			colorMatrix = srgbMatrix;
		} else if (colorSpaceId == 2) {
			colorSpace = "Adobe RGB";
			colorMatrix = adobeRgbMatrix;
		} else {
			colorSpace = "sRGB";
			colorMatrix = srgbMatrix;
		}
	}
	
	public String getFilterPattern() {
		return filterPattern;
	}

	/**
	 * Needs configure first, for width, height, black and white levels, file type and camera data.
	 * A recognized filterPattern argument overrides the configured cell; any other string leaves
	 * the configured values.
	 */
	public void loadPixels(String filterPattern, boolean useExternalBlack, boolean useExternalWhiteLevel) {

		if (filterPattern.equals("RGGB")) {
			this.filterPattern = "RGGB";
			cfaPattern = new int[] { 0, 1, 1, 2 };
		} else if (filterPattern.equals("GBRG")) {
			this.filterPattern = "GBRG";
			cfaPattern = new int[] { 1, 2, 0, 1 };
		} else if (filterPattern.equals("BGGR")) {
			this.filterPattern = "BGGR";
			cfaPattern = new int[] { 2, 1, 1, 0 };
		} else if (filterPattern.equals("GRBG")) {
			this.filterPattern = "GRBG";
			cfaPattern = new int[] { 1, 0, 2, 1 };
		}

		rasterDataType = DataBuffer.TYPE_USHORT;
		
		bandOffsets = new int[] { 0, 1, 2 };
		bandCount = bandOffsets.length;
		// Samples per row are counted across bands; e.g. width 6000 gives a scanline stride of
		// 18000.
		pixelStride = bandCount;
		scanlineStride = pixelStride * width;
		// Three interleaved unsigned 16-bit bands over the full raw size. pixels is the raster's
		// own backing array, so writes by the workers land directly in the raster.
		raster = Raster.createInterleavedRaster(rasterDataType, width, height, scanlineStride, pixelStride, 
			bandOffsets, null);
		pixels = ((DataBufferUShort)raster.getDataBuffer()).getData();
		// Reset so that a maximum from an earlier load doesn't carry over.
		computedMax = 0;
	
		// Raw samples are fetched once here for the workers to read; the reference is dropped
		// after they finish.
		rawPixels = new LibRawConverter().getRawData(0, 1);
					
		short[] cBlack = new LibRawConverter().getCBlack();
		// The four per-channel black values are averaged and rounded; e.g. 510, 512, 511, 513
		// gives 511.5, rounded to 512.
		cBlackAverage = Math.round((cBlack[0] + cBlack[1] + cBlack[2] + cBlack[3]) / 4f);
		libRawBlack = blackAndWhiteLevels[0] & 0xffff;
		
		// cr2, cr3, pef and orf use the average cBlack, other types the single black level;
		// if only one of the two is available, that one is used
		if (fileType.equals("cr2") || fileType.equals("cr3") || fileType.equals("pef") || fileType.equals("orf")) {
			appliedBlack = cBlackAverage;
		} else {
			appliedBlack = libRawBlack;
		}
	
		if (libRawBlack != 0 && cBlackAverage == 0) {
			appliedBlack = libRawBlack;
		} else if (libRawBlack == 0 && cBlackAverage != 0) {
			appliedBlack = cBlackAverage;
		}
	
		// save the value before checking if used
		savedBlack = appliedBlack; 
		// Without the external black, savedBlack is kept but nothing is subtracted. Without the
		// external white, whiteLevel becomes the full scale of bitDepth; e.g. 14 bits gives 16383.
		if (!useExternalBlack) appliedBlack = 0;	
		if (!useExternalWhiteLevel) whiteLevel =  (int)(Math.pow(2, bitDepth) - 1);
		range = whiteLevel - appliedBlack; 
	
		// Scales the range to 16 bits. White 16383 and black 512 give range 15871 and a factor of
		// about 4.129; a range of 0 gives an infinite factor.
		normalizationFactor = 65535d / range;
		
		String cMatrixStr = "";
		for (int i = 0; i < cameraMatrix.length; i++) {
			cMatrixStr += TalbeVik.decimalFormat.format(cameraMatrix[i]) + " ";
		}
		
		// The log is built anew here, dropping earlier entries; later steps append to it.
		conversionLog = ""
			+ System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": converter used : " + "LibRaw 201910 snapshot" + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": brand : " + brand + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": model : " + model + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": time of exposure : " + exposureTime.trim() + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": iso : " + FloatRounder.round(iso) + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": exposure : " + FloatRounder.round(exposure) + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": " + dimensionsInfo + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": applying dimensions: " + rawDimensions[0] + " " + rawDimensions[1]  + " "
			+ rawDimensions[2] + " " + rawDimensions[3] + " " + rawDimensions[4] + " " + rawDimensions[5] + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": filter pattern : " + this.filterPattern + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": LibRaw highlight limit : " + highlightLimit + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": Libraw black value : " + libRawBlack + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": LibRaw cBlack[0] " + cBlack[0] + " cBlack[1] " + cBlack[1]
			+ " cBlack[2] " + cBlack[2] + "cBlack[3] " + cBlack[3] + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": applied black value : " + appliedBlack + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": LibRaw white value : " + rawWhiteLevel + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": applied white value : " + whiteLevel + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": range : " + range + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": normalizationFactor to 16bits : " + TalbeVik.decimalFormat.format(normalizationFactor) + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": number of bits : " + bitDepth + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": TIFF (not LibRaw) orientation : " + orientation + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": non-linear colorspace : " + colorSpace + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": Camera White Balance multipliers: R, G1, B, G2 : "
			+ TalbeVik.multiplierFormat.format(whiteBalance[0]) + " " +TalbeVik.multiplierFormat.format(whiteBalance[1]) + " " + 
			TalbeVik.multiplierFormat.format(whiteBalance[2]) + " " + TalbeVik.multiplierFormat.format(whiteBalance[3]) + System.lineSeparator()
			+ "RAW CONVERSION DETAILS " + ": " + model + ": camera to XYZ colorspace conversion matrix : " 
			+ cMatrixStr + System.lineSeparator() ;
		cMatrixStr = null;
		
		// fetch the LibRaw pixel data in parallel row ranges
		boolean omitLastRow = false;
		// For this brand an odd height gives the workers one row fewer, and each worker receives
		// the flag.
		if (brand.equals("CANON") && height % 2 != 0) {
			omitLastRow = true;
		} else {
			omitLastRow = false;
		}

		int threadCount = TalbeVik.threadCount;
		// The rows are split across the workers (all of them, or height-1 when the first raw row is
		// skipped), and the first chunks take one extra row each until the remainder runs out. With
		// 10 rows and 4 threads: 10/4 = 2 rows with remainder 2, giving [0,3) [3,6) [6,8) [8,10).
		int rows = omitLastRow ? height - 1 : height;
		int pixelsPerWorker = rows / threadCount;
		int pixelsRemainder = rows % threadCount;
		int[][] workerBounds = new int[threadCount][2];
		int worker = 1;
		for (int i = 0; i < threadCount; i++) {
			if (i == 0) workerBounds[i][0] = 0;
			else workerBounds[i][0] = workerBounds[i - 1][1];
			
			if (pixelsRemainder > 0) {
				workerBounds[i][1] = workerBounds[i][0] + pixelsPerWorker + 1;
				pixelsRemainder--;
			} else {
				workerBounds[i][1] = workerBounds[i][0] + pixelsPerWorker;
			}
			// The loop stops at the worker whose range ends at the last row, so fewer workers than
			// threads run when there are few rows. With 2 rows and 8 threads, only [0,1) and
			// [1,2) are used.
			if (workerBounds[i][1] == rows){
				worker = i+1;
				break;
			}
		}
		
		// Each worker gets this converter and a half-open row range and goes to the shared
		// executor. At least one worker always runs, since the last range ends exactly at rows.
		PixelsToThreeBandCfaWorker[] worksheet = new PixelsToThreeBandCfaWorker[threadCount];
		for (int i = 0; i < worker; i++) {
			worksheet[i] = new PixelsToThreeBandCfaWorker(LibRawConverter.this, workerBounds[i][0], workerBounds[i][1], omitLastRow);
			TalbeVik.executor.submit(worksheet[i]);	
		}
		
		for (int i = 0; i < worker; i++) {
			// Waits by polling isDone every millisecond, then calls get so that a worker's
			// exception surfaces as ExecutionException. It is reported and the remaining workers
			// are still awaited; interrupts during the wait are ignored.
			while(!worksheet[i].isDone()) {
				try {
					Thread.sleep(1);

				} catch (InterruptedException e) { // catch interrupt, the processing will continue
				}
			}
			try {
				worksheet[i].get();
				worksheet[i] = null;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "ConvertPixelsOnDataBufferWorker");
			} catch (CancellationException e) {} 
			
		}
		worksheet = null;
		
		// Drops the raw sample array so it can be garbage-collected.
		rawPixels = null;
		
		// no white level known: use the maximum found in the data
		if (whiteLevel == 0) {
			whiteLevel = computedMax;
			if (whiteLevel > (Math.pow(2, 15) - 1)) {
				bitDepth = 16;
			} else if ((whiteLevel <= (Math.pow(2, 15) - 1))
					&& (whiteLevel > (Math.pow(2, 14) - 1))) {
				bitDepth = 15;
			} else if ((whiteLevel <= (Math.pow(2, 14) - 1))
					&& (whiteLevel > (Math.pow(2, 13) - 1))) {
				bitDepth = 14;
			} else if ((whiteLevel <= (Math.pow(2, 13) - 1))
					&& (whiteLevel > (Math.pow(2, 12) - 1))) {
				bitDepth = 13;
			} else if ((whiteLevel <= (Math.pow(2, 12) - 1))
					&& (whiteLevel > (Math.pow(2, 8) - 1))) {
				bitDepth = 12;
			} else {
				if (brand.toLowerCase().equals("sony")) {
					if (model.equals("SONY DSLR-A100")) {
						bitDepth = 12;
					} else {
						bitDepth = 16;
					}
				} else {
					bitDepth = 16;
				}
			}
		}

	}

	public void applyWhiteBalanceMultipliers(double redGain, double greenGain,
		double blueGain, boolean fromCamera) {
			// With camera balance, both greens use whiteBalance[1]; e.g. camera red 2 and redGain
			// 1.1 turn a red multiplier of 1 into 2.2. Because of the in-place multiplication,
			// each call compounds with earlier calls and with applyNormalization.
			if (fromCamera == true) {
				redMultiplier *= (whiteBalance[0] * redGain);
				green1Multiplier *= (whiteBalance[1] * greenGain);
				green2Multiplier *= (whiteBalance[1] * greenGain);
				blueMultiplier *= (whiteBalance[2] * blueGain);
				conversionLog += "RAW CONVERSION DETAILS " + ": applying Camera White Balance" + System.lineSeparator();
			} else if (fromCamera == false) {
				redMultiplier *= redGain;
				green1Multiplier *= greenGain;
				green2Multiplier *= greenGain;
				blueMultiplier *= blueGain;
				conversionLog += "RAW CONVERSION DETAILS " + ": not applying Camera White Balance" + System.lineSeparator();
			}
	}

	public void applyNormalization() {
		// Folds normalizationFactor into all four multipliers; a second call applies the factor
		// again.
		redMultiplier *= normalizationFactor;
		green1Multiplier *= normalizationFactor;
		green2Multiplier *= normalizationFactor;
		blueMultiplier *= normalizationFactor;
	}

	public double[] getNormalizationParams() {
		// Returns the normalization factor, with a fixed 16 in the second slot.
		double[] params = new double[2];
		params[0] = normalizationFactor;
		params[1] = 16;
		return params;
	}
	
	public void subtractBlack() {
		// Does nothing when appliedBlack is 0, as when loadPixels was told not to use the external
		// black. An odd height is rounded down to even, e.g. 3001 to 3000, which leaves out the
		// last row. Must run before convertColorSpace clears pixels.
		if (appliedBlack != 0) {
			int height2;
			if (height % 2 == 1) height2 = height - 1;
			else height2 = height;
			new ImageNormalizer().subtractBlack(filterPattern, pixels,
					 pixelStride, scanlineStride, height2, appliedBlack);
			height2 = 0;
		}
	}
	
	public void applyWhiteBalanceCorrection(boolean normalizationApplied, double adaptivePedestal, boolean adaptiveLog) {
		// Height is rounded down to even here too. normalizationApplied selects black 0. Otherwise
		// savedBlack is passed even when appliedBlack was zeroed, matching the logged correction
		// for an unsubtracted black.
		int height2;
		if (height % 2 == 1) height2 = height - 1;
		else height2 = height;
		double black;
		if (normalizationApplied) {
			black = 0;
		} else {
			if (adaptiveLog) {
				conversionLog += "RAW CONVERSION DETAILS " + ": correcting White Balance multiplication for not having "
				+ "subtracted the black value or a MasterBias/MasterDark." + System.lineSeparator();
			}
			black = savedBlack;
		}
		if (adaptivePedestal != 0 && adaptiveLog) {
			conversionLog += "RAW CONVERSION DETAILS " + ": correcting White Balance multiplication for the artificial Adaptive Pedestal: " 
				+ NumberFormatter.format(adaptivePedestal, 10) + System.lineSeparator();
		}
			
		if (useFloatBuffer) {
			// Reduces to black / 65535, the black level on a 0 to 1 scale; e.g. 512 gives about
			// 0.0078.
			double blkd = black * normalizationFactor / (double) 65535f / normalizationFactor;
			new ImageNormalizer().normalizeFloat(filterPattern, floatPixels, pixelStride, scanlineStride, 
					height2, redMultiplier, green1Multiplier, green2Multiplier, blueMultiplier, 
					blkd, adaptivePedestal, normalizationFactor);
			height2 = 0;
			blkd = 0;
		} else {
			new ImageNormalizer().normalizeShort(filterPattern, pixels, pixelStride, scanlineStride,
					height2, redMultiplier, green1Multiplier, green2Multiplier, blueMultiplier, 
					black, adaptivePedestal, normalizationFactor);
			height2 = 0;
			black = 0;
		}
	}

	public String getFilterName() {
		return filterPattern;
	}

	public void convertColorSpace() {

		// Needs updateColorMatrix first. Afterwards pixels, cameraMatrix and colorMatrix are
		// cleared, so black subtraction and white-balance correction must come before it, and a
		// second call takes the null branch.
		if (cameraMatrix == null) {
			pixels = null;
			cameraMatrix = null;
			colorMatrix = null;
		} else {
			// The camera matrix, read row-major, is multiplied by colorMatrix, each row is scaled
			// to sum 1, and the inverse of the result is what the workers apply over their row
			// ranges.
			double[][] xyzToSrgbMatrix = toMatrix3x3(cameraMatrix);
			double[][] temp = multiplyMatrices(xyzToSrgbMatrix, colorMatrix);
			xyzToSrgbMatrix = null;
			temp = normalizeRows(temp);
			
			double[][] cameraToColorSpaceMatrix = invertMatrix(temp);
			temp = null;
			int threadCount = TalbeVik.threadCount;
			// All height rows are split, as in loadPixels. With height
			// 10 and 4 threads the ranges are [0,3) [3,6) [6,8) [8,10).
			int pixelsPerWorker = height / threadCount;
			int pixelsRemainder = height % threadCount;
			int[][] workerBounds = new int[threadCount][2];

			int worker = 1;
			for (int i = 0; i < threadCount; i++) {
				if (i == 0) workerBounds[i][0] = 0;
				else workerBounds[i][0] = workerBounds[i - 1][1];
				
				if (pixelsRemainder > 0) {
					workerBounds[i][1] = workerBounds[i][0] + pixelsPerWorker + 1;
					pixelsRemainder--;
				} else {
					workerBounds[i][1] = workerBounds[i][0] + pixelsPerWorker;
				}
				if (workerBounds[i][1] == height){
					worker = i+1;
					break;
				}
			}
			
			ColorSpaceWorker[] worksheet = new ColorSpaceWorker[threadCount];
			for (int i = 0; i < worker; i++) {
				worksheet[i] = new ColorSpaceWorker(LibRawConverter.this, workerBounds[i][0], workerBounds[i][1], cameraToColorSpaceMatrix);
				TalbeVik.executor.submit(worksheet[i]);
			}
			
			// The log line is appended while the workers run; it only reads the matrix.
			conversionLog += "RAW CONVERSION DETAILS " + ": applying Color Conversion Matrix: to " + colorSpace + " from camera: "
			+ TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[0][0]) + " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[0][1]) 
				+ " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[0][2]) 
				+ " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[1][0]) + " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[1][1]) 
				+ " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[1][2]) 
				+ " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[2][0]) + " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[2][1]) 
				+ " " + TalbeVik.decimalFormat.format(cameraToColorSpaceMatrix[2][2]) + " " + System.lineSeparator();
			
			for (int i = 0; i < worker; i++) {
				// Same polling and error handling as in loadPixels.
				while(!worksheet[i].isDone()) {
					try {
						Thread.sleep(1);

					} catch (InterruptedException e) { // catch interrupt, the processing will continue
					}
				}
				try {
					worksheet[i].get();
					worksheet[i] = null;
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "ColorSpaceConversionWorker");
				} catch (CancellationException e) {} 
			}

			worksheet = null;
			cameraToColorSpaceMatrix = null;

			temp = null;
			pixels = null;
			cameraMatrix = null;
			colorMatrix = null;
		}
	}

	public void logDetails() {
		ConsoleWindow.writeLine(conversionLog);
	}
	
	public void setImage(BufferedImage bimg) {
		// Switches the pixel arrays to the given image's raster. An unsigned-short buffer sets
		// pixels; a float buffer sets floatPixels and turns on useFloatBuffer, which stays on
		// until setFile. Any other buffer type leaves pixels null.
		pixels = null;
		raster = null;
		raster = bimg.getRaster();
		if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
			pixels = ((DataBufferUShort)raster.getDataBuffer()).getData();
		} else if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
			useFloatBuffer = true;
			floatPixels = ((DataBufferFloat)raster.getDataBuffer()).getData();
		}

	}

	public void createImageFromRaster() {
		image = RasterConverter.toImage(raster);
	}

	public void convertToImage() {
		// Builds the image with the current color space name; an IOException falls back to
		// createImageFromRaster.
		try {
		image = RasterConverter.convertWithColorSpace(raster, colorSpace);
		} catch (IOException e) {
			createImageFromRaster();
		}
	}

	// ---------------------------------
	// GAMMA CURVES AND RELATED
	// ---------------------------------

	public void applyGammaCurve() {
		// Needs image from convertToImage or createImageFromRaster. An unknown color space name is
		// reset to sRGB before the curve is chosen, and filter with a null destination builds a
		// new image that replaces the old one.
		LookupOp lookupOp = null;
		if (colorSpace.equals("sRGB")) {
			lookupOp = new LookupOp(TalbeVik.gammaCurves.srgbCurve(), null);
		} else if (colorSpace.equals("Adobe RGB")) {
			lookupOp = new LookupOp(TalbeVik.gammaCurves.adobeRgbCurve(), null);
		} else {// sRGB
			colorSpace = "sRGB";
			lookupOp = new LookupOp(TalbeVik.gammaCurves.srgbCurve(), null);
		}
		
		image = lookupOp.filter(image, null);
		lookupOp = null;
		
		conversionLog += "RAW CONVERSION DETAILS " + ": applying " + colorSpace +" gamma curve" + System.lineSeparator();
	}

	// Display related
	public int[] getCropRegion(String crop4_3, boolean docrop) {
		// Returns left, right, top and bottom crops, in that order, from the raw size minus the
		// useful size.
		int[] crop = new int[4];
		int horizontal = rawDimensions[2] - rawDimensions[0];
		int vertical = rawDimensions[3] - rawDimensions[1];
		// cropLeft, cropRight, cropTop, cropBottom
		int cropLeft;
		int cropRight;
		int cropTop;
		int cropBottom;
		
		// without known margins, split the difference equally
		if (this.rawDimensions[4] == 0 || this.rawDimensions[5] == 0) {
			// If either margin is 0, both axes are split evenly, and an odd difference gives the
			// extra pixel to the right or bottom; e.g. 49 splits into 24 and 25.
			if (horizontal % 2 != 0) {
				cropLeft = (int) Math.floor((this.rawDimensions[2] - this.rawDimensions[0]) / 2d);
				cropRight = (int) Math.floor((this.rawDimensions[2] - this.rawDimensions[0]) / 2d)+1;
			} else {
				cropLeft = (this.rawDimensions[2] - this.rawDimensions[0]) / 2;
				cropRight = (this.rawDimensions[2] - this.rawDimensions[0]) / 2;
			}
			if (vertical % 2 != 0) {
				cropTop = (int) Math.floor((this.rawDimensions[3] - this.rawDimensions[1])/ 2d);
				cropBottom = (int) Math.floor((this.rawDimensions[3] - this.rawDimensions[1])/ 2d)+1;
			} else {
				cropTop = (this.rawDimensions[3] - this.rawDimensions[1]) / 2;
				cropBottom = (this.rawDimensions[3] - this.rawDimensions[1]) / 2;
			}
		} else {
			// Known margins set left and top, and right and bottom take the rest. If a margin
			// reaches the difference, the far side becomes 2 and the near side shrinks; e.g.
			// difference 48 with margin 60 gives right 2 and left 46.
			cropLeft = this.rawDimensions[4];
			cropRight = (this.rawDimensions[2] - this.rawDimensions[0])
				- cropLeft;
			if (cropRight <= 0) {
				cropRight = 2;
				cropLeft = (this.rawDimensions[2] - this.rawDimensions[0]) 
					- cropRight;
			}
			cropTop = this.rawDimensions[5];
			cropBottom = (this.rawDimensions[3] - this.rawDimensions[1])
				- cropTop;
			if (cropBottom <= 0) {
				cropBottom = 2;
				cropTop = (this.rawDimensions[3] - this.rawDimensions[1]) 
					- cropBottom;
			}
		}
	
		// For three groups of models of this brand, fixed crops replace the computed ones.
		if (this.brand.toLowerCase().equals("sony")) {
			if ((this.model.equals("SONY SLT-A58") | this.model.equals("SONY ILCE-3000") | this.model.equals("SONY ILCE-5000"))) {
				cropLeft = 12;
				cropRight = 36;
				cropTop = 12;
				cropBottom = 12;
			} else if ((this.model.equals("SONY ILCE-7R"))) {
				cropLeft = 10;
				cropRight = 22;
				cropTop = 4;
				cropBottom = 4;
			} else if ((this.model.equals("SONY ILCE-7S") | this.model.equals("SONY ILCE-7RM2") | this.model.equals("SONY ILCE-7SM2") |
				this.model.equals("SONY ILCA-99M2") | this.model.equals("SONY ILCA-68") | this.model.equals("SONY DSC-RX1RM2"))) {
				cropLeft = 14;
				cropRight = 34;
				cropTop = 8;
				cropBottom = 8;
			} 
		}
		
		// The fifth crop key halves every crop with integer division, e.g. 25 becomes 12.
		if (crop4_3.equals(TalbeVik.cropKeys[4])) {
			crop[0] = cropLeft / 2;
			crop[1] = cropRight / 2;
			crop[2] = cropTop / 2;
			crop[3] = cropBottom / 2;
		} else {
			crop[0] = cropLeft;
			crop[1] = cropRight;
			crop[2] = cropTop;
			crop[3] = cropBottom;
		}
		
		// round the left and top crop down to a multiple of 4
		int pixelOffset = crop[0] % 4;
		// What is removed from the left is added to the right, so the cropped width is unchanged;
		// e.g. left 14 and right 34 become 12 and 36. Top and bottom work the same way.
		if (pixelOffset != 0) {
			crop[0] -= pixelOffset;
			crop[1] += pixelOffset;
		}
		pixelOffset = crop[2] % 4;
		if (pixelOffset != 0) {
			crop[2] -= pixelOffset;
			crop[3] += pixelOffset;
		}
		cropLeft = crop[0];
		cropRight = crop[1];
		cropTop = crop[2];
		cropBottom = crop[3];

		// Cropping uses the image's own size, so image must already exist; getSubimage shares its
		// data with the uncropped image.
		if (docrop) {
			// crop[0] cropLeft, crop[1] cropRight, crop[2] cropTop, crop[3] cropBottom 
			int subWidth = image.getWidth() - cropLeft - cropRight;
			int subHeight = image.getHeight() - cropTop - cropBottom;
			image = image.getSubimage(cropLeft, cropTop, subWidth, subHeight);
		}

		// Nikon D1X: rescale the image and the crop to 3008 x 1960
		if (model.equals("NIKON D1X")) {
			AffineTransform at = new AffineTransform();
			at.scale((3008d/(float)rawDimensions[0]), (1960d/(float)rawDimensions[1]));
			AffineTransformOp scaleOp = new AffineTransformOp(at, null);
			image = scaleOp.filter(image, null);
			at = null;
			scaleOp = null;
			// Compound assignment truncates each scaled crop to int; e.g. 24 scaled by 0.752
			// becomes 18.
			crop[0] *= (3008d/(float)rawDimensions[0]);
			crop[1] *= (3008d/(float)rawDimensions[0]);
			crop[2] *= (1960d/(float)rawDimensions[1]);
			crop[3] *= (1960d/(float)rawDimensions[1]);
		}
		return crop;
	}

	public void clear() throws IOException {
		// Drops references to the file, metadata and pixel arrays so they can be collected.
		// setFile and configure must run again before reuse, since getters and later steps read
		// these fields.
		file = null;
		filePath = null;
		rawDimensions = null;
		whiteBalance = null;
		model = null;
		filterPattern = null;
		colorSpace = null;
		floatPixels = null;
		pixels = null;
		raster = null;
		bandOffsets = null;
		image = null;
		cameraMatrix = null;
		colorMatrix = null;
		cfaPattern = null;
		info = null;
	}

	public BufferedImage getImage() {
		return image;
	}

	public WritableRaster getRaster() {
		return raster;
	}

	/**
	 * Replaces only the raster; pixels and floatPixels still refer to the earlier buffer.
	 */
	public void setRaster(WritableRaster raster) {
		this.raster = raster;
	}
	
	static final short clampToShort(double value) {
		// Clamps to 0 to 65535 and keeps the unsigned value in a short, so 65535 becomes -1 and is
		// masked with 0xffff when read. Fractions are truncated, e.g. 1.9 gives 1.
		if (value > 65535) value = 65535;
		if (value < 0) value = 0;
		return (short) value;
	}

	private static final double[][] toMatrix3x3(float[] values) {
	    // Reads the first nine values row-major; fewer than nine throws
	    // ArrayIndexOutOfBoundsException.
	    double[][] matrix = new double[3][3];
	    for (int i = 0; i < 3; i++) {
	        for (int j = 0; j < 3; j++) {
	            matrix[i][j] = values[i * 3 + j];
	        }
	    }
	    return matrix;
	}

	private static final double[][] multiplyMatrices(double[][] A, double[][] B) {
		// Plain 3x3 product A times B; nulling the parameters only clears the local references.
		double[][] result = new double[3][3];
		
		result[0][0] = A[0][0] * B[0][0] + A[0][1] * B[1][0] + A[0][2] * B[2][0];
        result[0][1] = A[0][0] * B[0][1] + A[0][1] * B[1][1] + A[0][2] * B[2][1];
        result[0][2] = A[0][0] * B[0][2] + A[0][1] * B[1][2] + A[0][2] * B[2][2];
        result[1][0] = A[1][0] * B[0][0] + A[1][1] * B[1][0] + A[1][2] * B[2][0];
        result[1][1] = A[1][0] * B[0][1] + A[1][1] * B[1][1] + A[1][2] * B[2][1];
        result[1][2] = A[1][0] * B[0][2] + A[1][1] * B[1][2] + A[1][2] * B[2][2];
        result[2][0] = A[2][0] * B[0][0] + A[2][1] * B[1][0] + A[2][2] * B[2][0];
        result[2][1] = A[2][0] * B[0][1] + A[2][1] * B[1][1] + A[2][2] * B[2][1];
        result[2][2] = A[2][0] * B[0][2] + A[2][1] * B[1][2] + A[2][2] * B[2][2];

        A = null;
        B = null;
        
	    return result;
	}

	private static final double[][] normalizeRows(double[][] m) {
	    double rowSum;
	    // Divides each row by its sum, e.g. (2, 1, 1) becomes (0.5, 0.25, 0.25); a row summing to
	    // 0 yields infinite or NaN entries.
	    double[][] result = new double[3][3];
	    
	    for (int i = 0; i < 3; i++) {
	        rowSum = m[i][0] + m[i][1] + m[i][2];
	        result[i][0] = (m[i][0] / rowSum);
	        result[i][1] = (m[i][1] / rowSum);
	        result[i][2] = (m[i][2] / rowSum);
	    }
	    m = null;
	    
	    return result;
	}
	
	private static final double[][] invertMatrix(double[][] m) {
	    double[][] result = new double[3][3];
	    double[][] temp = new double[3][3];
	    double[][] adj = new double[3][3];
	    
	    // Determinant by expansion along the first row. Only an exact zero counts as singular, so
	    // a nearly singular matrix gives very large entries.
	    double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
	                 m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
	                 m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);

		// a singular matrix gives the identity matrix
	    if (det == 0) {
			double[][] identity = new double[3][3];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					if (i == j) identity[i][j] = 1;
					else identity[i][j] = 0;
				}
			}
	    	temp = null;
    		adj = null;
    		result = null;
    		m = null;
	    	return identity;
	    }


	    // compute the transpose of M (temp)
	    for (int i = 0; i < 3; i++) {
	        for (int j = 0; j < 3; j++) {
	            temp[i][j] = m[j][i];
	        }
	    }

	    // compute the matrix of cofactors (adj)
	    adj[0][0] = +1 * (temp[1][1] * temp[2][2] - temp[1][2] * temp[2][1]);
	    adj[0][1] = -1 * (temp[1][0] * temp[2][2] - temp[1][2] * temp[2][0]);
	    adj[0][2] = +1 * (temp[1][0] * temp[2][1] - temp[1][1] * temp[2][0]);
	    adj[1][0] = -1 * (temp[0][1] * temp[2][2] - temp[0][2] * temp[2][1]);
	    adj[1][1] = +1 * (temp[0][0] * temp[2][2] - temp[0][2] * temp[2][0]);
	    adj[1][2] = -1 * (temp[0][0] * temp[2][1] - temp[0][1] * temp[2][0]);
	    adj[2][0] = +1 * (temp[0][1] * temp[1][2] - temp[0][2] * temp[1][1]);
	    adj[2][1] = -1 * (temp[0][0] * temp[1][2] - temp[0][2] * temp[1][0]);
	    adj[2][2] = +1 * (temp[0][0] * temp[1][1] - temp[0][1] * temp[1][0]);

	    // compute the inverse matrix
	    for (int i = 0; i < 3; i++) {
	        for (int j = 0; j < 3; j++) {
	            // The cofactors were taken of the transpose, so adj is the adjugate, and dividing
	            // it by det gives the inverse; e.g. diag(2, 4, 5) has det 40 and inverse diag(0.5,
	            // 0.25, 0.2).
	            result[i][j] = adj[i][j] / det;
	        }
	    }

	    temp = null;
	    adj = null;
	    m = null;
	    
	    return result;
	}
	
}
