/*
 * Stand-in for the OTA service app's OtaDownloadService, which is another program and can't be
 * had here. It fetches each packet's URL into its package folder on a thread of its own, with
 * progress, pause, resume and release.
 */
package com.evvotix.ota.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.evvotix.ota.sdk.DownloadInfoPacket;
import com.evvotix.ota.sdk.DownloadProPacket;
import com.evvotix.ota.sdk.IOtaDownloadListener;
import com.evvotix.ota.sdk.IOtaDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class OtaDownloadService extends Service {

    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();

    private int nextId = 0;

    private final IOtaDownloadService.Stub binder = new IOtaDownloadService.Stub() {

        @Override
        public synchronized int initDownload(DownloadInfoPacket packet, IOtaDownloadListener listener) {
            tasks.put(nextId, new Task(nextId, packet, listener));
            return nextId++;
        }

        @Override
        public synchronized boolean start(int id) {
            Task task = tasks.get(id);
            if (task == null || task.running) {
                return false;
            }
            task.running = true;
            task.paused = false;
            new Thread(task).start();
            return true;
        }

        @Override
        public synchronized boolean pause(int id) {
            Task task = tasks.get(id);
            if (task == null || !task.running || task.paused) {
                return false;
            }
            task.paused = true;
            return true;
        }

        @Override
        public synchronized boolean release(int id) {
            Task task = tasks.remove(id);
            if (task == null) {
                return false;
            }
            task.released = true;
            return true;
        }

        @Override
        public String getPolicyDir() {
            return folder("policy");
        }

        @Override
        public String getPackageDir() {
            return folder("package");
        }
    };

    private String folder(String name) {
        File dir = new File(getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private class Task implements Runnable {

        private final DownloadInfoPacket packet;

        private final IOtaDownloadListener listener;

        private final File file;

        private volatile boolean running;

        private volatile boolean paused;

        private volatile boolean released;

        Task(int id, DownloadInfoPacket packet, IOtaDownloadListener listener) {
            this.packet = packet;
            this.listener = listener;
            String name = packet.getUrl().replaceAll(".*/", "");
            file = new File(folder("package"), id + "-" + name);
        }

        @Override
        public void run() {
            long done = file.length();
            long total = -1;
            boolean failed = false;
            try {
                URLConnection connection = new URL(packet.getUrl()).openConnection();
                total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, true)) {
                    // Carries on from the bytes saved before a pause.
                    in.skipNBytes(done);
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!paused && !released && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        listener.onProcess(new DownloadProPacket(done, total));
                    }
                }
            } catch (Exception e) {
                failed = true;
            }
            running = false;
            try {
                if (released) {
                    return;
                } else if (failed) {
                    listener.onFailure(packet);
                } else if (paused) {
                    listener.onPaused(new DownloadProPacket(done, total));
                } else {
                    packet.setPath(file.getPath());
                    listener.onSuccess(packet);
                }
            } catch (RemoteException ignored) {
            }
        }
    }
}
