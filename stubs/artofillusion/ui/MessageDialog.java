// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion.ui;

import buoy.widget.BFrame;

import javax.swing.JOptionPane;

/** A modal message over a window. */

public class MessageDialog
{
	public MessageDialog(BFrame frame, String text)
	{
		JOptionPane.showMessageDialog(frame.getComponent(), text);
	}
}
