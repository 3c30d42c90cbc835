// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

import java.awt.event.KeyEvent;

public class KeyPressedEvent
{
	protected KeyEvent event;

	public KeyPressedEvent(KeyEvent event)
	{
		this.event = event;
	}

	public int getKeyCode()
	{
		return event.getKeyCode();
	}

	public boolean isControlDown()
	{
		return event.isControlDown();
	}

	public void consume()
	{
		event.consume();
	}
}
