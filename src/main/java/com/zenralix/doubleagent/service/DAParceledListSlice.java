/*
 * Wraps a list so it can cross the binder as one Parcelable. writeToParcel hands the whole list to
 * Parcel.writeList, and CREATOR reads it back into a new ArrayList with this class's loader. The
 * elements must therefore be types that writeList can write and that this loader can find.
 */
package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that crosses the binder as one Parcelable.
 */
public class DAParceledListSlice<T> implements Parcelable {
    private final List<T> list;

    public DAParceledListSlice(List<T> list) {
        // A null list becomes an empty ArrayList, so getList never returns null.
        this.list = null != list ? list : new ArrayList<T>();
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    public static final Creator<DAParceledListSlice> CREATOR = new Creator<DAParceledListSlice>() {
        @Override
        public DAParceledListSlice createFromParcel(Parcel in) {
            List list = new ArrayList();
            in.readList(list, DAParceledListSlice.class.getClassLoader());
            return new DAParceledListSlice(list);
        }

        @Override
        public DAParceledListSlice[] newArray(int size) {
            return new DAParceledListSlice[size];
        }
    };
}
