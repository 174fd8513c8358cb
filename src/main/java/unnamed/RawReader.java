package unnamed;

/**
 * The name JpegHeaderReader uses for LibRawInfo: metadata of a raw file through LibRaw.
 */
public class RawReader extends LibRawInfo {
}
