package unnamed;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reads single bytes at any offset of a file, for the format checks in FileTypes. Closing it
 * leaves the wrapped stream open; its owner closes it.
 */
public class FileByteSource implements AutoCloseable
{
	private final FileImageInputStream stream;

	public FileByteSource(FileImageInputStream stream)
	{
		this.stream = stream;
	}

	public void seek(long position) throws IOException
	{
		stream.seek(position);
	}

	/** Throws EOFException past the end of the file. */
	public byte readByte() throws IOException
	{
		int b = stream.read();
		if (b < 0) throw new EOFException();
		return (byte) b;
	}

	@Override
	public void close()
	{
	}
}
