// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/** A BFrame is a window showing one widget. */

public class BFrame extends WidgetContainer
{
	public BFrame(String title)
	{
		super(new JFrame(title));
		((JFrame) component).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	public void setContent(Widget widget)
	{
		addChild(widget, widget.component, BorderLayout.CENTER);
	}

	public void pack()
	{
		((JFrame) component).pack();
	}

	public void setVisible(boolean visible)
	{
		component.setVisible(visible);
	}
}
