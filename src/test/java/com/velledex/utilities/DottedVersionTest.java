package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import org.junit.Test;

/** The software-update check offers an update only when the server's version is newer. */
public class DottedVersionTest {
    @Test
    public void newerVersionIsToldFromOlderAndEqual() throws ParseException {
        assertTrue(new DottedVersion("2.10.1").isNewer(new DottedVersion("2.9.7")));
        assertFalse(new DottedVersion("2.9.7").isNewer(new DottedVersion("2.10.1")));
        assertFalse(new DottedVersion("1.2.3").isNewer(new DottedVersion("1.2.3")));
        assertTrue(new DottedVersion("1.2.0").isNewer(new DottedVersion("1.2")));
        assertEquals("1.0.2", new DottedVersion("1..2").toString());
    }

    @Test(expected = ParseException.class)
    public void badPartIsRefused() throws ParseException {
        new DottedVersion("1.x.2");
    }
}
