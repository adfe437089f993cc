/*
 * Sends one file to a server in the background and removes the local copy once the server accepts
 * it. doInBackground writes the multipart envelope around the raw file bytes and checks the
 * response code. onPostExecute then calls the delegate on the UI thread.
 */
package bg.api.lima.tasks;

import android.content.Context;
import android.os.AsyncTask;

import bg.api.lima.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Uploads one file as multipart/form-data (part "file") to the given URL, deletes it once the
 * server answers 200, then tells the delegate.
 */
public class UploadFile extends AsyncTask<String, Void, Void> {

    private static final String BOUNDARY = "----LimaUploadBoundary";
    private final TaskDelegate delegate;

    /** Told when an upload has finished, whatever its outcome. */
    public interface TaskDelegate {
        void taskCompletionResult();
    }

    public UploadFile(Context context, TaskDelegate delegate) {
        this.delegate = delegate;
    }

    /** params: the upload URL and the absolute path of the file. */
    @Override
    protected Void doInBackground(String... params) {
        File file = new File(params[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            // The part header holds the boundary line, the form field name "file" with the local
            // file name, and a gzip content type. A blank line ends it before the bytes.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/gzip\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            IOUtils.copy(in, out);
            in.close();
            // The closing boundary, with its trailing "--", ends the multipart body.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Any other response code, or an exception earlier on, leaves the file on disk.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                file.delete();
            }
            connection.disconnect();
        } catch (Exception e) {
            MyApplication.LOG_DEBUG(this, "UploadFile failed: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after every attempt, because doInBackground catches its exceptions and always
        // returns.
        delegate.taskCompletionResult();
    }
}
