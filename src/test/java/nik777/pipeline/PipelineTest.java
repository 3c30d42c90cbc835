/*
 * Exercises Pipeline's channel table, processor chains, per-channel params, event delivery, data
 * routing, getType and the two pump kinds. JUnit makes a new test object per test, so each starts
 * with a fresh pipe and an empty seen list, into which Recorders and anonymous handlers write
 * strings in the order calls reach them.
 */
package nik777.pipeline;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nik777.pipeline.example.ImageExample;

import org.junit.Test;

public class PipelineTest
{
    final Pipeline pipe = new Pipeline();
    final ArrayList seen = new ArrayList();

    // a caller's processor, the example's: records what reaches it, and passes everything on
    class Recorder extends ImageExample.Store {
        final String name;
        Recorder(String name) { super(null); this.name = name; pass(Pipeline.PASS_ALL); }
        public void processParam(int chan, String param, Object value) { seen.add(name+" "+param+"="+value); }
        public void processEvent(int chan, String event, String arg) { seen.add(name+" "+event); }
        public void process(int chan, long[] pos, int init, int per, Object data, int start, int count)
        { seen.add(name+" rows "+pos.length); }
        public void process(int chan, long pos, Object data, int start, int count)
        { seen.add(name+" data "+pos); }
    }

    @Test
    public void channelsAreCreatedFoundAndNamed() {
        // Channel numbers start at 0 in order of first use; asking for "a" again gives the same
        // number, and findChannel looks up without creating, returning NO_CHANNEL for an unknown
        // name.
        assertEquals(0, pipe.getChannel("a"));
        assertEquals(1, pipe.getChannel("b"));
        assertEquals(0, pipe.getChannel("a"));
        assertEquals(1, pipe.findChannel("b"));
        assertEquals(Pipeline.NO_CHANNEL, pipe.findChannel("c"));
        assertEquals("b", pipe.channel(1));
        assertEquals(2, pipe.channelCount());
    }

