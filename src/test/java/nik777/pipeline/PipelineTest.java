package nik777.pipeline;

import static org.junit.Assert.*;

import org.junit.Test;

public class PipelineTest
{
    @Test
    public void paramsAreKeptPerChannelReadTypedAndClearedByReset() {
        Pipeline pipe = new Pipeline();
        pipe.setParam("a", "w", 640);
        pipe.setParam("a", "name", "x");
        pipe.setParam("b", "w", "7");
        assertEquals(640, pipe.getIntParam("a", "w"));
        assertEquals("x", pipe.getStringParam("a", "name"));
        assertEquals(7, pipe.getIntParam("b", "w"));
        assertEquals(7.0, pipe.getDoubleParam("b", "w"), 0);
        pipe.reset();
        assertNull(pipe.getParam("a", "w"));
        assertNull(pipe.getParam("b", "w"));
    }
}
