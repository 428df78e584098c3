// Stand-in for the answers of the app's own server and of the outside APIs it calls: each answer
// is computed from the sample data for the request, in the shape the app's parsers read.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes a request by host and path to the answer made from {@link Sample}. The hosts and paths
 * are those in the app's code; hotel search follows the Hotellook engine API v2, weather the
 * OpenWeatherMap 5 day forecast, geocoding the Yandex and Bing APIs, tips the Foursquare API.
 * A host it does not stand in for answers 502, as an unreachable host would.
 */
class Answers {
    private static final String TAG = "Answers";
    private final Sample sample;
    private final AtomicInteger searchIds = new AtomicInteger(4034914);
    private final Map<Integer, JsonObject> searches = new ConcurrentHashMap<>();

    Answers(Sample sample) {
        this.sample = sample;
    }

    /** Status, content type and body of one answer. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply file(File file, String type) throws Exception {
            return new Reply(200, type, Files.readAllBytes(file.toPath()));
        }
    }

    Reply answer(StandInServer.Request r) {
        try {
            return route(r);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply route(StandInServer.Request r) throws Exception {
        String[] p = r.path.replaceAll("^/+|/+$", "").split("/");
        switch (r.host) {
            case "api.mt.guideapi.example":
            case "api.devmt.guideapi.example":
                if (r.path.equals("/api.php") && r.param("action").equals("getMainMenuH2"))
                    return mainJson(r.param("appId"), r.param("lang"));
                if (r.path.equals("/api.php") && r.param("action").equals("getGallery"))
                    return gallery(r.param("appId"));
                break;
            case "mt.guideapi.example":
                if (r.path.startsWith("/appsRelations/api/getList/"))
                    return relations();
                if (p.length == 4 && p[1].equals("sqliteForAll") && p[3].equals("main.sqlite") && sample.city(p[2]) != null)
                    return Reply.file(sample.database(p[2]), "application/x-sqlite3");
                if (p.length == 3 && p[0].equals("moreInfo") && sample.city(p[1]) != null)
                    return moreInfo(p[1], p[2]);
                break;
            case "files.example":
            case "images.example":
            case "img.guidehost.example":
                return files(p);
            case "guides.example":
                return guide(r);
            case "geocode-maps.yandex.ru":
                return yandex(r);
            case "dev.virtualearth.net":
                return bing(r);
            case "api.foursquare.com":
                if (p.length == 4 && p[1].equals("venues") && p[3].equals("tips"))
                    return tips(p[2], r.param("client_id"));
                break;
            case "igx.4sqi.net":
                // Any size segment in the path gives a 100 by 100 image here, whereas Foursquare
                // serves the photo at the size placed between prefix and suffix, such as 100x100
                // or 300x500.
                return p.length == 4 && p[3].matches("\\d+\\.jpg")
                        ? new Reply(200, "image/jpeg", Sample.image(p[3], 100, 100)) : notFound();
            case "engine.hotellook.com":
                if (r.path.endsWith("/search/start.json"))
                    return hotelSearch(r);
                if (r.path.endsWith("/search/getResult.json"))
                    return hotelResults(r);
                break;
            case "photo.hotellook.com":
                return hotelPhoto(r.path);
            case "poiskvill.ru":
                if (r.path.equals("/api/citySearch"))
                    return citySearch(r);
                break;
            case "api.openweathermap.org":
                if (r.path.equals("/data/2.5/forecast"))
                    return weather(r);
                break;
            default:
                return Reply.json(502, "{\"error\":\"no stand-in for host " + r.host + "\"}");
        }
        return notFound();
    }

    private static Reply notFound() {
        return Reply.json(404, "{\"error\":\"not found\"}");
    }

    // ---- the app's own server ----

    /** The main menu JSON: each key is named as the preference it fills. */
    private Reply mainJson(String appId, String lang) throws Exception {
        JsonObject city = sample.city(appId);
        if (city == null)
            return notFound();
        JsonObject json = new JsonObject();
        json.addProperty("appId", appId);
        json.addProperty("name", city.get("name").getAsString());
        json.addProperty("sqlite_hash", sample.databaseHash(appId));
        json.addProperty("db_size_server", sample.database(appId).length());
        json.addProperty("latitude_center", city.get("lat").getAsString());
        json.addProperty("longitude_center", city.get("lon").getAsString());
        Matcher bounds = Pattern.compile("minlat=\"([^\"]+)\" minlon=\"([^\"]+)\" maxlat=\"([^\"]+)\" maxlon=\"([^\"]+)\"")
                .matcher(Sample.text("city" + appId + ".osm"));
        bounds.find();
        json.addProperty("map_border_bottom", bounds.group(1));
        json.addProperty("map_border_left", bounds.group(2));
        json.addProperty("map_border_top", bounds.group(3));
        json.addProperty("map_border_right", bounds.group(4));
        json.addProperty("telephone", city.get("phone").getAsString());
        json.addProperty("title_color", city.get("titleColor").getAsString());
        JsonArray languages = city.getAsJsonArray("languages");
        json.addProperty("start_default_language", languages.contains(new com.google.gson.JsonPrimitive(lang))
                ? lang : languages.get(0).getAsString());
        json.add("start_default_languages", languages);
        JsonObject pages = new JsonObject();
        JsonArray zims = new JsonArray();
        for (JsonElement l : languages) {
            String language = l.getAsString();
            pages.addProperty(language, city.getAsJsonObject("guide").get("pageId").getAsString());
            File zim = sample.zim(appId, language);
            JsonObject zimLang = new JsonObject();
            zimLang.addProperty("lang", language);
            zimLang.addProperty("md5", Sample.md5(Files.readAllBytes(zim.toPath())));
            zimLang.addProperty("size", zim.length());
            zimLang.addProperty("url", "http://files.example/files/zimfiles/" + appId + "/" + language + ".zim");
            JsonArray menu = new JsonArray();
            for (JsonObject item : sample.zimMenu(appId))
                menu.add(item);
            zimLang.add("menu", menu);
            zims.add(zimLang);
        }
        json.add("guide_page_id", pages);
        json.add("zims", appId.equals(System.getProperty("standin.noZims")) ? new JsonArray() : zims);
        JsonArray pics = new JsonArray();
        for (JsonElement e : city.getAsJsonArray("mainPics")) {
            JsonObject pic = e.getAsJsonObject().deepCopy();
            pic.addProperty("domain", "http://files.example/files/pics/" + appId + "/" + pic.remove("name").getAsString() + ".jpg");
            pics.add(pic);
        }
        json.add("mainPics", pics);
        json.addProperty("offline_map_name", "offlineMap" + appId + ".zip");
        json.addProperty("offline_map_url", "http://files.example/files/maps/" + appId + "/offlineMap" + appId + ".zip");
        json.addProperty("offline_map_file_size_v3", String.valueOf(sample.mapZip(appId).length()));
        json.addProperty("offline_map_date", city.get("mapDate").getAsLong() / 1000);
        JsonArray others = new JsonArray();
        for (JsonElement e : sample.cities) {
            if (!e.getAsJsonObject().get("appId").getAsString().equals(appId)) {
                JsonObject other = new JsonObject();
                other.addProperty("id", e.getAsJsonObject().get("appId").getAsString());
                other.addProperty("name", e.getAsJsonObject().get("name").getAsString());
                others.add(other);
            }
        }
        json.add("other_cities_guide", others);
        JsonArray hotelCities = new JsonArray();
        JsonObject hotelCity = new JsonObject();
        hotelCity.addProperty("id", city.get("hotelCityId").getAsInt());
        hotelCity.addProperty("name", city.get("name").getAsString());
        hotelCity.addProperty("count", city.getAsJsonArray("hotels").size());
        hotelCities.add(hotelCity);
        json.add("hotel_cities_array", hotelCities);
        return Reply.json(200, json);
    }

