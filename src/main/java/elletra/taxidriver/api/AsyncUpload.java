/*
 * Sends the bytes of one file as the body of an HTTPS POST on a background thread. It builds the
 * address from three stored settings, then logs the address and the response status. Run it with
 * execute() after construction; the task gives no result, and any failure is only printed.
 */
package elletra.taxidriver.api;

import android.os.AsyncTask;

import elletra.taxidriver.main.VarApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a debug log: POST of the file's text to /api/driver/upload_debug/{client_id}.
 */
public class AsyncUpload extends AsyncTask<Void, Void, Void> {

    private final File file;

    public AsyncUpload(File file) {
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The host, the port from the setting named udp_port, and client_id are read from the
            // settings table; a missing key leaves that piece of the address empty.
            URL url = new URL("https://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "") + "/api/driver/upload_debug/" + VarApplication.ds_main_settings.getConf("client_id", ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            VarApplication.log(url.toString());
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            in.close();
            os.flush();
            os.close();
            // getResponseCode blocks until the server answers, after the body has been flushed and
            // closed.
            VarApplication.log("upload_debug: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
