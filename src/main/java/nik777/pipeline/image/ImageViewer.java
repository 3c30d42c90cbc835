package nik777.pipeline.image;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseDraggedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.MouseReleasedEvent;
import buoy.event.MouseScrolledEvent;
import buoy.event.WindowResizedEvent;
import buoy.widget.BorderContainer;
import buoy.widget.Widget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/** A ImageViewer allows the user to view an image, zoom in and out, scroll, etc.
*/

public class ImageViewer extends BorderContainer
{
	/**
	 * Pointer position from the previous mouse event; drag offsets are measured from it, so it is
	 * updated after every drag step.
	 */
	protected ImageCanvas canvas;
	private int mouseX, mouseY;
	/**
	 * True from press until release, so moves in that span do not change the highlighted item.
	 */
	private boolean dragged = false;
	/**
	 * Set by the first drag step that starts a frame, so later steps of the same drag resize it
	 * instead of drawing again.
	 */
	private boolean drawing = false;

	
	/** Create a new ImageViewer with no canvas. */
	public ImageViewer()
	{
	}
	
	public ImageViewer(int w, int h, int[] pixels)
	{
		canvas = new ImageCanvas(w, h, pixels);
		setCanvas(canvas, BorderContainer.CENTER);
	}
	
	/** Create a ImageViewer to display the specified ImageCanvas. */

	public ImageViewer(ImageCanvas canvas)
	{
		setCanvas(canvas, BorderContainer.CENTER);
	}
	
	/** Add a ImageCanvas to the viewer and link the window-level events. */

	public void setCanvas(ImageCanvas canvas, BorderContainer.Position pos)
	{
		this.canvas = canvas;
		add(canvas, pos);
		// Links name handler methods by string, so these strings must match the method names
		// below.
		canvas.addEventLink(MouseScrolledEvent.class, this, "mouseScrolled");
		canvas.addEventLink(MouseMovedEvent.class, this, "mouseMoved");
		canvas.addEventLink(MouseClickedEvent.class, this, "mouseClicked");
		canvas.addEventLink(MousePressedEvent.class, this, "mousePressed");
		canvas.addEventLink(MouseReleasedEvent.class, this, "mouseReleased");
		canvas.addEventLink(MouseDraggedEvent.class, this, "mouseDragged");
		canvas.addEventLink(KeyPressedEvent.class, this, "keyPressed");
		// The canvas resizes when this container receives a window-resize event.
		addEventLink(WindowResizedEvent.class, canvas, "resize");
	}

	/** Get the current ImageCanvas used by the ImageViewer. */
	public ImageCanvas getCanvas()
	{
		return canvas;
	}
	
	/**
	Remove a widget from the viewer and unlink the events that were linked to it.
	
	@param widget	the widget being removed
	*/

	public void remove(Widget widget)
	{
		// Mirrors every link made in setCanvas; a link added there needs a matching removal here.
		super.remove(widget);
		widget.removeEventLink(MouseScrolledEvent.class, this);
		widget.removeEventLink(MouseMovedEvent.class, this);
		widget.removeEventLink(MouseClickedEvent.class, this);
		widget.removeEventLink(MousePressedEvent.class, this);
		widget.removeEventLink(MouseReleasedEvent.class, this);
		widget.removeEventLink(MouseDraggedEvent.class, this);
		widget.removeEventLink(KeyPressedEvent.class, this);
		removeEventLink(WindowResizedEvent.class, widget);
	}
	
	/**
	Remove the canvas, unlinking its events, and then all other children.
	*/

	public void removeAll()
	{
		// Goes through remove(Widget) so the canvas's event links are dropped as well as the
		// widget itself.
		remove(canvas);
		super.removeAll();
	}
	/** Respond to a MouseClickedEvent by centring or removing the current item. */

	protected void mouseClicked(MouseClickedEvent ev)
	{
		if (ev.getButton() == MouseEvent.BUTTON1) // LEFT BUTTON
			canvas.centreCurrent(ev.getX(), ev.getY());
		else if (ev.getButton() == MouseEvent.BUTTON3) // RIGHT BUTTON
			canvas.removeCurrent();
	}
	
