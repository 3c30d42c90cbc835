// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.event;

/** Sent by a widget whose size has changed. */

public class WindowResizedEvent
{
}
