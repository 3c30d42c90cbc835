/*
 * Drives the image viewer as a user would, through mouse and key events dispatched to the canvas
 * on the Swing event thread, and checks its frames, zoom and information line. pixel gives each
 * position its own colour, column in red, row in green and (column + row) mod 256 in blue:
 * pixel(30, 28) is 0x1E1C3A.
 */
package nik777.pipeline.image;

import static org.junit.Assert.*;

import buoy.widget.BFrame;
import nik777.pipeline.example.ImageExample;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageViewerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final int W = 200, H = 100;
	ImageCanvas canvas;

	static int pixel(int col, int row)
	{
		return col << 16 | row << 8 | (col + row) & 0xFF;
	}

	@After
	public void closeWindows()
	{
		// Disposes every window after each test so that a window left by one test is not picked up
		// by the next.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			windows[i].dispose();
	}

	/** Run on the event thread, then let it handle what that posted. */
	static void onEventThread(Runnable run) throws Exception
	{
		SwingUtilities.invokeAndWait(run);
		// An empty task queued behind the first runs only after events the first one posted, so
		// their effects are in place on return.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	void mouse(final int id, final int x, final int y, final int button, final int modifiers) throws Exception
	{
		onEventThread(new Runnable() { public void run() {
			Component c = canvas.getComponent();
			// For a wheel event the button argument becomes the wheel rotation.
			c.dispatchEvent(id == MouseEvent.MOUSE_WHEEL
				? new MouseWheelEvent(c, id, 0, modifiers, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, button)
				: new MouseEvent(c, id, 0, modifiers, x, y, 1, false, button));
		}});
	}

	void click(int x, int y, int button) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, x, y, button, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, button, 0);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, button, 0);
	}

	void drag(int fromX, int fromY, int toX, int toY) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY, 1, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2, (fromY + toY) / 2, 0, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, toX, toY, 0, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, toX, toY, 1, 0);
	}

	void key(final int code, final int modifiers) throws Exception
	{
		onEventThread(new Runnable() { public void run() {
			Component c = canvas.getComponent();
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
		}});
	}

	void resize(final int w, final int h, final JFrame window) throws Exception
	{
		onEventThread(new Runnable() { public void run() {
			window.getContentPane().setPreferredSize(new java.awt.Dimension(w, h));
			window.pack();
		}});
	}

	ImageCanvas.Frame frame(int n)
	{
		return (ImageCanvas.Frame) canvas.frames.get(n - 1);
	}

	@Test
	public void theExampleShowsThePictureItWasGivenThroughThePipelineAndAPagedArray() throws Exception
	{
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int row = 0; row < H; row++)
			for (int col = 0; col < W; col++)
				image.setRGB(col, row, pixel(col, row));
		File file = folder.newFile("picture.png");
		ImageIO.write(image, "png", file);

		ImageExample.main(new String[] {file.getPath()});
		onEventThread(new Runnable() { public void run() {} });

		Frame[] frames = Frame.getFrames();
		JFrame window = (JFrame) frames[frames.length - 1];
		assertEquals(file.getPath(), window.getTitle());
		Component surface = SwingUtilities.getDeepestComponentAt(window.getContentPane(), 10, 10);
		BufferedImage shown = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		surface.paint(shown.getGraphics());
		// Rows stop 20 short of the bottom, clear of the 18-pixel information bar the canvas
		// paints; for a 200 by 100 image the canvas fit is min(1, 800/200, 600/100) = 1, so pixels
		// must match exactly.
		for (int row = 0; row < H - 20; row += 7)
			for (int col = 0; col < W; col += 13)
				assertEquals(pixel(col, row), shown.getRGB(col, row) & 0xFFFFFF);
	}

	@Test
	public void framesAreDrawnPickedMovedZoomedCentredAndRemoved() throws Exception
	{
		int[] pixels = new int[W * H];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixel(i % W, i / W);
		final ImageViewer viewer = new ImageViewer(W, H, pixels);
		canvas = viewer.getCanvas();
		final BFrame window = new BFrame("viewer");
		onEventThread(new Runnable() { public void run() {
			window.setContent(viewer);
			window.pack();
			window.setVisible(true);
		}});

		click(50, 50, 1);
		assertEquals("a click adds no frame", 0, canvas.frames.size());

		drag(20, 20, 60, 50);
		assertEquals(1, canvas.frames.size());
		assertEquals(new java.awt.Rectangle(20, 20, 40, 30), frame(1));
		// Dragging up and to the left still yields a normal rectangle: x 100, y 60, 40 by 10.
		drag(140, 70, 100, 60); // drawn from its lower right corner
		assertEquals(new java.awt.Rectangle(100, 60, 40, 10), frame(2));

		mouse(MouseEvent.MOUSE_MOVED, 21, 21, 0, 0);
		assertTrue(canvas.hasCurrent());
		// Frame 1 is centred at (40, 35) with zoom 2, so (21, 21) maps to 40 + (21 − 40)/2 = 30.5
		// and 35 + (21 − 35)/2 = 28, column 30 and row 28 at scale 1.
		assertEquals("(21, 21)  col 30, row 28  RGB " + String.format("%06X", pixel(30, 28)) + "  frame 1, zoom 2.00", canvas.info);

		// Pressing inside a frame moves it by the drag, (10, 5), instead of drawing a new one.
		drag(30, 30, 40, 35); // on a frame, a drag moves it
		assertEquals(2, canvas.frames.size());
		assertEquals(new java.awt.Rectangle(30, 25, 40, 30), frame(1));
		key(KeyEvent.VK_RIGHT, 0);
		key(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
		// The expected (40, 26) is a step of 10 for the right arrow and 1 for Ctrl+down.
		assertEquals(new java.awt.Point(40, 26), frame(1).getLocation());

		mouse(MouseEvent.MOUSE_WHEEL, 50, 40, 1, 0);
		assertEquals(4, frame(1).zoom, 1e-9);
		mouse(MouseEvent.MOUSE_WHEEL, 50, 40, -1, InputEvent.ALT_DOWN_MASK);
		// One wheel step doubles zoom from 2 to 4, and the Alt step is 2^(−1/4), zoomCurrent's
		// 2^(amount/8) with amounts 8 and −2.
		assertEquals(4 * Math.pow(2, -0.25), frame(1).zoom, 1e-9);
		key(KeyEvent.VK_END, 0);
		key(KeyEvent.VK_PAGE_DOWN, 0);
		// End reaches the top bound, and PageDown past it stays at 16; PageUp then halves it to 8.
		assertEquals("zoom stops at 16", 16, frame(1).zoom, 1e-9);
		key(KeyEvent.VK_PAGE_UP, 0);
		assertEquals(8, frame(1).zoom, 1e-9);
		key(KeyEvent.VK_HOME, 0);
		key(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK);
		assertEquals("zoom stops at 1", 1, frame(1).zoom, 1e-9);

		key(KeyEvent.VK_3, 0);
		assertFalse("there is no frame 3", canvas.hasCurrent());
		key(KeyEvent.VK_2, 0);
		click(150, 20, 1);
		assertEquals("a left click centres the current frame", 150, frame(2).getCenterX(), 0);
		key(KeyEvent.VK_ESCAPE, 0);
		assertEquals(1, canvas.frames.size());
		key(KeyEvent.VK_1, 0);
		// With frame 1 current, a right click at (5, 5) removes it too, leaving no frames and
		// nothing current.
		click(5, 5, 3);
		assertEquals(0, canvas.frames.size());
		assertFalse(canvas.hasCurrent());

		resize(400, 100, (JFrame) window.getComponent());
		mouse(MouseEvent.MOUSE_MOVED, 150, 50, 0, 0);
		// At 400 wide the fit scale is min(2, 1) = 1 and offsetX is (400 − 200)/2 = 100, so x 150
		// is column 50 and x 50 is column −50, off the image, showing only the point.
		assertEquals("refit: the image is centred", "(150, 50)  col 50, row 50  RGB " + String.format("%06X", pixel(50, 50)), canvas.info);
		mouse(MouseEvent.MOUSE_MOVED, 50, 50, 0, 0);
		assertEquals("(50, 50)", canvas.info);
	}
}
