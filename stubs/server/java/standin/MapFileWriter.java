// Stand-in for the mapsforge map-writer (not served for 0.8.0): writes a mapsforge binary map
// (format version 3, from the format's public specification) of a small .osm sample.
package standin;

import org.mapsforge.core.util.MercatorProjection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One zoom interval (base zoom 14, zooms 0 to 21), no debug data. The tagged nodes become POIs
 * and the ways become ways; each goes into every base tile its bounding box touches, with
 * coordinates in microdegrees relative to the tile's top left corner.
 */
class MapFileWriter {
    private static final String TAG = "MapFileWriter";
    private static final byte BASE_ZOOM = 14, MIN_ZOOM = 0, MAX_ZOOM = 21;
    private final long date;
    private double minLat, minLon, maxLat, maxLon;
    private final List<Element> pois = new ArrayList<>();
    private final List<double[]> wayCoords = new ArrayList<>();
    private final List<Element> ways = new ArrayList<>();
    private final Map<String, Integer> poiTags = new LinkedHashMap<>();
    private final Map<String, Integer> wayTags = new LinkedHashMap<>();

    MapFileWriter(String osm, long date) throws Exception {
        this.date = date;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(osm.getBytes(StandardCharsets.UTF_8)));
        Element bounds = (Element) doc.getElementsByTagName("bounds").item(0);
        minLat = Double.parseDouble(bounds.getAttribute("minlat"));
        minLon = Double.parseDouble(bounds.getAttribute("minlon"));
        maxLat = Double.parseDouble(bounds.getAttribute("maxlat"));
        maxLon = Double.parseDouble(bounds.getAttribute("maxlon"));
        Map<String, double[]> nodes = new HashMap<>();
        NodeList list = doc.getElementsByTagName("node");
        for (int i = 0; i < list.getLength(); i++) {
            Element node = (Element) list.item(i);
            nodes.put(node.getAttribute("id"), new double[]{Double.parseDouble(node.getAttribute("lat")),
                    Double.parseDouble(node.getAttribute("lon"))});
            if (!tags(node, poiTags).isEmpty())
                pois.add(node);
        }
        list = doc.getElementsByTagName("way");
        for (int i = 0; i < list.getLength(); i++) {
            Element way = (Element) list.item(i);
            NodeList refs = way.getElementsByTagName("nd");
            double[] coords = new double[refs.getLength() * 2];
            for (int k = 0; k < refs.getLength(); k++) {
                double[] node = nodes.get(((Element) refs.item(k)).getAttribute("ref"));
                coords[2 * k] = node[0];
                coords[2 * k + 1] = node[1];
            }
            tags(way, wayTags);
            ways.add(way);
            wayCoords.add(coords);
        }
    }

    /** The element's tags other than name, as ids of the table (added on first sight). */
    private static List<Integer> tags(Element e, Map<String, Integer> table) {
        List<Integer> ids = new ArrayList<>();
        NodeList list = e.getElementsByTagName("tag");
        for (int i = 0; i < list.getLength(); i++) {
            Element tag = (Element) list.item(i);
            if (tag.getAttribute("k").equals("name"))
                continue;
            String kv = tag.getAttribute("k") + "=" + tag.getAttribute("v");
            table.putIfAbsent(kv, table.size());
            ids.add(table.get(kv));
        }
        return ids;
    }

    private static String name(Element e) {
        NodeList list = e.getElementsByTagName("tag");
        for (int i = 0; i < list.getLength(); i++)
            if (((Element) list.item(i)).getAttribute("k").equals("name"))
                return ((Element) list.item(i)).getAttribute("v");
        return null;
    }

    byte[] write() {
        long left = MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM);
        long right = MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM);
        long top = MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM);
        long bottom = MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        long tileCount = (right - left + 1) * (bottom - top + 1);
        ByteBuffer index = ByteBuffer.allocate((int) (5 * tileCount));
        for (long y = top; y <= bottom; y++) {
            for (long x = left; x <= right; x++) {
                long offset = index.capacity() + tiles.size();
                index.put((byte) (offset >> 32)).putInt((int) offset);
                byte[] tile = tile(x, y);
                tiles.write(tile, 0, tile.length);
            }
        }
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        // file version, file size (set below), date, bounding box, tile size 256
        byte[] tileSize = {1, 0};
        writeBytes(h, int4(3));
        int fileSizeAt = h.size();
        writeBytes(h, long8(0));
        writeBytes(h, long8(date));
        for (double d : new double[]{minLat, minLon, maxLat, maxLon})
            writeBytes(h, int4((int) Math.round(d * 1e6)));
        writeBytes(h, tileSize);
        string(h, "Mercator");
        h.write(0);
        for (Map<String, Integer> table : java.util.Arrays.asList(poiTags, wayTags)) {
            h.write(table.size() >> 8);
            h.write(table.size());
            for (String tag : table.keySet())
                string(h, tag);
        }
        // Only one zoom interval is written (base zoom 14, zooms 0 to 21), unlike the mapsforge
        // map-writer, whose default configuration writes three intervals (base zooms 5, 10 and
        // 14).
        h.write(1);
        h.write(BASE_ZOOM);
        h.write(MIN_ZOOM);
        h.write(MAX_ZOOM);
        int subFileAt = h.size();
        writeBytes(h, long8(0));
        writeBytes(h, long8(index.capacity() + tiles.size()));
        byte[] rest = h.toByteArray();
        long start = 20 + 4 + rest.length;
        long fileSize = start + index.capacity() + tiles.size();
        System.arraycopy(long8(fileSize), 0, rest, fileSizeAt, 8);
        System.arraycopy(long8(start), 0, rest, subFileAt, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBytes(out, "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        writeBytes(out, int4(rest.length));
        writeBytes(out, rest);
        writeBytes(out, index.array());
        writeBytes(out, tiles.toByteArray());
        return out.toByteArray();
    }

    /** One base tile: zoom table, first way offset, POIs, ways. */
    private byte[] tile(long x, long y) {
        double tileLat = MercatorProjection.tileYToLatitude(y, BASE_ZOOM);
        double tileLon = MercatorProjection.tileXToLongitude(x, BASE_ZOOM);
        double tileBottom = MercatorProjection.tileYToLatitude(y + 1, BASE_ZOOM);
        double tileRight = MercatorProjection.tileXToLongitude(x + 1, BASE_ZOOM);
        ByteArrayOutputStream poiData = new ByteArrayOutputStream();
        int poiCount = 0;
        for (Element poi : pois) {
            double lat = Double.parseDouble(poi.getAttribute("lat")), lon = Double.parseDouble(poi.getAttribute("lon"));
            if (lat > tileLat || lat < tileBottom || lon < tileLon || lon > tileRight)
                continue;
            poiCount++;
            signed(poiData, micro(lat - tileLat));
            signed(poiData, micro(lon - tileLon));
            List<Integer> ids = tags(poi, poiTags);
            // The layer is always written as 5, which is OSM layer 0, unlike the mapsforge
            // map-writer, which takes the layer from the element's layer tag.
            poiData.write(5 << 4 | ids.size());
            for (int id : ids)
                unsigned(poiData, id);
            String name = name(poi);
            poiData.write(name != null ? 0x80 : 0);
            if (name != null)
                string(poiData, name);
        }
        ByteArrayOutputStream wayData = new ByteArrayOutputStream();
        int wayCount = 0;
        for (int w = 0; w < ways.size(); w++) {
            double[] c = wayCoords.get(w);
            double la0 = 90, la1 = -90, lo0 = 180, lo1 = -180;
            for (int k = 0; k < c.length; k += 2) {
                la0 = Math.min(la0, c[k]);
                la1 = Math.max(la1, c[k]);
                lo0 = Math.min(lo0, c[k + 1]);
                lo1 = Math.max(lo1, c[k + 1]);
            }
            if (la0 > tileLat || la1 < tileBottom || lo0 > tileRight || lo1 < tileLon)
                continue;
            wayCount++;
            ByteArrayOutputStream way = new ByteArrayOutputStream();
            // Both bytes of the sub-tile bitmap are 0xff, so the way is marked as present in all
            // 16 sub-tiles. The mapsforge map-writer sets only the bits of the sub-tiles the way
            // actually crosses.
            way.write(0xff);
            way.write(0xff);
            List<Integer> ids = tags(ways.get(w), wayTags);
            // The layer is fixed at 5 (OSM layer 0) here as well, whatever layer tag the way
            // carries.
            way.write(5 << 4 | ids.size());
            for (int id : ids)
                unsigned(way, id);
            String name = name(ways.get(w));
            way.write(name != null ? 0x80 : 0);
            if (name != null)
                string(way, name);
            unsigned(way, 1);
            unsigned(way, c.length / 2);
            int prevLat = 0, prevLon = 0;
            for (int k = 0; k < c.length; k += 2) {
                int lat = micro(c[k] - tileLat), lon = micro(c[k + 1] - tileLon);
                signed(way, lat - prevLat);
                signed(way, lon - prevLon);
                prevLat = lat;
                prevLon = lon;
            }
            unsigned(wayData, way.size());
            writeBytes(wayData, way.toByteArray());
        }
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        // zoom table: elements new at each zoom level (the reader sums them up); all show from MIN_ZOOM
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            // Every POI and way is counted at MIN_ZOOM, so each one shows at every zoom. The
            // mapsforge map-writer instead gives each element the lowest zoom that its tag
            // configuration allows.
            unsigned(tile, z == MIN_ZOOM ? poiCount : 0);
            unsigned(tile, z == MIN_ZOOM ? wayCount : 0);
        }
        unsigned(tile, poiData.size());
        writeBytes(tile, poiData.toByteArray());
        writeBytes(tile, wayData.toByteArray());
        return tile.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static void unsigned(ByteArrayOutputStream out, long value) {
        while (value > 0x7f) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void signed(ByteArrayOutputStream out, int value) {
        long abs = Math.abs((long) value);
        while (abs > 0x3f) {
            out.write((int) (abs & 0x7f) | 0x80);
            abs >>>= 7;
        }
        out.write((int) abs | (value < 0 ? 0x40 : 0));
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        unsigned(out, bytes.length);
        writeBytes(out, bytes);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] int4(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] long8(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }
}
