/*
 * Streams a local file to a server URL as an HTTPS multipart POST and returns the response body as
 * one string. The folder given to the constructor is the URL that is posted to; the no-argument
 * form and UploadTicket only pick which Constants URL that is. Each call opens its own connection
 * and keeps no other state, so one instance serves several uploads.
 */
package app.bramenex.bramenex.uploads;

import android.content.Context;

import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.vars.Constants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends a file to a server folder as the multipart field "uploaded_file" and returns the server's
 * answer, or null when the upload fails. Without a folder it uses the products folder.
 */
public class Upload {
    private final String folder;

    public Upload() {
        this(Constants.PRODUCTS);
    }

    public Upload(String folder) {
        this.folder = folder;
    }

    public String uploadVideo(String path, Context context) {
        // The boundary must not occur inside the file bytes; the timestamp keeps it different on
        // each call.
        String boundary = "*****" + System.currentTimeMillis();
        File file = new File(path);
        try {
            // folder is the whole URL, not a path added to a base; a non-https URL fails this
            // cast, and the catch below turns that into null.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(folder).openConnection();
            conn.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(context));
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + file.getName() + "\"\r\n\r\n");
            FileInputStream input = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            input.close();
            // The closing boundary has two trailing dashes, which end the multipart body.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();

            // getInputStream throws on an HTTP error status, so a rejected upload also returns
            // null; lines are appended without separators, so any line breaks in the answer are
            // lost.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }
            reader.close();
            return answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
