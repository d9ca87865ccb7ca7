package com.elbetec.praxis_app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import backend.TestBackend;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way the host starts it, against the replacement server (the one running on
 * 127.0.0.1:8089, else one started here): Robolectric creates
 * MyApplication from the manifest, then the launcher activity is started; the login is filled with
 * the seed account and the four tabs are opened. Each screen reached is written to
 * target/app-NN-Name.png. Not part of the test run; started by
 * {@code mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    private int shots;

    @Test
    public void run() throws Exception {
        try {
            // a server started by hand (README) is used as it is, after a reset to its seed
            HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1:8089/admin/reset").openConnection();
            admin.setRequestMethod("POST");
            admin.getResponseCode();
        } catch (ConnectException e) {
            TestBackend.start().reset();
        }

        Activity launcher = Robolectric.buildActivity(LaunchActivityII.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get();
        shoot(login, "");

        List<EditText> fields = TestViews.find(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(TestViews.EMAIL);
        fields.get(1).setText(TestViews.PASSWORD);
        shoot(login, "-filled");
        TestViews.find(login.getWindow().getDecorView(), GreenButton.class).get(0).performClick();

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TestViews.nextStarted(TabActivity.class)).setup().visible().get();
        for (int i = 0; i < tabs.pager.getAdapter().getCount(); i++) {
            tabs.pager.setCurrentItem(i, false);
            long end = System.currentTimeMillis() + 2000;
            TestViews.idleUntil(() -> System.currentTimeMillis() > end);
            shoot(tabs, "-" + tabs.pager.getAdapter().getPageTitle(i));
        }

        // the screens the tabs opened on their own (e.g. the new security key)
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (i.getComponent() == null) continue;
            Class<? extends Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            shoot(Robolectric.buildActivity(type, i).setup().visible().get(), "");
        }
    }

    private void shoot(Activity activity, String suffix) throws Exception {
        TestViews.idleUntil(() -> true);
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        String name = String.format("target/app-%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), suffix);
        try (FileOutputStream out = new FileOutputStream(name)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name);
    }
}
