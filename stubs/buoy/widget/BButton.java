// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import buoy.event.CommandEvent;

/** A BButton sends a CommandEvent when it is pressed. */

public class BButton extends Widget
{
	public BButton(String text)
	{
		super(new JButton(text));
		((JButton) component).addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { dispatchEvent(new CommandEvent()); }
		});
	}

	public void setText(String text)
	{
		((JButton) component).setText(text);
	}
}
