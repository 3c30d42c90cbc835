// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

import java.awt.event.MouseEvent;

/** A mouse event of a widget, made from the AWT event of its component. */

public class WidgetMouseEvent
{
	protected MouseEvent event;

	public WidgetMouseEvent(MouseEvent event)
	{
		this.event = event;
	}

	public int getX()
	{
		return event.getX();
	}

	public int getY()
	{
		return event.getY();
	}

	public int getButton()
	{
		return event.getButton();
	}

	public boolean isAltDown()
	{
		return event.isAltDown();
	}
}
