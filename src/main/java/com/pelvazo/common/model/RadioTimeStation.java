/*
 * Models a radio station entry that can be built from a database cursor row, a RadioTimeOutline,
 * SAX XML attributes or a Parcel, and can be written to a Parcel or through Java serialization.
 * getId derives a numeric id lazily from the first nonempty of show_id, now_playing_id and
 * preset_id and caches it in id, and writeToParcel and toShoutCastStation both go through it.
 * isHeading reports an entry with no tune URL as a heading, and toShoutCastStation copies a subset
 * of the fields into a ShoutCastStation.
 */
package com.pelvazo.common.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.Log;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class RadioTimeStation implements Parcelable, Serializable {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = -6010088246752356702L;
    public String name;
    public String tune_url;
    public String bitrate;
    public String reliability;
    public String guide_id;
    public String subtext;
    public String genre;
    public String formats;
    public String show_id;
    public String item;
    public String image;
    public String current_track;
    public String now_playing_id;
    public String preset_id;
    public String stream_url;
    /**
     * The no-argument and outline constructors keep this default, while the cursor, attribute and
     * parcel constructors overwrite it, possibly with null.
     */
    public String mimeType = "audio/mpeg";
    /**
     * A value of 0 or less means no id is known yet, so getId tries to derive one again on every
     * call.
     */
    public int id = 0;
    
    public RadioTimeStation() {
    }
    
    /**
     * Columns are looked up by name, so their order in the query does not matter.
     */
    public RadioTimeStation(Cursor cursor) {
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.tune_url = cursor.getString(cursor.getColumnIndex("tune_url"));
        this.bitrate = cursor.getString(cursor.getColumnIndex("bitrate"));
        this.reliability = cursor.getString(cursor.getColumnIndex("reliability"));
        this.guide_id = cursor.getString(cursor.getColumnIndex("guide_id"));
        this.subtext = cursor.getString(cursor.getColumnIndex("subtext"));
        this.genre = cursor.getString(cursor.getColumnIndex("genre"));
        this.formats = cursor.getString(cursor.getColumnIndex("formats"));
        this.show_id = cursor.getString(cursor.getColumnIndex("show_id"));
        this.item = cursor.getString(cursor.getColumnIndex("item"));
        this.image = cursor.getString(cursor.getColumnIndex("image"));
        this.current_track = cursor.getString(cursor.getColumnIndex("current_track"));
        this.now_playing_id = cursor.getString(cursor.getColumnIndex("now_playing_id"));
        this.preset_id = cursor.getString(cursor.getColumnIndex("preset_id"));
        // A station loaded from a cursor starts with no stream URL.
        this.stream_url = null;
        this.mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
    }

    public RadioTimeStation(RadioTimeOutline o) {

        // Outline keys differ from the field names here: name comes from "text", tune_url from
        // "URL" and genre from "genre_id".
        this.name = o.getValue("text");
        this.tune_url = o.getValue("URL");
        this.bitrate = o.getValue("bitrate");
        this.reliability = o.getValue("reliability");
        this.guide_id = o.getValue("guide_id");
        this.subtext = o.getValue("subtext");
        this.genre = o.getValue("genre_id");
        this.formats = o.getValue("formats");
        this.show_id = o.getValue("show_id");
        this.item = o.getValue("item");
        this.image = o.getValue("image");
        this.current_track = o.getValue("current_track");
        this.now_playing_id = o.getValue("now_playing_id");
        this.preset_id = o.getValue("preset_id");
        this.stream_url = o.getValue("stream_url");
        // This call must stay last, because getId reads show_id, now_playing_id and preset_id,
        // which must already be assigned.
        this.id = getId();
    }
    
    public RadioTimeStation(Attributes attr, String value) {
        // A missing attribute gives index -1, and SAX getValue returns null for an out-of-range
        // index, so the field becomes null.
        this.name = attr.getValue(attr.getIndex("name"));
        this.tune_url = attr.getValue(attr.getIndex("tune_url"));
        this.bitrate = attr.getValue(attr.getIndex("bitrate"));
        this.reliability = attr.getValue(attr.getIndex("reliability"));
        this.guide_id = attr.getValue(attr.getIndex("guide_id"));
        this.subtext = attr.getValue(attr.getIndex("subtext"));
        this.genre = attr.getValue(attr.getIndex("genre"));
        this.formats = attr.getValue(attr.getIndex("formats"));
        this.show_id = attr.getValue(attr.getIndex("show_id"));
        this.item = attr.getValue(attr.getIndex("item"));
        this.image = attr.getValue(attr.getIndex("image"));
        this.current_track = attr.getValue(attr.getIndex("current_track"));
        this.now_playing_id = attr.getValue(attr.getIndex("now_playing_id"));
        this.preset_id = attr.getValue(attr.getIndex("preset_id"));
        this.stream_url = attr.getValue(attr.getIndex("stream_url"));
        this.mimeType = attr.getValue(attr.getIndex("mimeType"));
        
        String v = attr.getValue(attr.getIndex("id"));
        
        // If the id attribute is missing or not numeric, parseInt throws, the error is logged and
        // id stays 0, so getId derives it later.
        try {
            this.id = Integer.parseInt(v);
        } catch (Exception e) {
            Log.e("RT Station", "Unable to parse id: " + v);
        }
    }

    /**
     * The reads follow the exact order of writeToParcel: sixteen strings, then the int id.
     */
    public RadioTimeStation(Parcel parcel) {
        this.name = parcel.readString();
        this.tune_url = parcel.readString();
        this.bitrate = parcel.readString();
        this.reliability = parcel.readString();
        this.guide_id = parcel.readString();
        this.subtext = parcel.readString();
        this.genre = parcel.readString();
        this.formats = parcel.readString();
        this.show_id = parcel.readString();
        this.item = parcel.readString();
        this.image = parcel.readString();
        this.current_track = parcel.readString();
        this.now_playing_id = parcel.readString();
        this.preset_id = parcel.readString();
        this.stream_url = parcel.readString();
        this.mimeType = parcel.readString();
        this.id = parcel.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For example, show_id "s12345" gives 12345 after the first character is dropped. Only the
     * first nonempty source is tried, so a bad show_id does not fall back to now_playing_id.
     */
    public int getId() {
        if (id > 0) return id;
        
        String sid = show_id;
        if (sid == null || sid.length() == 0) {
            sid = now_playing_id;
        }
        if (sid == null || sid.length() == 0) {
            sid = preset_id;
        }
        // A one-character id leaves nothing to parse after the first character is dropped, so it
        // is skipped.
        if (sid != null && sid.length() > 1) {
            try {
                id = Integer.parseInt(sid.substring(1));
            } catch (Exception e) {
                // When parsing fails, id stays 0 and the next call retries the same parse.
                Log.e("RT Station", "Unable to parse show id: " + sid + " (" + e.getMessage() + ")");
            }
        }
        return id;
    }

    public boolean isHeading() {
        // Both null and an empty tune URL count as a heading.
        return (tune_url == null || tune_url.length() == 0);
    }
    
    public ShoutCastStation toShoutCastStation() {
        
        ShoutCastStation sc = new ShoutCastStation();
        
        sc.bitrate = bitrate;
        sc.currentTitle = subtext;
        // Calling getId may also cache the derived id on this station.
        sc.id = getId();
        sc.listener_count = 0;
        sc.mimeType = mimeType;
        sc.name = name;
        sc.stream_url = stream_url;
        sc.tune_url = tune_url;
        
        return sc;
    }
    
    @Override
    public String toString() {
        // A null subtext prints as empty, e.g. "Jazz FM, " rather than "Jazz FM, null".
        return name + ", " + (subtext == null ? "" : subtext);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.tune_url);
        parcel.writeString(this.bitrate);
        parcel.writeString(this.reliability);
        parcel.writeString(this.guide_id);
        parcel.writeString(this.subtext);
        parcel.writeString(this.genre);
        parcel.writeString(this.formats);
        parcel.writeString(this.show_id);
        parcel.writeString(this.item);
        parcel.writeString(this.image);
        parcel.writeString(this.current_track);
        parcel.writeString(this.now_playing_id);
        parcel.writeString(this.preset_id);
        parcel.writeString(this.stream_url);
        parcel.writeString(this.mimeType);
        // This writes getId() rather than the raw field, so the receiving side gets the derived id
        // even if it was never computed here.
        parcel.writeInt(getId());
    }

    public static final Parcelable.Creator<RadioTimeStation> CREATOR = new Parcelable.Creator<RadioTimeStation>() {
        @Override
        public RadioTimeStation createFromParcel(Parcel in) {
            return new RadioTimeStation(in);
        }

        @Override
        public RadioTimeStation[] newArray(int size) {
            return new RadioTimeStation[size];
        }
    };

}
