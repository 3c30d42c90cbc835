// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion.ui;

import buoy.widget.BorderContainer;
import buoy.widget.Widget;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/** A panel that can be docked, shown under its label. */

public class DockableWidget extends BorderContainer
{
	public DockableWidget(Widget content, String label)
	{
		add(content, BorderContainer.CENTER);
		((JComponent) getComponent()).setBorder(BorderFactory.createTitledBorder(label));
	}
}
