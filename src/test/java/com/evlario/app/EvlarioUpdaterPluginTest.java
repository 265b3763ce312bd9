/*
 * Drives downloadAndInstall end to end through the bridge against generated release files. A
 * class-level step makes a PKCS12 key with keytool and builds signed test APKs with aapt, zipalign
 * and apksigner. Each test then starts a local HTTPS server presenting that key, makes
 * HttpsURLConnection's default socket factory trust it, grants the install permission and
 * subscribes to updateProgress. Tests post calls, read the rejection code from each answer and
 * inspect the progress events gathered in messages, while the held.apk path lets one download stay
 * open while a second call is made.
 */
package com.evlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.res.android.ApkAssetsCache;

/** Runs downloadAndInstall through the bridge against a local HTTPS release host. */
public class EvlarioUpdaterPluginTest extends BridgeHarness {
    private static final String PASSWORD = "evlario-test";
    /**
     * Maps request paths to response bodies; filled once per class, then read by the server
     * handler and by sha256.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * A class rule, so the keystore and APKs written in makeReleaseFiles stay on disk for every
     * test of the class.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();
    private static File keys;
    /**
     * One-shot latch per test; the handler blocks on it for held.apk until a test or
     * stopReleaseHost counts it down.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private HttpsServer server;
    /**
     * The default factory is process-wide, so it is saved here and put back in stopReleaseHost.
     */
    private SSLSocketFactory defaultSocketFactory;
    /**
     * The callbackId of the addListener call; events() uses it to pick updateProgress messages out
     * of all the messages.
     */
    private String listener;

