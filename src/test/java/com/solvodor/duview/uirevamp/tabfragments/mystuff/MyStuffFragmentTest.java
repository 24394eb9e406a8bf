package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.user.profile.NickNameTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The account page of a signed-in user: a nickname change shows there and stays on the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MyStuffFragmentTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    private static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void aNicknameChangeShowsOnTheAccountPageAndPersists() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> activity.getFragment() != null);
        activity.getController().selectTab(2, true);
        runUntil(() -> activity.findViewById(R.id.login_button) != null);
        ((EditText) activity.findViewById(R.id.user_name)).setText("anna");
        ((EditText) activity.findViewById(R.id.user_password)).setText("anna-secret");
        activity.findViewById(R.id.login_button).performClick();
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        ((MyStuffFragment2) activity.getFragment()).setActiveTab(3);
        runUntil(() -> activity.findViewById(R.id.log_out_in) != null);

        activity.findViewById(R.id.user_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("Annie");
        dialog.findViewById(R.id.ok_btn).performClick();
        TextView shownName = activity.findViewById(R.id.user_name);
        runUntil(() -> "Annie".contentEquals(shownName.getText()));
        assertEquals("Annie", shownName.getText().toString());

        AuthData.loadCurrent().setConfigureUserName("");
        List<Task> finished = new ArrayList<>();
        new NickNameTask((task, cancelled) -> finished.add(task)).fetchNick();
        runUntil(() -> !finished.isEmpty());
        assertEquals("Annie", AuthData.loadCurrent().getDisplayName());
    }
}
