/*
 * Carries one download's source URL and, after saving, the local file path across a binder as a
 * Parcelable; url is fixed at construction while path is filled in later through setPath.
 */
package com.evvotix.ota.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to fetch and, once fetched, where it lies.
 */
public class DownloadInfoPacket implements Parcelable {

    private final String url;

    private String path;

    public DownloadInfoPacket(String url) {
        this.url = url;
    }

    /**
     * Reads url then path, the same order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    private DownloadInfoPacket(Parcel in) {
        url = in.readString();
        path = in.readString();
    }

    public String getUrl() {
        return url;
    }

    /**
     * The saved file, null until saved.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<DownloadInfoPacket> CREATOR = new Creator<DownloadInfoPacket>() {
        @Override
        public DownloadInfoPacket createFromParcel(Parcel in) {
            return new DownloadInfoPacket(in);
        }

        @Override
        public DownloadInfoPacket[] newArray(int size) {
            return new DownloadInfoPacket[size];
        }
    };
}
