// Stand-in for the not-served com.mobotex.zim library: reads articles from a .zim file, written
// from the openZIM file format specification (header, MIME list, URL pointers, directory entries,
// clusters without compression or with xz).
package com.mobotex.zim;

import org.tukaani.xz.XZInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds an entry by namespace and URL (binary search of the URL pointer list), follows redirects
 * and returns the blob with its MIME type.
 */
public class ZimReader {

    private static final String TAG = "ZimReader";
    private static final int MAGIC = 0x044D495A;
    private final RandomAccessFile file;
    private final int entryCount;
    private final long urlPtrPos;
    private final long clusterPtrPos;
    private final int clusterCount;
    private final int mainPage;
    private final List<String> mimeTypes = new ArrayList<>();

    /**
     * One article: its MIME type and content.
     */
    public static class Blob {
        public final String mimeType;
        public final byte[] data;

        Blob(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    public ZimReader(File zim) throws IOException {
        file = new RandomAccessFile(zim, "r");
        if (readInt(0) != MAGIC) {
            file.close();
            throw new IOException("not a zim file: " + zim);
        }
        entryCount = readInt(24);
        clusterCount = readInt(28);
        urlPtrPos = readLong(32);
        clusterPtrPos = readLong(48);
        long mimeListPos = readLong(56);
        mainPage = readInt(64);
        file.seek(mimeListPos);
        for (String mime = readString(); !mime.isEmpty(); mime = readString()) {
            mimeTypes.add(mime);
        }
    }

    /**
     * The main page, or null when the file names none.
     */
    public Blob getMainPage() throws IOException {
        return mainPage == -1 ? null : getEntry(mainPage, 0);
    }

    /**
     * The entry namespace/url (e.g. 'A', "Paris"), or null when there is none.
     */
    public Blob get(char namespace, String url) throws IOException {
        String key = namespace + "/" + url;
        int low = 0;
        int high = entryCount - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            long pos = readLong(urlPtrPos + 8L * middle);
            file.seek(pos);
            boolean redirect = (Short.reverseBytes(file.readShort()) & 0xffff) == 0xffff;
            file.seek(pos + 3);
            char ns = (char) file.readUnsignedByte();
            file.seek(pos + (redirect ? 12 : 16));
            int cmp = (ns + "/" + readString()).compareTo(key);
            if (cmp == 0) {
                return getEntry(middle, 0);
            } else if (cmp < 0) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return null;
    }

    public void close() throws IOException {
        file.close();
    }

    private Blob getEntry(int index, int depth) throws IOException {
        long pos = readLong(urlPtrPos + 8L * index);
        file.seek(pos);
        int mime = Short.reverseBytes(file.readShort()) & 0xffff;
        if (mime == 0xffff) {
            file.seek(pos + 8);
            int target = Integer.reverseBytes(file.readInt());
            return depth > 8 ? null : getEntry(target, depth + 1);
        }
        file.seek(pos + 8);
        int cluster = Integer.reverseBytes(file.readInt());
        int blob = Integer.reverseBytes(file.readInt());
        return new Blob(mimeTypes.get(mime), readBlob(cluster, blob));
    }

    private byte[] readBlob(int cluster, int blob) throws IOException {
        long start = readLong(clusterPtrPos + 8L * cluster);
        long end = cluster + 1 < clusterCount ? readLong(clusterPtrPos + 8L * (cluster + 1)) : file.length();
        byte[] raw = new byte[(int) (end - start)];
        file.seek(start);
        file.readFully(raw);
        int info = raw[0] & 0xff;
        int compression = info & 0x0f;
        int offsetSize = (info & 0x10) != 0 ? 8 : 4;
        byte[] data;
        if (compression <= 1) {
            data = new byte[raw.length - 1];
            System.arraycopy(raw, 1, data, 0, data.length);
        } else if (compression == 4) {
            data = readAll(new XZInputStream(new ByteArrayInputStream(raw, 1, raw.length - 1)));
        } else {
            throw new IOException("cluster compression " + compression + " is not supported");
        }
        long from = offset(data, blob, offsetSize);
        long to = offset(data, blob + 1, offsetSize);
        byte[] result = new byte[(int) (to - from)];
        System.arraycopy(data, (int) from, result, 0, result.length);
        return result;
    }

    private static long offset(byte[] data, int index, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[index * size + i] & 0xff);
        }
        return value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private int readInt(long pos) throws IOException {
        file.seek(pos);
        return Integer.reverseBytes(file.readInt());
    }

    private long readLong(long pos) throws IOException {
        file.seek(pos);
        return Long.reverseBytes(file.readLong());
    }

    private String readString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = file.read(); b > 0; b = file.read()) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
