package unnamed;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reads single bytes at any offset of a file, for the format checks in FileTypes. Closing it
 * leaves the wrapped stream open; its owner closes it.
 */
public class FileByteSource extends ImageInputStreamAdapter
{
	public FileByteSource(FileImageInputStream stream)
	{
		super(stream);
	}

	/** Throws EOFException past the end of the file. */
	public byte readByte() throws IOException
	{
		int b = read();
		if (b < 0) throw new EOFException();
		return (byte) b;
	}
}
