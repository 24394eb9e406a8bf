/*
 * Chooses which My Stuff tab fragment to build from the cached auth data: AnonymousTabFragment for
 * an anonymous user, MyStuffFragment2 otherwise. getTabTag reads the same flag, so its tag matches
 * the fragment that newInstance would build at that moment.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.os.Bundle;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;

public abstract class MyStuffTabFragment extends WatchNowFragment {

    public static MyStuffTabFragment newInstance(Bundle args) {

        AuthData authData = (AuthData) MvpObject2.getOrCreateCached("MvpAuthData").getValue();
        MyStuffTabFragment fragment = authData.getAnonymous()? new AnonymousTabFragment(): new MyStuffFragment2();
        // The same Bundle becomes both the fragment's state and its arguments.
        fragment.setState(args);
        fragment.setArguments(args);

        return fragment;
    }

    public static String getTabTag() {
        AuthData authData = (AuthData) MvpObject2.getOrCreateCached("MvpAuthData").getValue();
        return authData.getAnonymous()? "AnonymousTabFragment": "UserTabFragment";
    }


}
