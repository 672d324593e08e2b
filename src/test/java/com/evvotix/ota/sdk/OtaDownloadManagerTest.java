/*
 * Tests OtaDownloadManager against binders registered by OtaExample.bindStandIns, each test
 * getting a new singleton. Downloads read either a local file or a loopback HTTP server that
 * trickles the bytes out. Every listener callback goes into the blocking queue in Events, which
 * the test thread drains with a 10 second wait per event, so assertions can follow the order of
 * progress, pause, success and failure events though they arrive asynchronously.
 */
package com.evvotix.ota.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.evvotix.ota.example.OtaExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtaDownloadManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final Events events = new Events();

    private final byte[] content = new byte[20000];

    private OtaDownloadManager manager;

    @Before
    public void setUp() {
        // Clears the cached instance so getInstance builds a new manager around this test's
        // context and fresh binders instead of reusing the previous test's.
        ReflectionHelpers.setStaticField(OtaDownloadManager.class, "instance", null);
        // A fixed seed gives the same 20000 bytes on every run.
        new Random(7).nextBytes(content);
        OtaExample.bindStandIns(app);
        // Only the application can bind.
        manager = OtaDownloadManager.getInstance(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                // Refusing here makes the tests fail if the manager binds through this wrapper
                // rather than through getApplicationContext, which the wrapper passes on to app.
                return false;
            }
        });
    }

    private void bind() {
        // Robolectric hands out service connections on the main looper; idling it finishes the
        // bind started in getInstance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadSavesTheWholeFileInThePackageFolder() throws Exception {
        File source = new File(app.getCacheDir(), "update.zip");
        Files.write(source.toPath(), content);
        bind();
        int id = manager.initDownload(new DownloadInfoPacket(source.toURI().toString()), events);
        assertTrue(manager.start(id));
        // The expected steps are full 8192-byte reads: 8192, 16384, then the remaining 3616 bytes
        // make 20000.
        assertEquals(List.of("8192/20000", "16384/20000", "20000/20000"), events.progress());
        File saved = new File(events.last);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertEquals(manager.getPackageName(), saved.getParent());
        assertTrue(new File(manager.getPolicyDir()).isDirectory());
    }

    @Test
    public void refusedDownloads() throws Exception {
        DownloadInfoPacket missing = new DownloadInfoPacket("file:///no/such/update.zip");
        // Before bind() the service is not connected, so even a well-formed request is refused
        // with INVALID.
        assertEquals(OtaDownloadManager.INVALID, manager.initDownload(missing, events));
        bind();
        assertEquals(OtaDownloadManager.INVALID, manager.initDownload(missing, null));
        // A missing file is only found when the download runs, so start accepts it and the failure
        // comes later as an event.
        assertTrue(manager.start(manager.initDownload(missing, events)));
        assertEquals("failure", events.next());
        assertFalse(manager.start(5));
    }

    @Test
    public void pausedDownloadCarriesOnAndReleasedIdIsRefused() throws Exception {
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> serveSlowly(server)).start();
        bind();
        int id = manager.initDownload(new DownloadInfoPacket("http://127.0.0.1:" + server.getLocalPort() + "/u.zip"), events);
        assertTrue(manager.start(id));
        // Waits for the first progress event so the pause lands while bytes are still arriving.
        events.next();
        assertTrue(manager.pause(id));
        events.progress();
        long pausedAt = Long.parseLong(events.last.replace("paused ", ""));
        assertTrue(pausedAt < content.length);

        // Resuming opens a second connection; since its first progress already exceeds pausedAt,
        // the count carries on from the saved bytes rather than starting again at 0.
        assertTrue(manager.start(id));
        List<String> progress = events.progress();
        assertTrue(Long.parseLong(progress.get(0).replace("/20000", "")) > pausedAt);
        assertEquals("20000/20000", progress.get(progress.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(new File(events.last).toPath()));
        assertTrue(manager.release(id));
        // A released id is gone, so starting it again is refused.
        assertFalse(manager.start(id));
    }

    /** Answers two requests, sending the content in small timed chunks, then closes. */
    private void serveSlowly(ServerSocket server) {
        try (ServerSocket closing = server) {
            // accept gives up after 10 seconds, ending the thread if no second request comes.
            server.setSoTimeout(10000);
            for (int i = 0; i < 2; i++) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    socket.getInputStream().read(new byte[4096]);
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes());
                    // Twenty 1000-byte writes with 20 ms sleeps take about 400 ms, long enough for
                    // the test to pause midway.
                    for (int at = 0; at < content.length; at += 1000) {
                        out.write(content, at, 1000);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception closedByPause) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static class Events implements OtaDownloadManager.Listener {

        private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        String last;

        @Override
        public void onFailure(DownloadInfoPacket info) {
            queue.add("failure");
        }

        @Override
        public void onSuccess(DownloadInfoPacket info) {
            queue.add(info.getPath());
        }

        @Override
        public void onProcess(DownloadProPacket progress) {
            queue.add("process " + progress.getDownloaded() + "/" + progress.getTotal());
        }

        @Override
        public void onPaused(DownloadProPacket info) {
            queue.add("paused " + info.getDownloaded());
        }

        String next() throws InterruptedException {
            return queue.poll(10, TimeUnit.SECONDS);
        }

        /** Takes the progress that comes next, keeping the event after it as last. */
        List<String> progress() throws InterruptedException {
            List<String> progress = new ArrayList<String>();
            // "process " is 8 characters, so substring(8) keeps just "downloaded/total"; the loop
            // stops at the first other event, left in last.
            for (last = next(); last.startsWith("process "); last = next()) {
                progress.add(last.substring(8));
            }
            return progress;
        }
    }
}
