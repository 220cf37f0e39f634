/*
 * Downloads an install package over HTTPS in the background and, once it is on disk, starts the
 * system installer with it. doInBackground returns the saved file, or null on any failure or a
 * non-200 reply. onPostExecute does nothing on null, so no installer appears.
 */
package elletra.taxidriver.network;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import elletra.taxidriver.main.VarApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version from the dispatch host into the app's files and hands it to Android
 * to install. From Android 7 the file goes out through the app's FileProvider.
 */
public class DownloadNewVersion extends AsyncTask<Void, Void, File> {

    @Override
    protected File doInBackground(Void... voids) {
        try {
            // The address is built on each run from the stored host and udp_port settings.
            URL url = new URL("https://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "") + "/api/driver/update");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            VarApplication.log(url.toString());
            File file = null;
            // Any status other than 200 leaves file null, so no installer is started.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A fixed name in internal storage; FileOutputStream truncates it, so each
                // download overwrites the last.
                file = new File(VarApplication.context.getFilesDir(), "update.apk");
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.close();
                in.close();
            }
            connection.disconnect();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) return;
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider" whose paths cover getFilesDir(), or getUriForFile throws.
                intent.setData(FileProvider.getUriForFile(VarApplication.context, VarApplication.context.getPackageName() + ".fileprovider", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // Starting an activity from a non-Activity context requires NEW_TASK, and with the
            // flag the call works whatever VarApplication.context is.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VarApplication.context.startActivity(intent);
        } catch (Exception e) {
            // Failures such as a missing installer or a FileProvider error are only printed.
            e.printStackTrace();
        }
    }
}
