/*
 * Reads one directory's entries in order and keeps only the tag ids that the switch handles,
 * skipping all others. An entry's value is read in place when it fits in 4 bytes; otherwise the
 * stream first jumps to the offset the entry holds. After the loop, the constructor builds the
 * summary. It then reads the sub-IFDs and the Exif IFD by building new IfdEntry objects on the
 * same stream, and merges that Exif data with values this directory supplied. It finally seeks
 * back past the last entry, because the nested reads move the stream.
 */
package unnamed;

import java.io.IOException;

/**
 * One TIFF image file directory with the tags the readers use: size, samples, photometric
 * interpretation, make and model, orientation, the DNG colour tags, its sub-IFDs and its Exif
 * IFD. Offsets in the file are relative to tiffOffset. The constructor leaves the stream at the
 * 4-byte pointer to the next IFD.
 */
public class IfdEntry
{
	/** Free text of one part of the metadata. */
	public static class Note
	{
		public String text;
	}

	/** A colour profile: its name and 1 = sRGB, 2 = Adobe RGB. */
	public static class Profile
	{
		public String name;
		public int colorSpaceId = 1;
	}

	/** The Exif IFD. */
	public static class Exif
	{
		public int colorSpace;
		public String encoding;
		public String lensModel;
		public String label;
		public double exposureTime;
		public double apertureValue;
		public Note makerNote;
		public Profile profile;
		public Profile iccProfile;
	}

	public int width, height;
	/** PhotometricInterpretation; 32803 is a colour filter array. */
	public int tag;
	public int[] bitsPerSample;
	public String make, model, summary;
	public int orientation = 1;
	public int subIfdCount;
	/**
	 * Starts empty, so callers can loop over it without a null check; it and subIfdCount change
	 * only when tag 330 is present.
	 */
	public IfdEntry[] subIfds = new IfdEntry[0];
	public float[] cameraMatrix, altCameraMatrix;
	/** Multipliers R, G1, B, G2 from the DNG AsShotNeutral tag. */
	public double[] whiteBalance;
	public Note extra;
	public Exif exif;
	/** NewSubfileType: 0 is the main image. */
	public int kind;
	/** DefaultCropSize (cropLeft, cropTop), image size (cropWidth, cropHeight), DefaultCropOrigin. */
	public int cropLeft, cropTop, cropWidth, cropHeight, offsetX, offsetY;
	public int whiteLevel;

