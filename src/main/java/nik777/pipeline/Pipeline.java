/*
 * Routes data, parameters and named events through a singly threaded chain of processors, each
 * bound to a numbered channel. Channel names get numbers in order of first use, and per-channel
 * parameter tables sit in an array indexed by that number. Events go first to matching processors
 * along the chain and then to registered handlers, some of which call a target's method by
 * reflection. write() reaches only processors whose channel is exactly the one named, while events
 * and parameters also reach wildcard processors. Every walk follows nextProc(chan), so a processor
 * can cut propagation short, and lookups in DYNAMIC_MODE post a missing-channel event first so
 * that a handler can create the channel.
 */
package nik777.pipeline;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class Pipeline
{
    public static final String FIRST_FILE_INDEX = "Pipeline.FirstFileIndex";
    
// Special Pipeline Events/Channels
    public static final String ANY_EVENT     = "*";  // for wildcard matches
    public static final String INIT_EVENT    = "Pipeline.Init";
    public static final String RESET_EVENT   = "Pipeline.Reset";
    public static final String BEGIN_EVENT   = "Pipeline.Begin";
    public static final String END_EVENT     = "Pipeline.End";
    public static final String ABORT_EVENT   = "Pipeline.Abort";
    public static final String LINK_EVENT    = "Pipeline.Link";
    public static final String UNLINK_EVENT  = "Pipeline.Unlink";
    public static final String MISSING_CHANNEL = "Channel.Missing";
    public static final String ADD_CHANNEL   = "Channel.Add";
    public static final String REMOVE_CHANNEL= "Channel.Remove";    
    
    /**
     * "**" maps to ITERATE_CHANNELS, which makes postEvent post once per numbered channel (0 up to
     * channelCount()-1); "*" maps to ANY_CHANNEL, which is posted once as -1 and wildcard-matches
     * every processor and handler.
     */
    public static final String EVERY_CHANNEL = "**"; // used by begin, end,
                                                     // & abort
    public static final String ALL_CHANNELS  = "*";
    
    /**
     * These are negative so they never clash with real channel numbers, which start at 0.
     */
    public static final int ANY_CHANNEL     = -1; // Node.matches any channel #
    public static final int ITERATE_CHANNELS= -2; // used by begin,end,abort
    public static final int NO_CHANNEL      = -3; // no channel#
    
// Channel Matching options
    public static final byte EXACT_MATCH    = 0x01; // only node-specific channel
    public static final byte WILDCARD_MATCH = 0x02; // any channel-specific event
    
// Event Propogation options (from Node to linked node)
    public static final byte PASS_NONE      = 0x00; // no pass
    public static final byte PASS_MATCH_EXACT = 0x01; // only pass when both exact
    public static final byte PASS_MATCH_CHANNEL = 0x03; // pass if node matches
    public static final byte PASS_NOT_MATCH = 0x04; // only pass when not exact (simplex to a channel)
    public static final byte PASS_NOT_CHANNEL = 0x05; // only pass when node doesn't match
    public static final byte PASS_WILDCARD  = 0x06; // only pass when node matches with wildcards
    public static final byte PASS_ALL       = 0x07; // always propogate
     
// Pipeline Data-Element Flags 
    public static final byte OBJECT = 0x00;
    public static final byte BYTE   = 0x01;
    public static final byte SHORT  = 0x02;
    public static final byte INT    = 0x03;
    public static final byte FLOAT  = 0x04;
    public static final byte LONG   = 0x05;
    public static final byte DOUBLE = 0x06;
    public static final byte STRING = 0x07;
    
    // byte size of each data-element type; array index corresponds to flag values
    public static final int[] sizes = { 0,1,2,4,4,8,8 };

// getChannel() modes
    public static final byte FIND_MODE    = 0x01;
    public static final byte CREATE_MODE  = 0x02;
    public static final byte DYNAMIC_MODE = 0x03;
        
// protected instance variables
    protected Processor root;
    /**
     * Indexed by channel number and grown lazily by setParam; a slot stays null until a parameter
     * is set on that channel.
     */
    protected Params[] params;
    protected ArrayList handlers;
    /**
     * channels and chanMap stay in step: the number stored for a name in chanMap is that name's
     * index in channels.
     */
    protected ArrayList channels;
    protected HashMap chanMap;
    
    public int channelCount() { return (chanMap != null) ? chanMap.size() : 0; } 
    public int getChannel(String channel) { return getChannel(channel,CREATE_MODE); }
    public int findChannel(String channel) { return getChannel(channel,FIND_MODE); }
    /**
     * Reverse lookup from number to name; negative or out-of-range numbers give null.
     */
    public String channel(int chan) {
        return (chan >=0 && chan < channels.size()) ? (String)channels.get(chan) : null; }
    
    /**
     * The special names "*" and "**" and a null name return their constants before any map is
     * touched, so they never get numbers of their own.
     */
    public int getChannel(String channel, byte mode) {
        if (channel == null) return NO_CHANNEL;
        if (channel.equals(ALL_CHANNELS)) return ANY_CHANNEL;
        if (channel.equals(EVERY_CHANNEL)) return ITERATE_CHANNELS;
        
        Integer chan = null;
        
        // The first lookup creates both tables, leaving chan null so that the mode switch below
        // decides the outcome.
        if (chanMap == null) {
            chanMap = new HashMap(128);
            channels = new ArrayList(64);
        }
        else chan = (Integer)chanMap.get(channel);
        
        if (chan == null) {
            switch (mode) {
             case FIND_MODE:
                return NO_CHANNEL;
             case CREATE_MODE:
                // The new number is the size before the put, so the first name gets 0 and the next
                // gets 1, matching its index in channels.
                chan = new Integer(chanMap.size());
                chanMap.put(channel,chan);
                channels.add(channel);
                // The mapping is stored before the event is posted, so ADD_CHANNEL handlers can
                // already look the channel up.
                postEvent(ALL_CHANNELS,ADD_CHANNEL,channel);                
                break;
             case DYNAMIC_MODE:
                // A handler for MISSING_CHANNEL may create the channel, for example through
                // getChannel in CREATE_MODE; the map is read again afterwards.
                postEvent(ALL_CHANNELS,MISSING_CHANNEL,channel);                
                chan = (Integer)chanMap.get(channel);
                if (chan == null) {
                    throw new RuntimeException("Missing Channel."+
                        "Pipeline.getChannel: the channel does not exist: "+channel);
                }
                break;
             default:
                throw new RuntimeException("Pipeline.getChannel: invalid mode: "+mode);
            }
        }
        
        return (chan != null) ? chan.intValue() : NO_CHANNEL;
    }
    
//
// init & reset - global pre-init, global reset commands
    
    public void init() { postEvent(ALL_CHANNELS,INIT_EVENT,null); }
    
    /**
     * Empties each channel's parameter table but keeps channels, processors and handlers;
     * processors learn of it only through RESET_EVENT.
     */
    public void reset() {
        if (params != null) {
            for (int i=0;i<params.length;i++)
                if (params[i] != null) params[i].clear();
        }
        postEvent(ALL_CHANNELS,RESET_EVENT,null);
    }

// begin, end, abort - global control commands    
    
    public void begin() { postEvent(EVERY_CHANNEL,BEGIN_EVENT,null); }
    public void end() { postEvent(EVERY_CHANNEL,END_EVENT,null); }
    public void abort() { postEvent(EVERY_CHANNEL,ABORT_EVENT,null); }
    
    
    /**
     * Creates the channel if needed, then clears the processor so that stale links or a stale
     * parent do not carry over before it is bound and appended.
     */
    public void add(String channel, Processor proc) {
        int chan = getChannel(channel);
        proc.clear();
        proc.setChannel(chan);
        proc.setParent(this);
        if (root == null) root = proc;
        else {
            // Walks the raw nextProc() links, not the channel-filtered ones, so the processor
            // lands at the true tail.
            Processor last = root;
            while (last.nextProc() != null) last = last.nextProc();
            last.link(proc);
        }
        // The channel was just created above, so the DYNAMIC_MODE lookup inside postEvent finds it
        // without posting MISSING_CHANNEL.
        postEvent(channel,LINK_EVENT,null);
    }
    
    /**
     * Unlinks one processor by joining its predecessor to its successor, or by advancing root if
     * it is the head.
     */
    public void remove(Processor proc) {
        if (root == proc) root = proc.nextProc();
        else {
            Processor prev = proc.prevProc();
            if (prev != null) {
                prev.link(proc.nextProc());
            }
        }
        // Clearing comes after relinking because clear() nulls the next and prev links that the
        // relink reads.
        proc.clear();
        postEvent(ALL_CHANNELS,UNLINK_EVENT,null);
    }
    
    /**
     * Drops every processor bound exactly to the channel; the name keeps its number and its
     * parameter table.
     */
    public void remove(String channel) {
        int chan = findChannel(channel);
         
        if (chan == NO_CHANNEL) return;
        
        // "*" empties the chain and both channel tables at once; handlers and the params array are
        // kept, and no event is posted.
        if (chan == ANY_CHANNEL) {
            root = null;
            chanMap.clear();
            channels.clear();
            return;
        }
        
        Processor proc;
        // Leading matches are removed first so that root ends on a processor that stays.
        while (root != null && root.match(chan,EXACT_MATCH)) {
            proc = root;
            root = root.nextProc();
            proc.clear();
        }
            
        proc = root; 
        while (proc != null && proc.nextProc() != null) {
            Processor next = proc.nextProc();
            // After a removal, proc stays where it is so the new next is tested too; this way
            // back-to-back matches are all removed.
            if (next.match(chan,EXACT_MATCH)) {
                proc.link(next.nextProc());
                next.clear();
            }
            else proc = proc.nextProc(); 
        }
        
        postEvent(ALL_CHANNELS,REMOVE_CHANNEL,channel);
    }
    
    /**
     * The channel is created if missing; the callback method is resolved at once, so a target
     * without a matching method throws here.
     */
    public void addEventHandler(String channel, String event, Object target, String method) {
        int chan = getChannel(channel);
        if (handlers == null) handlers = new ArrayList(8);
        handlers.add(new CallbackEventHandler(this,chan,event,target,method));    
    }
    
    public void addEventHandler(String channel, String event, Object target) {
        int chan = getChannel(channel);
        if (handlers == null) handlers = new ArrayList(8);
        // A ready-made handler keeps the channel and event it was built with; the arguments here
        // only create the channel, and the handler must belong to this pipeline.
        if (target instanceof EventHandler) {
            EventHandler handle = (EventHandler)target;
            if (handle.ev.pipe != this)
                throw new RuntimeException("Pipeline.addEventHandler: " +
                    "Handler is not owned by this pipe");
            handlers.add(handle);
            return;
        }
        // Plain targets are called through a public method named processEvent.
        handlers.add(new CallbackEventHandler(this,chan,event,target,"processEvent"));
    }
    
    /**
     * Removes every handler whose event pattern, target and method all match; a handler only
     * stored for "*" survives a removal by a named channel.
     */
    public void removeEventHandler(String channel,String event,Object target,String method) {
          if (handlers == null) return;
          // An unknown name gives NO_CHANNEL, so only handlers registered with a null channel can
          // match.
          int chan = findChannel(channel);
          for (int i=0;i<handlers.size();i++) {
                EventHandler handle = (EventHandler)handlers.get(i);
                if ((chan == ANY_CHANNEL || chan == handle.ev.chan) && // removing a channel's leaves those on "*"
                    handle.match(chan,event) && handle.match(target,method)) {
                    handlers.remove(handle);
                    // The index steps back because remove() shifts the following handlers down one
                    // place.
                    i--; 
                }
          }
    }    
    
    public void removeEventHandler(String channel, String event, Object target) {
        removeEventHandler(channel,event,target,"processEvent");
    }
    
    /**
     * ANY_CHANNEL stores the value in every existing channel's table by recursing once per channel
     * number.
     */
    protected void setParam(int chan, String name, Object value) {
        if (chan == ANY_CHANNEL) {
            for (int i=0;i<channelCount();i++)
                setParam(i,name,value);
            return;
        }
        
        // Growth leaves eight spare slots: setting channel 10 when the array has 8 slots makes an
        // array of 18 and copies the old 8 across.
        if (params == null) params = new Params[chan+8];
        else if (chan >= params.length) {
            Params[] tmp = params;
            params = new Params[chan+8];
            System.arraycopy(tmp,0,params,0,tmp.length);
        }
        
        if (params[chan] == null) params[chan] = new Params();
        params[chan].put(name,value);
            
        // After storing, every processor that wildcard-matches the channel is told, along the
        // chain as far as each processor passes it on.
        for (Processor proc=root; proc != null; proc = proc.nextProc(chan)) {
            if (proc.match(chan,WILDCARD_MATCH)) proc.processParam(chan,name,value);
        }                
    }
    
    public void setParam(String channel, String name, Object value)
        throws RuntimeException
    {
        setParam(getChannel(channel,CREATE_MODE),name,value);
    }
    
    public void setParam(String channel, String name, String value)
    { setParam(channel,name,(Object)value); }
    
    public void setParam(String channel, String name, int value)
    { setParam(channel,name,new Integer(value)); }

    public void setParam(String channel, String name, byte value)
    { setParam(channel,name,new Byte(value)); }

    public void setParam(String channel, String name, short value)
    { setParam(channel,name,new Short(value)); }

    public void setParam(String channel, String name, long value)
    { setParam(channel,name,new Long(value)); }

    public void setParam(String channel, String name, float value)
    { setParam(channel,name,new Float(value)); }

    public void setParam(String channel, String name, double value)
    { setParam(channel,name,new Double(value)); }
    
    public void setParam(String channel, String name, boolean value)
    { setParam(channel,name,new Boolean(value)); }
    
    /**
     * A channel with no parameter set yet has no table, so any getter on it throws
     * ArrayIndexOutOfBoundsException, as do ANY_CHANNEL and other negative numbers.
     */
    protected Params params(int chan) {
    	if (params != null && chan >= 0 && chan < params.length && params[chan] != null) 
    		return params[chan];
        throw new ArrayIndexOutOfBoundsException(
            "Pipeline.readParams("+chan+")");        
    }
    
    /**
     * DYNAMIC_MODE means a missing channel posts MISSING_CHANNEL and, if no handler creates it,
     * throws before any table is read.
     */
    public Object getParam(String channel, String name) 
    { return params(getChannel(channel,DYNAMIC_MODE)).get(name); }

    public String getStringParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getString(name); 
    }

    public int getIntParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getInt(name); 
    }

    public byte getByteParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getByte(name); 
    }

    public short getShortParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getShort(name); 
    }

    public long getLongParam(String channel, String name) { 
        return params(getChannel(channel,DYNAMIC_MODE)).getLong(name); 
    }

    public float getFloatParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getFloat(name); 
    }

    public double getDoubleParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getDouble(name); 
    }

    public boolean getBooleanParam(String channel, String name) {
        return params(getChannel(channel,DYNAMIC_MODE)).getBoolean(name); 
    }

    /**
     * Each channel number in range first goes to matching processors in chain order, then to
     * handlers in registration order.
     */
    public void postEvent(String channel, String event,String arg) {
        int c = getChannel(channel,DYNAMIC_MODE);

        // Any single number runs the loop once, since max is c+1; for example ANY_CHANNEL (-1)
        // runs once with c = -1, and ITERATE_CHANNELS with three channels runs c = 0, 1, 2.
        int max = c + 1;
        if (c == ITERATE_CHANNELS) {
                max = channelCount();
                c = 0;
        }
            
        for (;c<max;c++) {
            
            for (Processor proc=root; proc != null; proc = proc.nextProc(c)) {
                // WILDCARD_MATCH lets a processor bound to ANY_CHANNEL see events for every
                // channel, and lets an ANY_CHANNEL post reach every processor.
                if (proc.match(c,WILDCARD_MATCH)) proc.processEvent(c,event,arg);
            }                
    
            if (handlers != null) {
                    // The size is read on each pass, so a handler added while the event is running
                    // is also reached during this post.
                    for (int i=0;i<handlers.size();i++) {
                        EventHandler handle = (EventHandler)handlers.get(i);
                        if (handle.match(c,event)) 
                            handle.processEvent(event,arg);
                     }
                }
        }
    }

    public void postEvent(String channel, String event) {
        postEvent(channel,event,null);
    }

