package nik777.pipeline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
	<p>The page file of a PagedArray: a file in a cache directory that holds
		arrays of bytes, shorts, ints, floats, longs or doubles, written and
		read at a byte position. Counts are in elements.</p>
*/
public class ScalableCache {
	protected File dir, file;
	protected RandomAccessFile data;
	protected long pos;

	/**
		Creates a page file.
		@param pageBytes the number of bytes in a page; pages are written
			at byte positions, so the file needs no more of it
	*/
	public ScalableCache(int pageBytes) {
	}

	/**
		Sets the directory in which begin() makes the file.
	*/
	public void open(File dir) {
		this.dir = dir;
	}

	/**
		Starts the file anew. "ScalableCache.NEW" is the only mode: the old
			file is closed and deleted, and a new, empty file is made.
	*/
	public void begin(String mode) {
		close();
		try {
			file = File.createTempFile("ScalableCache", ".page", dir);
			file.deleteOnExit();
			data = new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new RuntimeException("ScalableCache.begin: "+e);
		}
	}

	/**
		Sets the byte position of the next read or write.
	*/
	public void setPos(long bytePos) {
		pos = bytePos;
	}

	/**
		Writes count elements of the array from start at the current position.
	*/
	public void write(Object array, int start, int count) throws IOException {
		if (count <= 0) {
			return;
		}
		ByteBuffer bytes = ByteBuffer.allocate(count * Pipeline.sizes[Pipeline.getType(array)]);
		transfer(array, start, count, bytes, true);
		data.seek(pos);
		data.write(bytes.array());
		pos += bytes.capacity();
	}

	/**
		Reads up to count elements into the array from start at the current
			position and returns the number read; 0 at the end of the file.
	*/
	public int read(Object array, int start, int count) throws IOException {
		int size = Pipeline.sizes[Pipeline.getType(array)];
		count = (int)Math.max(0, Math.min(count, (length() - pos) / size));
		byte[] bytes = new byte[count * size];
		data.seek(pos);
		data.readFully(bytes);
		transfer(array, start, count, ByteBuffer.wrap(bytes), false);
		pos += bytes.length;
		return count;
	}

	/**
		Returns the length of the file in bytes.
	*/
	public long length() {
		try {
			return data != null ? data.length() : 0;
		} catch (IOException e) {
			throw new RuntimeException("ScalableCache.length: "+e);
		}
	}

	/**
		Closes and deletes the file.
	*/
	public void close() {
		try {
			if (data != null) {
				data.close();
				file.delete();
			}
		} catch (IOException e) {
			throw new RuntimeException("ScalableCache.close: "+e);
		}
		data = null;
	}

	//
	// Copies count elements between the typed array and the byte buffer.
	//
	protected static void transfer(Object array, int start, int count, ByteBuffer bytes, boolean out) {
		switch (Pipeline.getType(array)) {
			case Pipeline.BYTE :
				if (out) bytes.put((byte[])array, start, count); else bytes.get((byte[])array, start, count); break;
			case Pipeline.SHORT :
				if (out) bytes.asShortBuffer().put((short[])array, start, count); else bytes.asShortBuffer().get((short[])array, start, count); break;
			case Pipeline.INT :
				if (out) bytes.asIntBuffer().put((int[])array, start, count); else bytes.asIntBuffer().get((int[])array, start, count); break;
			case Pipeline.FLOAT :
				if (out) bytes.asFloatBuffer().put((float[])array, start, count); else bytes.asFloatBuffer().get((float[])array, start, count); break;
			case Pipeline.LONG :
				if (out) bytes.asLongBuffer().put((long[])array, start, count); else bytes.asLongBuffer().get((long[])array, start, count); break;
			case Pipeline.DOUBLE :
				if (out) bytes.asDoubleBuffer().put((double[])array, start, count); else bytes.asDoubleBuffer().get((double[])array, start, count); break;
			default : throw new RuntimeException("ScalableCache: invalid array type: "+array);
		}
	}
}
