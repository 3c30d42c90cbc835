// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import buoy.event.RepaintEvent;

/** A CustomWidget sends a RepaintEvent when it paints, and takes the keyboard focus when
clicked, so that key links reach it. */

public class CustomWidget extends Widget
{
	public CustomWidget()
	{
		super(new Surface());
		((Surface) component).widget = this;
		component.setFocusable(true);
		component.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) { component.requestFocusInWindow(); }
		});
	}

	public void setPreferredSize(Dimension size)
	{
		component.setPreferredSize(size);
	}

	/** The Swing component of a CustomWidget. */
	protected static class Surface extends JComponent
	{
		protected CustomWidget widget;

		protected void paintComponent(Graphics g)
		{
			widget.dispatchEvent(new RepaintEvent((Graphics2D) g));
		}
	}
}
