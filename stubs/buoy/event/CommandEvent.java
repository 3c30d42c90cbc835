// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

/** Sent by a button when it is pressed. */

public class CommandEvent
{
}
