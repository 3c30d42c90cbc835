// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

/** A tooltip: linked to a widget's ToolTipEvent, Swing shows its text when the pointer rests on the widget. */

public class BToolTip
{
	protected String text;

	public BToolTip(String text)
	{
		this.text = text;
	}
}
