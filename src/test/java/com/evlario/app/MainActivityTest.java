/*
 * Launches MainActivity through BridgeHarness and checks that EvlarioUpdater is registered, that
 * it answers a page call for a URL on another host with EVLARIO_UPDATE_URL_NOT_TRUSTED, and that
 * the update file's cache path maps to the expected content URI.
 */
package com.evlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeHarness {

    @Test
    public void startsTheBridgeWithTheUpdaterAnsweringThePage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("EvlarioUpdater"));

        JSONObject answer = await(post("downloadAndInstall",
            "{\"url\":\"https://downloads.example.com/releases/EVLARIO.apk\",\"expectedBuild\":2}"));
        assertEquals("EVLARIO_UPDATE_URL_NOT_TRUSTED", answer.getJSONObject("error").getString("message"));

        // getUriForFile throws unless the provider with this authority exposes the cache updates
        // directory.
        File apk = new File(activity.getCacheDir(), "updates/EVLARIO-update.apk");
        assertEquals("content://com.evlario.app.evlario.updates/updates/EVLARIO-update.apk",
            FileProvider.getUriForFile(activity, "com.evlario.app.evlario.updates", apk).toString());
    }
}
