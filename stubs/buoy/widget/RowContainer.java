// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/** A RowContainer places widgets in a row, in the order they are added. */

public class RowContainer extends WidgetContainer
{
	protected LayoutInfo defaultLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE);

	public RowContainer()
	{
		super(new JPanel(new GridBagLayout()));
	}

	public void setDefaultLayout(LayoutInfo layout)
	{
		defaultLayout = layout;
	}

	public void add(Widget widget)
	{
		addChild(widget, widget.component, defaultLayout.constraints(cells.size(), 0, 1, 1, 0));
	}
}
