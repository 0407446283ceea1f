/*
 * Collects analytics events in memory on one eagerly created tracker and posts them as a single
 * hashed JSON batch. logEvent appends records stamped with the current time; submit builds the
 * payload with device, OS and location details, hashes it, notifies a one-shot listener and hands
 * the text to send, which posts it on a background task. init should run once AppData.identifier
 * is set, since it copies that value and clears pending events.
 */
package web.fulltank.comm.events;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.utils.Sha1Util;

public class EventTracker {

    private static EventTracker instance = new EventTracker();

    /**
     * Filled in init from AppData and the device; submit re-reads ident if it is still null.
     */
    String ident, device, appVersion;
    /**
     * Pending events; submit sends them but does not clear the list, only init does.
     */
    ArrayList<EventRecord> events = new ArrayList<EventRecord>();
    /**
     * Session bounds sent by submit; startTime is reset whenever a send finishes.
     */
    long startTime, endTime;
    double longitude = 0;
    double latitude = 0;
    boolean foreground = true;
    EventListener listener = null;

    private EventTracker() {
    }

    public void init() {
        ident = AppData.getInstance().identifier;
        appVersion = "4.3.8";
        device = Build.MODEL;
        events.clear();
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long t) {
        this.endTime = t;
    }

    public void setStartTime(long t) {
        this.startTime = t;
    }

    public String getDevice() {
        return device;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Start and end are both the current time, so each record marks an instant; the type is the
     * enum constant's name.
     */
    public void logEvent(AnalyticsEvent event, String name) {
        long now = System.currentTimeMillis();
        events.add(new EventRecord(event.name(), name, now, now));
    }

    /**
     * Posts the JSON text over HTTPS in an AsyncTask so the network work stays off the calling
     * thread. Any IOException is printed and swallowed, so onPostExecute runs whether or not the
     * post worked.
     */
    private void send(String message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    URL url = new URL("https://api.events.example/fulltank/submitEventEnc");
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("POST");
                    con.connect();

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(message);

                    writer.close();
                    os.close();

                    // Reading the response completes the exchange; its body is only logged.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "UTF-8"));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);
                    in.close();

                    Log.d("FULLTANK", response.toString());

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void event) {
                Calendar cal = Calendar.getInstance();
                startTime = cal.getTimeInMillis();
                super.onPostExecute(event);
            }

        }.execute();
    }

    /**
     * Builds data = {ident, device, app_id, os_ver, events:[{dateKey:[session]}]}, where session
     * holds the background flag, the coordinates as strings, start and end times and a "sessions"
     * array of the recorded events.
     */
    public void submit() {
        Calendar cal = Calendar.getInstance();
        JSONObject obj = new JSONObject();
        JSONObject wrapper = new JSONObject();
        JSONObject container = new JSONObject();
        String dateKey;

        try {
            if (ident == null) {
                ident = AppData.getInstance().identifier;
            }

            obj.put("ident", ident);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            // Unpadded day_month_year, so the 5th of March gives "5_3_" followed by the year.
            dateKey = day + "_" + month + "_" + year;

            obj.put("device", getInstance().getDevice());
            obj.put("app_id", getInstance().getAppVersion());
            obj.put("os_ver", Build.VERSION.RELEASE);

            JSONArray events = new JSONArray();
            JSONArray sessions = new JSONArray();
            JSONObject session = new JSONObject();
            JSONObject event;

            for (int ii = 0; ii < this.events.size(); ii++) {
                event = new JSONObject();
                event.put("event_type", this.events.get(ii).getType());
                event.put("event_name", this.events.get(ii).getName());
                event.put("event_start_time", this.events.get(ii).getStartTime());
                event.put("event_end_time", this.events.get(ii).getEndTime());
                sessions.put(event);
            }

            // Inverse of the flag set by setForeground.
            session.put("background", !foreground);
            session.put("latitude", "" + getInstance().getLatitude());
            session.put("longitude", "" + getInstance().getLongitude());
            session.put("start_time", getInstance().getStartTime());
            session.put("end_time", getInstance().getEndTime());
            session.put("sessions", sessions);
            events.put(session);
            container.put(dateKey, events);
            JSONArray top = new JSONArray();
            top.put(container);
            obj.put("events", top);

            //Hash JSON object before adding to sha1 container
            String sha = Sha1Util.sha1Hex(obj.toString());

            // The hash covers the data object's serialized text as it stood before wrapping, and
            // travels beside it under "hash".
            wrapper.put("data", obj);
            wrapper.put("hash", sha);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //callback
        if (listener != null) {
            // Called before the post even starts, then cleared so it fires only once per
            // setListener.
            listener.onSubmitted();
            listener = null;
        }

        // Submitting returns at once; the network post completes later on the background task.
        send(wrapper.toString());
    }
}
