/*
 * Polls a search service for hotel results and turns the JSON reply into Hotel and Room objects.
 * getResultsBySearchId starts a GetGsonTask after a delay for the remembered search id. showResult
 * takes a reply and either schedules another attempt or parses the "result" array into
 * originalHotels and the price bounds. counter, currentSearchId and the cancellation flag are
 * shared by both methods and the delayed runnable, and every path that ends polling resets counter
 * to 0. After a parse the waiting fragment is closed, the list sorted and the fragments refreshed.
 */
package com.evrotro.hotels.activities;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrotro.hotels.GetGsonTask;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.Room;

public class NetworkActivity extends DbActivity {

    /**
     * Kept so that retries from showResult reuse the id of the search being polled.
     */
    String currentSearchId = "";
    /**
     * Counts requests for the current search: the first call makes it 1, and showResult gives up
     * once it reaches 6, so at most six requests are made.
     */
    private int counter = 0;

    public void getResultsBySearchId(String searchId, int time) {
        // A cancelled search stops here and resets the count so the next search starts from zero.
        if (getCancelledRequest()) {
            counter = 0;
            return;
        }
        currentSearchId = searchId;
        counter++;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked again when the delay ends, because the search may have
                // been cancelled while waiting.
                if (getCancelledRequest()) {
                    counter = 0;
                    return;
                }
                GetGsonTask getGsonTask = new GetGsonTask(NetworkActivity.this, GetGsonTask.States.HotelsMapActivity2);
                getGsonTask.execute(hotelsHelper.getUrlBySearchId(currentSearchId));
            }
        }, time);
    }

    public void showResult(JsonElement jsonElement) {
        if (jsonElement == null) {
            // results not ready yet: retry a limited number of times
            if (counter < 6) {
                // Each retry waits 5000 ms and raises counter by one: null replies at counts 1 to
                // 5 schedule requests 2 to 6, and a null at count 6 shows the error instead.
                getResultsBySearchId(currentSearchId, 5000);
                Toast.makeText(this, "Please wait", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Network error", Toast.LENGTH_LONG).show();
                counter = 0;
            }
        } else {
            // A reply arrived, so the retry count resets even if the reply turns out to have no
            // "result" array.
            counter = 0;
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Log.d("Speed", "Request get results");
            jsonElement = jsonObject.get("result");
            // Without a "result" key the previous hotel list and bounds are kept, but the steps
            // after parsing still run.
            if (jsonElement != null) {
                JsonArray arrayHotels = jsonElement.getAsJsonArray();
                // Hotels and price bounds from an earlier response are replaced, not merged.
                originalHotels.clear();
                absoluteMinPrice = 0;
                absoluteMaxPrice = 0;
                Log.d("Speed", "Request start parse");
                for (int i = 0; i < arrayHotels.size(); i++) {
                    jsonElement = arrayHotels.get(i);
                    if (jsonElement != null) {
                        int roomPrice;
                        String roomBookingUrl;
                        String roomAgencyName;
                        int minRoomPrice = 0;
                        String minRoomBookingUrl = "";
                        String minRoomAgencyName = "";
                        Hotel hotel = new Hotel();
                        jsonObject = jsonElement.getAsJsonObject();
                        Log.d("DbActivity", "item: " + jsonObject);
                        jsonElement = jsonObject.get("id");
                        if (jsonElement != null) {
                            long tmp;
                            try {
                                // Gson's toString keeps the quotes around a string value, so an id
                                // sent as a JSON string fails to parse here and becomes 0.
                                tmp = Long.parseLong(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0;
                            }
                            hotel.setHotelLookId(tmp);
                            // The list icon always uses photo number 1 of the hotel.
                            hotel.setIconUrl("https://photo.hotellook.com/image_v2/limit/h" + jsonElement.toString() + "_1" + "/600/390.auto");
                        }
                        // Each numeric field follows one pattern: a missing key leaves the Hotel
                        // default and unparsable text stores 0.
                        jsonElement = jsonObject.get("photoCount");
                        if (jsonElement != null) {
                            int tmp;
                            try {
                                tmp = Integer.parseInt(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0;
                            }
                            hotel.setPhotoCount(tmp);
                        }
                        jsonElement = jsonObject.get("location");
                        if (jsonElement != null) {
                            // getAsJsonObject throws IllegalStateException if "location" is not an
                            // object, which would end the whole parse.
                            JsonObject locationObject = jsonElement.getAsJsonObject();
                            jsonElement = locationObject.get("lat");
                            if (jsonElement != null) {
                                String tmpString = jsonElement.toString();
                                double tmp;
                                try {
                                    tmp = Double.parseDouble(tmpString);
                                } catch (NumberFormatException e) {
                                    tmp = 0.0;
                                }
                                hotel.setLatitude(tmp);
                            }
                            jsonElement = locationObject.get("lon");
                            if (jsonElement != null) {
                                String tmpString = jsonElement.toString();
                                double tmp;
                                try {
                                    tmp = Double.parseDouble(tmpString);
                                } catch (NumberFormatException e) {
                                    tmp = 0.0;
                                }
                                hotel.setLongitude(tmp);
                            }
                        }
                        jsonElement = jsonObject.get("guestScore");
                        if (jsonElement != null) {
                            int tmp;
                            try {
                                // A decimal score such as 8.5 fails Integer.parseInt and is stored
                                // as 0.
                                tmp = Integer.parseInt(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0;
                            }
                            hotel.setScore(tmp);
                        }
                        jsonElement = jsonObject.get("popularity");
                        if (jsonElement != null) {
                            int tmp;
                            try {
                                tmp = Integer.parseInt(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0;
                            }
                            hotel.setPopularity(tmp);
                        }
                        jsonElement = jsonObject.get("stars");
                        if (jsonElement != null) {
                            int tmp;
                            try {
                                tmp = Integer.parseInt(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0;
                            }
                            hotel.setStars(tmp);
                        }
                        jsonElement = jsonObject.get("distance");
                        if (jsonElement != null) {
                            double tmp;
                            try {
                                tmp = Double.parseDouble(jsonElement.toString());
                            } catch (NumberFormatException e) {
                                tmp = 0.0;
                            }
                            hotel.setDistance(tmp);
                        }
                        jsonElement = jsonObject.get("address");
                        // An explicit JSON null is skipped here because getAsString throws on it.
                        if (jsonElement != null && !jsonElement.isJsonNull())
                            hotel.setAddressEn(jsonElement.getAsString());
                        jsonElement = jsonObject.get("name");
                        if (jsonElement != null && !jsonElement.isJsonNull())
                            hotel.setNameEn(jsonElement.getAsString());
                        jsonElement = jsonObject.get("rooms");
                        if (jsonElement != null) {
                            JsonArray arrayRooms = jsonElement.getAsJsonArray();
                            for (int j = 0; j < arrayRooms.size(); j++) {
                                jsonElement = arrayRooms.get(j);
                                if (jsonElement != null) {
                                    Room room = new Room();
                                    // jsonObject is reused for each room, so after this loop it
                                    // points at the last room, not the hotel; any new hotel field
                                    // must be read before the rooms.
                                    jsonObject = jsonElement.getAsJsonObject();
                                    JsonElement total = jsonObject.get("total");
                                    // Reset for each room, so a room without "total" counts as
                                    // price 0 and is left out of the cheapest-room search.
                                    roomPrice = 0;
                                    roomBookingUrl = "";
                                    roomAgencyName = "";
                                    JsonElement fullBookingURL = jsonObject.get("fullBookingURL");
                                    JsonElement agencyName = jsonObject.get("agencyName");
                                    JsonElement desc = jsonObject.get("desc");
                                    JsonElement options = jsonObject.get("options");
                                    if (total != null) {
                                        int tmp;
                                        try {
                                            tmp = Integer.valueOf(total.toString());
                                        } catch (NumberFormatException e) {
                                            tmp = 0;
                                        }
                                        roomPrice = tmp;
                                        room.setPrice(tmp);
                                    }
                                    if (options != null) {
                                        JsonObject optionsObject = options.getAsJsonObject();
                                        if (optionsObject != null) {
                                            JsonElement breakfast = optionsObject.get("breakfast");
                                            if (breakfast != null)
                                                room.setBreakfast(breakfast.getAsBoolean());
                                            JsonElement freeWifi = optionsObject.get("freeWifi");
                                            if (freeWifi != null)
                                                room.setWifi(freeWifi.getAsBoolean());
                                        }
                                    }
                                    if (desc != null) {
                                        room.setDescription(desc.getAsString());
                                    }
                                    if (fullBookingURL != null) {
                                        roomBookingUrl = fullBookingURL.getAsString();
                                        room.setFullBookingUrl(roomBookingUrl);
                                    }
                                    if (agencyName != null) {
                                        roomAgencyName = agencyName.getAsString();
                                        room.setAgentName(roomAgencyName);
                                    }
                                    // the hotel shows the cheapest room's price, link and agency
                                    if (roomPrice != 0) {
                                        // minRoomPrice 0 means no priced room yet; rooms priced
                                        // 120, 0 and 90 leave 90 with that room's link and agency.
                                        if (minRoomPrice == 0 || minRoomPrice > roomPrice) {
                                            minRoomPrice = roomPrice;
                                            if (fullBookingURL != null)
                                                minRoomBookingUrl = fullBookingURL.getAsString();
                                            if (agencyName != null)
                                                minRoomAgencyName = agencyName.getAsString();
                                        }
                                    }
                                    hotel.addRoom(room);
                                }
                            }
                        }
                        // The bounds cover only hotels with a priced room, so cheapest prices of
                        // 95, 0 and 140 give 95 and 140.
                        if (minRoomPrice != 0) {
                            if (absoluteMinPrice == 0 || absoluteMinPrice > minRoomPrice)
                                absoluteMinPrice = minRoomPrice;
                            if (absoluteMaxPrice == 0 || absoluteMaxPrice < minRoomPrice)
                                absoluteMaxPrice = minRoomPrice;
                        }
                        // Hotels with no priced room are still listed, with price 0 and empty link
                        // and agency.
                        hotel.setFullBookingUrl(minRoomBookingUrl);
                        hotel.setAgentName(minRoomAgencyName);
                        hotel.setPrice(minRoomPrice);
                        originalHotels.add(hotel);
                    }
                }
                Log.d("Speed", "Request end parse");
            }
            // If the search was cancelled during parsing, the new list stays stored but the screen
            // is not updated.
            if (getCancelledRequest()) return;
            closeSearchScrsvrFragment(false);
            // Sorting and refreshing run only after the whole list and the price bounds are built,
            // so the fragments see finished data.
            applySort(1);
            // Guarded because the filter fragment may be null or not attached when results arrive.
            if (filterFragment != null && filterFragment.isAdded()) {
                filterFragment.setEnabledBreakfastAndWifi(true);
            }
            refreshAllPossibleFragments();
        }
    }

}
