// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion;

import javax.swing.JFrame;

/** The host's part: a LayoutWindow on a new Scene, sent to each plug-in class named in args. */

public class ArtOfIllusion
{
	public static void main(String[] args) throws Exception
	{
		LayoutWindow window = new LayoutWindow(new Scene());
		for (int i = 0; i < args.length; i++)
		{
			Plugin plugin = (Plugin) Class.forName(args[i]).getDeclaredConstructor().newInstance();
			plugin.processMessage(Plugin.SCENE_WINDOW_CREATED, new Object[] {window});
		}
		((JFrame) window.getComponent()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.pack();
		window.setVisible(true);
	}
}