	public IfdEntry(SeekableStream in, short order, int tiffOffset, int ifdOffset, int index, String name)
			throws IOException
	{
		// The offset is masked as an unsigned 32-bit value, so an offset of 2^31 or more does not
		// turn into a negative seek.
		in.seek(tiffOffset + (ifdOffset & 0xFFFFFFFFL));
		int n = TiffReadUtil.readValue(in, order) & 0xFFFF;
		long first = in.getStreamPosition();
		int exifOffset = 0;
		int[] subOffsets = null;
		for (int i = 0; i < n; i++)
		{
			// Each entry takes 12 bytes (id 2, type 2, count 4, value or offset 4). Seeking to
			// each start means a case that reads too much or too little cannot shift the next
			// entry.
			long pos = first + 12L * i;
			in.seek(pos);
			int id = TiffReadUtil.readValue(in, order) & 0xFFFF;
			short type = TiffReadUtil.readValue(in, order);
			int count = TiffReadUtil.readInt(in, order);
			// Unknown types count as 1 byte each. For example, 2 SHORTs are 4 bytes and are read
			// in place, but 3 SHORTs are 6 bytes, so the stream jumps to the stored offset.
			int size = (type > 0 && type < 14) ? TiffReadUtil.TYPE_SIZES[type] : 1;
			if ((long) count * size > 4) in.seek(tiffOffset + (TiffReadUtil.readInt(in, order) & 0xFFFFFFFFL));
			switch (id)
			{
				case 254: kind = TiffReadUtil.readValue(type, in, order); break;
				// The crop size starts as the full image size; the DNG crop tags change only the
				// origin fields.
				case 256: width = cropWidth = TiffReadUtil.readValue(type, in, order); break;
				case 257: height = cropHeight = TiffReadUtil.readValue(type, in, order); break;
				case 258:
					// Capped at 16 values; the summary uses the first one.
					bitsPerSample = new int[Math.min(count, 16)];
					for (int j = 0; j < bitsPerSample.length; j++) bitsPerSample[j] = TiffReadUtil.readValue(type, in, order);
					break;
				case 262: tag = TiffReadUtil.readValue(type, in, order); break;
				case 270: extra = new Note(); extra.text = TiffReadUtil.readValues(type, Math.min(count, 4096), in, order); break;
				case 271: make = TiffReadUtil.readValues(type, count, in, order); break;
				case 272: model = TiffReadUtil.readValues(type, count, in, order); break;
				case 274: orientation = TiffReadUtil.readValue(type, in, order); break;
				case 330:
					// At most 8 sub-IFDs are kept, and each offset is read as a 4-byte int
					// whatever the entry's type.
					subOffsets = new int[Math.min(count, 8)];
					for (int j = 0; j < subOffsets.length; j++) subOffsets[j] = TiffReadUtil.readInt(in, order);
					break;
				case 33422: if (exif == null) exif = new Exif(); exif.encoding = cfaText(type, count, in, order); break;
				case 33434: exif().exposureTime = TiffReadUtil.readDouble(type, in, order); break;
				case 33437: exif().apertureValue = TiffReadUtil.readDouble(type, in, order); break;
				case 34665: exifOffset = TiffReadUtil.readInt(in, order); break;
				case 34675: iccProfile(in, count); break;
				// Only the position (relative to tiffOffset) and the byte count are kept; the
				// parent reads them from the Exif IFD's object after building it.
				case 37500: makerOffset = (int) (in.getStreamPosition() - tiffOffset); makerCount = count; break;
				case 40961: exif().colorSpace = TiffReadUtil.readValue(type, in, order); break;
				case 41730: exif().encoding = cfaText(type, count, in, order); break;
				case 42036: exif().lensModel = TiffReadUtil.readValues(type, count, in, order); break;
				case 50717: whiteLevel = TiffReadUtil.readValue(type, in, order); break;
				case 50719:
					offsetX = (int) TiffReadUtil.readDouble(type, in, order);
					offsetY = (int) TiffReadUtil.readDouble(type, in, order);
					break;
				case 50720:
					cropLeft = (int) TiffReadUtil.readDouble(type, in, order);
					cropTop = (int) TiffReadUtil.readDouble(type, in, order);
					break;
				case 50721: cameraMatrix = matrix(type, count, in, order); break;
				case 50722: altCameraMatrix = matrix(type, count, in, order); break;
				case 50728:
				{
					double[] neutral = new double[Math.min(count, 4)];
					for (int j = 0; j < neutral.length; j++) neutral[j] = TiffReadUtil.readDouble(type, in, order);
					// Rejecting zeros avoids division by zero. Neutral values 0.5, 1, 0.8 give
					// multipliers 2.0, 1, 1.25, 1.
					if (neutral.length >= 3 && neutral[0] > 0 && neutral[1] > 0 && neutral[2] > 0)
						whiteBalance = new double[] { neutral[1] / neutral[0], 1.0, neutral[1] / neutral[2], 1.0 };
					break;
				}
				default: break;
			}
		}
		summary = name + " " + index + ": " + n + " tags, " + width + "x" + height + ", photometric " + tag
				+ (bitsPerSample != null ? ", " + bitsPerSample[0] + " bits" : "") + (make != null ? ", " + make : "")
				+ (model != null ? " " + model : "");
		if (subOffsets != null)
		{
			subIfds = new IfdEntry[subOffsets.length];
			// Each sub-IFD is read with its own index and the name "SubIFD", so its summary tells
			// the sub-IFDs apart.
			for (int j = 0; j < subOffsets.length; j++) subIfds[j] = new IfdEntry(in, order, tiffOffset, subOffsets[j], j, "SubIFD");
			subIfdCount = subIfds.length;
		}
		if (exifOffset != 0)
		{
			// Values found in the Exif IFD win; those set in this directory fill only the ones
			// still null or 0 there.
			Exif own = exif;
			IfdEntry e = new IfdEntry(in, order, tiffOffset, exifOffset, 0, "Exif IFD");
			exif = e.exif != null ? e.exif : new Exif();
			if (own != null)
			{
				if (exif.encoding == null) exif.encoding = own.encoding;
				if (exif.iccProfile == null) exif.iccProfile = own.iccProfile;
				if (exif.exposureTime == 0) exif.exposureTime = own.exposureTime;
				if (exif.apertureValue == 0) exif.apertureValue = own.apertureValue;
				if (exif.colorSpace == 0) exif.colorSpace = own.colorSpace;
				if (exif.lensModel == null) exif.lensModel = own.lensModel;
			}
			// The label of the Exif data is the Exif IFD's summary, not this directory's.
			exif.label = e.summary;
			if (e.makerOffset != 0)
			{
				exif.makerNote = new Note();
				exif.makerNote.text = "MakerNote: " + e.makerCount + " bytes";
				// Only a make starting with "CANON" (in any case) gets its maker note decoded. If
				// decoding fails, the byte-count text set just above stays.
				if (make != null && make.toUpperCase().startsWith("CANON"))
				{
					try
					{
						exif.makerNote.text = new CanonMakerNote(in, order, tiffOffset, e.makerOffset, 0).description;
					}
					catch (IOException | RuntimeException ex)
					{
						// an unreadable maker note keeps the short text
					}
				}
			}
		}
		// A profile is derived from the Exif colour space only when none exists yet; any value
		// other than 1 maps to id 2.
		if (exif != null && exif.profile == null && exif.colorSpace != 0)
		{
			exif.profile = new Profile();
			exif.profile.colorSpaceId = exif.colorSpace == 1 ? 1 : 2;
			exif.profile.name = "Exif colour space " + (exif.colorSpace == 1 ? "sRGB" : "uncalibrated (Adobe RGB)");
		}
		// The stream ends at the next-IFD pointer even after the nested reads, which callers rely
		// on.
		in.seek(first + 12L * n);
	}

