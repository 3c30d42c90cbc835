// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

import java.awt.Graphics2D;

/** Sent by a CustomWidget when it paints. */

public class RepaintEvent
{
	protected Graphics2D graphics;

	public RepaintEvent(Graphics2D graphics)
	{
		this.graphics = graphics;
	}

	public Graphics2D getGraphics()
	{
		return graphics;
	}
}
