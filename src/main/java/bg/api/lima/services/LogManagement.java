/*
 * Manages the app's CSV log in external files storage. When Wi-Fi is available it pauses the
 * accident detection service, uploads any gzip archives already in the log folder, then compresses
 * the CSV once it reaches 5 MB (or when forced) and uploads again. onHandleIntent sets the shared
 * fields forceUpload, isNetworkAvailable, shouldRestartService, serviceIntent and
 * externalStorageDirectory, and performUpload and archiveLog then read them, so those two must run
 * after it. archiveLog runs even without Wi-Fi, so compression still happens offline and the
 * archive stays in the folder for a later upload.
 */
package bg.api.lima.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;

import bg.api.lima.tasks.UploadFile;
import bg.api.lima.utils.GZipFile;
import bg.api.lima.utils.Utils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class LogManagement extends IntentService{

    private static final String LOG_FILE = "log/lima_data.csv";
    private static final String GZIP_FILE = "log/lima_data.gz";
    private static final int MIN_FREE_STORAGE = 100;
    private Intent serviceIntent;
    private boolean forceUpload, isNetworkAvailable = false, shouldRestartService = false;
    private File externalStorageDirectory;

    public LogManagement() {
        super("LogManagement");
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Only intents addressed to this package with setPackage are handled; an intent with
            // no package gives null here and is ignored.
            if (this.getPackageName().equals(intent.getPackage())) {
                if (intent.hasExtra("force_upload")) {
                    // The value must be exactly 1; a missing or different value leaves forceUpload
                    // as it was.
                    if (intent.getIntExtra("force_upload", 0) == 1) {
                        forceUpload = true;
                    }
                }

                externalStorageDirectory = this.getExternalFilesDir(null);
                File f = new File(externalStorageDirectory, "log");
                if (f.exists()) {
                    // getFreeStorage reports whole megabytes of shared external storage, and the
                    // flag is set from whether that is under MIN_FREE_STORAGE (100).
                    AccidentDetectionService.HAS_STORAGE = (getFreeStorage() < MIN_FREE_STORAGE) ? true : false;
                    // The assignment keeps the Wi-Fi result for archiveLog, which uses it to
                    // decide on a second upload.
                    if (isNetworkAvailable = Utils.isWifiAvailable(this)) {
                        // stop the accident detection service while the logs are processed
                        if (AccidentDetectionService.IS_RUNNING) {
                            serviceIntent = new Intent(this, AccidentDetectionService.class);
                            serviceIntent.setAction("bg.api.lima.action.ACCIDENT_DETECTION_SERVICE");
                            stopService(serviceIntent);
                            AccidentDetectionService.IS_RUNNING = false;
                            // Set so archiveLog can start the service again with the same
                            // serviceIntent once the logs are done.
                            shouldRestartService = true;
                        }

                        performUpload();
                    }
                    archiveLog();
                }
            }
        }
    }

    private void performUpload() {
        File folder = new File(externalStorageDirectory,"log");
        File[] listOfFiles = folder.listFiles();
        for (int i=0; i<listOfFiles.length; i++) {
            File currentFile = listOfFiles[i];
            // Only regular files with a gz extension are sent; the CSV itself and any subfolders
            // are skipped.
            if (currentFile.isFile() && FilenameUtils.getExtension(currentFile.getAbsolutePath()).equals("gz")){
                UploadFile uploadFile = new UploadFile(this, new UploadFile.TaskDelegate() {
                    @Override
                    public void taskCompletionResult() {
                        // nothing to do on completion
                    }
                });
                // Each archive gets its own UploadFile task with the push endpoint and its path;
                // the completion callback does nothing, so nothing here removes the archive
                // afterwards.
                uploadFile.execute(bg.api.lima.utils.Constants.LIMA_HYDRA_API + "/services/data/push", currentFile.getAbsolutePath());
            }
        }
    }

    private void archiveLog() {
        File logFile = new File(externalStorageDirectory+"/"+LOG_FILE);
        if (logFile.exists() && !logFile.isDirectory()) { // not expecting sub-dirs
            // Integer division truncates to whole megabytes: 5,242,880 bytes gives 5 and triggers
            // archiving, while 5,000,000 bytes gives 4 and does not.
            long fileSizeInMB = logFile.length() / 1024L / 1024L;
            if (forceUpload || (fileSizeInMB >= 5)) {
                GZipFile gZipFile = new GZipFile();
                boolean success = gZipFile.gzipIt(externalStorageDirectory);
                if (success) {
                    // The CSV is deleted only after gzipIt reports success, so a failed
                    // compression keeps the data for the next run.
                    logFile.delete();
                    // The second upload picks up the new archive and needs either the Wi-Fi found
                    // earlier or a forced run with any network.
                    if (isNetworkAvailable || (forceUpload && Utils.isNetworkAvailable(this))) {
                        performUpload();
                    }
                }
            }
        }

        // A forced run leaves the stopped detection service off.
        if (!forceUpload && shouldRestartService) { // restart the service stopped in onHandleIntent()
            startService(serviceIntent);
        }
    }

    public long getFreeStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Casting to long before multiplying keeps the byte count from overflowing int: 50,000
        // blocks of 4096 bytes is 204,800,000 bytes, and dividing by 1048576 gives 195 MB.
        long free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576;
        return free;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