    @Test
    public void aMissingChannelIsCreatedByItsHandlerElseItThrows() {
        // In DYNAMIC_MODE a missing channel is not simply made: without a handler the call throws,
        // with the name in its message.
        try {
            pipe.getChannel("late", Pipeline.DYNAMIC_MODE);
            fail("a missing channel throws without a handler");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("late"));
        }
        // A MISSING_CHANNEL handler on "*" gets the channel name and creates it; the failed
        // attempt above left nothing behind, so "late" becomes channel 0.
        pipe.addEventHandler("*", Pipeline.MISSING_CHANNEL, new Object() {
            public void processEvent(String channel) { pipe.getChannel(channel); }
        });
        assertEquals(0, pipe.getChannel("late", Pipeline.DYNAMIC_MODE));
        assertEquals("late", pipe.channel(0));
    }

    @Test
    public void removingAllChannelsForgetsTheirNames() {
        pipe.add("x", new Recorder("a"));
        // Removing "*" drops channel x and its name, so numbering starts over and "b" gets 0.
        pipe.remove("*");
        assertEquals(0, pipe.getChannel("b"));
        assertEquals("b", pipe.channel(0));
    }

    @Test
    public void processorsAreLinkedAndRemovedOneOrAChannelAtATime() {
        Recorder a = new Recorder("a"), b = new Recorder("b"), c = new Recorder("c");
        pipe.add("x", a);
        pipe.add("y", b);
        pipe.add("y", c);
        // Processors on a later channel follow those on earlier ones, and one added to a channel
        // goes after those already there, giving a → b → c.
        assertSame(b, a.nextProc());
        assertSame(c, b.nextProc());
        assertTrue(seen.contains("b Pipeline.Link"));

        // Removing b joins a straight to c, and c receives Pipeline.Unlink.
        pipe.remove(b);
        assertSame(c, a.nextProc());
        assertTrue(seen.contains("c Pipeline.Unlink"));

        pipe.add("y", b); // neighbours c and b on "y"
        // Removing a channel takes out every processor on it, so a has no next and receives
        // Channel.Remove.
        pipe.remove("y");
        assertNull(a.nextProc());
        assertTrue(seen.contains("a Channel.Remove"));
    }

    @Test
    public void paramsAreKeptPerChannelReadTypedAndClearedByReset() {
        pipe.setParam("a", "w", 640);
        pipe.setParam("a", "name", "x");
        // The string "7" is read back by getIntParam and getLongParam as 7, and 640 by
        // getDoubleParam as 640.0.
        pipe.setParam("b", "w", "7");
        pipe.setParam("b", "on", true);
        assertEquals(640, pipe.getIntParam("a", "w"));
        assertEquals(640.0, pipe.getDoubleParam("a", "w"), 0);
        assertEquals("x", pipe.getStringParam("a", "name"));
        assertEquals(7, pipe.getIntParam("b", "w"));
        assertEquals(7L, pipe.getLongParam("b", "w"));
        assertTrue(pipe.getBooleanParam("b", "on"));
        pipe.reset();
        assertNull(pipe.getParam("a", "w"));
        assertNull(pipe.getParam("b", "w"));
    }

    @Test
    public void paramsOnEveryChannelReachTheProcessorsAndMissingOnesThrow() {
        pipe.add("x", new Recorder("a"));
        pipe.add("y", new Recorder("b"));
        seen.clear();
        // A param on "*" goes to each processor in the order they were added and is stored on each
        // channel, so y reads it back.
        pipe.setParam("*", "mode", "fast");
        assertEquals("[a mode=fast, b mode=fast]", seen.toString());
        assertEquals("fast", pipe.getStringParam("y", "mode"));
        // z was never made, so its params throw; q exists but has no params, and there the
        // expected failure is an ArrayIndexOutOfBoundsException.
        try {
            pipe.getIntParam("z", "mode");
            fail("a missing channel's params throw");
        } catch (RuntimeException e) {}
        pipe.getChannel("q");
        try {
            pipe.getParam("q", "mode");
            fail("a channel without params throws");
        } catch (ArrayIndexOutOfBoundsException e) {}
    }

    @Test
    public void eventsReachProcessorsAndHandlersOfTheFourCallbackForms() {
        pipe.add("x", new Recorder("a"));
        pipe.add("y", new Recorder("b"));
        seen.clear();
        Object both = new Object() {
            public void processEvent(Pipeline.Event ev, String arg) { seen.add("both "+ev.getEvent()+" "+arg); }
        };
        pipe.addEventHandler("x", "go", both);
        pipe.addEventHandler("x", "go", new Object() {
            public void processEvent(Pipeline.Event ev) { seen.add("event "+ev.getEvent()); }
        });
        pipe.addEventHandler("x", "go", new Object() {
            public void processEvent(String arg) { seen.add("arg "+arg); }
        });
        pipe.addEventHandler("x", "go", new Object() {
            public void processEvent() { seen.add("none"); }
        });
        pipe.postEvent("x", "go", "1");
        // The channel's processor gets the event first, then the handlers in the order they were
        // added, each through its own callback shape.
        assertEquals("[a go, both go 1, event go, arg 1, none]", seen.toString());

        seen.clear();
        // Only the removed handler stops; the y event reaches only b, the x event a and the other
        // three handlers.
        pipe.removeEventHandler("x", "go", both);
        pipe.postEvent("y", "go", "2");
        pipe.postEvent("x", "go", "3");
        assertEquals("[b go, a go, event go, arg 3, none]", seen.toString());

        Object any = new Object() {
            public void processEvent(String arg) { seen.add("any "+arg); }
        };
        pipe.addEventHandler("*", "go", any);
        // Removing from "x" a handler added on "*" removes nothing, so it still answers the event
        // posted on y.
        pipe.removeEventHandler("x", "go", any); // leaves what is on "*"
        seen.clear();
        pipe.postEvent("y", "go", "4");
        assertEquals("[b go, any 4]", seen.toString());
    }

    @Test
    public void anEventHandlerIsAddedAsItIs() {
        // A ready-made EventHandler is kept as it is, and its processEvent(String, String) gets
        // the event name and arg; once removed it gets nothing, so only the first post is seen.
        Pipeline.EventHandler handler = new Pipeline.EventHandler(pipe, pipe.getChannel("x"), "go") {
            public void processEvent(String event, String arg) { seen.add(event+" "+arg); }
        };
        pipe.addEventHandler("x", "go", handler);
        pipe.postEvent("x", "go", "1");
        pipe.removeEventHandler("x", "go", handler);
        pipe.postEvent("x", "go", "2");
        assertEquals("[go 1]", seen.toString());
    }

    @Test
    public void aTargetWithTwoFormsGetsTheFullestWhicheverComesFirst() {
        // Both targets declare a no-argument and an (Event, String) method, in opposite orders;
        // each is called once, through the fuller form.
        pipe.addEventHandler("x", "go", new Object() {
            public void processEvent() { seen.add("none"); }
            public void processEvent(Pipeline.Event ev, String arg) { seen.add("both "+arg); }
        });
        pipe.addEventHandler("x", "go", new Object() {
            public void processEvent(Pipeline.Event ev, String arg) { seen.add("both "+arg); }
            public void processEvent() { seen.add("none"); }
        });
        pipe.postEvent("x", "go", "1");
        assertEquals("[both 1, both 1]", seen.toString());
    }

    @Test
    public void initResetReachEveryProcessorAndBeginEndAbortEveryChannel() {
        pipe.add("x", new Recorder("a"));
        pipe.add("y", new Recorder("b"));
        // A handler on channel y for event "*" receives each lifecycle event, after both
        // processors.
        pipe.addEventHandler("y", "*", new Object() {
            public void processEvent(Pipeline.Event ev) { seen.add("handler "+ev.getEvent()); }
        });
        seen.clear();
        pipe.init();
        pipe.reset();
        assertEquals("[a Pipeline.Init, b Pipeline.Init, handler Pipeline.Init, "
            +"a Pipeline.Reset, b Pipeline.Reset, handler Pipeline.Reset]", seen.toString());
        seen.clear();
        pipe.begin();
        pipe.end();
        pipe.abort();
        assertEquals("[a Pipeline.Begin, b Pipeline.Begin, handler Pipeline.Begin, "
            +"a Pipeline.End, b Pipeline.End, handler Pipeline.End, "
            +"a Pipeline.Abort, b Pipeline.Abort, handler Pipeline.Abort]", seen.toString());
    }

    @Test
    public void dataReachesOnlyTheExactMatchProcessorsOfItsChannel() throws Exception {
        // The processor added on "*" gets no data, and each other processor only data written to
        // its own channel.
        pipe.add("*", new Recorder("any"));
        pipe.add("x", new Recorder("a"));
        pipe.add("y", new Recorder("b"));
        seen.clear();
        pipe.write("x", 5L, new int[3], 0, 3);
        // A single long position calls the single-position process, and a long[] of positions the
        // row form, recorded by its length of 2.
        pipe.write("y", new long[] { 0, 4 }, 0, 2, new int[4], 0, 4);
        assertEquals("[a data 5, b rows 2]", seen.toString());
        try {
            pipe.write("z", new int[1]);
            fail("data to a missing channel throws");
        } catch (RuntimeException e) {}
    }

    @Test
    public void getTypeMapsAClassOrArrayToItsElementFlag() {
        assertEquals(Pipeline.INT, Pipeline.getType(new int[2]));
        // Arrays map to their element flag, even a two-dimensional array of Double; a primitive
        // Class maps to its flag, a String to STRING and anything else to OBJECT.
        assertEquals(Pipeline.DOUBLE, Pipeline.getType(new Double[2][2]));
        assertEquals(Pipeline.BYTE, Pipeline.getType(Byte.TYPE));
        assertEquals(Pipeline.STRING, Pipeline.getType("s"));
        assertEquals(Pipeline.OBJECT, Pipeline.getType(new Object()));
    }

    @Test
    public void pumpsRunPumpAndAnAutonomousPumpOnItsOwnThreadFromTheFirstStart() throws Exception {
        final LinkedBlockingQueue ran = new LinkedBlockingQueue();
        new Pipeline.Pump(pipe) {
            public void pump() { ran.add(Thread.currentThread()); }
        }.start();
        assertSame(Thread.currentThread(), ran.poll());

        final CountDownLatch restarted = new CountDownLatch(1);
        // pump() blocks on the latch, so the second start() comes while the worker is still in its
        // first run; two runs on the same worker thread show that start was not dropped.
        Pipeline.AutonomousPump auto = new Pipeline.AutonomousPump(pipe) {
            public void pump() {
                ran.add(Thread.currentThread());
                try { restarted.await(); } catch (InterruptedException e) {}
            }
        };
        auto.start();
        auto.start(); // before the worker waits for it
        restarted.countDown();
        Thread worker = (Thread)ran.poll(5, TimeUnit.SECONDS);
        assertNotNull("pump() runs on the first start()", worker);
        assertNotSame(Thread.currentThread(), worker);
        assertSame("a start() before the worker waits is not lost", worker, ran.poll(5, TimeUnit.SECONDS));
        auto.stop();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
