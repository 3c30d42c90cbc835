// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion;

import artofillusion.ui.DockingContainer;
import artofillusion.ui.EditingWindow;

import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BorderContainer;

/** The window of a scene, with a container that plug-ins dock their panels in. Where Art of
Illusion draws the scene's views, this shows the scene's time. */

public class LayoutWindow extends BFrame implements EditingWindow
{
	protected Scene scene;
	protected BLabel view = new BLabel("");
	protected DockingContainer dock = new DockingContainer();

	public LayoutWindow(Scene scene)
	{
		super("Art of Illusion stand-in");
		this.scene = scene;
		BorderContainer content = new BorderContainer();
		content.add(view, BorderContainer.CENTER);
		content.add(dock, BorderContainer.SOUTH);
		setContent(content);
		updateImage();
	}

	public Scene getScene()
	{
		return scene;
	}

	public BFrame getFrame()
	{
		return this;
	}

	public void setTime(double time)
	{
		scene.setTime(time);
	}

	public void updateImage()
	{
		view.setText("Scene time: " + scene.getTime());
	}

	public DockingContainer[] getDockingContainers()
	{
		return new DockingContainer[] {dock};
	}
}
