/*
 * Wraps a list of cloud File objects so the whole list can travel as one Parcelable extra. The
 * list is written with writeTypedList and read back with createTypedArrayList through
 * File.CREATOR.
 */
package com.ixdetor.android.ixdetor.imagegallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdetor.android.tardisboxnet.model.File;

import java.util.ArrayList;

/**
 * The gallery's list of cloud files, carried in an Intent extra (ActivityHome.showGallery to
 * ActivityImageViewPager).
 */
public class ParcelableArrayList implements Parcelable {

    private final ArrayList<File> files;

    public ParcelableArrayList() {
        files = new ArrayList<File>();
    }

    protected ParcelableArrayList(Parcel in) {
        // Must read the list in the form writeToParcel wrote it, so the two stay paired.
        files = in.createTypedArrayList(File.CREATOR);
    }

    public ArrayList<File> getFiles() {
        // Returns the live list: items added here are what writeToParcel writes.
        return files;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(files);
    }

    public static final Parcelable.Creator<ParcelableArrayList> CREATOR = new Parcelable.Creator<ParcelableArrayList>() {
        @Override
        public ParcelableArrayList createFromParcel(Parcel source) {
            return new ParcelableArrayList(source);
        }

        @Override
        public ParcelableArrayList[] newArray(int size) {
            return new ParcelableArrayList[size];
        }
    };
}
