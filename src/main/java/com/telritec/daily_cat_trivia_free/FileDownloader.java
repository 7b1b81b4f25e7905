/*
 * Copies a web resource into a local file. If a HEAD request for the given URL does not return
 * 200, it fetches a variant whose extension is in upper case. download deletes the destination and
 * chooses the URL with urlExists. It then streams the body in 1024-byte chunks through an
 * 8192-byte buffer, closing the output before the input.
 */
package com.telritec.daily_cat_trivia_free;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    // returns the URL with its file extension in upper case
    private static String withUppercaseExtension(String oldUrl){
        int dotIndex = oldUrl.lastIndexOf(".");
        String withoutExtension = oldUrl.substring(0, dotIndex);
        String extension = oldUrl.substring(dotIndex + 1, oldUrl.length()).toUpperCase();
        return withoutExtension + "." + extension;
    }


    public static void download(String urlString, File destination) throws IOException {
        // Deleting first means that any failure afterwards leaves no file behind, and
        // DownloadService relies on the file's absence.
        destination.delete();
        String downloadUrl = urlExists(urlString) ? urlString : withUppercaseExtension(urlString);
        URL url = new URL(downloadUrl);/* Open a connection to that URL. */
        url.openConnection().connect();
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        try {
            OutputStream output = new FileOutputStream(destination);
            try {
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    private static boolean urlExists(String urlString){
        boolean exists = false;
        try {
            // setFollowRedirects is static, so it also affects later HttpURLConnections in the
            // process; here any redirect reply counts as missing.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(urlString).openConnection();
            con.setRequestMethod("HEAD");
            exists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception ignored) {}
        return exists;
    }
}
