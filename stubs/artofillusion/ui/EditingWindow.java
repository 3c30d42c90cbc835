// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion.ui;

import artofillusion.Scene;

import buoy.widget.BFrame;

/** A window that edits a scene. */

public interface EditingWindow
{
	public Scene getScene();

	/** Show the scene as it is now. */
	public void updateImage();

	public BFrame getFrame();
}
