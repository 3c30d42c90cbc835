// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Iterator;

/** A WidgetContainer holds other widgets, each shown in a cell of its Swing container. */

public abstract class WidgetContainer extends Widget
{
	protected HashMap cells = new HashMap();

	protected WidgetContainer(Container container)
	{
		super(container);
	}

	/** Add a child, shown in the given cell (its component, or a panel around it). */
	protected void addChild(Widget widget, Component cell, Object constraints)
	{
		widget.parent = this;
		cells.put(widget, cell);
		((Container) component).add(cell, constraints);
		component.revalidate();
	}

	public void remove(Widget widget)
	{
		Component cell = (Component) cells.remove(widget);
		if (cell == null)
			return;
		widget.parent = null;
		((Container) component).remove(cell);
		component.revalidate();
	}

	public void removeAll()
	{
		for (Iterator it = cells.keySet().iterator(); it.hasNext(); )
			((Widget) it.next()).parent = null;
		cells.clear();
		((Container) component).removeAll();
		component.revalidate();
	}
}
