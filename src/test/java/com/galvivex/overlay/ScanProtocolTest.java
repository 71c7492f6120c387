/*
 * Runs ScanProtocol's parsers on broken or incomplete JSON and its message builders on values that
 * cannot be sent, expecting empty strings, exceptions, nulls or fallback values instead of partial
 * results.
 */
package com.galvivex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanProtocolTest {

    @Test
    public void malformedInputIsRefused() throws Exception {
        assertEquals("", ScanProtocol.getCommand("{\"cmd\":"));
        assertEquals("", ScanProtocol.getCommand("{\"snapshot\":1}"));
        // A bindings entry that is a number rather than an object must throw.
        assertThrows(Exception.class, () -> ScanProtocol.parseSyncTemplates("{\"bindings\":[1]}"));
        assertThrows(Exception.class, () -> ScanProtocol.parseTemplate("{\"hash\":\"a\",\"data\":\"A\"}"));
        assertNull(ScanProtocol.parseTemplate("{\"hash\":\"a\",\"data\":\"AAAA\"}").bitmap);

        // Short arrays fall back: a two-number searchArea yields width 1, and a one-number
        // touchPos leaves touchX at -1.
        ScanProtocol.ScanRule rule = ScanProtocol.parseSyncTemplates("{\"bindings\":[{\"type\":\"smartkey\","
                + "\"rules\":[{\"searchArea\":[0.5,0.5],\"touchPos\":[0.3]}]}]}").smartkeys.get(0).rules.get(0);
        assertEquals(1f, rule.searchArea.width(), 0f);
        assertEquals(-1f, rule.touchX, 0f);
    }

    @Test
    public void unsendableValuesBuildNothing() {
        // NaN, infinity and null inputs each make the builders return an empty string.
        assertEquals("", ScanProtocol.buildSmartKeyMatch(0, 0, Float.NaN, 0.5f, 0.9f));
        assertEquals("", ScanProtocol.buildRecoilMatch(0, Float.POSITIVE_INFINITY, false, Collections.emptyList()));
        assertEquals("", ScanProtocol.buildNeedTemplates(null));
    }
}
