/*
 * Parcelable holder for a notification's id, icon, title and message, written to and read from a
 * Parcel field by field.
 */
package com.misarel.android.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class NotifyObject implements Parcelable {
    public int id;
    public int icon;
    public String title;
    public String message;

    protected NotifyObject() {}
    /**
     * Reads in exactly the order writeToParcel writes, two ints then two strings; changing one
     * order without the other misreads every field.
     */
    protected NotifyObject(Parcel in) {
        id = in.readInt();
        icon = in.readInt();
        title = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(icon);
        dest.writeString(title);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this so the system can rebuild instances and arrays.
     */
    public static final Parcelable.Creator<NotifyObject> CREATOR = new Parcelable.Creator<NotifyObject>() {
        @Override
        public NotifyObject createFromParcel(Parcel in) {
            return new NotifyObject(in);
        }

        @Override
        public NotifyObject[] newArray(int size) {
            return new NotifyObject[size];
        }
    };
}
