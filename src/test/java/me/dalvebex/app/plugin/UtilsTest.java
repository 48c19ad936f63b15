/*
 * Checks that Utils.getFroutes gives bare addresses a /32 mask, drops empty or malformed entries,
 * and turns host names such as localhost into their addresses.
 */
package me.dalvebex.app.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void forwardRoutesGetAMaskAndDropMalformedLines() {
        List<?> routes = Utils.getFroutes(Arrays.asList("1.2.3.4", "10.0.0.0/8", "", "1.2.3.0/24/8"),
                Arrays.asList("5.6.7.8", "localhost"));
        // The first list's routes come before the second's, each list keeping its own order.
        assertEquals(Arrays.asList("1.2.3.4/32", "10.0.0.0/8", "5.6.7.8/32", "127.0.0.1/32"), routes);
        // Null for both lists gives an empty list rather than an exception.
        assertEquals(0, Utils.getFroutes(null, null).size());
    }
}
