// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

import java.awt.event.MouseWheelEvent;

public class MouseScrolledEvent extends WidgetMouseEvent
{
	public MouseScrolledEvent(MouseWheelEvent event)
	{
		super(event);
	}

	public int getWheelRotation()
	{
		return ((MouseWheelEvent) event).getWheelRotation();
	}
}
