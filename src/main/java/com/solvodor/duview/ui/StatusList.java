/*
 * Holds an ordered list of status strings and persists it in SharedPreferences as a count plus one
 * indexed key per entry. Most changes notify observers with an Integer code: 1 after additions, 2
 * after a restore, 3 after removals or a clear.
 */
package com.solvodor.duview.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvodor.duview.app.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class StatusList extends Observable {
    /**
     * Public and replaceable from outside, so most methods first run ensureList to recreate it if
     * it is null.
     */
    public List<String> statuses    =   new ArrayList<>();

    public StatusList() {
        statuses        =   new ArrayList<>();
    }

    /**
     * Reads Status_0 through Status_(size-1); a missing key adds null. With Status_size 0 the list
     * ends up empty.
     */
    public void restoreFrom(SharedPreferences prefs) {
        ensureList();
        statuses.clear();
        int size        =   prefs.getInt("Status_size", 0);

        for (int i = 0; i < size; i++) {
            statuses.add(prefs.getString("Status_" + i, null));
        }

        setChanged();
        notifyObservers(2);
    }

    /**
     * Only writes to the editor; the caller must apply it. Keys beyond a shorter new size stay in
     * the preferences but go unread: save 3 entries, then 2, and Status_2 remains while
     * restoreFrom reads only two.
     */
    public void saveTo(SharedPreferences.Editor ed) {
        ed.putInt("Status_size", statuses.size());

        for (int i=0; i < statuses.size(); i++) {
            ed.remove("Status_" + i);
            ed.putString("Status_" + i, statuses.get(i));
        }
    }

    public void setStatus(int pref, String status) {
        statuses.set(pref, status);
    }

    public void addStatus(String status) {
        ensureList();
        statuses.add(status);
        setChanged();
        notifyObservers(1);
    }

    public void removeStatusAt(int index) {
        ensureList();
        statuses.remove(index);
        setChanged();
        notifyObservers(3);
    }

    public void removeStatus(String status) {
        ensureList();
        statuses.remove(status);
        setChanged();
        notifyObservers(3);
    }

    public boolean containsStatus(String status) {
        ensureList();
        return statuses.contains(status);
    }

    public StatusList clearStatuses() {
        ensureList();
        statuses.clear();
        setChanged();
        notifyObservers(3);
        return this;
    }

    public int getCount() {
        ensureList();
        return statuses.size();
    }

    public String getStatus(int index) {
        ensureList();
        // An index past the end returns null instead of throwing.
        return index < statuses.size() ? statuses.get(index) : null;
    }

    protected void saveToPreferences() {
        SharedPreferences prefs   =   PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        SharedPreferences.Editor ed  =   prefs.edit();
        saveTo(ed);
        ed.apply();
    }

    public void insertStatus(int index, String status) {
        ensureList();
        statuses.add(index, status);
        setChanged();
        notifyObservers(1);
    }

    public boolean hasStatuses() {
        ensureList();
        return statuses.size() != 0;
    }

    public void reverseStatuses() {
        Collections.reverse(statuses);
    }

    private void ensureList() {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
    }
}
