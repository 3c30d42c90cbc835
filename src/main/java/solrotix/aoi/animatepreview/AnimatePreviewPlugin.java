package solrotix.aoi.animatepreview;

import artofillusion.LayoutWindow;
import artofillusion.Plugin;
import artofillusion.ui.DockableWidget;

/** The plug-in's start, which Art of Illusion calls: it docks an AnimatePreview in each layout window. */

public class AnimatePreviewPlugin implements Plugin
{
	public void processMessage(int message, Object[] args)
	{
		if (message == SCENE_WINDOW_CREATED)
		{
			LayoutWindow window = (LayoutWindow) args[0];
			window.getDockingContainers()[0].addDockableWidget(new DockableWidget(new AnimatePreview(window), "Animate Preview"));
		}
	}
}
