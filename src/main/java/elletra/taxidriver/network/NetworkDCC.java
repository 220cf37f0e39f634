/*
 * Fire-and-forget driver API client: api() starts a thread for each call, posts the JSON body with
 * the stored client_key added, and reads the reply. Only a successful driver_get reply has an
 * effect: its cars replace the shared VarApplication.carList on the main thread, and then
 * BaseActivity.sendDriverGetAction is called. Replies to other methods are only logged, and
 * callers get no result or error back.
 */
package elletra.taxidriver.network;

import android.os.Handler;
import android.os.Looper;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectCar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Driver API over HTTPS: POST /api/driver/{method} with the params and client_key as JSON, on a
 * new thread. The reply is {"error":0,"response":{...}}.
 */
public class NetworkDCC {

    public static void api(final String method, final JSONObject params) {
        // Each call has its own thread, so calls can finish in any order; with two driver_get
        // calls, whichever posts last leaves its list.
        new Thread(() -> {
            try {
                // A null params becomes a new empty object. A given params object is changed in
                // place and keeps the client_key entry afterwards.
                JSONObject body = params == null ? new JSONObject() : params;
                body.put("client_key", VarApplication.ds_main_settings.getConf("client_key", ""));
                URL url = new URL("https://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "") + "/api/driver/" + method);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                VarApplication.log(url.toString());
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                // The body is the UTF-8 bytes of the JSON text, matching the charset in
                // Content-Type.
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // Non-200 replies are not read; the call just disconnects.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // readLine drops line breaks, which the JSON parser does not need between
                    // tokens.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    reader.close();
                    JSONObject obj = new JSONObject(buffer.toString());
                    // getInt throws JSONException when "error" is missing or not a number, which
                    // ends the call in the catch below.
                    VarApplication.log("GET REMOTE CODE: " + obj.getInt("error"));
                    if (obj.getInt("error") == 0 && method.equals("driver_get")) {
                        // The whole list is built before anything is posted, so a missing response
                        // or cars key throws here and leaves carList untouched.
                        JSONArray cars = obj.getJSONObject("response").getJSONArray("cars");
                        final ArrayList<ObjectCar> list = new ArrayList<>();
                        for (int i = 0; i < cars.length(); i++) {
                            list.add(new ObjectCar(cars.getJSONObject(i)));
                        }
                        // The list feeds an adapter, so it changes on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // clear followed by addAll keeps the same list instance and happens in
                            // one main-thread task, so nothing on that thread sees it half-filled.
                            VarApplication.carList.clear();
                            VarApplication.carList.addAll(list);
                            BaseActivity.sendDriverGetAction(VarApplication.context);
                        });
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                // Errors anywhere, from the network to the JSON, are only printed.
                e.printStackTrace();
            }
        }).start();
    }
}
