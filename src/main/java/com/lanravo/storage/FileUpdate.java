/*
 * Downloads a remote resource into an app-private file in the background and reports the result
 * code to the asset manager. UpdateJobService, a JobScheduler job for API 21 and later, and
 * UpdateService, a started service, each wrap their extras in an UpdateTask. They run it on the
 * AsyncTask thread pool and end the job, or stop the service, in onPostExecute. UpdateTask reads
 * URL and PATH from the bundle and fetches the URL through HTTP_CLIENT. It writes a 200 body
 * through AtomicFileManager and returns the HTTP code or -1. On error it removes the stored ETag
 * for the request URL.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
class FileUpdate {

    // Shared by every task; not final and package-visible so a test can swap the client.
    @VisibleForTesting
    static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());

    // Only the "e" key reaches Logcat, as an error; "d" and any other key are dropped.
    private static void log(String tag, String key, String logMessage) {
        if (key.equals("d")) {
            // debug messages are discarded
        } else if (key.equals("e")) {
            Log.e(tag, logMessage);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class UpdateJobService extends JobService {

        private static final String TAG = "FILE_UPDATE.JOB";

        @VisibleForTesting
        UpdateTask mUpdateTask;

        @SuppressLint("StaticFieldLeak")
        @Override
        public boolean onStartJob(final JobParameters params) {
            log(TAG, "d", "UpdateJobService: lazyUpdate received");
            // Runs before the task is created; UpdateTask and AtomicFileManager reach the
            // preferences manager, asset manager and context through LanravoApplicationDelegate.
            LanravoApplicationDelegate.initComponent(this);
            //noinspection ConstantConditions
            final Bundle bundle = new Bundle(params.getExtras());
            mUpdateTask = new UpdateTask(bundle) {
                @Override
                protected void onPostExecute(Integer result) {
                    //noinspection ConstantConditions
                    super.onPostExecute(result);
                    // Passing false means the scheduler does not reschedule, whatever the result;
                    // the outcome only goes to the asset manager.
                    jobFinished(params, false);
                }
            };
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning true keeps the job alive while the task runs on another thread, until
            // jobFinished is called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            if (mUpdateTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so jobFinished is not called;
                // returning true asks the scheduler to reschedule the job.
                mUpdateTask.cancel(true);
            }
            return true;
        }

        @Override
        public void onDestroy() {
            mUpdateTask.cancel(true);
            super.onDestroy();
        }
    }

    public static class UpdateService extends Service {

        private static final String TAG = "FILE_UPDATE.SERVICE";

        @VisibleForTesting
        UpdateTask mUpdateTask;

        @SuppressLint("StaticFieldLeak")
        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {
            log(TAG, "d", "UpdateService: " + (intent.getExtras() != null && "LAZY".equals(intent.getExtras().get("TYPE")) ? "lazyUpdate received" : "forceUpdate received"));
            LanravoApplicationDelegate.initComponent(this);
            mUpdateTask = new UpdateTask(intent.getExtras()) {
                @Override
                protected void onPostExecute(Integer result) {
                    //noinspection ConstantConditions
                    super.onPostExecute(result);
                    // stopSelf(startId) only stops the service when this is the latest start
                    // request, so an earlier task finishing does not stop a later one still
                    // running.
                    stopSelf(startId);
                }
            };
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // If the process is killed, the service is not restarted and the download is not
            // redone.
            return Service.START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            mUpdateTask.cancel(true);
            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    // Result is the HTTP status code, or -1 for an invalid bundle or a failed write of a 200 body.
    @VisibleForTesting
    static class UpdateTask extends AsyncTask<Void, Void, Integer> {

        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";

        private static final String RESOURCE_NOT_FOUND = "Resource not found";

        @VisibleForTesting
        Bundle mBundle;

        UpdateTask(Bundle bundle) {
            mBundle = bundle;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // No request is made without a usable URL and PATH.
            if (!isBundleValid()) {
                return -1;
            }
            String remoteUrl = mBundle.getString("URL");
            String localPath = mBundle.getString("PATH");
            log(TAG, "d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s", remoteUrl, localPath));
            return update(remoteUrl, localPath);
        }

        /**
         * instanceof also rejects null values, so both keys must hold non-null Strings.
         */
        private boolean isBundleValid() {
            return mBundle != null &&
                    mBundle.containsKey("URL") &&
                    mBundle.containsKey("PATH") &&
                    mBundle.get("URL") instanceof String &&
                    mBundle.get("PATH") instanceof String;
        }

        private int update(String remoteUrl, String localPath) {
            Response response = (remoteUrl != null) ? HTTP_CLIENT.get(remoteUrl) : HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND);
            int result = handleResponse(response, localPath);
            // Closed after handling so the connection is released; the body bytes have already
            // been read by then.
            response.close();
            return result;
        }

        private int handleResponse(Response response, String localPath) {
            int result;
            // A 200 whose write succeeds returns 200 and a failed write returns -1; a 304 returns
            // 304 and leaves the file as it was; a 404 returns 404 after handleError.
            switch (response.code()) {

                // Successful Response Code Received --> Write file.
                case HttpURLConnection.HTTP_OK:
                    log(TAG, "d", "update: RemoteUrl Request SUCCESS: Handling Resource Update, Request: " + response.request().url() + " (" + response.code() + ")");
                    result = handleResourceUpdate(response, localPath) ? response.code() : -1;
                    break;

                // Success but nothing has changed --> do nothing
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
                    result = response.code();
                    break;

                // Error handling
                default:
                    handleError("Unhandled Response: " + response.code(), response);
                    result = response.code();
                    break;
            }
            return result;
        }

        private boolean handleResourceUpdate(Response response, String localPath) {
            if (response.body() != null) {
                // close() commits through finishWrite when a stream was opened; an IOException
                // from reading the body, opening or writing the stream, or committing lands in the
                // catch and the method returns false.
                try (AtomicFileManager atomicFileManager = new AtomicFileManager(localPath, doBackup())) {
                    atomicFileManager.updateFile(response.body().bytes());
                    return true;
                } catch (IOException e) {
                    handleError(e.getMessage(), response);
                    e.printStackTrace();
                }
            } else {
                handleError("handleResourceUpdate Error: Null Response Body", response);
            }
            return false;
        }

        /**
         * Removes the stored ETag keyed by the request URL string, or by "null" when no request is
         * known, then logs the failure with the code or -1.
         */
        private void handleError(String errorMessage, @Nullable Response response) {
            Request request = response != null ? response.request() : null;
            String url = request != null && request.url() != null ? request.url().toString() : "null";
            LanravoApplicationDelegate.getLanravoPreferencesManager().removeETag(url);
            int code = response != null ? response.code() : -1;
            log(TAG, "e", String.format(Locale.getDefault(), "Update Failed with Error: %s, Request: %s (%d)", errorMessage, url, code));
        }

        /**
         * A missing BACKUP key, Boolean true or the String "true" all give true; for example, a
         * "false" String gives false and on API 21+ the file goes to the no-backup directory.
         */
        private boolean doBackup() {
            return !mBundle.containsKey("BACKUP") ||
                    mBundle.get("BACKUP") instanceof Boolean && (boolean) mBundle.get("BACKUP") ||
                    mBundle.get("BACKUP") instanceof String && "true".equals(mBundle.get("BACKUP"));
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(TAG, "d", "doInBackground: update COMPLETE: " + result);
            // Reported only when REQUEST_CODE is present; Bundle.getInt gives 0 when the stored
            // value is not an int.
            if (mBundle != null && mBundle.containsKey("REQUEST_CODE")) {
                LanravoApplicationDelegate.getAssetManager().onFileUpdateResult(mBundle.getInt("REQUEST_CODE"), result);
            }
        }
    }

    // Wraps an AtomicFile so that try-with-resources commits the write when the block closes.
    @VisibleForTesting
    static class AtomicFileManager implements AutoCloseable {

        @VisibleForTesting
        AtomicFile mAtomicFile;

        private FileOutputStream mOutputStream;

        AtomicFileManager(String filename, boolean doBackup) {
            File parentFile = getParentFile(doBackup);
            File file = new File(parentFile, filename);
            mAtomicFile = new AtomicFile(file);
        }

        /**
         * The no-backup directory is used only when backup is off and the device is on API 21 or
         * later; otherwise files go to getFilesDir().
         */
        private File getParentFile(boolean doBackup) {
            return !doBackup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? LanravoApplicationDelegate.getContext().getNoBackupFilesDir() : LanravoApplicationDelegate.getContext().getFilesDir();
        }

        @VisibleForTesting
        void updateFile(byte[] bytes) throws IOException {
            // The new content is not final until finishWrite runs in close().
            mOutputStream = mAtomicFile.startWrite();
            mOutputStream.write(bytes);
        }

        @Override
        public void close() throws IOException {
            // The stream stays null when updateFile was never called, and close() then leaves the
            // file untouched.
            if (mOutputStream != null) {
                mAtomicFile.finishWrite(mOutputStream);
            }
        }
    }
}
