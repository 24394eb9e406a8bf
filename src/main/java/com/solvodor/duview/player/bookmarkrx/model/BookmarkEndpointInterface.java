/*
 * Declares Retrofit calls to a bookmarks endpoint. Each call hits the same path, where the fixed
 * action query picks between reading (get) and saving (set). The other values are sent as query
 * parameters, and the reply body stays an untyped Object.
 */
package com.solvodor.duview.player.bookmarkrx.model;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BookmarkEndpointInterface {
    @GET(value = "bookmarks?action=get")
    Call<Object> getABookmark(@Query(value = "userID") String userID, @Query(value = "mediaID") String mediaID);

    @GET(value = "bookmarks?action=get")
    Call<Object> getAllBookmarks(@Query(value = "userID") String userID);

    @GET(value = "bookmarks?action=get")
    Call<Object> getAllBookmarksWithPage(@Query(value = "userID") String userID, @Query(value = "range") String range);

    /**
     * The playback position goes out as an int query parameter named bookmark, next to the
     * action=set that is fixed in the path.
     */
    @GET(value = "bookmarks?action=set")
    Call<Object> addBookmark(@Query(value = "userID") String userID, @Query(value = "mediaID") String mediaID, @Query(value = "bookmark") int position);
}
