package arki.freddy.myanmartalkrevolution.utility.c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    /**
     * Returns true only when the download reaches its full length. Failures are logged and give
     * false. An existing file is resumed by appending to it.
     */
    public static boolean downloadFile(String url, String filePath) {
        boolean success = false;
        float downloadPercentage = 0;
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();

        URL myUrl;

        try {
            myUrl = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection)myUrl.openConnection();

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            // Resume from the length of an existing partial file
            long fileLength = 0;
            if (file.exists()) {
                fileLength = file.length();
                String range = "bytes=" + fileLength + "-";
                urlConnection.setRequestProperty("Range", range);
            } else {
                urlConnection.setRequestProperty("Range", "bytes=0-");
            }

            // This sends the request. -1 means the server gave no length; the body is then read to
            // its end, and reaching the end counts as complete.
            int contentLength = urlConnection.getContentLength();
            // The server sends what is left after the Range start, so the whole file is that plus
            // what is already on disk.
            contentLength += fileLength;
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Appends when a partial file exists, otherwise starts a new file.
            FileOutputStream fileOut = new FileOutputStream(filePath, fileLength != 0);
            BufferedOutputStream out = new BufferedOutputStream(fileOut, 1024);
            int bytesRead = -1;
            byte[] buffer = new byte[1024];
            // Bytes already on disk count toward progress. 500 bytes over a length of 1000 gives
            // 0.5.
            downloadPercentage = (float)fileLength / contentLength;
            while ((bytesRead = in.read(buffer, 0, 1024)) >= 0) {
                out.write(buffer, 0, bytesRead);

                fileLength += bytesRead;
                downloadPercentage = (float)fileLength / contentLength;
            }
            out.close();
            fileOut.close();
            in.close();
            if (urlConnection.getContentLength() == -1) {
                downloadPercentage = 1;
            }

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Exact float comparison, so only a fraction of exactly 1 counts as success.
        if (downloadPercentage == 1) {
            success = true;
        }

        return success;
    }
}
