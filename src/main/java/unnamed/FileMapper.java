package unnamed;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A temporary file of frames, memory-mapped frame by frame. Frame f holds frameSamples samples of
 * the given DataBuffer type (bytes, 16-bit, 32-bit int or float; double data is kept as float), a
 * frame's bands one plane after the other. Reads convert the samples to float (unsigned for bytes
 * and TYPE_USHORT); writes of float data round and clamp to the stored type. Writes and reads that
 * run past the end of a frame are cut off there.
 *
 * With reuse set and mapped frames given ({slot, mapping} per frame, mapping as returned by
 * getMapping()), frame f is slot f[0] of mapping f[1] and no file is made.
 */
public class FileMapper {

	/** false when the file could not be made or mapped. */
	public boolean mapped;

	private final int dataType;
	private final int frameSamples;
	private MappedByteBuffer[] frames;
	private File file;
	private RandomAccessFile access;

	public FileMapper(String name, int nrFrames, int frameSamples, int dataType, int chunkSize, boolean reuse, Object[][] mappedFrames) {
		this.dataType = dataType;
		this.frameSamples = frameSamples;
		this.frames = new MappedByteBuffer[nrFrames];
		if (reuse && mappedFrames != null) {
			for (int f = 0; f < nrFrames; f++) {
				this.frames[f] = ((MappedByteBuffer[]) mappedFrames[f][1])[(Integer) mappedFrames[f][0]];
			}
			this.mapped = true;
			return;
		}
		long frameBytes = (long) frameSamples * sampleBytes(dataType);
		if (frameBytes > Integer.MAX_VALUE) {
			this.mapped = false;
			return;
		}
		try {
			this.file = File.createTempFile(name + "-", ".map");
			this.file.deleteOnExit();
			this.access = new RandomAccessFile(this.file, "rw");
			FileChannel channel = this.access.getChannel();
			for (int f = 0; f < nrFrames; f++) {
				this.frames[f] = channel.map(FileChannel.MapMode.READ_WRITE, f * frameBytes, frameBytes);
			}
			this.mapped = true;
		} catch (IOException | SecurityException e) {
			this.mapped = false;
			release();
		}
	}

	private static int sampleBytes(int dataType) {
		if (dataType == DataBuffer.TYPE_BYTE) return 1;
		if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) return 2;
		return 4;
	}

	/** The per-frame mappings, to hand to another FileMapper as its mapped frames. */
	public MappedByteBuffer[] getMapping() {
		return this.frames;
	}

	/** A view of frame f from sample offset on, in native order. */
	private ByteBuffer at(int offset, int frame) {
		ByteBuffer b = this.frames[frame].duplicate().order(ByteOrder.nativeOrder());
		b.position(offset * sampleBytes(this.dataType));
		return b.slice().order(ByteOrder.nativeOrder());
	}

	private int count(int offset, int n) {
		return Math.max(0, Math.min(n, this.frameSamples - offset));
	}

	public void writeBytes(int offset, byte[] src, int frame) {
		at(offset, frame).put(src, 0, count(offset, src.length));
	}

	public void writeShorts(int offset, short[] src, int frame) {
		at(offset, frame).asShortBuffer().put(src, 0, count(offset, src.length));
	}

	public void writeInts(int offset, int[] src, int frame) {
		at(offset, frame).asIntBuffer().put(src, 0, count(offset, src.length));
	}

	public void writeFloats(int offset, float[] src, int frame) {
		at(offset, frame).asFloatBuffer().put(src, 0, count(offset, src.length));
	}

	public void writeFloatsAsBytes(int offset, float[] src, int frame) {
		ByteBuffer b = at(offset, frame);
		int n = count(offset, src.length);
		for (int i = 0; i < n; i++) {
			b.put(i, (byte) Math.max(0, Math.min(255, Math.round(src[i]))));
		}
	}

	public void writeFloatsAsShorts(int offset, float[] src, int frame) {
		java.nio.ShortBuffer b = at(offset, frame).asShortBuffer();
		int n = count(offset, src.length);
		int min = this.dataType == DataBuffer.TYPE_SHORT ? Short.MIN_VALUE : 0;
		int max = this.dataType == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : 65535;
		for (int i = 0; i < n; i++) {
			b.put(i, (short) Math.max(min, Math.min(max, Math.round(src[i]))));
		}
	}

	public void writeFloatsAsInts(int offset, float[] src, int frame) {
		java.nio.IntBuffer b = at(offset, frame).asIntBuffer();
		int n = count(offset, src.length);
		for (int i = 0; i < n; i++) {
			b.put(i, Math.round(src[i]));
		}
	}

	public void readFloats(int offset, int length, int frame, float[] dst) {
		at(offset, frame).asFloatBuffer().get(dst, 0, count(offset, Math.min(length, dst.length)));
	}

	public void readBytesAsFloats(int offset, int length, int frame, float[] dst) {
		ByteBuffer b = at(offset, frame);
		int n = count(offset, Math.min(length, dst.length));
		for (int i = 0; i < n; i++) {
			dst[i] = b.get(i) & 0xFF;
		}
	}

	public void readShortsAsFloats(int offset, int length, int frame, float[] dst) {
		java.nio.ShortBuffer b = at(offset, frame).asShortBuffer();
		int n = count(offset, Math.min(length, dst.length));
		boolean signed = this.dataType == DataBuffer.TYPE_SHORT;
		for (int i = 0; i < n; i++) {
			dst[i] = signed ? b.get(i) : b.get(i) & 0xFFFF;
		}
	}

	public void readIntsAsFloats(int offset, int length, int frame, float[] dst) {
		java.nio.IntBuffer b = at(offset, frame).asIntBuffer();
		int n = count(offset, Math.min(length, dst.length));
		for (int i = 0; i < n; i++) {
			dst[i] = b.get(i);
		}
	}

	/** Reads length samples of frame f from offset on as float, whatever the stored type. */
	public void readSlice(int offset, int length, int frame, float[] dst) {
		if (this.dataType == DataBuffer.TYPE_BYTE) {
			readBytesAsFloats(offset, length, frame, dst);
		} else if (this.dataType == DataBuffer.TYPE_USHORT || this.dataType == DataBuffer.TYPE_SHORT) {
			readShortsAsFloats(offset, length, frame, dst);
		} else if (this.dataType == DataBuffer.TYPE_INT) {
			readIntsAsFloats(offset, length, frame, dst);
		} else {
			readFloats(offset, length, frame, dst);
		}
	}

	/** Writes the float samples into frame f from offset on, converted to the stored type. */
	public void writeSlice(int offset, float[] src, int frame) {
		if (this.dataType == DataBuffer.TYPE_BYTE) {
			writeFloatsAsBytes(offset, src, frame);
		} else if (this.dataType == DataBuffer.TYPE_USHORT || this.dataType == DataBuffer.TYPE_SHORT) {
			writeFloatsAsShorts(offset, src, frame);
		} else if (this.dataType == DataBuffer.TYPE_INT) {
			writeFloatsAsInts(offset, src, frame);
		} else {
			writeFloats(offset, src, frame);
		}
	}

	/** Drops the mappings and closes and deletes the file (a shared mapping is only dropped). */
	public void release() {
		this.frames = null;
		this.mapped = false;
		if (this.access != null) {
			try {
				this.access.close();
			} catch (IOException e) {
				// the file is deleted below or at exit
			}
			this.access = null;
		}
		if (this.file != null) {
			this.file.delete();
			this.file = null;
		}
	}

	public void close() {
		release();
	}
}
