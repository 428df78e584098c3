/*
 * Checks TZ's conversion between zone text and SimpleTimeZone, and that Schedule equality depends
 * on the zone object. Both zone ids and GMT offset text parse. Empty text falls back to the
 * device's default zone.
 */
package com.mivaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.mivaren.context.Schedule;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TZTest {

    @Test
    public void zoneTextRoundTripsWithRawOffset() {
        SimpleTimeZone tz = TZ.FromSvrFmt("Asia/Kolkata");
        // 19800000 ms is 5.5 hours, that is +05:30.
        assertEquals(19800000, tz.getRawOffset());
        assertEquals("Asia/Kolkata", TZ.ToSvrFmt(tz));
        // -5 h is -5 × 3600000 = -18000000 ms.
        assertEquals(-18000000, TZ.ParseTz("GMT-05:00").getRawOffset());
    }

    @Test
    public void emptyTextIsTheDeviceZone() {
        TimeZone device = TimeZone.getDefault();
        SimpleTimeZone tz = TZ.ParseTz("");
        assertEquals(device.getID(), TZ.TzToStr(tz));
        assertEquals(device.getRawOffset(), tz.getRawOffset());
    }

    /** Schedule.equals compares zones with ==, so a zone read twice must be the same object. */
    @Test
    public void schedulesEqualOnlyForTheSameZone() {
        Schedule a = new Schedule(1, "day", true, TimeZone.getTimeZone("Europe/Berlin"));
        Schedule b = new Schedule(2, "day", true, TimeZone.getTimeZone("Europe/Berlin"));
        Schedule c = new Schedule(1, "day", true, TimeZone.getTimeZone("Europe/Lisbon"));
        // Both lookups must return the same object for a and b to be equal.
        assertSame(a.TimeZone(), b.TimeZone());
        // a and b differ only in their first argument, 1 and 2, yet they are equal; a and c differ
        // only in the zone.
        assertEquals(a, b);
        assertNotEquals(a, c);
    }
}
