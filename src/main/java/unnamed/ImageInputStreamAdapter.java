package unnamed;

import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

/**
 * SeekableStream over an image input stream. Closing it leaves the wrapped stream open; its owner
 * closes it.
 */
public class ImageInputStreamAdapter implements SeekableStream
{
	private final FileImageInputStream stream;

	public ImageInputStreamAdapter(FileImageInputStream stream)
	{
		this.stream = stream;
	}

	@Override
	public void seek(long position) throws IOException
	{
		stream.seek(position);
	}

	@Override
	public long getStreamPosition() throws IOException
	{
		return stream.getStreamPosition();
	}

	@Override
	public int read() throws IOException
	{
		return stream.read();
	}

	@Override
	public void readFully(byte[] buffer) throws IOException
	{
		stream.readFully(buffer);
	}

	@Override
	public void close()
	{
	}
}
