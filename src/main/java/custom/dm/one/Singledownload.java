package custom.dm.one;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Map;

public class Singledownload {

    /**
     * Fetches the whole resource in one request with no Range header and writes it to the file.
     * Returns null on success, otherwise a message saying where it stopped.
     */
    public static String download(DownloadTask task, Athread athread) {
    	InputStream fs_input = null; // our http input source
        OutputStream fs_output = null; // our output file
        HttpURLConnection urlconnection = null; // this is the thread's connection that we use to connect
        String ret = null; // this is returned in case of a problem, normally is null
        try {
            urlconnection = (HttpURLConnection) task.url.openConnection();
            // add a timeout of 20 seconds
            urlconnection.setReadTimeout(20000);                // timeout after 20 seconds
            urlconnection.setConnectTimeout(20000);            //timeout connection after 20 seconds
            urlconnection.setRequestMethod("GET");                // using GET
            if (DownloadManager.USER_AGENT != null) {
                urlconnection.addRequestProperty("user-agent", DownloadManager.USER_AGENT);
            }

            if (task.cookie != null) {
                urlconnection.addRequestProperty("cookie", task.cookie);
            }

            if (task.headers != null) {
                for (Map.Entry<String, String> entry : task.headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    urlconnection.addRequestProperty(key.toLowerCase(), value);
                }
            }

            // With no Range header the server sends the full body starting at byte 0.
            urlconnection.connect(); // connect

            // Only a 200 carries the file. A redirect that is not followed (to another protocol) or
            // another status is an error, and its body is not saved.
            if (urlconnection.getResponseCode() != 200) {
                ret = "HTTP ERROR - " + urlconnection.getResponseCode();
                return ret;
            }

            //size is unknown, try to read it from the response
            if(task.contentLength == -1){
                // A result of -1 leaves contentLength unchanged, and startFire is then not raised.
                long cl = DownloadTask.getContentLength(urlconnection);
                if(cl != -1) {
                    task.contentLength = cl;
                    task.startFire();
                }
            }

            fs_input = urlconnection.getInputStream(); // get the input stream from the url connection

            File dl_file = Utility.getFile(task.sd, task.name);
            task.fpath = dl_file.getAbsolutePath();
            athread.dl_spath = task.fpath;

            // Opening the file truncates any existing file with that name, so a repeated call
            // restarts from zero.
            fs_output = new FileOutputStream(dl_file);

            int bytesRead = 0; // that is how many were read, if -1 then eof
            byte[] data_buffer = new byte[1024]; // our small chunk of data


            //check for stop while reading or negative data (eof)
            while (!athread.stop_now) {
                // stop_now is checked only between reads, so a stop can wait for the current read
                // or for the 20-second read timeout.
                bytesRead = fs_input.read(data_buffer);
                if (bytesRead <= 0) {
                    break;  //we received the end of the stream
                }
                athread.bytesDownloaded += bytesRead;
                fs_output.write(data_buffer, 0, bytesRead); // write to file the data buffer

            }

            if (athread.stop_now) {
                ret = "ATHREAD DOWNLOAD (THREAD IS INTERRUPTED AT WHILE LOOP)";
            }
        } catch (java.net.ProtocolException e) {
            ret = "ProtocolException ATHREAD DOWNLOAD";
        } catch (FileNotFoundException e) {
            ret = "FileNotFoundException ATHREAD DOWNLOAD";
        } catch (IOException e) {
            ret = "IOException ATHREAD DOWNLOAD";
        } finally {
            // Cleanup runs on every path. A failure while closing overwrites ret, so closing
            // errors replace any earlier message.
            if (urlconnection != null) {
                urlconnection.disconnect(); // disconnect from here
            }
            if (fs_output != null) {
                try {

                    fs_output.flush(); //flush it to file
                    fs_output.close();
                } catch (IOException e) {
                    ret = "IOException ATHREAD DOWNLOAD - OutputStream CLOSING";
                }
            }
            if (fs_input != null) {
                try {
                    fs_input.close(); //close it
                } catch (IOException e) {
                    ret = "IOException ATHREAD DOWNLOAD" + " InputStream CLOSSING";
                }
            }
        }
        return ret;
    }
}
