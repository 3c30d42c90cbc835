/*
 * Drives the preview panel end to end. The host's main is started with the plug-in class, and the
 * newest frame is taken as its window. Its text fields, labels and buttons are found by walking
 * the component tree. A listener on the first label records each text it shows into a shared
 * vector, which is compared with expected sequences after buttons are pressed on the event thread
 * and the test polls until Start is enabled again. The default locale is changed for the test and
 * restored afterwards, and all windows are disposed.
 */
package solrotix.aoi.animatepreview;

import static org.junit.Assert.*;

import artofillusion.ArtOfIllusion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class AnimatePreviewTest
{
	/**
	 * Vector's methods are synchronized, so the listener's adds and the test thread's clears and
	 * toString need no further locking.
	 */
	final Vector shown = new Vector(); // filled by the animation's thread
	/**
	 * Filled by all() in tree order, so indices are fixed by the panel's layout: play() writes
	 * delay, increment, start, end and current time into fields 0 to 4.
	 */
	ArrayList fields, labels;
	Container window;
	final Locale locale = Locale.getDefault();

	@After
	public void closeWindows()
	{
		// Putting the saved default back keeps the German locale set by the test from reaching
		// later tests.
		Locale.setDefault(locale);
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			windows[i].dispose();
	}

	/** All components of a type in the container, in the order they were added. */
	static ArrayList all(Container container, Class type, ArrayList found)
	{
		// Depth-first, pre-order: a child is added before anything nested in it, and an earlier
		// sibling's whole subtree comes before a later sibling.
		Component[] child = container.getComponents();
		for (int i = 0; i < child.length; i++)
		{
			if (type.isInstance(child[i]))
				found.add(child[i]);
			if (child[i] instanceof Container)
				all((Container) child[i], type, found);
		}
		return found;
	}

	AbstractButton button(String text)
	{
		// The first button whose text matches wins; an AssertionError fails the test if none does.
		ArrayList buttons = all(window, AbstractButton.class, new ArrayList());
		for (int i = 0; i < buttons.size(); i++)
			if (((AbstractButton) buttons.get(i)).getText().equals(text))
				return (AbstractButton) buttons.get(i);
		throw new AssertionError("no button " + text);
	}

	JTextField field(int i)
	{
		return (JTextField) fields.get(i);
	}

	void press(final String text) throws Exception
	{
		// invokeAndWait blocks until the click's handlers have returned on the event thread, so
		// asserts after press see the state they left.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { button(text).doClick(); } });
	}

	/** Play with delay, increment, start, end and current time, until the window has shown
	the expected times and the animation has stopped. */
	void play(String delay, String incr, String start, String end, String current, String expected) throws Exception
	{
		String[] value = {delay, incr, start, end, current};
		for (int i = 0; i < value.length; i++)
			field(i).setText(value[i]);
		// Cleared before Start so only texts from this run are compared.
		shown.clear();
		press("Start");
		assertFalse(button("Start").isEnabled());
		assertFalse(field(0).isEditable());
		// Up to 500 waits of 20 ms, about ten seconds, ending early once Start is enabled and the
		// recorded texts match.
		for (int i = 0; i < 500 && !(button("Start").isEnabled() && expected.equals(shown.toString())); i++)
			Thread.sleep(20);
		assertEquals(expected, shown.toString());
		assertTrue("the animation stops", button("Start").isEnabled());
	}

	@Test
	public void thePlugInsPanelPlaysTheSceneTimeInItsWindow() throws Exception
	{
		Locale.setDefault(Locale.GERMANY); // its fields are read with a decimal point all the same
		ArtOfIllusion.main(new String[] {AnimatePreviewPlugin.class.getName()});
		Frame[] frames = Frame.getFrames();
		// The last frame from getFrames is taken to be the one main just opened.
		window = frames[frames.length - 1];
		fields = all(window, JTextField.class, new ArrayList());
		labels = all(window, JLabel.class, new ArrayList());
		JLabel view = (JLabel) labels.get(0);
		assertEquals("Scene time: 0.0", view.getText());
		view.addPropertyChangeListener("text", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) { shown.add(ev.getNewValue()); }
		});
		assertTrue(button("Start").getToolTipText().contains("starts playing"));

		button("Loop").setSelected(false);
		// With Loop off, stepping by 1 from 0 with end 3 shows 1, 2, 3 and then returns to 0.
		play("5", "1", "0", "3", "0", "[Scene time: 1.0, Scene time: 2.0, Scene time: 3.0, Scene time: 0.0]");
		assertEquals("0.00", field(4).getText());
		assertTrue(field(0).isEditable());

		press("+");
		assertEquals("-1.00", field(1).getText());
		assertEquals("-", button("-").getText());
		// past Start Time it goes to End Time
		play("5", "-1", "0", "3", "2", "[Scene time: 1.0, Scene time: 0.0, Scene time: 3.0]");

		press("X<");
		press(">X");
		assertEquals("3.00", field(2).getText());
		assertEquals("3.00", field(3).getText());
		// Steps of 0.004 show 0.004 and 0.008; the next, 0.012, passes end 0.01, so the time
		// returns to start 0.0.
		play("5", "0.004", "0", "0.01", "0", "[Scene time: 0.004, Scene time: 0.008, Scene time: 0.0]");
		// Current 999 lies below start 1000, yet the first time shown is 1000.0.
		play("5", "1", "1000", "1001", "999", "[Scene time: 1000.0, Scene time: 1001.0, Scene time: 1000.0]");

		button("Loop").setSelected(true);
		field(0).setText("5");
		field(1).setText("1");
		field(2).setText("0");
		field(3).setText("2");
		field(4).setText("0");
		shown.clear();
		press("Start");
		// A looping run does not stop by itself, so the test waits for five texts, presses Stop
		// and compares only the first five, since more may arrive before Stop.
		for (int i = 0; i < 500 && shown.size() < 5; i++)
			Thread.sleep(20);
		press("Stop");
		assertTrue(button("Start").isEnabled());
		assertEquals("with Loop on it goes on from Start Time",
			"[Scene time: 1.0, Scene time: 2.0, Scene time: 0.0, Scene time: 1.0, Scene time: 2.0]", shown.subList(0, 5).toString());

		press("Reset");
		assertEquals("100", field(0).getText());
		assertEquals("0.1", field(1).getText());
		assertEquals("10.0", field(3).getText());

		field(1).setText("x");
		press("Start");
		JDialog dialog = null;
		// The dialog appears asynchronously, so the window list is scanned every 20 ms for a
		// showing JDialog.
		for (int i = 0; i < 500 && dialog == null; i++)
		{
			Thread.sleep(20);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w] instanceof JDialog && windows[w].isShowing())
					dialog = (JDialog) windows[w];
		}
		assertNotNull("a bad field opens a message", dialog);
		assertSame(window, dialog.getOwner());
		JOptionPane message = (JOptionPane) all(dialog, JOptionPane.class, new ArrayList()).get(0);
		assertEquals("Invalid time increment. Numerical input is required.", message.getMessage());
		final JDialog shownDialog = dialog;
		// Disposing on the event thread closes the modal dialog; the test then waits for Start to
		// be enabled again.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { shownDialog.dispose(); } });
		for (int i = 0; i < 500 && !button("Start").isEnabled(); i++)
			Thread.sleep(20);
		assertTrue("a bad field stops the animation", button("Start").isEnabled());
	}
}
