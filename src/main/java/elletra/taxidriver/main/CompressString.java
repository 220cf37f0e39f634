/*
 * Turns Base64 text carrying gzip data back into a string: it decodes the Base64, inflates it
 * through GZIPInputStream in 4 KB reads, and reads the collected bytes as UTF-8.
 */
package elletra.taxidriver.main;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class CompressString {

    // Base64 of gzip-compressed UTF-8 text -> the text.
    public static String decompressBase64(String input) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
