/*
 * Checks PagedArray from the outside: typed puts and gets, bulk copies across pages, paging to a
 * cache directory and back, direct page access in read and update modes, and reads from a second
 * thread. Each test builds its own arrays, and only the paging test gives a cache directory, which
 * the TemporaryFolder rule makes and removes for each test.
 */
package nik777.pipeline;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PagedArrayTest
{
	@Rule
	public TemporaryFolder cacheDir = new TemporaryFolder();

	@Test
	public void eachPutAndGetConvertsToTheArraysType() throws Exception {
		// Runs every type flag from BYTE to DOUBLE; the values 7 to 15, written as 7 + 2i through
		// each put form, fit all of them, so each get must return them exactly.
		for (byte type = Pipeline.BYTE; type <= Pipeline.DOUBLE; type++) {
			PagedArray array = new PagedArray(type, 4096, 128, null);
			array.putInt(0, 7);
			array.putLong(1, 9L);
			array.putFloat(2, 11f);
			array.putDouble(3, 13.0);
			array.put(4, Integer.valueOf(15));
			for (int i=0; i<5; i++) {
				int value = 7 + 2*i;
				assertEquals("type "+type, value, array.getInt(i));
				assertEquals("type "+type, value, array.getLong(i));
				assertEquals("type "+type, value, array.getFloat(i), 0);
				assertEquals("type "+type, value, array.getDouble(i), 0);
			}
			assertEquals(5, array.size());
		}
		PagedArray bytes = new PagedArray(Pipeline.BYTE, 4096, 128, null);
		// 200 and 40000 lie above the signed ranges of byte (127) and short (32767), so these
		// asserts expect getByte and getShort to return the stored bits as unsigned values.
		bytes.putByte(0, 200);
		assertEquals(200, bytes.getByte(0));
		PagedArray shorts = new PagedArray(Pipeline.SHORT, 4096, 128, null);
		shorts.putShort(0, 40000);
		assertEquals(40000, shorts.getShort(0));
		PagedArray longs = new PagedArray(Pipeline.LONG, 4096, 128, null);
		longs.putLong(0, 1L << 40);
		assertEquals(1L << 40, longs.getLong(0));
		PagedArray floats = new PagedArray(Pipeline.FLOAT, 4096, 128, null);
		floats.putDouble(0, 2.5);
		assertEquals(2.5, floats.getDouble(0), 0);
	}

	@Test
	public void bulkPutAndGetCrossPagesAndSizeCountsWhatIsWritten() throws Exception {
		PagedArray array = new PagedArray(Pipeline.INT, 2048, 128, null);
		int[] data = new int[10];
		for (int i=0; i<10; i++) {
			array.putInt(i, i);
		}
		assertEquals(10, array.size());
		assertEquals(10, array.get(0, data, 0, 10));
		assertEquals(9, data[9]);

		data = new int[300];
		for (int i=0; i<300; i++) {
			data[i] = -i;
		}
		// Only elements 0 to 9 were written, yet a put at 100 sets the size to 100 + 300 = 400.
		array.put(100, data, 0, 300);
		assertEquals(400, array.size());
		int[] back = new int[310];
		// Asks for 400 elements from element 100, but only 400 − 100 = 300 exist, so 300 come back
		// into back[10..309], and back[309] holds data[299] = −299.
		assertEquals(300, array.get(100, back, 10, 400));
		assertEquals(-299, back[309]);
	}

	@Test
	public void moreDataThanTheCacheHoldsIsPagedOutAndReadBack() throws Exception {
		PagedArray array = new PagedArray(Pipeline.INT, 2048, 128, cacheDir.getRoot());
		for (int i=0; i<2000; i++) {
			array.putInt(i, i);
		}
		array.flush();
		for (int i=0; i<2000; i++) {
			assertEquals(i, array.getInt(i));
		}
		// Both counters must be above zero, showing that pages went out to the directory and came
		// back for the reads above.
		assertTrue(array.pageouts() > 0);
		assertTrue(array.pageins() > 0);
		int[] tail = new int[90];
		assertEquals(90, array.get(1910, tail, 0, 90));
		assertEquals(1999, tail[89]);

		array.clear();
		assertEquals(0, array.size());
		assertEquals(0, array.getInt(5));
		array.close();
		// After close() the cache directory must be empty, so the page file may not outlive the
		// array.
		assertEquals(0, cacheDir.getRoot().list().length);
	}

	@Test
	public void aReusedPageArrayPastTheEndOfThePageFileIsCleared() throws Exception {
		PagedArray array = new PagedArray(Pipeline.INT, 2048, 128, null);
		for (int i=0; i<2048; i++) {
			array.putInt(i, i+1);
		}
		array.flush();
		// With 128 elements to a page, elements 0 to 2047 fill pages 0 to 15 exactly; 2048 and
		// 2053 both fall on page 16, beyond the flushed data, so the untouched element 2048 must
		// read 0 and not a leftover value.
		array.putInt(2053, -7);
		assertEquals(0, array.getInt(2048));
		assertEquals(-7, array.getInt(2053));
	}

	@Test
	public void pagesAreGotToReadOrUpdate() throws Exception {
		PagedArray array = new PagedArray(Pipeline.DOUBLE, 4096, 128, null);
		for (int i=0; i<1000; i++) {
			array.putDouble(i, i*0.5);
		}
		array.sync();
		PagedArray.Page page = array.getPage(1, null, PagedArray.CONST_MODE);
		// Page 1 starts at element 128, whose value 128 × 0.5 = 64.0 is its first entry, and a
		// full page holds 128 elements.
		assertEquals(64.0, ((double[])page.array)[0], 0);
		assertEquals(128, page.count);
		// Page 20 starts at element 20 × 128 = 2560, past the 1000 written, so a read-mode get
		// gives no array.
		assertNull(array.getPage(20, null, PagedArray.CONST_MODE).array);

		((double[])array.getPage(9, null, PagedArray.UPDATE_MODE).array)[0] = 42;
		array.flush();
		for (int i=2000; i<3000; i++) {
			array.putDouble(i, 1.0);
		}
		array.flush();
		// Element 1152 is entry 0 of page 9 (9 × 128); the change made through the update-mode
		// page must survive the flush and the writes to pages 15 to 23 that follow.
		assertEquals(42, array.getDouble(1152), 0);

		array = new PagedArray(Pipeline.DOUBLE, 4096, 128, null);
		page = null; // one Page reused to fill more pages than the cache holds
		// Passing the previous Page back to getPage each time; element 1 of each page gets its
		// page number, so afterwards element id × 128 + 1 must read id.
		for (int id=0; id<10; id++) {
			page = array.getPage(id, page, PagedArray.UPDATE_MODE);
			((double[])page.array)[1] = id;
		}
		assertEquals(1, array.pages.size());
		array.flush();
		assertEquals(0, array.pages.size());
		for (int id=0; id<10; id++) {
			assertEquals(id, array.getDouble(id*128 + 1), 0);
		}
		array.getPage(20, null, PagedArray.UPDATE_MODE);
		array.clear();
		array.flush();
		assertEquals(0, array.size());
	}

	@Test
	public void anotherThreadReadsThroughItsOwnBuffer() throws Exception {
		final PagedArray array = new PagedArray(Pipeline.INT, 2048, 128, null);
		for (int i=0; i<2000; i++) {
			array.putInt(i, i);
		}
		array.sync();
		// Starts at −1 so that a reader which never ran fails the assert; −2 marks an exception
		// and any positive count a wrong value.
		final int[] wrong = { -1 };
		Thread reader = new Thread() {
			public void run() {
				try {
					wrong[0] = 0;
					for (int i=0; i<2000; i++) {
						if (array.getInt(i) != i) wrong[0]++;
					}
				} catch (Exception e) {
					wrong[0] = -2;
				}
			}
		};
		reader.start();
		// The wait is bounded at ten seconds so a stuck reader fails the test instead of hanging
		// it.
		reader.join(10000);
		assertEquals(0, wrong[0]);

		array.putInt(2000, 7);
		// After releaseThreads() the owning thread must still see its own write at 2000, and the
		// size must grow to 2001.
		array.releaseThreads();
		assertEquals(7, array.getInt(2000));
		assertEquals(2001, array.size());
	}
}
