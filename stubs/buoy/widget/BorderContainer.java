// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.BorderLayout;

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
