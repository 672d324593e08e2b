package com.evvotix.ota.sdk;

parcelable DownloadInfoPacket;
