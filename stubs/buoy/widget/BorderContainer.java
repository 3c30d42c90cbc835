// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/** A BorderContainer lays out its children with a BorderLayout. */

public class BorderContainer extends WidgetContainer
{
	public static final Position CENTER = new Position(BorderLayout.CENTER);
	public static final Position SOUTH = new Position(BorderLayout.SOUTH);

	public BorderContainer()
	{
		super(new JPanel(new BorderLayout()));
	}

	public void add(Widget widget, Position position)
	{
		addChild(widget, widget.component, position.name);
	}

	/** Add a widget placed in its region as the layout tells. */
	public void add(Widget widget, Position position, LayoutInfo layout)
	{
		JPanel cell = new JPanel(new GridBagLayout());
		cell.add(widget.component, layout.constraints(0, 0, 1, 1, 1));
		addChild(widget, cell, position.name);
	}

	/** A place in a BorderContainer. */
	public static class Position
	{
		protected String name;

		protected Position(String name)
		{
			this.name = name;
		}
	}
}
