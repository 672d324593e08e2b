package com.evvotix.ota.sdk;

import com.evvotix.ota.sdk.DownloadInfoPacket;
import com.evvotix.ota.sdk.IOtaDownloadListener;

interface IOtaDownloadService {
    int initDownload(in DownloadInfoPacket packet, IOtaDownloadListener listener);

    boolean start(int id);

    boolean pause(int id);

    boolean release(int id);

    String getPolicyDir();

    String getPackageDir();
}
