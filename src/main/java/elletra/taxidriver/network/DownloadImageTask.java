/*
 * Fetches one image off the main thread and puts it into an ImageView. doInBackground opens the
 * first URL passed to execute, decodes it, and, when save is set, writes a PNG copy to localPath.
 * onPostExecute then sets the bitmap on the main thread.
 */
package elletra.taxidriver.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL into an ImageView and, when save is set, writes it to
 * localPath so later rows load it from disk.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;
    private final boolean save;
    private final String localPath;

    public DownloadImageTask(ImageView imageView, boolean save, String localPath) {
        this.imageView = imageView;
        this.save = save;
        this.localPath = localPath;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Only a decoded bitmap is saved, since decodeStream returns null for data it cannot
            // decode. PNG is lossless, so the quality value 100 has no effect.
            if (save && bitmap != null) {
                FileOutputStream out = new FileOutputStream(localPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
