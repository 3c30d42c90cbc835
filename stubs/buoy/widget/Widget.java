// Stand-in for the buoy toolkit, written over Swing from this project's calls: not buoy itself.

package buoy.widget;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseDraggedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.MouseReleasedEvent;
import buoy.event.MouseScrolledEvent;
import buoy.event.WindowResizedEvent;

/** A Widget wraps a Swing component, and sends the buoy events made from the component's
own AWT events to the targets linked to them. */

public abstract class Widget
{
	protected Component component;
	protected WidgetContainer parent;
	protected ArrayList links = new ArrayList();

	protected Widget(Component component)
	{
		this.component = component;
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) { dispatchEvent(new MousePressedEvent(e)); }
			public void mouseReleased(MouseEvent e) { dispatchEvent(new MouseReleasedEvent(e)); }
			public void mouseClicked(MouseEvent e) { dispatchEvent(new MouseClickedEvent(e)); }
			public void mouseMoved(MouseEvent e) { dispatchEvent(new MouseMovedEvent(e)); }
			public void mouseDragged(MouseEvent e) { dispatchEvent(new MouseDraggedEvent(e)); }
			public void mouseWheelMoved(MouseWheelEvent e) { dispatchEvent(new MouseScrolledEvent(e)); }
		};
		component.addMouseListener(mouse);
		component.addMouseMotionListener(mouse);
		component.addMouseWheelListener(mouse);
		component.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e) { dispatchEvent(new KeyPressedEvent(e)); }
		});
		component.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e) { dispatchEvent(new WindowResizedEvent()); }
		});
	}

	/** Get the Swing component of this widget. */
	public Component getComponent()
	{
		return component;
	}

	/** Get the container this widget is in, or null. */
	public Widget getParent()
	{
		return parent;
	}

	public void setEnabled(boolean enabled)
	{
		component.setEnabled(enabled);
	}

	public void repaint()
	{
		component.repaint();
	}

	/** Link an event type to the target's processEvent method. A BToolTip as target becomes
	the tooltip that Swing shows when the pointer rests on the widget. */
	public void addEventLink(Class eventType, Object target)
	{
		// In this stub a BToolTip target only sets the Swing tooltip text, and the event type is
		// ignored; buoy links it like any other target.
		if (target instanceof BToolTip)
			((javax.swing.JComponent) component).setToolTipText(((BToolTip) target).text);
		else
			addEventLink(eventType, target, "processEvent");
	}

	/** Link an event type to the target's method of that name, taking the event or nothing. */
	public void addEventLink(Class eventType, Object target, String method)
	{
		for (Class type = target.getClass(); type != null; type = type.getSuperclass())
		{
			Method[] member = type.getDeclaredMethods();
			for (int i = 0; i < member.length; i++)
			{
				Class[] arg = member[i].getParameterTypes();
				if (member[i].getName().equals(method) && (arg.length == 0 || (arg.length == 1 && arg[0].isAssignableFrom(eventType))))
				{
					member[i].setAccessible(true);
					links.add(new Object[] {eventType, target, member[i]});
					return;
				}
			}
		}
		throw new IllegalArgumentException("Widget.addEventLink: no method "+method+" for "+eventType.getName());
	}

	/** Remove the links of an event type to the target. */
	public void removeEventLink(Class eventType, Object target)
	{
		for (int i = links.size() - 1; i >= 0; i--)
		{
			Object[] link = (Object[]) links.get(i);
			if (link[0] == eventType && link[1] == target)
				links.remove(i);
		}
	}

	/** Send an event to the targets linked to its type. */
	public void dispatchEvent(Object event)
	{
		Object[] all = links.toArray();
		for (int i = 0; i < all.length; i++)
		{
			Object[] link = (Object[]) all[i];
			if (!((Class) link[0]).isInstance(event))
				continue;
			Method method = (Method) link[2];
			try
			{
				method.invoke(link[1], method.getParameterTypes().length == 0 ? new Object[0] : new Object[] {event});
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException(e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
