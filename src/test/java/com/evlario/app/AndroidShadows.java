package com.evlario.app;

import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-side stand-ins for the parts of Android's WebView and package parser that Robolectric lacks. */
public final class AndroidShadows {
    private AndroidShadows() {}

    /** Robolectric has no WebView provider; Capacitor's service worker hook gets a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Steers Android's APK signature verifier to its file reader, which runs on the JVM. */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Replaces Robolectric's SigningInfo shadow, which drops the signers, so the real class answers. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}
}
