// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion.ui;

import buoy.widget.BFrame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** A modal message over a window, shown on the event thread as Swing wants; other threads wait until it is closed. */

public class MessageDialog
{
	public MessageDialog(final BFrame frame, final String text)
	{
		Runnable show = new Runnable()
		{
			public void run() { JOptionPane.showMessageDialog(frame.getComponent(), text); }
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			try
			{
				SwingUtilities.invokeAndWait(show);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
	}
}
