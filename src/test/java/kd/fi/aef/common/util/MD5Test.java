/*
 * Checks MD5's three entry points against fixed lowercase hex digests of "abc" and of the empty
 * string, which are the standard MD5 test values for those inputs.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MD5Test {

    @Test
    public void knownDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.digest("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5crypt("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5(ByteBuffer.wrap("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
