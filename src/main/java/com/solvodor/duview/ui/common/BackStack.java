/*
 * Keeps a last-in-first-out history of pages, each stored as a page class, a name and an argument
 * Bundle, so callers can push a page and later pop or inspect the newest one. The whole stack can
 * be written to a Parcel and rebuilt from it, with each Entry writing itself as name, class name
 * and bundle.
 */
package com.solvodor.duview.ui.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Stack;

import com.solvodor.duview.utils.DebugLog;

public class BackStack implements Parcelable {
    public static final Creator<BackStack> CREATOR = new Creator<BackStack>() {

        @Override
        public BackStack[] newArray(int size) {
            return new BackStack[size];
        }

        @Override
        public BackStack createFromParcel(Parcel source) {
            return new BackStack(source);
        }

    };
    public static boolean debug = DebugLog.debugLogging;
    public static final String TAG = BackStack.class.getSimpleName();
    /**
     * Stack extends Vector, so index 0 is the oldest entry and the last index is the top;
     * writeList and readList keep that order, so a rebuilt stack pops in the same sequence.
     */
    Stack<Entry> entries = new Stack<>();

    public BackStack() {

    }

    public BackStack(Parcel source) {
        // Entries are read with the Entry class loader so the nested Parcelable type can be found,
        // and are appended to the list the field initializer created.
        source.readList(entries, Entry.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(entries);
    }

    public void clear() {
        entries.clear();
    }

    public void push(Class pageClass, String pageName, Bundle args) {
        Entry entry = new Entry(pageClass, pageName, args);
        entries.push(entry);
    }

    /**
     * Returns the newest entry without removing it, or null on an empty stack where Stack.peek
     * would throw EmptyStackException.
     */
    public Entry peek() {
        Entry result;
        if (entries.empty()) {
            DebugLog.logDebug(TAG, "::peek stack empty");
            result = null;
        } else {
            result = entries.peek();
        }
        return result;
    }

    public Entry pop() {
        Entry result;
        if (entries.empty()) {
            DebugLog.logDebug(TAG, "::pop stack empty");
            result = null;
        } else {
            result = entries.pop();
        }
        return result;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Same result as peek, read by index, and returns null on an empty stack without logging.
     */
    public Entry top() {
        int top = entries.size() - 1;
        if (top < 0) {
            return null;
        } else {
            return entries.get(top);
        }
    }

    public static class Entry implements Parcelable {
        public static final Creator<Entry> CREATOR = new Creator<Entry>() {

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }

            @Override
            public Entry createFromParcel(Parcel source) {
                return new Entry(source);
            }

        };
        public Bundle args = new Bundle();
        public String pageName = "";
        public Class pageClass;

        public Entry(Class pageClass, String pageName, Bundle args) {
            this.pageName = pageName;
            this.pageClass = pageClass;
            this.args = args;
            // A null bundle is replaced by an empty one, so args is non-null after this
            // constructor.
            if (this.args == null) {
                this.args = new Bundle();
            }
        }

        public Entry(Parcel source) {
            pageName = source.readString();
            // Read order must match writeToParcel: name, then class name, then bundle.
            String className = source.readString();
            try {
                pageClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                // If the class cannot be loaded the trace is printed, pageClass stays null and the
                // bundle is still read.
                e.printStackTrace();
            }
            args = source.readBundle(Entry.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pageName);
            dest.writeString(pageClass.getName());
            dest.writeBundle(args);
        }
    }
}
