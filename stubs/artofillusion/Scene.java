// Stand-in for Art of Illusion, the host program of this plug-in: a plain stand-in written from this project's calls, not Art of Illusion itself.

package artofillusion;

/** The scene: here only its time. */

public class Scene
{
	protected double time;

	public double getTime()
	{
		return time;
	}

	public void setTime(double time)
	{
		this.time = time;
	}
}
