/*
 * Drives the SDK from a Robolectric test as an app would: bindStandIns registers binders for the
 * two services of package com.evvotix.ota.service, then run connects OtaManager, builds
 * OtaDownloadManager and idles the main looper so the queued binds complete before either is used.
 * Each URL in the ota.urls system property is then downloaded in turn, the test thread waiting on
 * a fresh latch that only the success or failure callback releases, so downloads never overlap.
 */
package com.evvotix.ota.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evvotix.ota.sdk.DownloadInfoPacket;
import com.evvotix.ota.sdk.DownloadProPacket;
import com.evvotix.ota.sdk.IOtaManagerListener;
import com.evvotix.ota.sdk.OtaDownloadManager;
import com.evvotix.ota.sdk.OtaManager;
import com.evvotix.ota.sdk.OtaProxy;
import com.evvotix.ota.service.OtaDownloadService;
import com.evvotix.ota.service.OtaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Uses the SDK as an app does, with the stand-in services of stubs/ bound in Robolectric:
 * mvn -q test -Dtest=OtaExample -Dota.urls=file:///a.bin,file:///b.bin
 */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {

    /** Plays the host's part: the OTA service app's two services answer the SDK's binds. */
    public static void bindStandIns(Application app) {
        for (Class<? extends Service> service : List.of(OtaService.class, OtaDownloadService.class)) {
            ComponentName name = new ComponentName("com.evvotix.ota.service", service.getName());
            Intent intent = new Intent().setComponent(name);
            // Robolectric.setupService creates each service and runs its onCreate; its onBind
            // result becomes the binder that any bindService call with an Intent naming the same
            // component receives, so the SDK's binds succeed.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    Robolectric.setupService(service).onBind(intent));
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        bindStandIns(app);

        OtaManager otaManager = OtaManager.getInstance(app);
        otaManager.registerListener(new IOtaManagerListener() {
            @Override
            public void connect(OtaProxy proxy) {
                System.out.println("connected: " + proxy);
            }

            @Override
            public void disconnect() {
            }
        });
        otaManager.connect();
        OtaDownloadManager downloads = OtaDownloadManager.getInstance(app);
        // Robolectric delivers onServiceConnected through the main looper, so this idle is what
        // completes the binds started by connect and getInstance; the folder calls below must come
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("policy folder: " + downloads.getPolicyDir());
        System.out.println("package folder: " + downloads.getPackageName());

        // ota.urls must be set; it is split on commas, so a URL that itself contains a comma would
        // be cut in two.
        for (String url : System.getProperty("ota.urls").split(",")) {
            final CountDownLatch done = new CountDownLatch(1);
            int id = downloads.initDownload(new DownloadInfoPacket(url), new OtaDownloadManager.Listener() {
                @Override
                public void onFailure(DownloadInfoPacket info) {
                    System.out.println("failed: " + info.getUrl());
                    done.countDown();
                }

                @Override
                public void onSuccess(DownloadInfoPacket info) {
                    System.out.println("saved: " + info.getPath());
                    done.countDown();
                }

                @Override
                public void onProcess(DownloadProPacket progress) {
                    System.out.println(url + ": " + progress.getDownloaded() + " of " + progress.getTotal());
                }

                @Override
                public void onPaused(DownloadProPacket info) {
                }
            });
            downloads.start(id);
            // Blocks until onSuccess or onFailure counts the latch down; onPaused does not.
            done.await();
        }
    }
}
