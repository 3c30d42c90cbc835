// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/** A FormContainer places widgets in a grid of cells, a widget may span several. */

public class FormContainer extends WidgetContainer
{
	protected static final LayoutInfo DEFAULT_LAYOUT = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE);

	/** Create a grid of cols by rows cells; GridBagLayout grows it as widgets are added. */
	public FormContainer(int cols, int rows)
	{
		super(new JPanel(new GridBagLayout()));
	}

	public void add(Widget widget, int col, int row, LayoutInfo layout)
	{
		addChild(widget, widget.component, layout.constraints(col, row, 1, 1, 0));
	}

	public void add(Widget widget, int col, int row, int width, int height)
	{
		addChild(widget, widget.component, DEFAULT_LAYOUT.constraints(col, row, width, height, 0));
	}
}
