// Stand-in for the content behind the app's own server: the sample cities (stubs/server/data) and
// the files made from them (city DB, picture zips, guide .zim, offline map zip).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The sample data of the stand-in server: cities.json, city&lt;appId&gt;.sql and .osm, read from
 * the test class path (stand-in/) or stubs/server/data, and the files built from them on first use
 * into {@link #workDir()}.
 */
class Sample {
    private static final String TAG = "Sample";
    final File dir;
    final JsonArray cities;
    /** Units of each currency for one USD (cities.json hotelRates). */
    final JsonObject hotelRates;
    private final Map<String, File> built = new HashMap<>();

    Sample(File dir) throws IOException {
        this.dir = dir;
        JsonObject json = new JsonParser().parse(text("cities.json")).getAsJsonObject();
        cities = json.getAsJsonArray("cities");
        hotelRates = json.getAsJsonObject("hotelRates");
    }

    /** Where generated files go: system property standin.dir, else target/stand-in. */
    static File workDir() {
        File dir = new File(System.getProperty("standin.dir", "target/stand-in"));
        dir.mkdirs();
        return dir;
    }

    static String text(String name) throws IOException {
        InputStream in = Sample.class.getResourceAsStream("/stand-in/" + name);
        if (in == null)
            return new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8);
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The city with this app id, or null. */
    JsonObject city(String appId) {
        for (JsonElement c : cities)
            if (c.getAsJsonObject().get("appId").getAsString().equals(appId))
                return c.getAsJsonObject();
        return null;
    }

    /** Builds every city's files ahead of the first request, which then need not wait as long. */
    void build() {
        for (JsonElement c : cities) {
            String appId = c.getAsJsonObject().get("appId").getAsString();
            try {
                database(appId);
                mapZip(appId);
                for (JsonElement lang : c.getAsJsonObject().getAsJsonArray("languages"))
                    zim(appId, lang.getAsString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The city DB: schema.sql and city&lt;appId&gt;.sql run into a fresh SQLite file. */
    synchronized File database(String appId) throws Exception {
        File file = new File(dir, "main" + appId + ".sqlite");
        if (built.containsKey(file.getName()))
            return file;
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement st = db.createStatement()) {
            for (String sql : (noComments(text("schema.sql")) + noComments(text("city" + appId + ".sql"))).split(";\n"))
                if (!sql.trim().isEmpty())
                    st.executeUpdate(sql);
        }
        built.put(file.getName(), file);
        return file;
    }

    /** The hash the main JSON gives for the DB: md5 of its SQL text, so it changes with the data. */
    String databaseHash(String appId) throws IOException {
        return md5((text("schema.sql") + text("city" + appId + ".sql")).getBytes(StandardCharsets.UTF_8));
    }

    /** Rows of a query on the city DB, each column by name. */
    List<Map<String, String>> query(String appId, String sql) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + database(appId).getAbsolutePath());
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Picture zip 204 or 690: "&lt;size&gt;/&lt;server_id&gt;.jpg" for each attraction of the city. */
    synchronized File pictures(String appId, int size) throws Exception {
        File file = new File(dir, "pics" + appId + "-" + size + ".zip");
        if (built.containsKey(file.getName()))
            return file;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map<String, String> row : query(appId, "SELECT DISTINCT server_id FROM markers WHERE map_id IN"
                    + " (SELECT map_id FROM map_list WHERE type_id = 4)")) {
                zip.putNextEntry(new ZipEntry(size + "/" + row.get("server_id") + ".jpg"));
                zip.write(image(row.get("server_id"), size, size * 2 / 3));
            }
        }
        built.put(file.getName(), file);
        return file;
    }

    /** The guide of one language as a .zim file: one article per guide entry of level 2. */
    synchronized File zim(String appId, String lang) throws IOException {
        File file = new File(dir, "guide" + appId + "-" + lang + ".zim");
        if (built.containsKey(file.getName()))
            return file;
        ZimWriter zim = new ZimWriter();
        for (JsonObject article : zimMenu(appId)) {
            StringBuilder html = new StringBuilder("<html><head><title>").append(article.get("title").getAsString())
                    .append("</title></head><body>");
            for (JsonElement e : guideEntries(appId)) {
                JsonObject entry = e.getAsJsonObject();
                if (entry.get("type").getAsString().equals(article.get("type").getAsString())) {
                    html.append("<h").append(entry.get("level").getAsInt()).append('>')
                            .append(entry.get("title").getAsString()).append("</h").append(entry.get("level").getAsInt()).append('>');
                    for (JsonElement d : entry.getAsJsonArray("data"))
                        html.append("<p>").append(d.getAsJsonObject().get("text").getAsString()).append("</p>");
                }
            }
            zim.add(article.get("id").getAsString(), article.get("title").getAsString(), html.append("</body></html>").toString());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(zim.write());
        }
        built.put(file.getName(), file);
        return file;
    }

    JsonArray guideEntries(String appId) {
        return city(appId).getAsJsonObject("guide").getAsJsonArray("entries");
    }

    /** The guide's menu: one item {id, title, type} per level-2 entry; id is the article's URL. */
    List<JsonObject> zimMenu(String appId) {
        List<JsonObject> menu = new ArrayList<>();
        for (JsonElement e : guideEntries(appId)) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("level").getAsInt() == 2) {
                JsonObject item = new JsonObject();
                item.addProperty("id", entry.get("type").getAsString());
                item.addProperty("title", entry.get("title").getAsString());
                item.addProperty("type", entry.get("type").getAsString());
                menu.add(item);
            }
        }
        return menu;
    }

    /**
     * The offline map zip: "offlineMap&lt;appId&gt;-gh/" with the .map file and the GraphHopper graph,
     * named as the start chain (StartHelper) unzips and checks it.
     */
    synchronized File mapZip(String appId) throws Exception {
        String name = "offlineMap" + appId;
        File file = new File(dir, name + "-v3.zip");
        if (built.containsKey(file.getName()))
            return file;
        String source = "city" + appId + ".osm";
        File osm = new File(dir, source);
        Files.write(osm.toPath(), text(source).getBytes(StandardCharsets.UTF_8));
        File gh = new File(dir, name + "-gh");
        if (gh.exists())
            for (File f : gh.listFiles())
                f.delete();
        GraphHopper hopper = new GraphHopperOSM().setOSMFile(osm.getPath()).forDesktop();
        hopper.setGraphHopperLocation(gh.getPath());
        hopper.setEncodingManager(new EncodingManager("car,foot"));
        hopper.importOrLoad();
        hopper.close();
        Files.write(new File(gh, name + ".map").toPath(),
                new MapFileWriter(text(source), city(appId).get("mapDate").getAsLong()).write());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (File f : gh.listFiles()) {
                zip.putNextEntry(new ZipEntry(name + "-gh/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        built.put(file.getName(), file);
        return file;
    }

    /** A plain JPEG of one colour, chosen by the key, so each picture can be told apart. */
    static byte[] image(String key, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String noComments(String sql) {
        return sql.replaceAll("(?m)^--.*$", "") + ";\n";
    }
}
