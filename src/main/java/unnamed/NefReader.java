package unnamed;

/**
 * The name JpegHeaderReader uses for RawDecoderInfo: metadata of a Nikon NEF file.
 */
public class NefReader extends RawDecoderInfo {
}