    /** The app relations: every sample city with its centre and map borders. */
    private Reply relations() throws Exception {
        JsonArray apps = new JsonArray();
        for (JsonElement e : sample.cities) {
            JsonObject main = new com.google.gson.JsonParser().parse(new String(
                    mainJson(e.getAsJsonObject().get("appId").getAsString(), "en").body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject app = new JsonObject();
            app.addProperty("id", main.get("appId").getAsString());
            app.addProperty("name", main.get("name").getAsString());
            app.addProperty("country", e.getAsJsonObject().get("country").getAsString());
            for (String key : new String[]{"latitude_center", "longitude_center", "map_border_top", "map_border_bottom",
                    "map_border_left", "map_border_right"})
                app.add(key, main.get(key));
            apps.add(app);
        }
        return Reply.json(200, apps);
    }

    private Reply files(String[] p) throws Exception {
        if (p.length < 4 || !p[0].equals("files") || sample.city(p[2]) == null)
            return notFound();
        String appId = p[2], name = p[3];
        switch (p[1]) {
            case "archimg":
                return name.equals("204.zip") || name.equals("690.zip")
                        ? Reply.file(sample.pictures(appId, Integer.parseInt(name.substring(0, 3))), "application/zip") : notFound();
            case "zimfiles":
                String lang = name.replace(".zim", "");
                return sample.city(appId).getAsJsonArray("languages").contains(new com.google.gson.JsonPrimitive(lang))
                        ? Reply.file(sample.zim(appId, lang), "application/octet-stream") : notFound();
            case "maps":
                return name.equals("offlineMap" + appId + "-v3.zip") || name.equals("offlineMap" + appId + ".zip")
                        ? Reply.file(sample.mapZip(appId), "application/zip") : notFound();
            case "imgfor":
                String id = name.replace(".jpg", "");
                return sample.query(appId, "SELECT server_id FROM fousquare").stream().anyMatch(row -> row.get("server_id").equals(id))
                        ? new Reply(200, "image/jpeg", Sample.image(id, 300, 200)) : notFound();
            case "pics":
                String pic = name.replace(".jpg", "");
                for (JsonElement e : sample.city(appId).getAsJsonArray("mainPics"))
                    if (e.getAsJsonObject().get("name").getAsString().equals(pic))
                        return new Reply(200, "image/jpeg", Sample.image(appId + pic, 600, 400));
                return notFound();
            default:
                return notFound();
        }
    }

    /** The city's photo list (MapGalleryActivity): its main pictures as url, user, description, commons. */
    private Reply gallery(String appId) {
        JsonObject city = sample.city(appId);
        if (city == null)
            return notFound();
        JsonArray pics = new JsonArray();
        for (JsonElement e : city.getAsJsonArray("mainPics")) {
            JsonObject pic = new JsonObject();
            pic.addProperty("url", "http://files.example/files/pics/" + appId + "/" + e.getAsJsonObject().get("name").getAsString() + ".jpg");
            pic.addProperty("user", e.getAsJsonObject().get("author").getAsString());
            pic.addProperty("description", e.getAsJsonObject().get("license").getAsString());
            pic.addProperty("commons", e.getAsJsonObject().get("com_link").getAsString());
            pics.add(pic);
        }
        return Reply.json(200, pics);
    }

    /** An attraction's more-info JSON (its markers row's more_info_url), 404 for one without. */
    private Reply moreInfo(String appId, String serverId) {
        JsonObject all = sample.city(appId).getAsJsonObject("moreInfo");
        return all != null && all.has(serverId) ? Reply.json(200, all.get(serverId)) : notFound();
    }

    /** The guide JSON: the entries of the city's guide page, for the city's languages. */
    private Reply guide(StandInServer.Request r) {
        JsonObject city = sample.city(r.param("appId"));
        if (city == null || !city.getAsJsonObject("guide").get("pageId").getAsString().equals(r.param("id"))
                || !city.getAsJsonArray("languages").contains(new com.google.gson.JsonPrimitive(r.param("lang"))))
            return notFound();
        return Reply.json(200, sample.guideEntries(r.param("appId")));
    }

    // ---- geocoding ----

    /** Sample addresses whose letters and digits contain every word of the query, nearest first. */
    private List<String[]> addresses(String query, double lat, double lon, int limit) throws Exception {
        List<String[]> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        for (JsonElement e : sample.cities) {
            String appId = e.getAsJsonObject().get("appId").getAsString();
            for (Map<String, String> row : sample.query(appId, "SELECT latitude, longitude, msa_address FROM addr_search")) {
                String address = row.get("msa_address").toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words)
                    all &= address.contains(w);
                if (all)
                    found.add(new String[]{row.get("msa_address") + ", " + e.getAsJsonObject().get("name").getAsString(),
                            row.get("latitude"), row.get("longitude"), e.getAsJsonObject().get("country").getAsString()});
            }
        }
        found.sort(Comparator.comparingDouble(a -> km(lat, lon, Double.parseDouble(a[1]), Double.parseDouble(a[2]))));
        return found.subList(0, Math.min(limit, found.size()));
    }

    private Reply yandex(StandInServer.Request r) throws Exception {
        String[] ll = (r.param("ll").isEmpty() ? "0,0" : r.param("ll")).split(",");
        int limit = r.param("results").isEmpty() ? 10 : Integer.parseInt(r.param("results"));
        JsonArray members = new JsonArray();
        for (String[] a : addresses(r.param("geocode"), Double.parseDouble(ll[1]), Double.parseDouble(ll[0]), limit)) {
            JsonObject meta = new JsonObject();
            // Every match is given kind house here, whereas the Yandex geocoder reports the kind
            // of the object found, such as street or locality. The envelope, precision and address
            // details that Yandex also returns are left out.
            meta.addProperty("kind", "house");
            meta.addProperty("text", a[3] + ", " + a[0]);
            JsonObject geo = new JsonObject();
            geo.add("metaDataProperty", wrap("GeocoderMetaData", meta));
            geo.addProperty("name", a[0]);
            geo.addProperty("description", a[3]);
            JsonObject point = new JsonObject();
            point.addProperty("pos", a[2] + " " + a[1]);
            geo.add("Point", point);
            members.add(wrap("GeoObject", geo));
        }
        JsonObject responseMeta = new JsonObject();
        responseMeta.addProperty("request", r.param("geocode"));
        responseMeta.addProperty("found", String.valueOf(members.size()));
        JsonObject collection = wrap("metaDataProperty", wrap("GeocoderResponseMetaData", responseMeta));
        collection.add("featureMember", members);
        return Reply.json(200, wrap("response", wrap("GeoObjectCollection", collection)));
    }

    private Reply bing(StandInServer.Request r) throws Exception {
        if (r.param("key").isEmpty())
            return Reply.json(401, "{\"statusCode\":401,\"statusDescription\":\"Unauthorized\",\"resourceSets\":[]}");
        String[] at = (r.param("userLocation").isEmpty() ? "0,0" : r.param("userLocation")).split(",");
        int limit = r.param("maxResults").isEmpty() ? 5 : Integer.parseInt(r.param("maxResults"));
        JsonArray resources = new JsonArray();
        for (String[] a : addresses(r.param("query"), Double.parseDouble(at[0]), Double.parseDouble(at[1]), limit)) {
            // Resources carry only name, point, address and entityType. The Bing Locations API
            // also returns bbox, confidence, matchCodes and geocodePoints, which are absent here.
            JsonObject resource = new JsonObject();
            resource.addProperty("name", a[0]);
            JsonObject point = new JsonObject();
            point.addProperty("type", "Point");
            JsonArray coordinates = new JsonArray();
            coordinates.add(Double.parseDouble(a[1]));
            coordinates.add(Double.parseDouble(a[2]));
            point.add("coordinates", coordinates);
            resource.add("point", point);
            JsonObject address = new JsonObject();
            address.addProperty("formattedAddress", a[0]);
            address.addProperty("countryRegion", a[3]);
            resource.add("address", address);
            resource.addProperty("entityType", "Address");
            resources.add(resource);
        }
        JsonObject set = new JsonObject();
        set.addProperty("estimatedTotal", resources.size());
        set.add("resources", resources);
        JsonArray sets = new JsonArray();
        sets.add(set);
        JsonObject json = new JsonObject();
        json.addProperty("statusCode", 200);
        json.add("resourceSets", sets);
        return Reply.json(200, json);
    }

    // ---- venue tips ----

    private Reply tips(String venueId, String clientId) {
        // Only client_id is checked. Foursquare's userless requests also need client_secret and a
        // v version date, and neither is read here.
        if (clientId.isEmpty())
            return Reply.json(400, "{\"meta\":{\"code\":400,\"errorType\":\"invalid_auth\"},\"response\":{}}");
        for (JsonElement e : sample.cities) {
            JsonElement tips = e.getAsJsonObject().getAsJsonObject("tips").get(venueId);
            if (tips != null) {
                JsonArray items = new JsonArray();
                for (JsonElement t : tips.getAsJsonArray()) {
                    JsonObject item = t.getAsJsonObject().deepCopy();
                    JsonObject user = item.getAsJsonObject("user");
                    JsonObject photo = new JsonObject();
                    photo.addProperty("prefix", "https://igx.4sqi.net/img/user/");
                    photo.addProperty("suffix", "/" + user.get("id").getAsString() + ".jpg");
                    user.add("photo", photo);
                    items.add(item);
                }
                JsonObject list = new JsonObject();
                list.addProperty("count", items.size());
                list.add("items", items);
                JsonObject json = wrap("response", wrap("tips", list));
                json.add("meta", wrap("code", new com.google.gson.JsonPrimitive(200)));
                return Reply.json(200, json);
            }
        }
        return Reply.json(400, "{\"meta\":{\"code\":400,\"errorType\":\"param_error\",\"errorDetail\":\"Value "
                + venueId + " is invalid for venue id\"},\"response\":{}}");
    }

    // ---- hotels ----

    private JsonObject hotelCity(int cityId) {
        for (JsonElement e : sample.cities)
            if (e.getAsJsonObject().get("hotelCityId").getAsInt() == cityId)
                return e.getAsJsonObject();
        return null;
    }

    /** Starts a search: checks city, dates and currency and keeps them under a new search id. */
    private Reply hotelSearch(StandInServer.Request r) {
        JsonObject city = r.param("cityId").matches("\\d+") ? hotelCity(Integer.parseInt(r.param("cityId"))) : null;
        JsonElement rate = sample.hotelRates.get(r.param("currency").isEmpty() ? "USD" : r.param("currency"));
        long nights;
        try {
            nights = ChronoUnit.DAYS.between(LocalDate.parse(r.param("checkIn")), LocalDate.parse(r.param("checkOut")));
        } catch (RuntimeException e) {
            nights = 0;
        }
        if (city == null || nights <= 0 || rate == null)
            return Reply.json(400, "{\"status\":\"error\",\"errorCode\":1,\"message\":\""
                    + (city == null ? "Unknown cityId" : nights <= 0 ? "checkOut must be after checkIn" : "Unknown currency") + "\"}");
        JsonObject search = new JsonObject();
        search.addProperty("cityId", city.get("hotelCityId").getAsInt());
        search.addProperty("nights", nights);
        search.addProperty("adults", r.param("adultsCount").isEmpty() ? 1 : Integer.parseInt(r.param("adultsCount")));
        search.addProperty("children", r.param("childrenCount").isEmpty() ? 0 : Integer.parseInt(r.param("childrenCount")));
        search.add("rate", rate);
        search.addProperty("pendingPolls", Integer.getInteger("standin.pendingPolls", 0));
        int id = searchIds.incrementAndGet();
        searches.put(id, search);
        return Reply.json(200, "{\"status\":\"ok\",\"searchId\":" + id + "}");
    }

    /** The hotels of the searched city with the rooms that take the guests, priced for the nights in its currency. */
    private Reply hotelResults(StandInServer.Request r) {
        JsonObject search = r.param("searchId").matches("\\d+") ? searches.get(Integer.parseInt(r.param("searchId"))) : null;
        if (search == null)
            return Reply.json(404, "{\"errorCode\":3,\"message\":\"Search not found.\"}");
        synchronized (search) {
            int pending = search.get("pendingPolls").getAsInt();
            if (pending > 0) {
                search.addProperty("pendingPolls", pending - 1);
                return Reply.json(409, "{\"errorCode\":4,\"message\":\"Search is not finished.\"}");
            }
        }
        JsonObject city = hotelCity(search.get("cityId").getAsInt());
        JsonArray result = new JsonArray();
        for (JsonElement e : city.getAsJsonArray("hotels")) {
            JsonObject hotel = e.getAsJsonObject();
            JsonArray rooms = new JsonArray();
            int minTotal = Integer.MAX_VALUE;
            for (JsonElement re : hotel.getAsJsonArray("rooms")) {
                JsonObject room = re.getAsJsonObject();
                if (room.get("adults").getAsInt() < search.get("adults").getAsInt() + search.get("children").getAsInt())
                    continue;
                JsonObject offer = new JsonObject();
                offer.addProperty("agencyName", room.get("agencyName").getAsString());
                int total = (int) Math.round(room.get("pricePerNight").getAsInt() * search.get("nights").getAsInt()
                        * search.get("rate").getAsDouble());
                minTotal = Math.min(minTotal, total);
                offer.addProperty("total", total);
                offer.addProperty("desc", room.get("desc").getAsString());
                offer.addProperty("fullBookingURL", "http://booking.example/hotel/" + hotel.get("id").getAsLong()
                        + "?nights=" + search.get("nights").getAsInt() + "&adults=" + search.get("adults").getAsInt());
                JsonObject options = new JsonObject();
                options.add("breakfast", room.get("breakfast"));
                options.add("freeWifi", room.get("freeWifi"));
                offer.add("options", options);
                rooms.add(offer);
            }
            if (rooms.size() == 0)
                continue;
            JsonObject out = new JsonObject();
            for (String key : new String[]{"id", "name", "address", "stars", "guestScore", "popularity", "photoCount"})
                out.add(key, hotel.get(key));
            out.addProperty("distance", Math.round(10 * km(city.get("lat").getAsDouble(), city.get("lon").getAsDouble(),
                    hotel.get("lat").getAsDouble(), hotel.get("lon").getAsDouble())) / 10.0);
            JsonObject location = new JsonObject();
            location.add("lat", hotel.get("lat"));
            location.add("lon", hotel.get("lon"));
            out.add("location", location);
            out.addProperty("minPrice", minTotal);
            out.add("rooms", rooms);
            result.add(out);
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        json.add("result", result);
        return Reply.json(200, json);
    }

    /** /image_v2/(limit|crop)/h&lt;id&gt;_&lt;n&gt;/&lt;w&gt;/&lt;h&gt;.auto for a sample hotel and n up to its photo count. */
    private Reply hotelPhoto(String path) throws Exception {
        Matcher m = Pattern.compile("/image_v2/(limit|crop)/h(\\d+)_(\\d+)/(\\d+)/(\\d+)\\.auto").matcher(path);
        if (m.matches())
            for (JsonElement c : sample.cities)
                for (JsonElement h : c.getAsJsonObject().getAsJsonArray("hotels"))
                    if (h.getAsJsonObject().get("id").getAsString().equals(m.group(2))
                            && Integer.parseInt(m.group(3)) <= h.getAsJsonObject().get("photoCount").getAsInt())
                        return new Reply(200, "image/jpeg", Sample.image(m.group(2) + "_" + m.group(3),
                                Math.min(1200, Integer.parseInt(m.group(4))), Math.min(1200, Integer.parseInt(m.group(5)))));
        return notFound();
    }

    /** City search: the signature is md5 of "id:lang:search:key"; cities whose name holds the text. */
    private Reply citySearch(StandInServer.Request r) {
        String search = r.param("search");
        if (!Sample.md5((r.param("id") + ":" + r.param("lang") + ":" + search + ":" + r.param("key"))
                .getBytes(StandardCharsets.UTF_8)).equals(r.param("signature")))
            return Reply.json(403, "{\"error\":\"bad signature\"}");
        JsonArray found = new JsonArray();
        for (JsonElement e : sample.cities) {
            JsonObject city = e.getAsJsonObject();
            if (city.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT).trim())) {
                JsonObject item = new JsonObject();
                item.addProperty("cityId", city.get("hotelCityId").getAsString());
                item.addProperty("name", city.get("name").getAsString());
                item.addProperty("country", city.get("country").getAsString());
                item.addProperty("count", city.getAsJsonArray("hotels").size());
                found.add(item);
            }
        }
        return Reply.json(200, wrap("data", wrap("response", found)));
    }

