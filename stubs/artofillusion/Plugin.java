// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion;

/** A plug-in: the host creates it and sends it messages. */

public interface Plugin
{
	/** Sent with the new LayoutWindow as args[0]. */
	public static final int SCENE_WINDOW_CREATED = 1;

	public void processMessage(int message, Object[] args);
}
