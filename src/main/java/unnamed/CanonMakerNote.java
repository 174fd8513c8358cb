/*
 * Walks one Canon MakerNote directory in a TIFF-structured stream and turns each entry into a
 * readable line appended to description. Along the way it fills the colorData, sensorInfo and
 * colorSpace fields for callers. The constructor does all the work: it seeks to the directory and
 * reads the entry count. For each entry it reads the tag, type and count, finds the value (in
 * place or at an offset from tiffOffset) and decodes it according to the tag. It then seeks back
 * to the start of the next entry. The stream position is shared by every case, so each case reads
 * from wherever the preceding seek left it.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * Canon MakerNote extracts and describes the Canon MakerNote info.
 */
public class CanonMakerNote
{

	/* data */
	public double[] colorData;
	/**
	 * Filled only by the SensorInfo tag (0x00e0) in group 0, and stays null when that tag is
	 * absent.
	 */
	public int[] sensorInfo;
	/**
	 * Defaults to 1 and is replaced only when a group-0 ColorSpace tag (0x00b4) is read.
	 */
	public int colorSpace = 1;

	/* constants */
	private final int shortMask = 0xFFFF;
	/**
	 * Bytes per value, indexed by the TIFF field type code; type codes of 14 or more fall back to
	 * entry 0, which is one byte.
	 */
	private final int typeSizes[] = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8 };

	/**
	 * Starts with a header line, then gets one line per entry, each prefixed with the platform
	 * line separator.
	 */
	public String description;

	public CanonMakerNote(SeekableStream input, short orderType, int tiffOffset, long ifdOffset, int groupNum)
			throws IOException
	{

		/* act on the main directory */
		input.seek(tiffOffset + ifdOffset);
		// The count is read as a short; the loop below checks before decrementing, so a count of 3
		// runs three passes and a zero or negative count runs none.
		int numEntries = TiffReadUtil.readValue(input, orderType);
		description = "Canon MakerNote contains " + numEntries + " tags";

		// Canon MakerNote has no next field (not even the 0 for indicating last)
		int count;
		while (numEntries-- > 0)
		{

			/* get the tagID */
			int tagID = TiffReadUtil.readValue(input, orderType) & shortMask;

			/* get data type and size */
			short tagType = TiffReadUtil.readValue(input, orderType);
			int tagNumValues = TiffReadUtil.readInt(input, orderType);
			// The value field is the 4 bytes after the count, so this is the start of the next
			// entry. It is restored at the end of each pass, so every entry starts aligned however
			// far a case has read.
			int currentFilePosition = (int) (input.getStreamPosition() + 4);

			/* get number of bytes to read */
			int nBytes = 0;
			if (tagType < 14)
			{
				nBytes = typeSizes[(int) tagType];
			}
			else
			{
				nBytes = typeSizes[0];
			}
			// When count times size is at most 4, the value sits in the 4-byte field and is read
			// in place; otherwise that field holds an offset from tiffOffset. Example: type 3 (2
			// bytes) with 2 values is 4 bytes, read inline; with 3 values it is 6 bytes, so the
			// stream jumps to tiffOffset plus the stored offset.
			if (tagNumValues * nBytes > 4)
			{ // data position is specified
				input.seek(tiffOffset + TiffReadUtil.readInt(input, orderType));
			}

			/* act on this entry */

			String tName = "";
			String tValue = "";

			String tdesc = "";

			// The group number is shifted into the upper 16 bits, so only groupNum 0 can match the
			// listed cases. Any other group sends every tag to default, where it is labelled with
			// the combined value, e.g. "tag 10001" for tag 1 in group 1.
			switch (tagID | (groupNum << 16))
			{

				// Values are read one at a time without the entry type, and each is added with a
				// leading space, so three values give " 1 2 3".
				case 0x0001:
					tName = "CanonCameraSettings";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0002:
					tName = "CanonFocalLength";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0004:
					tName = "CanonShotInfo";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0005:
					tName = "CanonPanorama";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0006:
					tName = "CanonImageType";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0007:
					tName = "CanonFirmwareVersion";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0008:
					tName = "FileNumber";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0009:
					tName = "OwnerName";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x000a:
					tName = "UnknownD30";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x000c:
					tName = "SerialNumber";
					// Reads a single value even when the entry's count is larger.
					tValue = Integer.toString(TiffReadUtil.readValue(tagType, input, orderType));
					break;

				case 0x000d:
					tName = "CanonCameraInfo";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x000f:
					tName = "CustomFunctions";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0010:
					tName = "CanonModelID";
					// Reads one 4-byte int and shows it in lowercase hex with a 0x prefix.
					tValue = "0x" + Integer.toHexString(TiffReadUtil.readInt(input, orderType));
					break;

				case 0x0012:
					tName = "CanonAFInfo";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						// Unlike the settings tags above, each value here is read with the entry's
						// type passed in.
						tValue += " " + TiffReadUtil.readValue(tagType, input, orderType);
					}
					break;

				case 0x0013:
					tName = "ThumbnailImageValidArea";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0015:
					tName = "SerialNumberFormat";
					// Same 4-byte read as CanonModelID, but shown without the 0x prefix.
					tValue = Integer.toHexString(TiffReadUtil.readInt(input, orderType));
					break;

				case 0x0026:
					tName = "CanonAFInfo2";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0083:
					tName = "OriginalDecisionDataOffset";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0093:
					tName = "CanonFileInfo";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0095:
					tName = "LensModel";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0096:
					tName = "SerialInfo: ";
					tValue = "InternalSerialNumber " + TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0097:
					tName = "DustRemovalData";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x0098:
					tName = "CropInfo";
					tValue = "";
					// Always reads four values, whatever the entry's count says.
					for (count = 0; count < 4; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x0099:
					tName = "CustomFunctions2";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;
				case 0x009a:
					tName = "AspectInfo";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(tagType, input, orderType);
					}
					break;

				case 0x00a0:
					tName = "ProcessingInfo";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x00aa:
					tName = "MeasuredColor";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x00b4:
					tName = "ColorSpace";
					// The raw number goes into the public field before 1 and 2 are mapped to
					// names; any other number is shown as is.
					colorSpace = TiffReadUtil.readValue(input, orderType);
					if (colorSpace == 1) tValue = "sRGB";
					else if (colorSpace == 2) tValue = "Adobe RGB";
					else tValue = Integer.toString(colorSpace);
					break;

				case 0x00d0:
					tName = "VRDOffset";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x00e0:
					tName = "SensorInfo";
					// The initial capacity is the count clamped to 0..64, so a large count does
					// not allocate everything up front. The array doubles when full and is trimmed
					// afterwards. Example: a count of 100 starts at 64, grows to 128 at index 64,
					// and is cut back to 100.
					int[] sInfo = new int[Math.max(0, Math.min(tagNumValues, 64))];
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						if (count == sInfo.length) sInfo = Arrays.copyOf(sInfo, Math.max(1, count * 2));
						sInfo[count] = TiffReadUtil.readValue(input, orderType);
						tValue += " " + sInfo[count];
					}
					// A copy is made only when the buffer is longer than the number of values
					// read; a zero or negative count leaves an empty array.
					sensorInfo = (sInfo.length == count) ? sInfo : Arrays.copyOf(sInfo, count);
					break;

				case 0x4001:
					tName = "ColorData";
					// A fresh four-element array is made for each ColorData tag, so slots the loop
					// never reaches stay 0.0.
					colorData = new double[4];
					tValue = "";

					// offset of the white balance values depends on the ColorData size
					int wb_ofs = (tagNumValues == 582) ? 50
							: (tagNumValues == 653) ? 68
									: (tagNumValues == 5120) ? 142 : 126;
					// The chosen offset is halved to get the index of the first of four
					// consecutive values to keep. Example: 582 values give 50, so values 25 to 28
					// go to colorData[0..3]; an unlisted count uses 126, so values 63 to 66.
					int wbStart = wb_ofs / 2;
					for (count = 0; count < tagNumValues; count += 1)
					{
						int cValue = TiffReadUtil.readValue(input, orderType);
						tValue += " " + cValue;
						// Every value still goes into the text; only the four-value window is
						// copied into colorData.
						if (count >= wbStart && count < wbStart + 4) colorData[count - wbStart] = cValue;
					}
					break;

				case 0x4002:
					// Nothing is read for this tag; only the label and a placeholder are recorded.
					tName = "tag " + Integer.toHexString(tagID | (groupNum << 16));
					tValue = "not shown";
					break;

				case 0x4003:
					tName = "ColorInfo";
					tValue = "";
					for (count = 0; count < tagNumValues; count += 1)
					{
						tValue += " " + TiffReadUtil.readValue(input, orderType);
					}
					break;

				case 0x4005:
					tName = "tag " + Integer.toHexString(tagID | (groupNum << 16));
					tValue = "not shown";
					break;

				case 0x4010:
					tName = "CustomPictureStyleFileName";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4015:
					tName = "VignettingCorr";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4016:
					tName = "VignettingCorr2";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4018:
					tName = "LightingOpt";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4019:
					tName = "LensInfo";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4020:
					tName = "AmbienceInfo";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				case 0x4024:
					tName = "FilterInfo";
					tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					break;

				default:
					tName = "tag " + Integer.toHexString(tagID | (groupNum << 16));
					// Counts above 1024 are not read, which keeps the description bounded.
					if (tagNumValues > 1024)
					{
						tValue = "not shown";
					}
					else
					{
						tValue = TiffReadUtil.readValues(tagType, tagNumValues, input, orderType);
					}
			}

			// tdesc is never set, so each line begins with "MakerNote - ".
			description += System.getProperty("line.separator") + tdesc + "MakerNote - " + tName + ": " + tValue;
			// Jump to the next entry whether or not the case moved the stream, for example after
			// reading an out-of-line value.
			input.seek(currentFilePosition);
		}
	}
}
