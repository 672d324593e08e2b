package com.evvotix.ota.sdk;

parcelable DownloadProPacket;
