// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import javax.swing.JCheckBox;

public class BCheckBox extends Widget
{
	public BCheckBox(String text, boolean state)
	{
		super(new JCheckBox(text, state));
	}

	public boolean getState()
	{
		return ((JCheckBox) component).isSelected();
	}

	public void setState(boolean state)
	{
		((JCheckBox) component).setSelected(state);
	}
}
