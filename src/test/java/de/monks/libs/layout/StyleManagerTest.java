/*
 * Registers a theme stylesheet under a name and applies it. It then checks that a label's colour
 * and text size follow its class selectors, and that resolve() returns one property of a selector.
 */
package de.monks.libs.layout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StyleManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void themeClassesStyleALabel() {
        StyleManager.getInstance().register("light", "theme_light.css");
        StyleManager.getInstance().apply("light");
        LabelView label = new LabelView(ctx);
        // With one class the label takes the theme's base text colour.
        label.applyStyles("label");
        assertEquals(Color.parseColor("#222222"), label.getTextView().getCurrentTextColor());
        // Added classes override the base colour and set the size.
        label.applyStyles("label.header1.red");
        assertEquals(Color.parseColor("#D32F2F"), label.getTextView().getCurrentTextColor());
        // The size is given in dp and compared after conversion to pixels.
        assertEquals(LayoutUtils.dpFloat(24), label.getTextView().getTextSize(), 0.01);
        assertEquals(Color.parseColor("#C4C4C4"), StyleManager.getInstance().resolve("alertbutton.disabled", "color"));
    }
}
