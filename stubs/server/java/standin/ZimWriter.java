// Stand-in for the tool that made the guide's .zim files: writes a ZIM file (openZIM format,
// version 5, written from the format's public specification) holding the sample guide's articles.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Collects HTML articles (namespace A, mime type text/html) and writes them as one uncompressed
 * cluster: header, mime list, URL and title pointer lists, directory entries, cluster pointer
 * list, the cluster and the closing MD5 checksum.
 */
class ZimWriter {
    private static final String TAG = "ZimWriter";
    private final TreeMap<String, String[]> articles = new TreeMap<>();

    void add(String url, String title, String html) {
        articles.put(url, new String[]{title, html});
    }

    byte[] write() {
        List<String> urls = new ArrayList<>(articles.keySet());
        int n = urls.size();
        byte[] mimes = "text/html\0\0".getBytes(StandardCharsets.US_ASCII);
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] url = urls.get(i).getBytes(StandardCharsets.UTF_8);
            byte[] title = articles.get(urls.get(i))[0].getBytes(StandardCharsets.UTF_8);
            ByteBuffer e = le(16 + url.length + 1 + title.length + 1);
            e.putShort((short) 0).put((byte) 0).put((byte) 'A').putInt(0).putInt(0).putInt(i);
            e.put(url).put((byte) 0).put(title).put((byte) 0);
            entries.add(e.array());
        }
        // cluster: compression byte 1 (none), n+1 blob offsets, then the blobs
        List<byte[]> blobs = new ArrayList<>();
        int blobBytes = 0;
        for (String url : urls) {
            blobs.add(articles.get(url)[1].getBytes(StandardCharsets.UTF_8));
            blobBytes += blobs.get(blobs.size() - 1).length;
        }
        ByteBuffer cluster = le(1 + 4 * (n + 1) + blobBytes);
        cluster.put((byte) 1);
        int offset = 4 * (n + 1);
        for (byte[] blob : blobs) {
            cluster.putInt(offset);
            offset += blob.length;
        }
        cluster.putInt(offset);
        for (byte[] blob : blobs)
            cluster.put(blob);

        long mimePos = 80;
        long urlPtrPos = mimePos + mimes.length;
        long titlePtrPos = urlPtrPos + 8L * n;
        long entriesPos = titlePtrPos + 4L * n;
        long entriesLen = 0;
        for (byte[] e : entries)
            entriesLen += e.length;
        long clusterPtrPos = entriesPos + entriesLen;
        long clusterPos = clusterPtrPos + 8;
        long checksumPos = clusterPos + cluster.capacity();

        ByteBuffer out = le((int) checksumPos + 16);
        out.putInt(72173914).putShort((short) 5).putShort((short) 0);
        out.put(md5(cluster.array()));
        out.putInt(n).putInt(1).putLong(urlPtrPos).putLong(titlePtrPos).putLong(clusterPtrPos).putLong(mimePos);
        out.putInt(n > 0 ? 0 : -1).putInt(-1).putLong(checksumPos);
        out.put(mimes);
        long pos = entriesPos;
        for (byte[] e : entries) {
            out.putLong(pos);
            pos += e.length;
        }
        // titles sorted by title; each points at the entry's index in the URL list
        TreeMap<String, Integer> byTitle = new TreeMap<>();
        for (int i = 0; i < n; i++)
            byTitle.put(articles.get(urls.get(i))[0] + "\0" + i, i);
        for (int index : byTitle.values())
            out.putInt(index);
        for (byte[] e : entries)
            out.put(e);
        out.putLong(clusterPos);
        out.put(cluster.array());
        out.put(md5(java.util.Arrays.copyOf(out.array(), (int) checksumPos)));
        return out.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
