// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion.ui;

import buoy.widget.RowContainer;

/** The part of a window that panels are docked in, side by side. */

public class DockingContainer extends RowContainer
{
	public void addDockableWidget(DockableWidget widget)
	{
		add(widget);
	}
}
