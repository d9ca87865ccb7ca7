/*
 * Builds a tree of LayoutNodes, computes a flexbox layout for 400×600, copies it onto their views
 * and checks each view's frame relative to its parent view. The tree covers padding, a fixed
 * header, a flexing row with a fixed, a centred and a percent child, a node with display none and
 * an absolutely placed corner.
 */
package de.monks.libs.layout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutNodeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertFrame(View v, int l, int t, int w, int h) {
        // Compares one string, so a failure shows all four numbers at once.
        assertEquals(l + "," + t + " " + w + "x" + h, v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
    }

    @Test
    public void nestedRowsAndColumnsLayOutByTheirFlexProperties() {
        LayoutNode root = new LayoutNode(ctx);
        root.setPadding(YogaEdge.ALL, 10);
        LayoutNode header = new LayoutNode(ctx);
        header.setHeight(50);
        LayoutNode row = new LayoutNode(ctx);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setFlex(1);
        row.setMargin(YogaEdge.TOP, 5);
        LayoutNode left = new LayoutNode(ctx);
        left.setWidth(100);
        // Made without a context, so this node has no view; its child's view is placed in the
        // row's view.
        LayoutNode middle = new LayoutNode();
        middle.setFlex(1);
        middle.setJustifyContent(YogaJustify.CENTER);
        middle.setAlignItems(YogaAlign.CENTER);
        LayoutNode box = new LayoutNode(ctx);
        box.setWidth(41);
        box.setHeight(41);
        middle.appendChild(box);
        LayoutNode right = new LayoutNode(ctx);
        right.setWidthPercent(25);
        LayoutNode hidden = new LayoutNode(ctx);
        hidden.setHeight(100);
        hidden.setDisplay(YogaDisplay.NONE);
        LayoutNode corner = new LayoutNode(ctx);
        corner.setPositionType(YogaPositionType.ABSOLUTE);
        corner.setPosition(YogaEdge.RIGHT, 0);
        corner.setPosition(YogaEdge.BOTTOM, 0);
        corner.setWidth(30);
        corner.setHeight(20);
        root.appendChild(header);
        root.appendChild(row);
        row.appendChild(left);
        row.appendChild(middle);
        row.appendChild(right);
        root.appendChild(hidden);
        root.appendChild(corner);

        // Layout is computed, then apply() copies it onto the views; measure and layout then run
        // on the views as Android would.
        root.calculateLayout(400, 600);
        root.apply();
        root.view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.view.layout(0, 0, 400, 600);

        // Root padding 10 leaves 380 of the 400 width, and the header starts at 10,10.
        assertFrame(header.view, 10, 10, 380, 50);
        // Top = 10 + 50 + 5 margin = 65. The row flexes to fill 580 − 50 − 5 = 525; the hidden and
        // absolute nodes take no space.
        assertFrame(row.view, 10, 65, 380, 525);
        assertFrame(left.view, 0, 0, 100, 525);
        // The middle node spans 380 − 100 − 95 = 185 from x 100. Centring the box gives x = 100 +
        // (185 − 41)/2 = 172 and y = (525 − 41)/2 = 242.
        assertFrame(box.view, 172, 242, 41, 41); // in the row's view, as middle has none
        // 25% of the row's 380 is 95, placed at 380 − 95 = 285.
        assertFrame(right.view, 285, 0, 95, 525);
        assertFrame(hidden.view, 0, 0, 0, 0);
        // Right 0 and bottom 0 measure from the root's outer edge, not its padding: 400 − 30 = 370
        // and 600 − 20 = 580.
        assertFrame(corner.view, 370, 580, 30, 20);
        assertEquals(525, row.getLayoutHeight(), 0);
    }
}
