/*
 * Holds a fetch state as a pair of ints, a status code and an album id, and carries it between
 * processes through Parcel or through Java serialization. writeToParcel writes the status and then
 * the album id, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so those two methods must always change together.
 */
package com.pelvazo.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AlbumArtsServiceStatus implements Parcelable, Cloneable, Serializable {
    private static final long serialVersionUID = 8207513699854712380L;
    
    public static final int STATUS_IDLE = 0;

    /**
     * In-progress is defined as one above idle, so the two status codes are 0 and 1.
     */
    public static final int STATUS_INPROGRESS = STATUS_IDLE + 1;

    /**
     * Album id paired with idle status, and with in-progress status while no single album is being
     * downloaded.
     */
    public static final int INVALID_ALBUM_ID = -1;

    private int mStatus = STATUS_IDLE;

    private int mAlbumId = INVALID_ALBUM_ID;

    /**
     * IMPLEMENTATION OF PARCELABLE INTERFACE
     */
    public static final Parcelable.Creator<AlbumArtsServiceStatus> CREATOR = new Parcelable.Creator<AlbumArtsServiceStatus>() {
        public AlbumArtsServiceStatus createFromParcel(Parcel inData) {
            return new AlbumArtsServiceStatus(inData);
        }

        public AlbumArtsServiceStatus[] newArray(int size) {
            return new AlbumArtsServiceStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outstate, int flags) {
        outstate.writeInt(mStatus);
        outstate.writeInt(mAlbumId);
    }

    public AlbumArtsServiceStatus(int status, int albumId) {
        mStatus = status;
        mAlbumId = albumId;
    }

    public AlbumArtsServiceStatus(Parcel instate) {
        mStatus = instate.readInt();
        mAlbumId = instate.readInt();
    }

    /**
     * END PARCELABLE
     */
    @Override
    public Object clone() {
        return new AlbumArtsServiceStatus(mStatus, mAlbumId);
    }

    @Override
    public boolean equals(Object o) {
        // Two statuses are equal only when both the status code and the album id match; null or an
        // object of another type gives false.
        return o != null && o instanceof AlbumArtsServiceStatus ? ((AlbumArtsServiceStatus) o).mStatus == mStatus
                && ((AlbumArtsServiceStatus) o).mAlbumId == mAlbumId : false;
    }

    public final int getAlbumId() {
        return mAlbumId;
    }

    public final int getStatus() {
        return mStatus;
    }
}
