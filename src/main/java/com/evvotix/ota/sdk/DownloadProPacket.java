/*
 * Reports one download's progress as two longs, bytes saved so far and the expected total, passed
 * across a binder as a Parcelable; both values are fixed at construction.
 */
package com.evvotix.ota.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download's progress, in bytes; the total is -1 while unknown.
 */
public class DownloadProPacket implements Parcelable {

    private final long downloaded;

    private final long total;

    public DownloadProPacket(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    /**
     * Must read the two longs in writeToParcel's order, downloaded before total, or the values
     * come back swapped.
     */
    private DownloadProPacket(Parcel in) {
        downloaded = in.readLong();
        total = in.readLong();
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloaded);
        dest.writeLong(total);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so nothing is flagged.
        return 0;
    }

    public static final Creator<DownloadProPacket> CREATOR = new Creator<DownloadProPacket>() {
        @Override
        public DownloadProPacket createFromParcel(Parcel in) {
            return new DownloadProPacket(in);
        }

        @Override
        public DownloadProPacket[] newArray(int size) {
            return new DownloadProPacket[size];
        }
    };
}
