package com.solvodor.duview.player.bookmarkrx.model;

import g.b_2;
import g.c.f_2;
import g.c.t;

/**
 * All four calls share the "bookmarks" path and differ only in the action query value and the
 * extra query parameters they add.
 */
public interface BookmarkEndpointInterface {
    @f_2(a = "bookmarks?action=get")
    b_2<Object> getABookmark(@t(a = "userID") String userID, @t(a = "mediaID") String mediaID);

    @f_2(a = "bookmarks?action=get")
    b_2<Object> getAllBookmarks(@t(a = "userID") String userID);

    @f_2(a = "bookmarks?action=get")
    b_2<Object> getAllBookmarksWithPage(@t(a = "userID") String userID, @t(a = "range") String range);

    @f_2(a = "bookmarks?action=set")
    b_2<Object> addBookmark(@t(a = "userID") String userID, @t(a = "mediaID") String mediaID, @t(a = "bookmark") int position);
}
