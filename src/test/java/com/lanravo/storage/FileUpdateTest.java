/*
 * Runs FileUpdate.UpdateService against a MockWebServer that answers 200 with an ETag, then 304,
 * then 500. For each run it checks the stored file, the saved ETag, the If-None-Match header sent
 * and the log line. update() starts the service with URL, PATH and REQUEST_CODE extras and blocks
 * until a new LanravoAssetManager log line appears, so the three requests run strictly in turn.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.util.AtomicFile;

import com.lanravo.SdkTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class FileUpdateTest extends SdkTestBase {

  /** The service runs in a process where no SDK activity has run. */
  @Test
  public void updateWritesKeepsOrDropsAndReports() throws Exception {
    File file = new File(app.getFilesDir(), "theme.json");
    // The starting v0 content shows whether the first update replaced the file.
    Files.write(file.toPath(), "v0".getBytes(StandardCharsets.UTF_8));

    MockWebServer web = new MockWebServer();
    web.enqueue(new MockResponse().setBody("v1").setHeader("ETag", "e1"));
    web.enqueue(new MockResponse().setResponseCode(304));
    web.enqueue(new MockResponse().setResponseCode(500));
    web.start();
    String url = web.url("/theme.json").toString();
    PreferencesManager.LanravoManager preferences = LanravoPreferences.instance(app);

    update(url, 1);
    assertEquals("v1", new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    assertEquals("e1", preferences.getETag(url));
    update(url, 2);
    // Requests come back in order: the first went out with no stored ETag, and the second reused
    // e1.
    assertNull(web.takeRequest().getHeader("If-None-Match"));
    assertEquals("e1", web.takeRequest().getHeader("If-None-Match"));
    // The 304 leaves the v1 that was written earlier.
    assertEquals("v1", new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    update(url, 3);
    // The 500 clears the saved ETag but keeps the file.
    assertNull(preferences.getETag(url));
    assertEquals("v1", new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    web.shutdown();

    List<String> results = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanravoAssetManager")) {
      results.add(item.msg);
    }
    // Each log line carries the request code and the HTTP status.
    assertEquals(List.of("File update 1 finished with 200", "File update 2 finished with 304",
        "File update 3 finished with 500"), results);
  }

  @Test
  public void startWithoutExtrasEndsAndStopsTheService() {
    // Started with no extras, the service ends the work and stops itself.
    FileUpdate.UpdateService service = Robolectric.buildService(FileUpdate.UpdateService.class,
        new Intent(app, FileUpdate.UpdateService.class)).create().startCommand(0, 1).get();
    waitFor(() -> shadowOf(service).isStoppedBySelf());
  }

  private void update(String url, int requestCode) {
    // Counting first lets the wait match only the line this run adds.
    int before = ShadowLog.getLogsForTag("LanravoAssetManager").size();
    Intent intent = new Intent(app, FileUpdate.UpdateService.class)
        .putExtra("URL", url).putExtra("PATH", "theme.json").putExtra("REQUEST_CODE", requestCode);
    Robolectric.buildService(FileUpdate.UpdateService.class, intent).create().startCommand(0, requestCode);
    waitFor(() -> ShadowLog.getLogsForTag("LanravoAssetManager").size() > before);
  }
}
