/*
 * Exercises a group screen holding a duration question and a number question, using taps and
 * picker wheels as a user would. Setup logs in and reloads the studies, so the screen finds the
 * seed form locally. pick() taps the duration's value label to open a picker dialog. It then turns
 * the wheels by calling their value-change listeners and presses the button whose caption matches.
 * stored() reads the answer back from the local studies file, which the screen writes when paused.
 * The tests cover how a picked duration is shown and stored, how cancelled picks are dropped, and
 * how a long, wrapped number question lays out.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.TestViews.login;
import static com.elbetec.praxis_app.TestViews.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.model.Study;

import common.ServiceLocator;
import de.monks.libs.layout.ButtonView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sleep question of the seed study (mode "hour minute", 15-minute steps) and the number question beside it on their group's screen. */
@RunWith(RobolectricTestRunner.class)
public class DurationPickerViewTest {
    /**
     * Test backend; one test edits a form's XML in its store before reloading.
     */
    private BackendServer s;

    @Before
    public void studyLoaded() throws Exception {
        s = server();
        login();
        await(ServiceLocator.getInstance().get(StudiesService.class).reload());
    }

    /** The group "Schlaf" as the study overview opens it. */
    static ActivityController<FormContentController> sleepScreen() {
        // Group "g1" of study 7, template 3 and kid 4201, passed with the same extra types the
        // overview uses.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormContentController.class)
                .putExtra("group", "g1").putExtra("kid_id", 4201L).putExtra("template_id", 3L).putExtra("study_id", 7);
        return Robolectric.buildActivity(FormContentController.class, open).setup();
    }

    /** The duration's value label: the text that opens the picker. */
    static TextView valueLabel(FormContentController screen) {
        // Takes the first clickable TextView as the duration's label; any clickable TextView found
        // earlier would be taken instead.
        for (TextView t : find(screen.getWindow().getDecorView(), TextView.class)) if (t.hasOnClickListeners()) return t;
        throw new AssertionError("no duration");
    }

    /** A finger's tap on the middle of the view, as the window hands it on; the view must lie within the screen. */
    static void tap(View v) {
        // Sends real touch events through the root view rather than calling performClick, so a
        // covered or misplaced view makes the test fail.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A view whose right edge lies past the root's width counts as off screen and fails the
        // test.
        assertTrue("beyond the screen's edge", at[0] + v.getWidth() <= v.getRootView().getWidth());
        // Centre point in window coordinates, e.g. a view at x 20 with width 100 gets x 70.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click the view posts when the touch ends.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the picker, turns its wheels to the given indexes and presses the button with the caption. */
    static void pick(FormContentController screen, String button, int... indexes) {
        tap(valueLabel(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Wheels are matched to indexes in found order; the first index turns the first wheel.
        List<NumberPicker> wheels = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < indexes.length; i++) {
            // Calls the listener the picker registered, as a hand turn would; the old value is
            // passed as 0 since the code reads only the new index.
            shadowOf(wheels.get(i)).getOnValueChangeListener().onValueChange(wheels.get(i), 0, indexes[i]);
        }
        for (ButtonView b : find(dialog.getWindow().getDecorView(), ButtonView.class)) {
            // Presses every button whose first TextView has exactly the caption; a caption no
            // button carries presses none.
            if (find(b, TextView.class).get(0).getText().toString().equals(button)) b.performClick();
        }
    }

    /** The value of the field as the app keeps it in the study's form. */
    static String stored(String field) {
        List<Study> studies = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
        // The first form of the first study, read from the local file, so it shows only what the
        // screen has saved.
        return studies.get(0).formulars.get(0).content.get(field).asString();
    }

    @Test
    public void writesTheDurationInMinutesAndShowsItBack() {
        ActivityController<FormContentController> screen = sleepScreen();
        // With 15-minute steps, indexes 8 and 2 mean 8 hours and 2×15 = 30 minutes.
        pick(screen.get(), "Übernehmen", 8, 2);
        // The label ends with a space after the minutes.
        assertEquals("8 h 30 min ", valueLabel(screen.get()).getText().toString());
        screen.pause().stop().destroy();
        // Saving happens when the screen is left: 8×60 + 30 = 510 minutes.
        assertEquals("510", stored("sleep"));

        // A new screen reads the stored 510 and shows the same text again.
        assertEquals("8 h 30 min ", valueLabel(sleepScreen().get()).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the question wraps as drawn text does
    public void aNumberQuestionThatWrapsSharesItsRowWithItsInput() throws Exception {
        synchronized (s.store) {
            Store.Form form = s.store.form(s.user(TestViews.EMAIL), 3, 4201);
            // A longer question makes the label wrap; the test then checks that the input keeps
            // room in the same row.
            form.xml = form.xml.replace("Wie oft wacht Ihr Kind nachts auf?", "An wie vielen Tagen der letzten Woche ist Ihr Kind nachts aufgewacht?");
        }
        // The changed XML reaches the app only through a reload.
        await(ServiceLocator.getInstance().get(StudiesService.class).reload());
        // visible() attaches the window so views get real sizes; idling lets the layout settle.
        ActivityController<FormContentController> screen = sleepScreen().visible();
        ShadowLooper.idleMainLooper();
        assertTrue(TestViews.texts(screen.get().getWindow().getDecorView()).contains("An wie vielen Tagen"));
        EditText input = find(screen.get().getWindow().getDecorView(), EditText.class).get(0);
        assertTrue("no room for the input", input.getWidth() > 0);
        // The tap goes through touch dispatch, so focus proves nothing covers the input.
        tap(input);
        assertTrue(input.hasFocus());
        input.setText("3");
        // Pausing alone is enough to store the typed value.
        screen.pause();
        assertEquals("3", stored("wakeups"));
    }

    @Test
    public void cancelledPicksAreForgotten() {
        ActivityController<FormContentController> screen = sleepScreen();
        // Cancel keeps the turned wheels from reaching the label, which stays empty.
        pick(screen.get(), "Abbrechen", 8, 2);
        assertEquals("", valueLabel(screen.get()).getText().toString());
        // turned, then left with the back key: no button is pressed
        pick(screen.get(), "", 7, 1);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("", valueLabel(screen.get()).getText().toString());
        // Only the first wheel is turned; the minute wheel stays at index 0, so the earlier turns
        // left no trace: 1 h 0 min, stored as 60 minutes.
        pick(screen.get(), "Übernehmen", 1);
        assertEquals("1 h 0 min ", valueLabel(screen.get()).getText().toString());
        screen.pause();
        assertEquals("60", stored("sleep"));
    }
}
