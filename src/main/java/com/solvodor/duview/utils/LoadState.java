/*
 * The three states a load can report: succeeded, failed, or in progress.
 */
package com.solvodor.duview.utils;

public enum LoadState {
    SUCCESS, ERROR, LOADING
}
