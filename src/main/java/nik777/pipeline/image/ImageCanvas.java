package nik777.pipeline.image;

import buoy.event.RepaintEvent;
import buoy.widget.CustomWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/** An ImageCanvas shows an image scaled to fit its size. Its items are frames: rectangles on
the canvas that each show the image under their centre magnified by their own zoom. The frames
are numbered 1, 2, ... in the order they were added; one of them may be current.
*/

public class ImageCanvas extends CustomWidget
{
	protected BufferedImage image;
	protected ArrayList frames = new ArrayList();
	protected Frame current;
	protected Rectangle drawn;
	protected Point anchor;
	protected String info = "";
	protected double scale = 1;
	protected int offsetX, offsetY;

	/** Create an ImageCanvas showing w by h pixels, packed RGB ints row by row. */
	public ImageCanvas(int w, int h, int[] pixels)
	{
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		double fit = Math.min(1.0, Math.min(800.0 / w, 600.0 / h));
		setPreferredSize(new Dimension((int) (w * fit), (int) (h * fit)));
		addEventLink(RepaintEvent.class, this, "paint");
	}

	/** Fit the image to the canvas again, keeping its aspect ratio. */
	public void resize()
	{
		Dimension size = getComponent().getSize();
		scale = Math.min((double) size.width / image.getWidth(), (double) size.height / image.getHeight());
		offsetX = (int) (size.width - image.getWidth() * scale) / 2;
		offsetY = (int) (size.height - image.getHeight() * scale) / 2;
		repaint();
	}

	/** Paint the image, the frames, the frame being drawn and the information line. */
	protected void paint(RepaintEvent ev)
	{
		Graphics2D g = ev.getGraphics();
		Dimension size = getComponent().getSize();
		g.setColor(Color.darkGray);
		g.fillRect(0, 0, size.width, size.height);
		g.drawImage(image, offsetX, offsetY, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
		for (int i = 0; i < frames.size(); i++)
		{
			Frame frame = (Frame) frames.get(i);
			Point2D from = imagePoint(frame, frame.x, frame.y);
			Point2D to = imagePoint(frame, frame.x + frame.width, frame.y + frame.height);
			g.setColor(Color.darkGray);
			g.fill(frame);
			g.drawImage(image, frame.x, frame.y, frame.x + frame.width, frame.y + frame.height,
				(int) from.getX(), (int) from.getY(), (int) to.getX(), (int) to.getY(), null);
			g.setColor(frame == current ? Color.yellow : Color.white);
			g.draw(frame);
			g.drawString(String.valueOf(i + 1), frame.x + 3, frame.y + 13);
		}
		if (drawn != null)
		{
			g.setColor(Color.cyan);
			g.draw(drawn);
		}
		g.setColor(Color.black);
		g.fillRect(0, size.height - 18, size.width, 18);
		g.setColor(Color.white);
		g.drawString(info, 4, size.height - 5);
	}

	/** Get the image point shown at a canvas point, through the frame if there is one. */
	protected Point2D imagePoint(Frame frame, double x, double y)
	{
		if (frame != null)
		{
			x = frame.getCenterX() + (x - frame.getCenterX()) / frame.zoom;
			y = frame.getCenterY() + (y - frame.getCenterY()) / frame.zoom;
		}
		return new Point2D.Double((x - offsetX) / scale, (y - offsetY) / scale);
	}

	/** Get the topmost frame containing a point, or null. */
	protected Frame frameAt(int x, int y)
	{
		for (int i = frames.size() - 1; i >= 0; i--)
			if (((Frame) frames.get(i)).contains(x, y))
				return (Frame) frames.get(i);
		return null;
	}

	/** Start drawing a new rectangle, shown as an outline until addFrame() makes it a frame. */
	public void drawFrame(int col, int row, int width, int height)
	{
		drawn = new Rectangle(col, row, width, height);
		anchor = null;
		repaint();
	}

	/** Move the corner of the rectangle being drawn opposite the press point to (x, y). */
	public void resizeView(int x, int y)
	{
		if (drawn == null)
			return;
		if (anchor == null) // the press point is the corner farthest from the pointer
			anchor = new Point(Math.abs(x - drawn.x) > Math.abs(x - drawn.x - drawn.width) ? drawn.x : drawn.x + drawn.width,
				Math.abs(y - drawn.y) > Math.abs(y - drawn.y - drawn.height) ? drawn.y : drawn.y + drawn.height);
		drawn.setFrameFromDiagonal(anchor, new Point(x, y));
		repaint();
	}

	/** Make the rectangle being drawn a frame of zoom 2; nothing drawn, or an empty rectangle, adds nothing. */
	public void addFrame()
	{
		if (drawn != null && !drawn.isEmpty())
			frames.add(new Frame(drawn));
		drawn = null;
		repaint();
	}

	/** Make the topmost frame containing the point current, none if there is none. */
	public void setCurrent(int x, int y)
	{
		current = frameAt(x, y);
		repaint();
	}

	/** Make frame n current, none if there is no frame n. */
	public void setCurrent(int n)
	{
		current = (n >= 1 && n <= frames.size()) ? (Frame) frames.get(n - 1) : null;
		repaint();
	}

	public boolean hasCurrent()
	{
		return current != null;
	}

	public void moveCurrent(int dx, int dy)
	{
		if (current == null)
			return;
		current.translate(dx, dy);
		repaint();
	}

	/** Move the current frame so that its centre is at (x, y). */
	public void centreCurrent(int x, int y)
	{
		if (current == null)
			return;
		current.setLocation(x - current.width / 2, y - current.height / 2);
		repaint();
	}

	public void removeCurrent()
	{
		if (current == null)
			return;
		frames.remove(current);
		current = null;
		repaint();
	}

	/** Multiply the current frame's zoom by 2^(amount/8), kept from 1 to 16. */
	public void zoomCurrent(int amount)
	{
		if (current == null)
			return;
		current.zoom = Math.max(1, Math.min(16, current.zoom * Math.pow(2, amount / 8.0)));
		repaint();
	}

	/** 16 is 2^4: 32 steps reach a bound from any zoom. */
	public void minZoomCurrent()
	{
		zoomCurrent(-32);
	}

	public void maxZoomCurrent()
	{
		zoomCurrent(32);
	}

	/** Show the point, the image pixel under it (through the frame there, if any) as column, row
	and RGB value, and the current frame's number and zoom; off the image, only the point. */
	public void setInfo(int x, int y)
	{
		Point2D p = imagePoint(frameAt(x, y), x, y);
		int col = (int) Math.floor(p.getX());
		int row = (int) Math.floor(p.getY());
		info = "(" + x + ", " + y + ")";
		if (col >= 0 && row >= 0 && col < image.getWidth() && row < image.getHeight())
		{
			info += "  col " + col + ", row " + row + "  RGB " + String.format("%06X", image.getRGB(col, row) & 0xFFFFFF);
			if (current != null)
				info += "  frame " + (frames.indexOf(current) + 1) + ", zoom " + String.format("%.2f", current.zoom);
		}
		repaint();
	}

	/** A frame: a rectangle on the canvas showing the image under its centre magnified by its zoom. */
	protected static class Frame extends Rectangle
	{
		protected double zoom = 2;

		protected Frame(Rectangle bounds)
		{
			super(bounds);
		}

		/** Frames are told apart by identity, not by bounds. */
		public boolean equals(Object other)
		{
			return other == this;
		}
	}
}
