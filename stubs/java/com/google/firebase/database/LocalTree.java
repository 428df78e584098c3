// Stand-in for the Firebase Realtime Database: the local store behind the references.
package com.google.firebase.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The database as a tree of sorted maps with String, Boolean, Long and Double leaves, saved as
 * JSON after each write. Children sort by key: integer keys first in number order, then the
 * others as strings. Empty maps are not kept.
 */
final class LocalTree {
    private static final String TAG = "LocalTree";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = intKey(a);
            Long y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    final String url;
    private final File file;
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;
    private Object root;

    LocalTree(File file, String url) {
        this.file = file;
        this.url = url;
        // A file that cannot be read or parsed is only logged. The database then starts empty, and
        // the next write replaces the file with that empty state plus the new data.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) read += in.read(bytes, read, bytes.length - read);
                root = fromJson(new JSONObject(new String(bytes, UTF8)));
            } catch (IOException | JSONException e) {
                Log.d(TAG, "unreadable " + file + ": " + e);
            }
        }
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) if (!segment.isEmpty()) segments.add(segment);
        return segments;
    }

    /** A copy of the data at the path, null where there is none. */
    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return copy(node);
    }

    /** Puts a tree value (see BeanMapper.toTree) at the path, or removes the data for null. */
    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, value);
        save();
    }

    /** 8 characters of time, then 12 random ones, counted up within one millisecond. */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] id = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < lastRandom.length; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = newMap();
        if (node instanceof Map) map.putAll(castMap(node));
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = newMap();
        for (Map.Entry<String, Object> entry : castMap(node).entrySet()) map.put(entry.getKey(), copy(entry.getValue()));
        return map;
    }

    /**
     * The whole tree is rewritten synchronously on the caller's thread after every write. A failed
     * write is only logged, so the in-memory data stays current but is lost when the app restarts.
     */
    private void save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            String json = root instanceof Map ? new JSONObject(castMap(root)).toString() : "{}";
            out.write(json.getBytes(UTF8));
        } catch (IOException e) {
            Log.d(TAG, "cannot save " + file + ": " + e);
        }
    }

    private static Object fromJson(JSONObject json) throws JSONException {
        TreeMap<String, Object> map = newMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) value = fromJson((JSONObject) value);
            else if (value instanceof Number) value = BeanMapper.toTree(value);
            if (value != null && value != JSONObject.NULL) map.put(key, value);
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }
}
