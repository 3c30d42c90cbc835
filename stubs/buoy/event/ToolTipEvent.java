// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

/** The event that a widget links to the BToolTip it shows. */

public class ToolTipEvent
{
}