//
// Pipeline.write() - pass data to the exact-match processors of a channel
    
    public void write(String channel, long[] pos, int init, int per, 
        Object data, int start, int count) throws IOException
    {
        int chan = getChannel(channel,DYNAMIC_MODE); 
        // a missing named channel throws in DYNAMIC_MODE
        
        for (Processor proc=root; proc != null; proc = proc.nextProc(chan)) {
            // Only an exact match gets data, so processors bound to ANY_CHANNEL do not receive
            // writes, even though nextProc(chan) may still carry the walk past them.
            if (proc.match(chan,EXACT_MATCH)) {
                proc.process(chan,pos,init,per,data,start,count);
            }
        }                
    }

    public void write(String channel, long pos, Object data, int start, int count) 
        throws IOException
    {
        int chan = getChannel(channel,DYNAMIC_MODE); 
        
        for (Processor proc=root; proc != null; proc = proc.nextProc(chan)) {
            if (proc.match(chan,EXACT_MATCH)) {
                proc.process(chan,pos,data,start,count);
            }
        }                
    }
    
    /**
     * The shorter forms fill in -1L for a missing position and 0 for a missing start and count;
     * what those values mean is up to each processor.
     */
    public void write(String channel, long pos, Object data) 
        throws IOException { write(channel,pos,data,0,0); }
    
    public void write(String channel, Object data, int start, int count) 
        throws IOException { write(channel,-1L,data,start,count); }
    
    public void write(String channel, Object data) 
        throws IOException { write(channel,-1L,data,0,0); }
    
