package nik777.pipeline;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
	<p>An I/O buffer class that uses file paging to provide an array-like
		interface to virtual memory. Data can be referenced globally using
		indices to data elements, which have a specified storage type (e.g.,
		Byte, Float, etc.). Only a limited number of pages is held in memory;
		modified pages are written to a page file in the cache directory and
		read back when they are needed again.</p>

	<p>Element indices are specified as <tt>long</tt> values. The owning
		thread uses a single buffer; other threads get thread-local buffers.</p>
*/
public class PagedArray {
	/** Page access mode for reading. */
	public static final byte CONST_MODE = 0;
	/** Page access mode for writing; pages retrieved in this mode are marked as modified and are written out by flush(). */
	public static final byte UPDATE_MODE = 1;

	protected long cacheSize;
	protected int pageSize, type, typeSize, pageWidth, timestamp, maxPage;
	protected Thread owner;
	protected Buffer current;
	protected ThreadLocal buffer;
	protected Vector pages;
	protected Vector bufflist;
	protected long last;
	protected long pageins, pageouts;
	protected long[] index;
	protected int[] age, users;
	protected Object[] cache;
	protected ScalableCache pagefile;
	protected File cacheDir;

	/**
		Creates a paged array.
		@param type the element type
		@param maxBytes the maximum number of bytes held in memory
		@param pageSize the number of elements per page; if less than 128,
			a size is calculated from the cache size
		@param cacheDir the directory for the page file
	*/
	public PagedArray(int type, int maxBytes, int pageSize, File cacheDir) {
		this.type = type;
		typeSize = Pipeline.sizes[type];
		// cacheSize is counted in elements, not bytes. With 4 MB and a typeSize of 4, it is
		// 1,048,576 elements. sqrt gives a page size of 1024, and 1025 slots are allocated.
		cacheSize = maxBytes / typeSize;
		if (pageSize < 128) {
			// The page size is clamped between 1024 and 262144 elements, whatever the cache size.
			pageSize = Math.max(1024, Math.min((int)Math.sqrt(cacheSize), 1<<18));
		}
		int pages = 1 + (int)(cacheSize / pageSize);
		cache = new Object[pages];
		index = new long[pages];
		age = new int[pages];
		users = new int[pages];
		reset(pageSize);
		open(cacheDir);
		// The page file is created on the first page-out.
		pagefile = null;
	}

	/**
		Resets the array, keeping the current page size.
	*/
	public void clear() {
		reset(pageSize);
	}

	/**
		Returns the type of this pipeline.
	*/
	public byte getType() {
		return (byte)type;
	}

	/**
		Resets the array. All data in the array is discarded.
		@param pageSize the desired number of elements per page in the cache.
			If the supplied page size is less than 128, a size is
			calculated based on the cache size.
	*/
	public synchronized void reset(int pageSize) {
		if (pageSize < 128) {
			pageSize = Math.max(1024, Math.min((int)Math.sqrt(cacheSize), 1<<18));
		}
		this.pageSize = pageSize;
		pageWidth = (int)Math.sqrt(pageSize);
		for (int i=0; i<index.length; i++) {
			index[i] = -1L;
			age[i] = 0;
			users[i] = 0;
		}
		if (current != null) {
			current.release();
		}
		if (bufflist != null) {
			for (int i=bufflist.size()-1; i>=0; i--) {
				((Buffer)bufflist.get(i)).release();
			}
			bufflist.clear();
		}
		if (pages != null) {
			pages.clear();
		}
		maxPage = 0;
		timestamp = 0;
		pageins = pageouts = 0;
		last = -1;
		if (pagefile != null) {
			pagefile.begin("ScalableCache.NEW");
		}
		// With no owner, the next thread that accesses the array becomes the owner.
		this.owner = null;
	}

