package bg.api.lima.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Compresses the sensor log for upload.
 */
public class GZipFile {

    /**
     * Gzips baseDir/log/lima_data.csv into baseDir/log/lima_data_<millis>.gz, so archives not yet
     * uploaded are kept. True on success; a partial archive is removed on failure.
     */
    public boolean gzipIt(File baseDir) {
        File logDir = new File(baseDir, "log");
        File archive = new File(logDir, "lima_data_" + System.currentTimeMillis() + ".gz");
        try {
            InputStream in = new FileInputStream(new File(logDir, "lima_data.csv"));
            OutputStream out = new GZIPOutputStream(new FileOutputStream(archive));
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            archive.delete();
            return false;
        }
    }
}
