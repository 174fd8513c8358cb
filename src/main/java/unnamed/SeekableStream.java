package unnamed;

import java.io.IOException;

/**
 * A byte stream that can be positioned at any offset, read by the TIFF and Exif parsers.
 */
public interface SeekableStream extends AutoCloseable
{
	void seek(long position) throws IOException;

	long getStreamPosition() throws IOException;

	/** Returns the next byte as 0 to 255, or -1 at the end of the stream. */
	int read() throws IOException;

	void readFully(byte[] buffer) throws IOException;

	@Override
	void close() throws IOException;
}
