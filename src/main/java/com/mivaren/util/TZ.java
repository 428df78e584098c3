package com.mivaren.util;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts time zones to and from the text the engine and server exchange: a zone id such as
 * "Europe/Berlin" or "GMT+02:00". Empty text stands for the device's zone. Zones carry the raw
 * offset only, and each text gives one shared instance, so zones read from the same text are ==.
 */
public class TZ {

    private static final ConcurrentHashMap<String, SimpleTimeZone> zones = new ConcurrentHashMap<>();

    public static SimpleTimeZone FromSvrFmt(String text) {
        String id = text == null || text.isEmpty() ? TimeZone.getDefault().getID() : text;
        SimpleTimeZone tz = zones.get(id);
        if (tz == null) {
            // Unknown ids give GMT, as TimeZone.getTimeZone does.
            TimeZone zone = TimeZone.getTimeZone(id);
            zones.putIfAbsent(id, new SimpleTimeZone(zone.getRawOffset(), zone.getID()));
            tz = zones.get(id);
        }
        return tz;
    }

    public static String ToSvrFmt(TimeZone tz) {
        return tz.getID();
    }

    public static SimpleTimeZone ParseTz(String text) {
        return FromSvrFmt(text);
    }

    public static String TzToStr(SimpleTimeZone tz) {
        return ToSvrFmt(tz);
    }
}