//
// utility
//
// getType - maps a class (or the component class of an array) to its
// data-element flag.
    
    public static byte getType(Object obj) { return getType(obj.getClass()); } 
    /**
     * Nested arrays are unwrapped to their innermost component, so int[][] gives INT; boxed and
     * primitive forms map alike, and anything else, such as char or Boolean, gives OBJECT.
     */
    public static byte getType(Class type) {
        while (type.isArray()) type = type.getComponentType();
        
        if (type == String.class) return STRING;
            
        if (type==Integer.TYPE || type == Integer.class) return INT;

        if (type==Long.TYPE || type == Long.class) return LONG;

        if (type==Float.TYPE || type == Float.class) return FLOAT;

        if (type==Double.TYPE || type == Double.class) return DOUBLE;

        if (type==Byte.TYPE || type == Byte.class) return BYTE;

        if (type==Short.TYPE || type == Short.class) return SHORT;
        
        return OBJECT;
    }
    
//
// nested classes
//     
    
    public static class Node {
        /**
         * A doubly linked chain element bound to one channel number, whose pass mode decides
         * whether a walk continues past it.
         */
        protected int channel;
        protected Node next, prev;
        protected Pipeline parent;
        
        /**
         * By default a node passes the walk on whenever it wildcard-matches the channel being
         * walked.
         */
        protected byte passMode = PASS_WILDCARD;        

        /**
         * Unbinds the node completely; the neighbours' links back to it are not touched here.
         */
        protected void clear() {
            channel = NO_CHANNEL;
            prev = next = null;    
            parent = null;
        }
            
        public void setChannel(int chan) { channel = chan; }
        public void setParent(Pipeline pipe) { parent = pipe; }
        
        /**
         * Values are clamped to 0..7, so 9 becomes PASS_ALL and -1 becomes PASS_NONE; 0x02 stays
         * 0x02, which next() does not list and meets with its default case.
         */
        public void pass(byte mode) { passMode = (byte)Math.max(PASS_NONE,Math.min(PASS_ALL,mode)); }

        /**
         * Sets both directions, so node.prev points back here; a null node simply ends the chain
         * at this node.
         */
        public void link(Node node) { 
            next = node;
            if (node != null) node.prev = this;
        }
        
        /**
         * Recurses down the next links and appends at the tail, with one stack frame per node.
         */
        public void add(Node node) {
            if (next == null) link(node);
            else next.add(node); 
        }
        
        /**
         * Splices the node right after this one; hooking the node to the old next must come first,
         * or that next would be lost. Inserting null cuts off the rest.
         */
        public void insert(Node node) {
            if (node != null) node.link(next);
            link(node);
        }
        
        /**
         * Returns the next node when the pass mode allows the walk on channel chan to continue,
         * and otherwise null, which ends the walk.
         */
        public Node next(int chan) {
            switch (passMode) {
             case PASS_NONE: return null;
             // The walk continues only if the next node shares this node's channel and this node's
             // channel is exactly chan.
             case PASS_MATCH_EXACT:
                if (next == null) return null;
                 else if (next.channel != channel) return null;
                return match(chan,EXACT_MATCH) ? next : null;
             case PASS_MATCH_CHANNEL:
                return match(chan,EXACT_MATCH) ? next : null;
             // A next node on a different channel is always reached; on the same channel, it is
             // reached only when this node is not exactly on chan.
             case PASS_NOT_MATCH:
                if (next == null) return null;
                else if (next.channel != channel) return next;                
                return match(chan,EXACT_MATCH) ? null : next;
             case PASS_NOT_CHANNEL:
                // Prints the negated exact-match result on each call, then passes only when this
                // node is not exactly on chan.
                System.out.println("Node.next: "+!match(chan,EXACT_MATCH));
                return match(chan,EXACT_MATCH) ? null : next;                
             case PASS_WILDCARD:
                return match(chan,WILDCARD_MATCH) ? next : null;
             case PASS_ALL: return next; 
             default: throw new RuntimeException("Invalid Node.passMode: "+passMode);
            }
        }

        /**
         * Example: a node on channel 3 matches chan 3 in either mode, matches chan -1 only with
         * WILDCARD_MATCH, and a node on ANY_CHANNEL wildcard-matches every chan.
         */
        public boolean match(int chan, byte mode) 
        { return (channel == chan || 
                 (mode == WILDCARD_MATCH && (channel == ANY_CHANNEL || chan == ANY_CHANNEL))); }    
    }
    
    /**
     * Holds a handler's channel and event pattern, plus the name of the event being delivered,
     * which CallbackEventHandler sets before each call.
     */
    public static class Event {
    	protected Pipeline pipe;
        protected int chan;
        protected String match;
        protected String event;
        
        /**
         * The event argument becomes the pattern; the event field stays null until a delivery sets
         * it, and pipe is set by EventHandler.
         */
        public Event(int channel, String event) {
            chan = channel;
            match = event;
        }
        
        public Pipeline getPipeline() { return pipe; }
        
        public int getChannel() { return chan; }
        public String getEvent() { return event; }
        
        /**
         * Channels match when either side is ANY_CHANNEL or they are equal; names match through
         * the "*" pattern or a case-insensitive comparison, so a pattern "pipeline.end" matches
         * END_EVENT.
         */
        public boolean match(int chan, String event)
        { return (chan == ANY_CHANNEL || this.chan == ANY_CHANNEL || chan == this.chan) && // any or exact...
                 (match.equals(ANY_EVENT) || match.equalsIgnoreCase(event)); }        
    }
    