    // ---- weather ----

    /**
     * 5 day forecast in 3 hour steps for the sample city nearest to lat/lon: the month's mean
     * temperature with a daily swing (coldest at 3:00, warmest at 15:00 local sun time), in Kelvin.
     */
    private Reply weather(StandInServer.Request r) {
        if (r.param("appid").isEmpty())
            return Reply.json(401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
        double lat = Double.parseDouble(r.param("lat").isEmpty() ? "0" : r.param("lat"));
        double lon = Double.parseDouble(r.param("lon").isEmpty() ? "0" : r.param("lon"));
        JsonObject city = null;
        for (JsonElement e : sample.cities)
            if (city == null || km(lat, lon, e.getAsJsonObject().get("lat").getAsDouble(), e.getAsJsonObject().get("lon").getAsDouble())
                    < km(lat, lon, city.get("lat").getAsDouble(), city.get("lon").getAsDouble()))
                city = e.getAsJsonObject();
        JsonObject climate = city.getAsJsonObject("climate");
        double swing = climate.get("dailySwingC").getAsDouble();
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        t = t.plusHours(3 - t.getHour() % 3);
        JsonArray list = new JsonArray();
        for (int i = 0; i < 40; i++, t = t.plusHours(3)) {
            double solarHour = (t.getHour() + city.get("lon").getAsDouble() / 15 + 24) % 24;
            double celsius = climate.getAsJsonArray("meanC").get(t.getMonthValue() - 1).getAsDouble()
                    + swing / 2 * Math.sin((solarHour - 9) / 24 * 2 * Math.PI);
            JsonObject main = new JsonObject();
            // The value is always in Kelvin because the units parameter is never read, whereas
            // OpenWeatherMap gives Celsius for units=metric and Fahrenheit for units=imperial.
            double kelvin = Math.round((celsius + 273.15) * 100) / 100.0;
            main.addProperty("temp", kelvin);
            main.addProperty("temp_min", kelvin);
            main.addProperty("temp_max", kelvin);
            // Each step holds only dt, main and dt_txt, and main has only the three temperatures,
            // all equal. OpenWeatherMap's forecast steps also carry weather, clouds and wind, and
            // main also includes pressure and humidity.
            JsonObject item = new JsonObject();
            item.addProperty("dt", t.toEpochSecond());
            item.add("main", main);
            item.addProperty("dt_txt", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            list.add(item);
        }
        // The city block holds only name and country, without the coord, id, timezone and
        // population that OpenWeatherMap sends.
        JsonObject place = new JsonObject();
        place.addProperty("name", city.get("name").getAsString());
        place.addProperty("country", city.get("country").getAsString());
        JsonObject json = new JsonObject();
        json.addProperty("cod", "200");
        json.addProperty("cnt", list.size());
        json.add("list", list);
        json.add("city", place);
        return Reply.json(200, json);
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** Great circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}
