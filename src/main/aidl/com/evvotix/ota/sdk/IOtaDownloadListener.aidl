package com.evvotix.ota.sdk;

import com.evvotix.ota.sdk.DownloadInfoPacket;
import com.evvotix.ota.sdk.DownloadProPacket;

interface IOtaDownloadListener {
    void onFailure(in DownloadInfoPacket info);

    void onPaused(in DownloadProPacket info);

    void onProcess(in DownloadProPacket progress);

    void onSuccess(in DownloadInfoPacket info);
}
