/*
 * Downloads an app update over HTTPS from one fixed host, checks it, and hands it to the Android
 * package installer through a Capacitor plugin method that JavaScript can call. downloadAndInstall
 * checks the URL, the install permission and the version on the calling thread. A background
 * thread then runs downloadApk, validateApk and launchVerifiedSystemInstaller in that order, so
 * the installer opens only for a file that passed every check. Progress reaches JavaScript as
 * updateProgress events through emitProgress, with overall percentages rising from 2 to 99 across
 * the phases. The updateRunning flag is the state shared between calls, and it lets only one
 * update run at a time.
 */
package com.evlario.app;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers the plugin with Capacitor under the name EvlarioUpdater, the name the JavaScript side
 * uses to reach its plugin methods.
 */
@CapacitorPlugin(name = "EvlarioUpdater")
public class EvlarioUpdaterPlugin extends Plugin {

    /**
     * The downloaded archive must declare this package name; validateApk rejects any other.
     */
    private static final String OFFICIAL_PACKAGE = "com.evlario.app";
    /**
     * This is the only host accepted in the update URL, and downloadAndInstall also requires the
     * https scheme and the /releases/ path prefix.
     */
    private static final String UPDATE_HOST = "www.release-host.example";
    /**
     * Compared with the output of hex(), so it must stay 64 uppercase hex digits with no
     * separators.
     */
    private static final String OFFICIAL_CERT_SHA256 = "5E0F7D2082B1481EEEA9A6D2BC0F282DF7912C5A101C14C90D0BF8D82F682CA9";
    /**
     * A 100 MiB cap (104,857,600 bytes), applied both to the advertised Content-Length and to the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private final AtomicBoolean updateRunning = new AtomicBoolean(false);

    /**
     * Reads url, expectedBuild and sha256 from the call data. The synchronous checks reject at
     * once; after they pass, the worker thread resolves or rejects the call later, with the result
     * fields started, build and mode.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // compareAndSet lets only one update run at a time. Every early return below must reset
        // this flag, or all later calls are rejected with EVLARIO_UPDATE_ALREADY_RUNNING.
        if (!updateRunning.compareAndSet(false, true)) {
            call.reject("EVLARIO_UPDATE_ALREADY_RUNNING");
            return;
        }

        final JSObject input = call.getData();
        // A missing url becomes an empty string, which parses to a Uri with no scheme and so fails
        // the trust check below.
        final String url = input.optString("url", "");
        // A missing expectedBuild defaults to 0, which the version check rejects as not newer
        // whenever the installed version code is 0 or higher.
        final int expectedBuild = input.optInt("expectedBuild", 0);
        // Normalized to uppercase hex with no colons or spaces, so it can compare equal to the
        // output of sha256File.
        final String expectedSha = normalizeHash(input.optString("sha256", ""));

        Uri uri = Uri.parse(url);
        // The scheme and host comparisons ignore case, but the path prefix must match exactly, so
        // /Releases/ is refused.
        if (!"https".equalsIgnoreCase(uri.getScheme()) ||
            !UPDATE_HOST.equalsIgnoreCase(uri.getHost()) ||
            uri.getPath() == null ||
            !uri.getPath().startsWith("/releases/")) {
            updateRunning.set(false);
            call.reject("EVLARIO_UPDATE_URL_NOT_TRUSTED");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = getContext().getPackageManager();
            // canRequestPackageInstalls reflects the per-app install-unknown-apps setting, which
            // exists from API 26; below that level this check is skipped.
            if (!pm.canRequestPackageInstalls()) {
                // Emite progreso nativo y envía al usuario a las opciones del
                // sistema para esta app específica.
                emitProgress(
                    "permission",
                    0,
                    0,
                    "Autoriza a EVLARIO para instalar su actualización."
                );
                Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                // The flag lets the settings screen start even when the context is not an
                // Activity.
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                updateRunning.set(false);
                // The call is rejected at once instead of waiting, so JavaScript has to call again
                // after the user grants the permission.
                call.reject("EVLARIO_UPDATE_PERMISSION_REQUIRED");
                return;
            }
        }

        try {
            PackageInfo current = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), 0
            );
            // On API 28 and above, getLongVersionCode also includes the versionCodeMajor bits;
            // older releases use the int field.
            long currentBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.getLongVersionCode()
                : current.versionCode;
            // Example: with version 41 installed, an expectedBuild of 40 or 41 is rejected and 42
            // goes ahead.
            if (expectedBuild <= currentBuild) {
                updateRunning.set(false);
                call.reject("EVLARIO_UPDATE_NOT_NEWER");
                return;
            }
        } catch (Exception exc) {
            updateRunning.set(false);
            call.reject("EVLARIO_UPDATE_CURRENT_PACKAGE_CHECK_FAILED");
            return;
        }

        // Network and file work run off the calling thread. The flag is cleared only in finally,
        // so a second request made during a download is refused.
        new Thread(() -> {
            File apk = null;
            try {
                // La descarga ocurre completamente dentro de EVLARIO.
                apk = downloadApk(url);

                // Verifica completamente antes de mostrar cualquier instalador.
                emitProgress(
                    "verifying",
                    86,
                    100,
                    "Verificando que la actualización sea oficial y segura…"
                );
                // Throws at the first failed check, so the installer step below runs only for a
                // verified file.
                validateApk(apk, expectedBuild, expectedSha);

                // Abre el instalador oficial de Android una vez terminada la
                // verificación.
                launchVerifiedSystemInstaller(apk);

                JSObject result = new JSObject();
                result.put("started", true);
                result.put("build", expectedBuild);
                result.put("mode", "system-installer-compatible");
                call.resolve(result);
            } catch (Exception exc) {
                // Sends the user a friendly message, while the call itself is rejected with the
                // raw code, for example EVLARIO_UPDATE_HTTP_404.
                emitProgress("error", 0, 0, friendlyProgressError(exc));
                call.reject(exc.getMessage() == null ? "EVLARIO_UPDATE_FAILED" : exc.getMessage());
            } finally {
                updateRunning.set(false);
                if (apk != null && apk.exists()) {
                    // El APK se conserva en caché; la próxima descarga lo reemplaza.
                }
            }
        }, "evlario-updater").start();
    }

    /**
     * Streams the response into one fixed cache file, replacing any earlier download, and reports
     * overall progress from 2 to 82. Cache, HTTP status, size and minimum-size failures each throw
     * their own code.
     */
    private File downloadApk(String url) throws Exception {
        emitProgress(
            "downloading",
            2,
            0,
            "Descargando actualización dentro de EVLARIO…"
        );

        File dir = new File(getContext().getCacheDir(), "updates");
        // An existing directory is reused; the cache error arises only when the directory is
        // absent and mkdirs fails.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("EVLARIO_UPDATE_CACHE_FAILED");
        }
        File out = new File(dir, "EVLARIO-update.apk");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 60 s between reads. A stalled read throws
        // SocketTimeoutException, which reaches the worker's catch.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty(
            "Accept",
            "application/vnd.android.package-archive,application/octet-stream,*/*"
        );
        conn.connect();

        int code = conn.getResponseCode();
        // Only a 2xx status is accepted. Because redirects are followed, code is the status of the
        // final response.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("EVLARIO_UPDATE_HTTP_" + code);
        }

        // This is -1 when the server sends no Content-Length. The early size check is then
        // skipped, and the running total in the loop enforces the cap.
        long contentLength = conn.getContentLengthLong();
        if (contentLength > MAX_APK_BYTES) {
            conn.disconnect();
            throw new Exception("EVLARIO_UPDATE_TOO_LARGE");
        }

        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int lastPercentEmitted = -1;
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream fos = new FileOutputStream(out, false)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // The check runs before the chunk is written, so the file never grows past the
                // cap.
                if (total > MAX_APK_BYTES) {
                    throw new Exception("EVLARIO_UPDATE_TOO_LARGE");
                }
                fos.write(buffer, 0, read);

                // Example with a 50 MiB Content-Length: after 25 MiB, phasePercent is 50 and
                // overallPercent is 2 + 50*80/100 = 42. Math.min keeps phasePercent at 100 if the
                // server sends more than it announced.
                int phasePercent = contentLength > 0
                    ? (int) Math.min(100, (total * 100L) / contentLength)
                    : 0;
                int overallPercent = contentLength > 0
                    ? 2 + (phasePercent * 80 / 100)
                    : Math.min(80, 2 + (int) (total / (1024 * 1024) * 2));

                // Events are sent only when the overall value changes, which gives about one event
                // per percentage point instead of one per 64 KiB buffer.
                if (overallPercent != lastPercentEmitted) {
                    lastPercentEmitted = overallPercent;
                    emitProgress(
                        "downloading",
                        overallPercent,
                        phasePercent,
                        contentLength > 0
                            ? "Descargando actualización… " + phasePercent + "%"
                            : "Descargando actualización dentro de EVLARIO…"
                    );
                }
            }
            fos.flush();
        } finally {
            // Runs even when the loop throws, after try-with-resources has already closed both
            // streams.
            conn.disconnect();
        }
        // A body under 1 MiB (1,048,576 bytes) is rejected, even with a 2xx status.
        if (total < 1024L * 1024L) {
            throw new Exception("EVLARIO_UPDATE_FILE_INVALID");
        }
        emitProgress("downloading", 82, 100, "Descarga completada.");
        return out;
    }

    /**
     * Checks, in order, the file hash, package name, version code and signer certificate. Each
     * failure throws its own code, and friendlyProgressError maps all of these to the security
     * message.
     */
    private void validateApk(File file, int expectedBuild, String expectedSha) throws Exception {
        // The hash is compared only when the caller supplied one; the checks after it always run.
        if (!expectedSha.isEmpty() && !expectedSha.equals(sha256File(file))) {
            throw new Exception("EVLARIO_UPDATE_HASH_INVALID");
        }

        PackageManager pm = getContext().getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // Reads the archive's package data and signing data without installing it, and returns
        // null for a file that is not a readable package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archive == null || !OFFICIAL_PACKAGE.equals(archive.packageName)) {
            throw new Exception("EVLARIO_UPDATE_PACKAGE_INVALID");
        }

        long archiveBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        // The version must equal expectedBuild exactly, so an APK older or newer than the one
        // requested is refused.
        if (archiveBuild != expectedBuild) {
            throw new Exception("EVLARIO_UPDATE_BUILD_MISMATCH");
        }

        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null) throw new Exception("EVLARIO_UPDATE_SIGNATURE_MISSING");
            // With several signers, the current signer set is used. With a single signer, the
            // rotation history is used, which also includes earlier certificates in the key's
            // lineage.
            signatures = archive.signingInfo.hasMultipleSigners()
                ? archive.signingInfo.getApkContentsSigners()
                : archive.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = archive.signatures;
        }

        boolean trusted = false;
        if (signatures != null) {
            // The check passes if any one certificate's SHA-256 matches. A null or empty array
            // leaves trusted false.
            for (Signature signature : signatures) {
                if (OFFICIAL_CERT_SHA256.equals(sha256(signature.toByteArray()))) {
                    trusted = true;
                    break;
                }
            }
        }
        if (!trusted) throw new Exception("EVLARIO_UPDATE_SIGNATURE_INVALID");
    }

    /**
     * Builds a content Uri for the cached file, starts the installer on the main thread and blocks
     * the worker for up to 10 seconds waiting for the outcome. The one-element arrays carry that
     * outcome out of the lambda, because captured locals must be effectively final.
     */
    private void launchVerifiedSystemInstaller(File file) throws Exception {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's directory, and that exception rejects the call.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".evlario.updates",
            file
        );

        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        boolean[] started = new boolean[1];

        Runnable start = () -> {
            try {
                emitProgress(
                    "installing",
                    99,
                    100,
                    "Abriendo el instalador oficial de Android…"
                );

                // ACTION_INSTALL_PACKAGE is tried first, and any exception while starting it, such
                // as ActivityNotFoundException, falls back to ACTION_VIEW. If that also fails, the
                // error goes to the outer catch.
                Intent install = buildInstallerIntent(Intent.ACTION_INSTALL_PACKAGE, uri);
                try {
                    grantInstallerReadAccess(install, uri);
                    launchInstallerIntent(install);
                } catch (Exception primaryError) {
                    // Si el instalador no acepta INSTALL_PACKAGE, se intenta con VIEW.
                    Intent view = buildInstallerIntent(Intent.ACTION_VIEW, uri);
                    grantInstallerReadAccess(view, uri);
                    launchInstallerIntent(view);
                }

                started[0] = true;
            } catch (Exception exc) {
                failure[0] = exc;
            } finally {
                // Counted down on success and on failure alike, so the waiting worker does not sit
                // out the full timeout after an error.
                done.countDown();
            }
        };

        // On the main thread the runnable runs inline, so the latch is already zero when awaited;
        // on any other thread it is queued to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            if (getActivity() == null) throw new Exception("EVLARIO_UPDATE_INSTALLER_ACTIVITY_UNAVAILABLE");
            getActivity().runOnUiThread(start);
        }

        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new Exception("EVLARIO_UPDATE_INSTALLER_TIMEOUT");
        }
        if (!started[0]) {
            // The launch exception is kept as the cause, while the message stays the code that
            // friendlyProgressError maps to the installer text.
            throw new Exception("EVLARIO_UPDATE_INSTALLER_START_FAILED", failure[0]);
        }
    }

    /**
     * Sets the APK MIME type, a ClipData copy of the Uri and the read-grant flag, so the activity
     * that receives the intent gets read access when the intent starts.
     */
    private Intent buildInstallerIntent(String action, Uri uri) {
        Intent install = new Intent(action);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.setClipData(ClipData.newRawUri("EVLARIO update", uri));
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return install;
    }

    /**
     * Also grants read access explicitly to every package whose activity resolves the intent. If
     * the query fails, the error is swallowed and the intent flag is left as the only grant.
     */
    private void grantInstallerReadAccess(Intent install, Uri uri) {
        try {
            List<ResolveInfo> targets = getContext()
                .getPackageManager()
                .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo target : targets) {
                if (target != null &&
                    target.activityInfo != null &&
                    target.activityInfo.packageName != null) {
                    getContext().grantUriPermission(
                        target.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                }
            }
        } catch (Exception ignored) {
            // El intent ya lleva FLAG_GRANT_READ_URI_PERMISSION para el instalador.
        }
    }

    /**
     * Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
     */
    private void launchInstallerIntent(Intent install) {
        if (getActivity() != null) {
            getActivity().startActivity(install);
        } else {
            // Sin actividad disponible, el instalador se abre en una tarea nueva.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(install);
        }
    }

    private void stageAndCommit(File file, int expectedBuild) throws Exception {
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        params.setAppPackageName(OFFICIAL_PACKAGE);
        params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                 OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                long total = 0;
                int last = -1;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    int phasePercent = file.length() > 0
                        ? (int) Math.min(100, (total * 100L) / file.length())
                        : 0;
                    // Copia interna del APK a la sesión del PackageInstaller.
                    int overallPercent = 88 + ((phasePercent * 9) / 100);
                    if (overallPercent != last) {
                        last = overallPercent;
                        emitProgress(
                            "staging",
                            overallPercent,
                            phasePercent,
                            "Preparando la instalación… " + phasePercent + "%"
                        );
                    }
                }
                session.fsync(out);

                Intent statusIntent = new Intent(getContext(), EvlarioUpdateReceiver.class)
                    .setAction("com.evlario.app.UPDATE_INSTALL_STATUS")
                    .putExtra("expectedBuild", expectedBuild);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getContext(),
                    expectedBuild,
                    statusIntent,
                    flags
                );
                emitProgress(
                    "installing",
                    99,
                    100,
                    "Aplicando actualización… EVLARIO se reiniciará al terminar."
                );
                session.commit(pendingIntent.getIntentSender());
                committed = true;
            }
        } finally {
            if (!committed) {
                try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            }
            if (committed) {
                // La sesión ya tiene su propia copia del APK.
                try { file.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Clamps both percentages to 0..100 (120 becomes 100, -5 becomes 0), turns a null message into
     * an empty one and posts the event to the main thread, because the worker thread calls this
     * too.
     */
    private void emitProgress(
        String phase,
        int overallPercent,
        int phasePercent,
        String message
    ) {
        final JSObject payload = new JSObject();
        payload.put("phase", phase);
        payload.put("overallPercent", Math.max(0, Math.min(100, overallPercent)));
        payload.put("phasePercent", Math.max(0, Math.min(100, phasePercent)));
        payload.put("message", message == null ? "" : message);
        Runnable notify = () -> notifyListeners("updateProgress", payload);
        if (getActivity() != null) {
            getActivity().runOnUiThread(notify);
        } else {
            // Sin actividad disponible, el aviso se publica en el hilo principal.
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    /**
     * Matches error codes by substring, testing the security words first, then HTTP, then
     * INSTALLER. EVLARIO_UPDATE_HTTP_503 gives the connection text and
     * EVLARIO_UPDATE_INSTALLER_TIMEOUT gives the installer text. TOO_LARGE, FILE_INVALID and a
     * null message, which String.valueOf turns into "null", all get the generic text.
     */
    private String friendlyProgressError(Exception exc) {
        String code = String.valueOf(exc == null ? "" : exc.getMessage());
        if (code.contains("HASH") || code.contains("SIGNATURE") ||
            code.contains("PACKAGE") || code.contains("BUILD_MISMATCH")) {
            return "EVLARIO bloqueó la actualización porque no superó la verificación de seguridad.";
        }
        if (code.contains("HTTP")) {
            return "No se pudo descargar la actualización. Revisa tu conexión e inténtalo de nuevo.";
        }
        if (code.contains("INSTALLER")) {
            return "Android no pudo abrir el instalador. Tu versión actual sigue intacta.";
        }
        return "No se pudo completar la actualización. Tu versión actual sigue intacta.";
    }

    /**
     * Example: "ab:cd ef" becomes "ABCDEF". Locale.US keeps the uppercasing the same whatever the
     * device's locale is.
     */
    private String normalizeHash(String value) {
        return (value == null ? "" : value)
            .replace(":", "")
            .replace(" ", "")
            .trim()
            .toUpperCase(Locale.US);
    }

    /**
     * Reads the file in 64 KiB chunks so a whole APK is never held in memory, and returns the
     * digest as uppercase hex.
     */
    private String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Hashes the raw certificate bytes taken from Signature.toByteArray.
     */
    private String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Each byte becomes two uppercase hex digits. Formatter treats a negative byte as unsigned, so
     * -1 gives "FF", and a 32-byte digest gives 64 characters.
     */
    private String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) out.append(String.format(Locale.US, "%02X", item));
        return out.toString();
    }
}
