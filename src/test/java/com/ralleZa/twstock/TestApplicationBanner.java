package com.ralleZa.twstock;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The application as Robolectric runs it in every test (it picks "Test" + the manifest's class):
 * the device gets an ANDROID_ID, the external files folder starts empty, and the manifest's
 * content providers are created before the application, as a device does; the process-wide feed
 * thread is stopped after each test, as the process would end.
 */
public class TestApplicationBanner extends ApplicationBanner implements TestLifecycleApplication {
    static final String DEVICE_ID = "0f1e2d3c4b5a6978";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Robolectric may hand the first test of a class the external files folder of the test
        // before it; an install starts with it empty.
        delete(getExternalFilesDir(null).listFiles());
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    static void delete(File[] files) {
        for (File f : files == null ? new File[0] : files) {
            delete(f.listFiles());
            f.delete();
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        bgc.iscancel = true;
        bgc.clearStream();
    }
}
