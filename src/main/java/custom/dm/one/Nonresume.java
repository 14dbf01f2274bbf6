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

/**
 * Probes the URL with a ranged GET, then either reports "canResume" to the caller, hands off to
 * Singledownload, or writes the whole body to the file itself. Returns null on success, otherwise
 * a message saying where it stopped.
 */
public class Nonresume {

    public static String download(DownloadTask task, Athread athread) {
        InputStream fs_input = null; // our http input source
        OutputStream fs_output = null; // our output file
        HttpURLConnection urlconnection = null; // this is the thread's connection that we use to connect

        String ret = null; // this is returned in case of a problem, normally is null

        try {

            urlconnection = (HttpURLConnection) task.url.openConnection();

            // add a timeout of 20 seconds
            urlconnection.setReadTimeout(20000); // timeout after 20 seconds
            urlconnection.setConnectTimeout(20000); //timeout connection after 20 seconds

            urlconnection.setRequestMethod("GET"); // using GET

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

            // This ranged request is the resume test: a 206 reply or range headers in the reply
            // count as range support.
            urlconnection.addRequestProperty("range", "bytes=0-" + DownloadManager.RESUME_TEST_UPPER_RANGE);

            urlconnection.connect(); // connect

            //get resume support
            String ar = urlconnection.getHeaderField("accept-ranges");
            if (ar == null) {
                urlconnection.getHeaderField("Accept-Ranges");
            }

            //check if it has content-range header
            String cr = urlconnection.getHeaderField("content-range");
            if (cr == null) {
                cr = urlconnection.getHeaderField("Content-Range");
            }

            //check if file supports resume
            //if the response code is 206, or Accept-Ranges is bytes, or a Content-Range header is present, then it supports resume
            if (urlconnection.getResponseCode() == 206 || ( (ar != null && ar.equalsIgnoreCase("bytes")))  || cr != null) {
                // Any one of the three signals is enough to mark the task as range-capable.
                task.rangeSupport = true;
                //download can be resumed in here
                if (task.contentLength > DownloadManager.MIN_CHUNK_SIZE) {
                    // Files larger than MIN_CHUNK_SIZE are left to the caller to split into resume
                    // operations, so the connection is dropped before any body is read.
                    urlconnection.disconnect(); // disconnect from here
                    urlconnection = null;
                    //now we restart from here by creating resume operations
                    ret = "canResume";
                    return ret;
                }

                //size is unknown, try to read it from the content-range header
                if (task.contentLength == -1) {
                    if (cr != null) {
                        // Content-Range looks like "bytes 0-99/5000", and the text after the last
                        // slash gives a total of 5000. A total that does not parse, such as "*",
                        // leaves contentLength at -1.
                        int ind = cr.lastIndexOf("/");
                        if (ind != -1) {
                            int start = ind+1;
                            try {
                                String tcl = cr.substring(start);
                                if (tcl != null) {
                                    task.contentLength = Long.valueOf(tcl);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // This is the same size check as above, repeated now that the size may have
                    // been learned from Content-Range.
                    if (task.contentLength > DownloadManager.MIN_CHUNK_SIZE) {
                        urlconnection.disconnect(); // disconnect from here
                        urlconnection = null;
                        //now we restart from here by creating resume operations
                        ret = "canResume";
                        return ret;
                    }

                    //the file is small, lets start fire event for the dm
                    if(task.contentLength != -1) {
                        // startFire is raised only once a size is known.
                        task.startFire();
                    }
                }

            }

            // Reaching this point with range support means the file is small or of unknown size.
            // This reply covers only the tested range, so it is dropped and Singledownload fetches
            // the whole file without a Range header.
            if(task.rangeSupport) { //the range test passed but the file is small, so download it in a single request
                urlconnection.disconnect(); // disconnect from here
                urlconnection = null;
                ret = Singledownload.download(task, athread);
                return ret;
            }

            // Only a 200 carries the whole file here. A redirect that is not followed (to another
            // protocol) or another status is an error, and its body is not saved.
            if (urlconnection.getResponseCode() != 200) {
                ret = "HTTP ERROR - " + urlconnection.getResponseCode();
                return ret;
            }

            if(task.contentLength == -1 && !task.rangeSupport) { //size still unknown, try to read it from this GET response
                long cl = DownloadTask.getContentLength(urlconnection);
                task.contentLength = cl;
                task.startFire();
            }

            // Without range support the server sent the full body, so this same response is
            // written to the file.
            fs_input = urlconnection.getInputStream(); // get the input stream from the url connection

            File dl_file = Utility.getFile(task.sd, task.name);
            task.fpath = dl_file.getAbsolutePath();
            athread.dl_spath = task.fpath;

            // Opening the file truncates any existing file with that name, so the download starts
            // from zero.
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
        }
        catch (java.net.ProtocolException e) {
            ret = "ProtocolException ATHREAD DOWNLOAD";
        }
        catch (FileNotFoundException e) {
            ret = "FileNotFoundException ATHREAD DOWNLOAD";
        }
        catch (IOException e) {
            ret = "IOException ATHREAD DOWNLOAD";
        }
        finally {
            // Cleanup runs on every path. A failure while closing overwrites ret, so closing
            // errors replace any earlier message.
            if (urlconnection != null) {
                urlconnection.disconnect(); // disconnect from here
            }
            if (fs_output != null) {
                try {
                    fs_output.flush(); //flush it to file
                    fs_output.close();
                }
                catch (IOException e) {
                    ret = "IOException ATHREAD DOWNLOAD - OutputStream CLOSING";
                }
            }
            if (fs_input != null) {
                try {
                    fs_input.close(); //close it
                }
                catch (IOException e) {
                    ret = "IOException ATHREAD DOWNLOAD" + " InputStream CLOSSING";
                }
            }
        }
        return ret;
    }


}
