/*
 * Plays back a scene's timeline from a panel of text fields and buttons. Pressing Start sets
 * isRunning, makes sure one background thread exists and wakes it. That thread's run loop then
 * reads the fields on each pass, advances the current time by the increment, wraps at the start or
 * end bounds, pushes the time to the editing window and redraws it, then sleeps for the delay.
 * When isRunning is false, the loop waits on the thread object instead. Every numeric read goes
 * through processInput, which reports bad text in a dialog and stops playback.
 */
package solrotix.aoi.animatepreview;

import artofillusion.LayoutWindow;
import artofillusion.ui.EditingWindow;
import artofillusion.ui.MessageDialog;

import buoy.event.CommandEvent;
import buoy.event.ToolTipEvent;
import buoy.widget.BButton;
import buoy.widget.BCheckBox;
import buoy.widget.BLabel;
import buoy.widget.BTextField;
import buoy.widget.BToolTip;
import buoy.widget.BorderContainer;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.text.NumberFormat;
import java.util.Locale;

public class AnimatePreview extends BorderContainer implements Runnable
{
	private final int TIMER_WAIT_SLEEP = 100;
	private final String delayDefault="100";
	private final String incrDefault="0.1";
	private final String startDefault="0.0";
	private final String endDefault="10.0";
	private final String crntDefault="0.0";
	private final boolean repeatDefault=true;
	/**
	 * The playback thread. While it is non-null the run loop keeps going, and its monitor is the
	 * one the loop waits on and startAnimation notifies.
	 */
	private Thread timeThread = null;
	/**
	 * Chooses whether the loop advances time or waits. startAnimation sets it and stopAnimation
	 * clears it.
	 */
	private boolean isRunning=false;
	private final boolean isThreadRunning=true;
	protected NumberFormat fmt;
	protected EditingWindow theWin;
	protected LayoutWindow theLay;
	private FormContainer mainCont = new FormContainer(2, 7);
	private RowContainer miscRCont = new RowContainer();
	private RowContainer ctlRCont = new RowContainer();
	private LayoutInfo layInf = new LayoutInfo(LayoutInfo.WEST, LayoutInfo.BOTH), 
		leftLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE),
		rightLayout = new LayoutInfo(LayoutInfo.WEST, LayoutInfo.NONE),
		centerLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.HORIZONTAL);
	private BLabel delayLabel = new BLabel("Display Pause: ");
	private BLabel incrLabel = new BLabel("Time Increment: ");
	private BLabel startLabel = new BLabel("Start Time: ");
	private BLabel endLabel = new BLabel("End Time: ");
	private BLabel crntLabel = new BLabel("Current Time: ");
	private BTextField delayField = new BTextField(delayDefault, 5);
	private BTextField incrField = new BTextField(incrDefault, 5);
	private BTextField startField = new BTextField(startDefault, 5);
	private BTextField endField = new BTextField(endDefault, 5);
	private BTextField crntField = new BTextField(crntDefault, 5);
	private BButton sMarkB = new BButton("X<");
	private BButton eMarkB = new BButton(">X");
	private BButton reverseB = new BButton("+");
	private BCheckBox repeatB = new BCheckBox("Loop", repeatDefault);
	private BButton startB = new BButton("Start");
	private BButton stopB = new BButton("Stop");
	private BButton resetB = new BButton("Reset");
	
	
	/** Create a new AnimatePreview. */
	public AnimatePreview()
	{
		// Locale.ROOT with no grouping writes a '.' decimal that Double.parseDouble can read back
		// from the fields. For example 0.1 becomes "0.10" and 1/3 becomes "0.333333".
		fmt=NumberFormat.getNumberInstance(Locale.ROOT);
		fmt.setGroupingUsed(false);
		fmt.setMinimumIntegerDigits(1);
		fmt.setMinimumFractionDigits(2);
		fmt.setMaximumFractionDigits(6);
		miscRCont.setDefaultLayout(layInf);
		ctlRCont.setDefaultLayout(layInf);
		stopB.setEnabled(false);
		// Each button's CommandEvent is linked to an anonymous object whose processEvent method
		// calls the matching private action.
		sMarkB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				setStartMark();
			}
		});
		eMarkB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				setEndMark();
			}
		});
		reverseB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				reverseAnimation();
			}
		});
		startB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				startAnimation();
			}
		});
		stopB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				stopAnimation();
			}
		});
		resetB.addEventLink(CommandEvent.class, new Object() {
			public void processEvent(CommandEvent ce)
			{
				resetForm();
			}
		});
		setToolTip(sMarkB, "<html>This button sets the animation<br>start time to the current time.</html>");
		setToolTip(eMarkB, "<html>This button sets the animation<br>end time to the current time.</html>");
		setToolTip(reverseB, "<html>This button reverses the<br>direction of the animation.</html>");
		setToolTip(startB, "<html>This button starts playing<br>the animation.</html>");
		setToolTip(stopB, "<html>This button stops playing<br>the animation.</html>");
		setToolTip(resetB, "<html>This button resets the input fields<br>to their default values.</html>");
		setToolTip(repeatB, "<html>This checkbox determines whether<br>or not to loop the animation<br>when the current time<br>reaches the end time.</html>");
		setToolTip(delayField, "<html>This controls how long<br>the thread sleeps between<br>incrementing the animation's time.</html>");
		setToolTip(incrField, "<html>This controls how much<br>the animation's time is incremented<br>each time the thread loops.</html>");
		setToolTip(startField, "<html>This is the scene time that<br>the animation starts at.</html>");
		setToolTip(endField, "<html>This is the scene time that<br>the animation stops or loops at.</html>");
		setToolTip(crntField, "<html>This is the current scene time.<br> It is updated when the<br>animation is playing.</html>");
		// Two-column grid: labels are right-aligned in column 0 and fields sit in column 1 for
		// rows 0 to 4. The Loop checkbox and the marker-button row span both columns.
		mainCont.add(delayLabel, 0, 0, leftLayout);
		mainCont.add(delayField, 1, 0, rightLayout);
		mainCont.add(incrLabel, 0, 1, leftLayout);
		mainCont.add(incrField, 1, 1, rightLayout);
		mainCont.add(startLabel, 0, 2, leftLayout);
		mainCont.add(startField, 1, 2, rightLayout);
		mainCont.add(endLabel, 0, 3, leftLayout);
		mainCont.add(endField, 1, 3, rightLayout);
		mainCont.add(crntLabel, 0, 4, leftLayout);
		mainCont.add(crntField, 1, 4, rightLayout);
		mainCont.add(repeatB, 0, 5, 2, 1);
		mainCont.add(miscRCont, 0, 6, 2, 1);
		miscRCont.add(sMarkB);
		miscRCont.add(eMarkB);
		miscRCont.add(reverseB);
		ctlRCont.add(startB);
		ctlRCont.add(stopB);
		ctlRCont.add(resetB);
		add(mainCont, BorderContainer.CENTER, centerLayout);
		add(ctlRCont, BorderContainer.SOUTH, centerLayout);
	}
	
	
	/** Create a new AnimatePreview for the given window. */
	public AnimatePreview(EditingWindow win)
	{
		// theLay is set only for a LayoutWindow. run then sets time through it; otherwise it sets
		// time on the window's scene directly.
		this();
		theWin=win;
		if (theWin instanceof LayoutWindow)
			theLay=(LayoutWindow)theWin;
		System.out.println("AnimatePreview: win="+theWin);
	}
	
	
	public void start()
	{
		// Guards against a second thread, so repeated Start presses reuse the thread already
		// running.
		if (timeThread == null)
		{
			timeThread = new Thread(this);
			timeThread.start();
		}
	}
	
	public void stop()
	{
		// The loop tests timeThread on each pass, so clearing it ends the loop once the current
		// sleep or wait returns.
		timeThread = null;
	}
	
	
	public void run()
	{
		// Without a window from the constructor, the window is found by walking up the widget
		// parents when the thread begins.
		if (theWin == null)
		{
			theWin = getWindow();
			if (theWin instanceof LayoutWindow)
				theLay = (LayoutWindow) theWin;
		}
		while (timeThread != null)
		{
			if (isRunning)
			{
				// Example: current 9.95 plus increment 0.1 gives 10.05, which is past end 10.0, so
				// it wraps to start 0.0. A negative increment that drops below start wraps to end.
				// With Loop unchecked, the wrapped time is still shown and applied before playback
				// stops.
				double ctime = getCurrent() + getIncrement();
				if ((ctime < getStart()) || (ctime > getEnd()))
				{
					ctime = (ctime < getStart())? getEnd() : getStart();
					if (repeatB.getState() == false)
						stopAnimation();
				}
				crntField.setText(fmt.format(ctime));
				if (theLay != null)
				{
					theLay.setTime(ctime);
					theLay.updateImage();
				}
				else
				{
					theWin.getScene().setTime(ctime);
					theWin.updateImage();
				}
			}
			try
			{
				// While running, the loop sleeps delay milliseconds between steps; otherwise it
				// blocks on timeThread until notified. Any exception, interruption included, is
				// printed and the loop carries on.
				if (isRunning)
					Thread.sleep(getDelay());
				else 
					synchronized(timeThread)
					{
						timeThread.wait();
					}
			}
			catch(Exception ie)
			{
				ie.printStackTrace();
			}
		}
		// Window references are cleared so a later run looks them up again.
		theWin = null;
		theLay = null;
	}
	
	
	private int getDelay()
	{
		// The absolute value and the int cast turn "-150.7" into 150 milliseconds.
		return(int)Math.abs(processInput(delayField, "thread delay"));
	}
	
	
	private double getIncrement()
	{
		return processInput(incrField, "time increment");
	}
	
	
	private double getCurrent()
	{
		return processInput(crntField, "current time");
	}
	
	
	private double getStart()
	{
		return processInput(startField, "start time");
	}
	
	
	private double getEnd()
	{
		return processInput(endField, "end time");
	}
	
	
	/**
	 * On unparsable text it shows a dialog, stops playback and returns -1.0, which the caller uses
	 * as the value for that step.
	 */
	private double processInput(BTextField specifiedField, String errorMsg)
	{
		String fieldContents = specifiedField.getText();
		double returnValue = -1.0;
		try
		{
			returnValue = Double.parseDouble(fieldContents);
		}
		catch (Exception pie)
		{
			new MessageDialog(getWindow().getFrame(), "Invalid "+errorMsg+". Numerical input is required.");
			stopAnimation();
		}
		return returnValue;
	}
	
	
	private EditingWindow getWindow()
	{
		return getWindowByParents(this);
	}
	
	
	/**
	 * Recurses through getParent until it finds an EditingWindow. Returns null once the chain ends
	 * without one.
	 */
	private EditingWindow getWindowByParents(Widget lookupWidget)
	{
		if (lookupWidget instanceof EditingWindow)
			return (EditingWindow)lookupWidget;
		Widget upWidget = lookupWidget.getParent();
		if (upWidget == null)
			return null;
		else
			return getWindowByParents(upWidget);
	}
	
	
	private void resetForm()
	{
		delayField.setText(delayDefault);
		incrField.setText(incrDefault);
		startField.setText(startDefault);
		endField.setText(endDefault);
		crntField.setText(crntDefault);
		repeatB.setState(repeatDefault);
	}
	
	
	private void reverseAnimation()
	{
		double cIncr = getIncrement();
		// cIncr - 2*cIncr negates the increment, so 0.1 becomes -0.1 and is written as "-0.10".
		incrField.setText(fmt.format(cIncr - (2*cIncr)));
		// Re-reads the rewritten field and shows "+" for a non-negative increment, "-" otherwise.
		reverseB.setText((getIncrement() == Math.abs(getIncrement()))? "+":"-");
	}
	
	
	private void setStartMark()
	{
		if (theWin == null)
			theWin = getWindow();
		// Copies the scene's current time into Start Time, looking up the window first if it is
		// not yet known.
		startField.setText(fmt.format(theWin.getScene().getTime()));
	}
	
	
	private void setEndMark()
	{
		if (theWin == null)
			theWin = getWindow();
		endField.setText(fmt.format(theWin.getScene().getTime()));
	}
	
	
	private void startAnimation()
	{
		isRunning = true;
		setComponentsEnabled(false);
		start();
		// start() has just ensured timeThread is non-null. Holding its monitor is required to call
		// notify, which wakes a loop that is waiting.
		synchronized(timeThread)
		{
			timeThread.notify();
		}
	}
	
	
	private void stopAnimation()
	{
		isRunning = false;
		// Unlocks the fields and swaps the enabled state of Start and Stop. The thread keeps
		// living and waits on its next pass.
		setComponentsEnabled(true);
	}
	
	
	/**
	 * While playing, the fields are read-only, so the loop reads values the user cannot change
	 * mid-run. Stop's enabled state is always the opposite of Start's.
	 */
	private void setComponentsEnabled(boolean enabled)
	{
		delayField.setEditable(enabled);
		incrField.setEditable(enabled);
		startField.setEditable(enabled);
		endField.setEditable(enabled);
		crntField.setEditable(enabled);
		startB.setEnabled(enabled);
		stopB.setEnabled(!enabled);
	}
	
	
	private void setToolTip(Widget ttwidg, String tiptext)
	{
		// The tooltip appears through a link from ToolTipEvent to a BToolTip holding the HTML
		// text.
		ttwidg.addEventLink(ToolTipEvent.class, new BToolTip(tiptext));
	}
}
