/*
 * Reads the image named by the first argument, writes each row of pixels through the "rows"
 * channel of a Pipeline into a Store, reads all of them back from the PagedArray, and shows them
 * in a window. The Store has to be added to the pipe before the first write, and the array is read
 * back before it is closed.
 */
package nik777.pipeline.example;

import buoy.widget.BFrame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import nik777.pipeline.PagedArray;
import nik777.pipeline.Pipeline;
import nik777.pipeline.image.ImageViewer;

/**
	<p>The library's example: the rows of an image (PNG or JPEG) are written
		through a Pipeline channel to a processor that stores them in a
		PagedArray holding a quarter of the image in memory; they are read
		back and shown in an ImageViewer.</p>

	<p>Usage: java -cp target/classes nik777.pipeline.example.ImageExample picture.png</p>
*/
public class ImageExample {
	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File(args[0]));
		int w = image.getWidth(), h = image.getHeight();
		// Holds w * h ints, one packed RGB value per pixel, in row order, so pixel (x, y) sits at
		// y * w + x.
		PagedArray store = new PagedArray(Pipeline.INT, w * h, 0, null);
		Pipeline pipe = new Pipeline();
		pipe.add("rows", new Store(store));
		int[] row = new int[w];
		for (int y=0; y<h; y++) {
			// getRGB fills the same row buffer and returns it, so one array serves every row. The
			// cast to long comes before the multiply; for w = 640, row 3 starts at element 1920.
			pipe.write("rows", (long)y * w, image.getRGB(0, y, w, 1, row, 0, w), 0, w);
		}
		int[] pixels = new int[w * h];
		// Reads all w * h elements in one call into a new array that the viewer is given.
		store.get(0, pixels, 0, pixels.length);
		store.close();
		BFrame frame = new BFrame(args[0]);
		frame.setContent(new ImageViewer(w, h, pixels));
		frame.pack();
		frame.setVisible(true);
	}

	/** A processor that puts the data written to its channel into a PagedArray. */
	public static class Store extends Pipeline.Node implements Pipeline.Processor {
		protected PagedArray array;
		public Store(PagedArray array) { this.array = array; }
		/**
		 * Stores count elements at the element position given to pipe.write, so rows land at their
		 * offsets in the array.
		 */
		public void process(int chan, long pos, Object data, int start, int count) throws IOException
		{ array.put(pos, data, start, count); }
		/**
		 * Writes that carry many positions are dropped, so only single-position writes reach the
		 * array.
		 */
		public void process(int chan, long[] pos, int init, int per, Object data, int start, int count) {}
		public void clear() { super.clear(); }
		/**
		 * Each linking method casts its argument to Pipeline.Node, so a processor that is not a
		 * Node throws ClassCastException.
		 */
		public void link(Pipeline.Processor next) { link((Pipeline.Node)next); }
		public void add(Pipeline.Processor next) { add((Pipeline.Node)next); }
		public void insert(Pipeline.Processor next) { insert((Pipeline.Node)next); }
		public Pipeline.Processor nextProc() { return (Pipeline.Processor)next; }
		public Pipeline.Processor prevProc() { return (Pipeline.Processor)prev; }
		public Pipeline.Processor nextProc(int chan) { return (Pipeline.Processor)next(chan); }
		public void branch(Pipeline.Processor node) {}
		public void init() {}
		public void reset() {}
		public void begin() {}
		public void end() {}
		/**
		 * Stored data cannot be replayed down the pipe.
		 */
		public boolean canReplay() { return false; }
		public boolean replay() { return false; }
		public void processParam(int chan, String name, Object value) {}
		public void processEvent(int chan, String event, String arg) {}
		public void postEvent(String channel, String event) {}
		/**
		 * Parameters and events are ignored, and every getter returns null, zero or false.
		 */
		public void setParam(String name, Object value) {}
		public void setParam(String name, String value) {}
		public void setParam(String name, int value) {}
		public void setParam(String name, byte value) {}
		public void setParam(String name, short value) {}
		public void setParam(String name, long value) {}
		public void setParam(String name, float value) {}
		public void setParam(String name, double value) {}
		public void setParam(String name, boolean value) {}
		public Object getParam(String name) { return null; }
		public String getStringParam(String name) { return null; }
		public int getIntParam(String name) { return 0; }
		public byte getByteParam(String name) { return 0; }
		public short getShortParam(String name) { return 0; }
		public long getLongParam(String name) { return 0; }
		public float getFloatParam(String name) { return 0; }
		public double getDoubleParam(String name) { return 0; }
		public boolean getBooleanParam(String name) { return false; }
	}
}