	/** Respond to a MouseScrolledEvent by zooming the current item. */
	protected void mouseScrolled(MouseScrolledEvent ev)
	{
		int x = ev.getX();
		int y = ev.getY();
		// One wheel notch zooms by 8, or by 2 with Alt held; integer division keeps the sign.
		int amount = ev.getWheelRotation() * 8;
		
		if (ev.isAltDown())
			amount /= 4;
		
		// ZOOM
		canvas.zoomCurrent(amount);

		canvas.setInfo(x, y);
	}
	/** Respond to a MouseMovedEvent by modifying the information display and highlighting.
	If the mouse is being dragged, ignore the event. */
	protected void mouseMoved(MouseMovedEvent ev)
	{
		if (dragged)
			return;
		
		mouseX = ev.getX();
		mouseY = ev.getY();
		// HIGHLIGHT
		canvas.setCurrent(mouseX, mouseY);
		
		canvas.setInfo(mouseX, mouseY);
	}
	/** Respond to a MousePressedEvent by recording the mouse position. */
	protected void mousePressed(MousePressedEvent ev)
	{
		mouseX = ev.getX();
		mouseY = ev.getY();
		dragged = true;
		canvas.setInfo(mouseX, mouseY);
	}
	/** Respond to a MouseDraggedEvent by moving the current item, or by drawing and resizing a frame. */
	protected void mouseDragged(MouseDraggedEvent ev)
	{
		dragged = true;
		if (canvas.hasCurrent())
		{
			// Offset from the previous drag event, not from the press, because the position is
			// refreshed at the end of each step.
			int offx = ev.getX() - mouseX;
			int offy = ev.getY() - mouseY;
			// MOVE
			canvas.moveCurrent(offx, offy);
		}
		else
		{
			// DRAW
			if (!drawing)
			{
				int newX = ev.getX();
				int newY = ev.getY();
				
				int col, row, width, height;
				
				// Orders the corners so col/row is the top-left and width/height are never
				// negative; press (50,40), drag to (20,60) gives col 20, row 40, width 30, height
				// 20.
				if (mouseX < newX)
				{
					col = mouseX;
					width = newX - mouseX;
				}
				else
				{
					col = newX;
					width = mouseX - newX;
				}
				
				if (mouseY < newY)
				{
					row = mouseY;
					height = newY - mouseY;
				}
				else
				{
					row = newY;
					height = mouseY - newY;
				}
				
				canvas.drawFrame(col, row, width, height);

				drawing = true;
			}
			else
			{ 
				// Later steps pass the absolute pointer position.
				canvas.resizeView(ev.getX(), ev.getY()); 
			}
		}
		mouseX = ev.getX();
		mouseY = ev.getY();
		canvas.setInfo(mouseX, mouseY);
	}
	/** Respond to a MouseReleasedEvent by ending the drag and adding a frame if no item is current. */
	protected void mouseReleased(MouseReleasedEvent ev)
	{
		dragged = false;
		drawing = false;
		// Any release with no current item, even a click without dragging, asks the canvas to add
		// a frame.
		if (!canvas.hasCurrent())
			canvas.addFrame();
		
		mouseX = ev.getX();
		mouseY = ev.getY();
		canvas.setInfo(mouseX, mouseY);
	}
	/** Respond to a KeyPressedEvent by zooming or moving the current items, or by changing
	which item is current. */
	protected void keyPressed(KeyPressedEvent ev)
	{
		int code = ev.getKeyCode();
		// Ctrl gives fine steps: 1 pixel instead of 10, zoom 4 instead of 8.
		boolean modified = ev.isControlDown();
		
		// VK_0 to VK_9 equal the characters '0' to '9', so the top-row digit keys select items 0
		// to 9; keypad digits have other codes and fall through to the switch.
		if (Character.isDigit((char) code))
		{
			canvas.setCurrent(Character.digit(code, 10));
			canvas.setInfo(mouseX, mouseY);
			ev.consume();
			return;
		}
		
		switch (code)
		{
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_DOWN:
				canvas.moveCurrent(0, modified? 1 : 10);
				break;
			case KeyEvent.VK_KP_UP:
			case KeyEvent.VK_UP:
				canvas.moveCurrent(0, modified? -1 : -10);
				break;
				
			case KeyEvent.VK_KP_LEFT:
			case KeyEvent.VK_LEFT:
				canvas.moveCurrent(modified? -1 : -10, 0);
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_KP_RIGHT:
				canvas.moveCurrent(modified? 1 : 10, 0);
				break;

			case KeyEvent.VK_PAGE_UP:
				canvas.zoomCurrent(modified? -4 : -8);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				canvas.zoomCurrent(modified? 4 : 8);
				break;
			case KeyEvent.VK_HOME:
				canvas.minZoomCurrent();
				break;
			case KeyEvent.VK_END:
				canvas.maxZoomCurrent();
				break;
			case KeyEvent.VK_ESCAPE:
				canvas.removeCurrent();
				break;
			// Unhandled keys are left unconsumed for other listeners.
			default:
				return;
		}
		canvas.setInfo(mouseX, mouseY);
		ev.consume();
	}
}
