// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import javax.swing.JTextField;

public class BTextField extends Widget
{
	public BTextField(String text, int columns)
	{
		super(new JTextField(text, columns));
	}

	public String getText()
	{
		return ((JTextField) component).getText();
	}

	public void setText(String text)
	{
		((JTextField) component).setText(text);
	}

	public void setEditable(boolean editable)
	{
		((JTextField) component).setEditable(editable);
	}
}
