/*
 * Logs how each file update ended, by request code: debug level on success, error level otherwise.
 */
package com.lanravo.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives the outcome of the file updates that were started with a request code.
 */
@Singleton
public class LanravoAssetManager {

    private static final String TAG = "LanravoAssetManager";

    @Inject
    public LanravoAssetManager() {
    }

    /**
     * Result codes: 200 written, 304 unchanged, -1 invalid request or unstored body, any other HTTP
     * code a failed download. Failures are logged as errors.
     */
    public void onFileUpdateResult(int requestCode, int result) {
        // 200 and 304 both count as success; e.g. result 404 for request 3 logs "File update 3
        // finished with 404" as an error.
        ContraUtils.log(TAG, result == 200 || result == 304 ? "d" : "e",
                "File update " + requestCode + " finished with " + result);
    }
}