	private int makerOffset, makerCount;

	/**
	 * Creates the Exif record on first use, so tags from this directory can be stored before any
	 * Exif IFD is read.
	 */
	private Exif exif()
	{
		if (exif == null) exif = new Exif();
		return exif;
	}

	/** The CFA pattern as letters, e.g. "RGGB" for the values 0 1 1 2. */
	private static String cfaText(short type, int count, SeekableStream in, short order) throws IOException
	{
		String colours = "RGBCMYW";
		StringBuilder sb = new StringBuilder();
		int skip = count > 4 ? 4 : 0; // Exif CFAPattern starts with its 2x2 repeat size
		// At most 20 values are read, and values outside the letter table add no letter.
		for (int j = 0; j < count && j < 20; j++)
		{
			int c = TiffReadUtil.readValue(type, in, order);
			if (j >= skip && c >= 0 && c < colours.length()) sb.append(colours.charAt(c));
		}
		return sb.toString();
	}

	private static float[] matrix(short type, int count, SeekableStream in, short order) throws IOException
	{
		// At most 12 values are kept; a longer matrix is cut to its first 12.
		float[] m = new float[Math.min(count, 12)];
		for (int j = 0; j < m.length; j++) m[j] = (float) TiffReadUtil.readDouble(type, in, order);
		return m;
	}

	private void iccProfile(SeekableStream in, int count) throws IOException
	{
		// Reads at most 64 KiB of the profile and checks that text only for "Adobe RGB"; any other
		// profile is taken as sRGB.
		byte[] data = new byte[Math.min(count, 1 << 16)];
		in.readFully(data);
		String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (exif == null) exif = new Exif();
		exif.iccProfile = new Profile();
		exif.iccProfile.colorSpaceId = text.contains("Adobe RGB") ? 2 : 1;
		exif.iccProfile.name = "ICC profile " + (text.contains("Adobe RGB") ? "Adobe RGB" : "sRGB");
	}
}
