// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/** A LayoutInfo tells how a widget is placed in its cell: its alignment, and how it fills the cell. */

public class LayoutInfo
{
	public static final int CENTER = GridBagConstraints.CENTER;
	public static final int WEST = GridBagConstraints.WEST;
	public static final int EAST = GridBagConstraints.EAST;
	public static final int NONE = GridBagConstraints.NONE;
	public static final int HORIZONTAL = GridBagConstraints.HORIZONTAL;
	public static final int BOTH = GridBagConstraints.BOTH;

	protected int alignment, fill;

	public LayoutInfo(int alignment, int fill)
	{
		this.alignment = alignment;
		this.fill = fill;
	}

	/** Get the constraints that place a widget this way in cells of a GridBagLayout. */
	protected GridBagConstraints constraints(int col, int row, int width, int height, double weight)
	{
		return new GridBagConstraints(col, row, width, height, weight, weight, alignment, fill, new Insets(2, 2, 2, 2), 0, 0);
	}
}
