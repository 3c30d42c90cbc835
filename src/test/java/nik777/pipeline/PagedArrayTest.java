package nik777.pipeline;

import static org.junit.Assert.*;

import org.junit.Test;

public class PagedArrayTest
{
	@Test
	public void moreDataThanTheCacheHoldsIsPagedOutAndReadBack() throws Exception {
		PagedArray array = new PagedArray(Pipeline.INT, 2048, 128, null);
		for (int i=0; i<2000; i++) {
			array.putInt(i, i);
		}
		array.flush();
		for (int i=0; i<2000; i++) {
			assertEquals(i, array.getInt(i));
		}
		assertTrue(array.pageouts() > 0);
		assertTrue(array.pageins() > 0);
		array.close();
	}
}
