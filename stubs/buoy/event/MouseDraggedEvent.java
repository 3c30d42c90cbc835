// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

import java.awt.event.MouseEvent;

public class MouseDraggedEvent extends WidgetMouseEvent
{
	public MouseDraggedEvent(MouseEvent event)
	{
		super(event);
	}
}
