// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import javax.swing.JLabel;

public class BLabel extends Widget
{
	public BLabel(String text)
	{
		super(new JLabel(text));
	}

	public void setText(String text)
	{
		((JLabel) component).setText(text);
	}
}
