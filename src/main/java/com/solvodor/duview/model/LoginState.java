package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether a user is signed in, following the published AuthData ("MvpAuthData"). Observers hear
 * the current state when they start observing and again whenever AuthData is published.
 */
public class LoginState implements Observer {

    public interface StateObserver {
        void onChanged(LoginState state);
    }

    private final List<StateObserver> observers = new CopyOnWriteArrayList<>();

    public LoginState() {
        MvpObject2.getOrCreateCached("MvpAuthData").addObserver(this);
    }

    public void observe(StateObserver observer) {
        observers.add(observer);
        observer.onChanged(this);
    }

    /** A signed-in account: published, not anonymous, and holding a token. */
    public boolean isLoggedIn() {
        AuthData authData = AuthData.loadCurrent();
        return authData != null && !authData.getAnonymous() && !AppUtils.isEmpty(authData.getToken());
    }

    @Override
    public void update(Observable observable, Object value) {
        for (StateObserver observer : observers) {
            observer.onChanged(this);
        }
    }
}