    @BeforeClass
    public static void makeReleaseFiles() throws Exception {
        keys = new File(DIR.getRoot(), "test.p12");
        run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=EVLARIO test",
            "-ext", "SAN=dns:www.release-host.example");
        FILES.put("/releases/EVLARIO-2.apk", signedApk("com.evlario.app"));
        FILES.put("/releases/other-2.apk", signedApk("com.other.app"));
        // 1000 zero bytes, not a zip, used where the downloaded file must be rejected as invalid;
        // held.apk is served with this body too.
        FILES.put("/releases/small.apk", new byte[1000]);
    }

    /** Serves FILES over HTTPS, with TLS made inside Robolectric's environment as the app's own is. */
    @Before
    public void startReleaseHost() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        // The same key store is the trust store, so the client accepts the server's self-signed
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 takes a free port; download() reads the real one back from getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Blocks this server thread until held is released, then serves small.apk, so the
            // first call in runsOneUpdateAtATime stays in progress and later fails.
            if (path.equals("/releases/held.apk")) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                path = "/releases/small.apk";
            }
            byte[] body = FILES.get(path);
            if (body == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connections using the default factory now trust the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // The permission is granted by default; refusesUntrustedUrlsAndAsksForTheInstallPermission
        // revokes it for its own check.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Subscribing before any download means every progress event carries this callbackId.
        listener = post("addListener", "{\"eventName\":\"updateProgress\"}");
    }

    @After
    public void stopReleaseHost() {
        // Releasing the latch first lets a handler still waiting on held.apk finish instead of
        // staying blocked.
        held.countDown();
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
    }

    /** An APK of the given package at build 2, holding a stored file over 1 MiB, signed with the test key. */
    private static byte[] signedApk(String packageName) throws Exception {
        File assets = new File(DIR.getRoot(), "assets");
        assets.mkdirs();
        // 1200 KiB of zeros; aapt's -0 bin keeps .bin files stored, so the APK really holds over 1
        // MiB.
        Files.write(new File(assets, "payload.bin").toPath(), new byte[1200 * 1024]);
        File manifest = new File(DIR.getRoot(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + packageName + "\" android:versionCode=\"2\" android:versionName=\"2.0\"/>");
        // Outputs are named after the package, so the two APKs do not overwrite each other, while
        // assets and manifest are rewritten each call.
        String base = new File(DIR.getRoot(), packageName).getPath();
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-A", assets.getPath(), "-0", "bin", "-F", base + ".unsigned");
        run("zipalign", "-f", "-p", "4", base + ".unsigned", base + ".aligned");
        // V4 signing is turned off, so apksigner writes no extra signature file beside the APK.
        run("apksigner", "sign", "--ks", keys.getPath(), "--ks-pass", "pass:" + PASSWORD, "--v4-signing-enabled", "false",
            "--out", base + ".apk", base + ".aligned");
        return Files.readAllBytes(new File(base + ".apk").toPath());
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout and read fully before waitFor, so a full pipe cannot stall
        // the tool; a nonzero exit fails with the command and its output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + output);
    }

    /**
     * Robolectric keeps every APK it has parsed, by path, for the whole run, where Android parses the
     * downloaded file anew: forget the one at the plugin's fixed download path.
     */
    @SuppressWarnings("unchecked")
    private static void forgetParsedDownload() throws Exception {
        // Private static field reached by reflection; the cast below matches its declared map
        // type.
        Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        cache.setAccessible(true);
        ((Map<ApkAssetsCache.Key, Long>) cache.get(null)).keySet()
            .removeIf(key -> key.path().endsWith("EVLARIO-update.apk"));
    }

    private String download(String file, int expectedBuild, String sha256) throws Exception {
        // Done before every download, since each one is written to the same path and would
        // otherwise be parsed as the earlier file.
        forgetParsedDownload();
        // Uses the certificate's host name with the server's actual port; tests not checking the
        // hash pass an empty sha256.
        return post("downloadAndInstall", "{\"url\":\"https://www.release-host.example:" + server.getAddress().getPort()
            + "/releases/" + file + "\",\"expectedBuild\":" + expectedBuild + ",\"sha256\":\"" + sha256 + "\"}");
    }

    private String rejection(String callbackId) throws Exception {
        // Throws JSONException if the call resolved without an error, which fails the test.
        return await(callbackId).getJSONObject("error").getString("message");
    }

    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // messages is never cleared within a test, so this holds the events of all calls awaited
        // so far.
        for (JSONObject message : messages) {
            if (listener.equals(message.getString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        return events;
    }

    private JSONObject lastEvent() throws Exception {
        List<JSONObject> events = events();
        // Throws if no event has arrived yet.
        return events.get(events.size() - 1);
    }

    private static String sha256(String file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(FILES.get("/releases/" + file))) {
            // Two lowercase hex digits per byte, 64 characters for the 32-byte digest.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void downloadsAndVerifiesUpToTheOfficialCertificate() throws Exception {
        // The APK has the right hash, package and build but is signed with the test key, so only
        // the signature check can reject it.
        String call = download("EVLARIO-2.apk", 2, sha256("EVLARIO-2.apk"));

        assertEquals("EVLARIO_UPDATE_SIGNATURE_INVALID", rejection(call));
        int overall = 0;
        List<JSONObject> events = events();
        // All but the last two events must be downloading, with percentages never falling and
        // ending at 82; then come verifying at 86 and error.
        for (JSONObject event : events.subList(0, events.size() - 2)) {
            assertEquals("downloading", event.getString("phase"));
            assertTrue(event.getInt("overallPercent") >= overall);
            overall = event.getInt("overallPercent");
        }
        assertEquals(82, overall);
        assertEquals("verifying", events.get(events.size() - 2).getString("phase"));
        assertEquals(86, events.get(events.size() - 2).getInt("overallPercent"));
        assertEquals("error", lastEvent().getString("phase"));
        assertEquals("EVLARIO bloqueó la actualización porque no superó la verificación de seguridad.",
            lastEvent().getString("message"));
    }

    @Test
    public void runsOneUpdateAtATime() throws Exception {
        // held.apk keeps this call running, so the second call is refused; releasing the latch
        // lets it finish on small.apk's bytes.
        String first = download("held.apk", 2, "");
        assertEquals("EVLARIO_UPDATE_ALREADY_RUNNING", rejection(download("EVLARIO-2.apk", 2, "")));
        held.countDown();
        assertEquals("EVLARIO_UPDATE_FILE_INVALID", rejection(first));

        // Once the first call ends, new calls are accepted again; an expected build of 1 gives
        // NOT_NEWER.
        assertEquals("EVLARIO_UPDATE_NOT_NEWER", rejection(download("EVLARIO-2.apk", 1, "")));
    }

    @Test
    public void refusesUntrustedUrlsAndAsksForTheInstallPermission() throws Exception {
        // Refused for its http scheme, then for its /files/ path despite https.
        assertEquals("EVLARIO_UPDATE_URL_NOT_TRUSTED", rejection(post("downloadAndInstall",
            "{\"url\":\"http://www.release-host.example/releases/EVLARIO-2.apk\",\"expectedBuild\":2}")));
        assertEquals("EVLARIO_UPDATE_URL_NOT_TRUSTED", rejection(post("downloadAndInstall",
            "{\"url\":\"https://www.release-host.example/files/EVLARIO-2.apk\",\"expectedBuild\":2}")));

        // With installs from unknown sources refused, the call reports a permission phase and
        // opens that settings screen for this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("EVLARIO_UPDATE_PERMISSION_REQUIRED", rejection(download("EVLARIO-2.apk", 2, "")));
        assertEquals("permission", lastEvent().getString("phase"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.evlario.app", settings.getDataString());
    }

    @Test
    public void rejectsDownloadsThatFailTheirChecks() throws Exception {
        // The server's 404 becomes HTTP_404 and the user sees the generic connection message.
        assertEquals("EVLARIO_UPDATE_HTTP_404", rejection(download("missing.apk", 2, "")));
        assertEquals("No se pudo descargar la actualización. Revisa tu conexión e inténtalo de nuevo.",
            lastEvent().getString("message"));
        assertEquals("EVLARIO_UPDATE_FILE_INVALID", rejection(download("small.apk", 2, "")));
        // A valid download checked against another file's hash.
        assertEquals("EVLARIO_UPDATE_HASH_INVALID", rejection(download("EVLARIO-2.apk", 2, sha256("other-2.apk"))));
        assertEquals("EVLARIO_UPDATE_PACKAGE_INVALID", rejection(download("other-2.apk", 2, "")));
        // The APK is build 2, so expecting build 3 is a mismatch.
        assertEquals("EVLARIO_UPDATE_BUILD_MISMATCH", rejection(download("EVLARIO-2.apk", 3, "")));
    }
}