// Params - the parameter table of one channel; a typed getter gives a
// Number's value in its type, and parses the string form of any other value
    
    public static class Params extends HashMap {
        /**
         * Any stored object is returned through toString(); a missing name gives null.
         */
        public String getString(String name) {
            Object value = get(name);
            return (value != null) ? value.toString() : null;
        }
        
        protected Number number(String name) {
            Object value = get(name);
            return (value instanceof Number) ? (Number)value : null;
        }
        
        /**
         * A stored Number is narrowed, so 3.9 gives 3; anything else is parsed from its string
         * form, so "42" gives 42, and a missing name makes the parse throw NumberFormatException.
         */
        public int getInt(String name) {
            Number value = number(name);
            return (value != null) ? value.intValue() : Integer.parseInt(getString(name));
        }
        
        public byte getByte(String name) {
            Number value = number(name);
            return (value != null) ? value.byteValue() : Byte.parseByte(getString(name));
        }
        
        public short getShort(String name) {
            Number value = number(name);
            return (value != null) ? value.shortValue() : Short.parseShort(getString(name));
        }
        
        public long getLong(String name) {
            Number value = number(name);
            return (value != null) ? value.longValue() : Long.parseLong(getString(name));
        }
        
        public float getFloat(String name) {
            Number value = number(name);
            return (value != null) ? value.floatValue() : Float.parseFloat(getString(name));
        }
        
        public double getDouble(String name) {
            Number value = number(name);
            return (value != null) ? value.doubleValue() : Double.parseDouble(getString(name));
        }
        
        /**
         * Boolean.valueOf gives true only for the text "true" in any case, so a missing name or
         * any other value gives false.
         */
        public boolean getBoolean(String name) {
            return Boolean.valueOf(getString(name)).booleanValue();
        }
    }
    
    /**
     * A handler is bound to one pipeline; addEventHandler checks that binding before taking a
     * handler object directly.
     */
    public static abstract class EventHandler {
        protected Event ev;
        
        public EventHandler(Pipeline pipe,int channel, String event) {
        	ev = new Event(channel,event);
            ev.pipe = pipe;
        }
        
        protected boolean match(int chan, String event) 
        { return ev.match(chan,event); }
            
        /**
         * Here the handler itself is its own target, so removeEventHandler(channel, event,
         * handler) finds a handler that was added directly.
         */
        protected boolean match(Object target,String method)
        { return target == this && "processEvent".equals(method); }
    
        public abstract void processEvent(String event, String arg);
    }    
    
    /**
     * Delivers events to a target object by calling, through reflection, a public method picked by
     * name and parameter shape.
     */
    public static class CallbackEventHandler extends EventHandler{
        protected Object target;
        protected String method;
        protected Method callback; 
        protected int argcount = 0;
        protected Object[] arg0;

        public CallbackEventHandler(Pipeline pipe, int chan, String event, Object target, String method) {
        	super(pipe,chan,event);
            this.target = target;
            this.method = method;
            
            // look for the method and match its parameter signature:
            // 
            // METHOD(Event, String arg) event and argument
            // METHOD(Event)             event only
            // METHOD(String arg)        argument only
            // METHOD()                  no arguments

            callback = null;  // won't be set unless matched
            
            Class type = target.getClass();
            // getMethods lists public methods, inherited ones included, in no guaranteed order, so
            // only public methods can serve as callbacks.
            Method[] member = type.getMethods();
            
            for (int i=0;i<member.length;i++) {
                if (!member[i].getName().equals(method)) continue;
                Class[] arg = member[i].getParameterTypes();
                
                switch (arg.length) {
                 // A no-argument method is taken only if nothing else has been picked, so any
                 // longer form found later replaces it.
                 case 0: if (callback == null) { callback = member[i]; argcount = 0; } break;
                 case 1: 
                    // A one-argument method can replace a no-argument pick or an Event pick
                    // (argcount -1), but not a String pick; an Event parameter means a declared
                    // type of Event or a subclass.
                    if (argcount <1 || callback == null) {
                        if (Event.class.isAssignableFrom(arg[0])) {
                            callback = member[i];
                            argcount = -1;
                        }
                        else if (String.class==arg[0]) {
                            callback = member[i];
                            argcount = 1;
                        }
                    }
                    break;
                 case 2:
                    // A two-argument (Event, String) method wins over everything and is replaced
                    // only while no two-argument method has been picked.
                    if (!(argcount >= 2 && callback != null) &&
                        Event.class.isAssignableFrom(arg[0]) &&
                        String.class==arg[1]) {

                            callback = member[i];
                            argcount = 2;
                    }
                    break;       
                 default: break;
                }
                
            }
            
            if (callback == null) // no match
                throw new RuntimeException(
                    "CallbackEvent Handler: no matching method found: "+
                    method+"()");
                
            // The argument array for the Event-only form is built once; it holds ev itself, whose
            // event field is updated before each call, so reusing the array is enough.
            if (argcount == -1) { // pre-compute the arg0 object
                    arg0 = new Object[] { ev };
            }
   
        }

        protected boolean match(Object target,String method)
        { return this.target == target && this.method.equals(method); }
    
        /**
         * The delivered event name is stored in ev first, so Event-taking callbacks can read it
         * through getEvent().
         */
        public void processEvent(String event, String arg) {
            ev.event = event;
            try { 
             switch (argcount) {
              case -1: callback.invoke(target,arg0); break;
              case 0: callback.invoke(target,(Object[])null); break;
              case 1: callback.invoke(target,arg); break;
              case 2: callback.invoke(target,ev,arg); break;
              default: throw new RuntimeException("CallbackEventHandler.processEvent: "+
                        "invalid argcount: "+argcount);
             }
            }
            catch (Exception e) {
                // Every failure, including the invalid-argcount case above and exceptions thrown
                // by the callback, becomes a RuntimeException that carries only the message text.
                throw new RuntimeException("CallbackEventHandler.processEvent: "+e);
            }
        }
    }
    
    /**
     * Drives a pipeline; the base start() runs pump() once on the calling thread and turns any
     * exception into a RuntimeException.
     */
    public static abstract class Pump {
        protected volatile Thread worker;
        protected Pipeline pipe;
        
        public Pump(Pipeline pipe) { bind(pipe); } 
        
        public void bind(Pipeline pipe) { this.pipe = pipe; }
        public Pipeline pipe() { return pipe; }
        
        public void start() { try { pump(); } catch (Exception e)
        { throw new RuntimeException("Pump.start: "+e); } }
        
        public void stop() {}
        
        public abstract void pump();
        
    }

    /**
     * Runs pump() on a worker thread, which then sleeps between start() calls; worker and started
     * are shared between the caller and that thread.
     */
    public static abstract class AutonomousPump extends Pump implements Runnable {
        
        protected boolean started; // a start() that the worker has not pumped for yet
        
        public AutonomousPump(Pipeline pipe) { this(pipe,null); }
        public AutonomousPump(Pipeline pipe, Thread thread) {
            super(pipe);
            worker = thread;
            // A supplied thread is started here unless it is the thread running the constructor.
            if (worker != null && worker != Thread.currentThread()) worker.start();
        }
        
        /**
         * The worker thread pumps directly; any other caller either wakes an existing worker by
         * raising started under the worker's monitor, or creates a worker that pumps once and then
         * enters run().
         */
        public void start() { try {
            if (worker == Thread.currentThread()) pump();
            else if (worker != null) { synchronized (worker) { started = true; worker.notify(); } }
            else {
                worker = new Thread() { public void run() { pump(); AutonomousPump.this.run(); } };
                worker.start();
            }
        } catch (Exception e)
        { throw new RuntimeException("Pump.start: "+e); } }
                
        /**
         * worker is cleared before the interrupt, so a woken worker finds it is no longer the
         * worker and returns.
         */
        public void stop() {
            Thread thread = worker;
            worker = null;
            if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        }
        
        /**
         * Each pass waits for a start() signal, checks it is still the worker and not interrupted,
         * then pumps; the loop ends once worker becomes null.
         */
        public void run() {
            
            Thread me = Thread.currentThread();
            
            try { while(worker != null) {
                
                if (worker == me) {
                    
                synchronized (me) {
                    // An interrupt ends the wait early; the flag is reset either way so that one
                    // start() gives exactly one pump.
                    try { while (!started) me.wait(); } catch (InterruptedException ies) {}
                    started = false;
                }
                
                if (worker != me) {
                    System.out.println(getClass().getName()+".run: I am no longer the worker; exit");            
                    return;
                }
                else if (me.isInterrupted()) {
                    System.out.println(getClass().getName()+".run: interrupted; exit");            
                    worker = null;
                    return;
                }                

                pump();

                } // end if/interrupted                
                
                // If stop() arrived while pump() was running, the thread pumps once more before
                // the loop condition ends the run.
                if (worker == null) pump();
                
            }} catch (Exception e)
                    { throw new RuntimeException("Pump.run: "+e); } 
            
        }
        
    }
        
    /**
     * The contract the pipeline needs from a chain element: linking, channel matching, lifecycle
     * calls, and delivery of parameters, events and data.
     */
    public static interface Processor {
        
        public void setChannel(int chan);
        public void setParent(Pipeline pipe);
        public void link(Processor next);
        public void add(Processor next);
        public void insert(Processor next);
        public boolean match(int chan, byte mode);
        public Processor nextProc();
        public Processor prevProc();
        /**
         * The channel-aware step used by the event, parameter and write walks; a null result ends
         * that walk, while nextProc() is the raw link used when adding and removing.
         */
        public Processor nextProc(int chan);
        public void branch(Processor node);
        
        public void clear();
        public void init();
        public void reset();
        public void begin();
        public void end();
        
        public boolean canReplay();
        public boolean replay() throws IOException;
        
        public void processParam(int chan, String name, Object value);
        public void processEvent(int chan, String event, String arg);
        public void process(int chan, long[] pos, int init, int per, Object data, int start, int count)
            throws IOException;
        public void process(int chan, long pos, Object data, int start, int count)
            throws IOException;
            
        public void postEvent(String channel, String event);
        
        public void setParam(String name, Object value);
        public void setParam(String name, String value);
        public void setParam(String name, int value);
        public void setParam(String name, byte value);
        public void setParam(String name, short value);
        public void setParam(String name, long value);
        public void setParam(String name, float value);
        public void setParam(String name, double value);
        public void setParam(String name, boolean value);
        
        public Object getParam(String name);
        public String getStringParam(String name);
        public int getIntParam(String name);
        public byte getByteParam(String name);
        public short getShortParam(String name);
        public long getLongParam(String name);
        public float getFloatParam(String name);
        public double getDoubleParam(String name);
        public boolean getBooleanParam(String name);
    }
};