	/**
		Sets the directory used for the page file. If the directory does not
		exist, the system temporary directory is used.
	*/
	public void open(File cacheDir) {
		if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
			cacheDir = new File(System.getProperty("java.io.tmpdir"));
		}
		this.cacheDir = cacheDir;
	}

	/**
		Closes the page file and releases the cached pages.
	*/
	public void close() {
		if (pagefile != null) {
			pagefile.close();
		}
		for (int i=0; i<cache.length; i++) {
			cache[i] = null;
		}
		maxPage = 0;
		timestamp = 0;
		pageins = pageouts = 0;
	}

	/**
		Writes all modified buffers and pages to the page file.
	*/
	public synchronized void flush() throws IOException {
		if (current != null && current.modified && current.last >= 0) {
			last = Math.max(last, current.index + current.last);
			pageOut(current.index, current.array);
			if (index[current.slot] == current.index) {
				age[current.slot] = timestamp;
			}
			current.modified = false;
		}
		if (bufflist != null) {
			Buffer buff = null;
			for (int i=bufflist.size()-1; i>=0; i--) {
				buff = (Buffer)bufflist.get(i);
				if (buff.modified && buff.last >= 0) {
					last = Math.max(last, buff.index + buff.last);
					pageOut(buff.index, buff.array);
					if (index[buff.slot] == buff.index) {
						age[buff.slot] = timestamp;
					}
					buff.modified = false;
				}
			}
		}
		if (pages != null) {
			for (int i=pages.size()-1; i>=0; i--) {
				PagedArray.Page page = (PagedArray.Page)pages.get(i);
				if (page.modified) {
					last = Math.max(last, page.key + pageSize - 1);
					pageOut(page.key, page.array);
					page.modified = false;
					pages.remove(i);
					int slot = findSlot(page.key);
					if (index[slot] == page.key) {
						age[slot] = timestamp;
					}
				}
			}
		}
		for (int i=0; i<index.length; i++) {
			pageOut(i);
		}
	}

	/**
		Removes all thread pointers.
	*/
	public synchronized void releaseThreads() {
		if (current != null && current.slot >= 0) {
			if (current.modified) {
				timestamp++;
				// The buffer's modified state is handed to the slot before the buffer is released,
				// so flush still writes it.
				age[current.slot] = -timestamp;
			}
			users[current.slot]--;
			last = Math.max(last, current.index + current.last);
			current.release();
		}
		owner = null;
	}

	public int pageSize() {
		return pageSize;
	}

	public int cacheSize() {
		return cache.length;
	}

	/**
		Updates the index of the last written element from the current
			buffers and modified pages.
	*/
	public synchronized void sync() {
		if (current != null && current.last >= 0) {
			last = Math.max(last, current.index + current.last);
		}
		if (bufflist != null) {
			Buffer buff = null;
			for (int i=bufflist.size()-1; i>=0; i--) {
				buff =(Buffer)bufflist.get(i);
				if (buff.last >= 0) {
					last = Math.max(last, buff.index + buff.last);
				}
			}
		}
		if (pages != null) {
			Page page = null;
			for (int i=pages.size()-1; i>=0; i--) {
				page = (Page)pages.get(i);
				if (page.modified) {
					last = Math.max(last, page.key + pageSize - 1);
				}
			}
		}
	}

	public long size() {
		long size = last;
		if (current != null && current.last >= 0) {
			size = Math.max(size, current.index + current.last);
		}
		if (bufflist != null) {
			Buffer buff = null;
			for (int i=bufflist.size()-1; i>=0; i--) {
				buff = (Buffer)bufflist.get(i);
				if (buff.last >= 0) {
					size = Math.max(size, buff.index + buff.last);
				}
			}
		}
		if (pages != null) {
			Page page = null;
			for (int i=pages.size()-1; i>=0; i--) {
				page = (Page)pages.get(i);
				if (page.modified) {
					size = Math.max(size, page.key + pageSize - 1);
				}
			}
		}
		// last is an index, so one is added. The page file length also counts data already written
		// to disk.
		return Math.max(size+1, pagefile != null ? pagefile.length() / typeSize : 0);
	}

	public long bytesInUse() {
		return size() * typeSize;
	}

	/** Returns the number of pages that have been read from disk */
	public long pageins() {
		return pageins;
	}

	/** Returns the number of pages that have been written to disk */
	public long pageouts() {
		return pageouts;
	}

	public long pageOf(long idx) {
		// With pageSize 1024, idx 3000 is on page 2.
		return (int)(idx / pageSize);
	}

	public int indexOf(long pageNo, long idx) {
		// This is the offset within the page, e.g. 3000 - 2 * 1024 = 952.
		return (int)(idx - pageNo * pageSize);
	}

	/**
		Returns the indexed page. In CONST_MODE, a page beyond the end of
		the array is returned with a null array.
		@param id the page number
		@return a Page object representing the indexed page
	*/
	public Page getPage(long id, Page page, int mode) throws IOException {
		timestamp++;
		if (page == null) {
			page = new Page(mode);
		}
		long key = id * pageSize;
		// Reading past the end gives an empty page, and no slot is loaded.
		if (mode == CONST_MODE && key >= size()) {
			page.array = null;
			page.key = -1;
			page.count = 0;
			return page;
		}
		int slot = pageIn(key);
		if (mode == UPDATE_MODE) {
			// Update mode marks the slot modified, registers the page for flush, and extends last
			// to the end of the page.
			age[slot] = -timestamp;
		}
		page.array = cache[slot];
		page.key = key;
		long delta = key + pageSize - size();
		// count is the number of page elements below size(). With pageSize 1024, key 2048 and size
		// 2500, delta is 572 and count is 452.
		page.count = delta <= 0 ? pageSize : (int)Math.max(0, pageSize - delta);
		if (mode == UPDATE_MODE) {
			// Lazy creation is checked again under the lock, so two threads cannot each create a
			// list.
			if (pages == null) {
				synchronized(this) {
					if (pages == null) {
						pages = new Vector(256);
					}
				}
			}
			if (!pages.contains(page)) {
				pages.add(page);
			}
			last = Math.max(last, key + pageSize - 1);
		}
		return page;
	}

	/**
		Copies up to count elements starting at the specified key into
			the supplied array and returns the number of elements copied.
	*/
	public int get(long key, Object array, int start, int count) throws IOException {
		int result = 0;
		long max = size();
		while (key < max && count > 0) {
			Buffer buff = pageTo(key);
			int ptr = (int)(key - buff.index);
			int remain = (int)(max - key);
			// Each copy stops at the page end and at size(), so the loop continues on the next
			// page.
			int chunk = Math.min(Math.min(count, pageSize - ptr), remain);
			System.arraycopy(buff.array, ptr, array, start, chunk);
			count -= chunk;
			result += chunk;
			start += chunk;
			key += chunk;
		}
		return result;
	}

	/**
		Put the array value into the specified key in the array and
			set the last array index. This method can be used for
			any array types.
	*/
	public void put(long key, Object array, int start, int count) throws IOException {
		while (count > 0) {
			Buffer buff = pageTo(key);
			if (array == null || buff == null) {
				System.out.println("null pointer: array="+array+"; buff="+buff);
			}
			int ptr = (int)(key - buff.index);
			// With pageSize 1024, key 1000 and count 100, 24 elements go to one page and 76 to the
			// next.
			int chunk = Math.min(count, pageSize - ptr);
			System.arraycopy(array, start, buff.array, ptr, chunk);
			if (chunk > 0) {
				buff.last = Math.max(buff.last, ptr + chunk - 1);
			}
			count -= chunk;
			start += chunk;
			key += chunk;
			buff.modified = true;
		}
	}

	/**
		Put the value into the specified key in the array and
			set the last array index.
	*/
	public void put(long key, Object val) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		buff.modified = true;
		if (ptr > buff.last) {
			buff.last = ptr;
		}
		// val must be a Number, or this throws ClassCastException.
		Number value = (Number) val;
		switch (type) {
			case Pipeline.BYTE : ((byte[]  )buff.array)[ptr] = value.byteValue();   break;
			case Pipeline.SHORT : ((short[] )buff.array)[ptr] = value.shortValue();  break;
			case Pipeline.INT : ((int[]   )buff.array)[ptr] = value.intValue();    break;
			case Pipeline.FLOAT : ((float[] )buff.array)[ptr] = value.floatValue();  break;
			case Pipeline.LONG : ((long[]  )buff.array)[ptr] = value.longValue();   break;
			case Pipeline.DOUBLE : ((double[])buff.array)[ptr] = value.doubleValue(); break;
			default : throw new RuntimeException("PagedArray.put: invalid type: "+type);
		}
	}

	/**
		Puts an integer value at the specified key of the array.
	*/
	public void putInt(long key, int val) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		buff.modified = true;
		if (ptr > buff.last) {
			buff.last = ptr;
		}
		switch (type) {
			// Stores the low bits, so values from 0 to 255 survive. getByte masks them back, e.g.
			// 200 is stored as -56 and read as 200.
			case Pipeline.BYTE : ((byte[]  )buff.array)[ptr] = (byte)(val & 0xFF); break;
			case Pipeline.SHORT : ((short[] )buff.array)[ptr] = (short)(val & 0xFFFF); break;
			case Pipeline.INT : ((int[]   )buff.array)[ptr] = val; break;
			case Pipeline.FLOAT : ((float[] )buff.array)[ptr] = val; break;
			case Pipeline.LONG : ((long[]  )buff.array)[ptr] = val; break;
			case Pipeline.DOUBLE : ((double[])buff.array)[ptr] = val; break;
			default : throw new RuntimeException("PagedArray.putInt: invalid type: "+type);
		}
	}

	/**
		Puts a long value at the specified key of the array.
	*/
	public void putLong(long key, long val) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		buff.modified = true;
		if (ptr > buff.last) {
			buff.last = ptr;
		}
		switch (type) {
			case Pipeline.BYTE : ((byte[]  )buff.array)[ptr] = (byte) (val & 0xFFL); break;
			case Pipeline.SHORT : ((short[] )buff.array)[ptr] = (short)(val & 0xFFFFL); break;
			case Pipeline.INT : ((int[]   )buff.array)[ptr] = (int)(val); break;
			case Pipeline.LONG : ((long[]  )buff.array)[ptr] = val; break;
			// FLOAT and DOUBLE are handled by putDouble, which in turn hands the integer types
			// back here.
			default : putDouble(key, val);
		}
	}

	/**
		Puts a float value at the specified key of the array.
	*/
	public void putFloat(long key, float val) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		buff.modified = true;
		if (ptr > buff.last) {
			buff.last = ptr;
		}
		switch (type) {
			case Pipeline.BYTE : ((byte[]  )buff.array)[ptr] = (byte) val; break;
			case Pipeline.SHORT : ((short[] )buff.array)[ptr] = (short)val; break;
			case Pipeline.INT : ((int[]   )buff.array)[ptr] = (int)  val; break;
			case Pipeline.FLOAT : ((float[] )buff.array)[ptr] = val; break;
			case Pipeline.LONG : ((long[]  )buff.array)[ptr] = (long) val; break;
			case Pipeline.DOUBLE : ((double[])buff.array)[ptr] = val; break;
			default : throw new RuntimeException("PagedArray.putFloat: invalid type: "+type);
		}
	}

	/**
		Puts a double value at the specified key of the array.
	*/
	public void putDouble(long key, double val) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		buff.modified = true;
		if (ptr > buff.last) {
			buff.last = ptr;
		}
		switch (type) {
			case Pipeline.FLOAT : ((float[] )buff.array)[ptr] = (float)val; break;
			case Pipeline.DOUBLE : ((double[])buff.array)[ptr] = val; break;
			default : putLong(key, (long)val);
		}
	}

	/**
		Puts an unsigned byte value into the specified key of the array.
	*/
	public void putByte(long key, int val) throws IOException {
		putInt(key, val);
	}

	/**
		Puts an unsigned short value into the specified key of the array.
	*/
	public void putShort(long key, int val) throws IOException {
		putInt(key, val);
	}

	/**
		Get valued at the specified key in the array as an int.
	*/
	public int getInt(long key) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		// A position beyond both the global last and the buffer's last has never been written, so
		// it reads as 0.
		if (key > last && ptr > buff.last) {
			return 0;
		}
		switch (type) {
			case Pipeline.BYTE : return ((byte[]  )buff.array)[ptr];
			case Pipeline.SHORT : return ((short[] )buff.array)[ptr];
			case Pipeline.INT : return ((int[]   )buff.array)[ptr];
			case Pipeline.FLOAT : return (int)((float[] )buff.array)[ptr];
			case Pipeline.LONG : return (int)((long[]  )buff.array)[ptr];
			case Pipeline.DOUBLE : return (int)((double[])buff.array)[ptr];
			default : throw new RuntimeException("PagedArray.getInt: invalid type: "+type);
		}
	}

	/**
		Get valued at the specified key in the array as a long.
	*/
	public long getLong(long key) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		if (key > last && ptr > buff.last) {
			return 0;
		}
		switch (type) {
			case Pipeline.BYTE : return ((byte[]  )buff.array)[ptr];
			case Pipeline.SHORT : return ((short[] )buff.array)[ptr];
			case Pipeline.INT : return ((int[]   )buff.array)[ptr];
			case Pipeline.LONG : return ((long[]  )buff.array)[ptr];
			// FLOAT and DOUBLE are read through getDouble, which hands the integer types back
			// here.
			default : return (long)getDouble(key);
		}
	}

	/**
		Get valued at the specified key in the array as a float.
	*/
	public float getFloat(long key) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		if (key > last && ptr > buff.last) {
			return 0f;
		}
		switch (type) {
			case Pipeline.BYTE : return ((byte[]  )buff.array)[ptr];
			case Pipeline.SHORT : return ((short[] )buff.array)[ptr];
			case Pipeline.INT : return ((int[]   )buff.array)[ptr];
			case Pipeline.FLOAT : return ((float[] )buff.array)[ptr];
			case Pipeline.LONG : return ((long[]  )buff.array)[ptr];
			case Pipeline.DOUBLE : return (float)((double[])buff.array)[ptr];
			default : throw new RuntimeException("PagesArray.getFloat: invalid type: "+type);
		}
	}

	/**
		Get valued at the specified key in the array as a double.
	*/
	public double getDouble(long key) throws IOException {
		Buffer buff = pageTo(key);
		int ptr = (int)(key - buff.index);
		if (key > last && ptr > buff.last) {
			return 0;
		}
		switch (type) {
			case Pipeline.FLOAT : return ((float[] )buff.array)[ptr];
			case Pipeline.DOUBLE : return ((double[])buff.array)[ptr];
			default : return getLong(key);
		}
	}

	/**
		Returns the unsigned byte value stored at the specified key in the array
	*/
	public int getByte(long key) throws IOException {
		return getInt(key) & 0xFF;
	}

	/**
		Returns the unsigned short value stored at the specified key in the array
	*/
	public int getShort(long key) throws IOException {
		return getInt(key) & 0xFFFF;
	}

	protected Buffer pageTo(long key) throws IOException {
		Thread me = Thread.currentThread();
		Buffer buff = null;
		if (owner == null) {
			synchronized(this) {
				if (owner == null) {
					System.out.println("PagedArray.pageTo: setting owner to me");
					owner = me;
					current = buff = new Buffer();
				}
			}
		}
		if (owner != null) {
			if (owner == me) {
				buff = current;
			} else {
				if (buffer == null) {
					buffer = new ThreadLocalBuffer();
					System.out.println("PagedArray.pageTo: creating new thread-local buffer");
				}
				buff = (Buffer)buffer.get();
			}
		}
		// A new or released Buffer has index and eop of -1, so its first access always loads a
		// page.
		if (key < buff.index || key >= buff.eop) {
			synchronized(this) {
				// On leaving a slot, its modified flag moves into age, its user count drops, and
				// last is updated before the new page is loaded.
				if (buff.slot >= 0) {
					if (buff.modified) {
						timestamp++;
						age[buff.slot] = -timestamp;
					}
					users[buff.slot]--;
					if (buff.index + buff.last > last) {
						last = buff.index + buff.last;
					}
				}
				buff.load(key);
				// A count left at zero or below is reset to 1, so one user is always recorded.
				if (users[buff.slot] <= 0) {
					users[buff.slot] = 1;
				} else {
					users[buff.slot]++;
				}
			}
		}
		return buff;
	}

	protected synchronized int pageIn(long key) throws IOException {
		int i;
		boolean read = false;
		// Aligns the key to its page start, e.g. 3000 becomes 2048 with pageSize 1024.
		long pageKey = key - (key % pageSize);
		int slot = findSlot(pageKey);
		if (index[slot] == pageKey && cache[slot] != null) {
			// Refreshes the access time but keeps the sign, so a modified slot stays modified.
			age[slot] = age[slot] < 0 ? -timestamp : timestamp;
			return slot;
		}
		if (users[slot] > 0) {
			System.out.println("PagedArray.readIn: page is in use: "+slot+"; users="+users[slot]);
		}
		if (index[slot] < 0) {
			maxPage++;
		}
		// Whatever the slot held before is written out first if it was modified, so reusing the
		// slot loses no data.
		pageOut(slot);
		//
		// Any modified data in the slot is paged out first. The existing
		// array is then reused and cleared only when the page lies beyond
		// the end of the page file.
		//
		index[slot] = pageKey;
		Object obj = cache[slot];
		long filepos = pageKey * typeSize;
		switch (type) {
			case Pipeline.BYTE : if (obj == null || ((byte[])obj).length < pageSize) {
				obj = new byte[pageSize];
				cache[slot] = obj;
			} else {
				// A reused array is zeroed only when the page file holds nothing for this page.
				// Otherwise the read below overwrites it.
				if (pagefile == null || filepos >= pagefile.length()) {
					byte[] barray = (byte[])obj;
					for (i=0; i<barray.length; i++) {
						barray[i] = 0;
					}
				}
			}
			break;
			case Pipeline.SHORT : if (obj == null || ((short[])obj).length < pageSize) {
				obj = new short[pageSize];
				cache[slot] = obj;
			} else {
				if (pagefile == null || filepos >= pagefile.length()) {
					short[] sarray = (short[])obj;
					for (i=0; i<sarray.length; i++) {
						sarray[i] = 0;
					}
				}
			}
			break;
			case Pipeline.INT : if (obj == null || ((int[])obj).length < pageSize) {
				obj = new int[pageSize];
				cache[slot] = obj;
			} else {
				if (pagefile == null || filepos >= pagefile.length()) {
					int[] iarray = (int[])obj;
					for (i=0; i<iarray.length; i++) {
						iarray[i] = 0;
					}
				}
			}
			break;
			case Pipeline.FLOAT : if (obj == null || ((float[])obj).length < pageSize) {
				obj = new float[pageSize];
				cache[slot] = obj;
			} else {
				if (pagefile == null || filepos >= pagefile.length()) {
					float[] farray = (float[])obj;
					for (i=0; i<farray.length; i++) {
						farray[i] = 0;
					}
				}
			}
			break;
			case Pipeline.LONG : if (obj == null || ((long[])obj).length < pageSize) {
				obj = new long[pageSize];
				cache[slot] = obj;
			} else {
				if (pagefile == null || filepos >= pagefile.length()) {
					long[] larray = (long[])obj;
					for (i=0; i<larray.length; i++) {
						larray[i] = 0;
					}
				}
			}
			break;
			case Pipeline.DOUBLE : if (obj == null || ((double[])obj).length < pageSize) {
				obj = new double[pageSize];
				cache[slot] = obj;
			} else {
				if (pagefile == null || filepos >= pagefile.length()) {
					double[] darray = (double[])obj;
					for (i=0; i<darray.length; i++) {
						darray[i] = 0;
					}
				}
			}
			break;
		}
		//
		// Read back any part of the page that was written to the page file earlier.
		//
		if (pagefile != null && (filepos < pagefile.length())) {
			pagefile.setPos(filepos);
			int count, chunk = 0;
			// Reads until the page is full or the file has no more data.
			for (count=0; count < pageSize; count += chunk) {
				chunk = pagefile.read(obj, count, pageSize - count);
				if (chunk <= 0) {
					break;
				}
			}
			// Extends last to cover the elements actually read back, e.g. 452 read at page key
			// 2048 gives last 2499.
			last = Math.max(last, pageKey + count - 1);
			pageins++;
		}
		return slot;
	}

	/**
	 * A negative age marks a modified slot, and its magnitude is the access timestamp. The slot is
	 * written only when it is modified, and it is marked clean afterwards.
	 */
	protected synchronized int pageOut(int slot) throws IOException {
		int age = this.age[slot];
		this.age[slot] = timestamp;
		if (cache[slot] != null && age < 0) {
			pageOut(index[slot], cache[slot]);
		}
		return slot;
	}

	protected synchronized void pageOut(long ptr, Object array) throws IOException {
		if (pagefile == null) {
			pagefile = new ScalableCache(pageSize * typeSize);
			pagefile.open(cacheDir);
			pagefile.begin("ScalableCache.NEW");
		}
		// Writes only up to last. With pageSize 1024, last 2500 and ptr 2048, 453 elements are
		// written.
		int chunk = Math.min(pageSize, (int)(1 + last - ptr));
		pagefile.setPos(ptr * typeSize);
		pagefile.write(array, 0, chunk);
		pageouts++;
	}

	//
	// Instead of a global least-recently-used scheme, nearby slots (and the
	// slots half the table away) are searched first for the page or an empty
	// slot. If none is found, any slot that is not in use, preferring one that
	// has not been modified, is taken.
	//
	protected int findSlot(long key) throws IOException {
		// The home slot is the page number modulo the table length, and farslot is half the table
		// away. With 10 slots, page 13 maps to slot 3 and farslot 8.
		long pageKey = key - (key % pageSize);
		int max = index.length;
		int halfmax = max/2;
		int slot = (int)((pageKey / pageSize) % max);
		int farslot = slot + (slot >= halfmax ? -halfmax : halfmax);
		// The first pass checks as many slot pairs as there are other-thread buffers plus one, or
		// 3 when there are none, looking for the page itself or an empty slot.
		int lookahead = bufflist != null ? bufflist.size() + 1 : 3;
		int i;
		for (i=0; i<lookahead; i++) {
			long tmp = index[slot];
			if (tmp == pageKey || tmp == -1) {
				return slot;
			}
			tmp = index[farslot];
			if (tmp == pageKey || tmp == -1) {
				return farslot;
			}
			if (--slot < 0) {
				slot += max;
			}
			if (--farslot < 0) {
				farslot += max;
			}
		}
		slot = (int)((pageKey / pageSize) % max);
		farslot = slot + (slot >= halfmax ? -halfmax : halfmax);
		for (i=0; i<max; i++) {
			if (i == lookahead) {
				System.out.println("PagedArray.findSlot: no inactive slot found within lookahead: key="+key+"; lookahead="+lookahead);
			}
			if (users[slot] <= 0) {
				// When the home slot is free but modified, a free unmodified farslot is taken
				// instead, which avoids a write.
				return age[slot] < 0 && users[farslot] <= 0 && age[farslot] >= 0 ? farslot : slot;
			}
			if (users[farslot] <= 0 && age[farslot] >= 0) {
				return farslot;
			}
			if (--slot < 0) {
				slot += max;
			}
			if (--farslot < 0) {
				farslot += max;
			}
		}
		throw new IOException("PagedArray.findSlot: no available slot. max="+max+"; key="+key+"; pageKey="+pageKey);
	}

	/**
		A data structure for page accessing. Allows pages to be retrieved
		globally from a paged array.
	*/
	public static class Page {
		public Object array;
		public int count;
		protected long key;
		protected boolean modified;

		public Page(int mode) {
			modified = mode == UPDATE_MODE;
		}

		public long key() {
			return key;
		}
	}

	/**
		A per-thread view of the page currently being accessed.
	*/
	protected class Buffer {
		protected Object array;
		protected long index, eop;
		protected int slot, last;
		protected boolean modified;

		protected Buffer() {
			array = null;
			index = eop = -1;
			slot = last = -1;
		}

		/**
		 * The buffer inherits the slot's modified state from the age sign. Its last is the offset
		 * of the final known element in this page, e.g. 452 for last 2500 and index 2048, or -1
		 * for an empty array.
		 */
		protected int load(long key) throws IOException {
			index = key - (key % pageSize);
			eop = index + pageSize;
			slot = pageIn(index);
			array = cache[slot];
			modified = age[slot] < 0;
			last = (int)Math.min(PagedArray.this.last - index, pageSize);
			return (int)(key - index);
		}

		protected void release() {
			eop = -1;
			index = -1;
			last = -1;
			slot = -1;
			array = null;
			modified = false;
		}
	}

	//
	// Buffers for threads other than the owner; a buffer without a page is
	// registered in bufflist.
	//
	protected class ThreadLocalBuffer extends ThreadLocal {
		public synchronized Object initialValue() {
			return new Buffer();
		}

		/**
		 * A buffer that has no page yet is added to bufflist, so flush, sync and size include it.
		 */
		public Object get() {
			Buffer result = (Buffer) super.get();
			if (result.array == null) {
				synchronized(PagedArray.this) {
					if (bufflist == null) {
						bufflist = new Vector(16);
					}
					bufflist.add(result);
				}
			}
			return result;
		}
	}
}
