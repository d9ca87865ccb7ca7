/*
 * Keeps two trees in step: the Yoga nodes that are measured and the Android views that show them.
 * appendChild links both; a virtual node has no view, so its children's views go into the nearest
 * ancestor's ViewGroup. Style setters only write fields of the Yoga node, and nothing changes on
 * screen until calculateLayout and apply run again. calculateLayout remembers the size it was
 * given so that applyToChildren can redo the layout later.
 */
package de.monks.libs.layout;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;

/**
 * One box of a flexbox layout: it wraps one view (or none, for a virtual node whose children go into the
 * nearest ancestor's view) and its Yoga node. Screens build trees of these, call calculateLayout with
 * the available size and apply() the frames to the views.
 */
public class LayoutNode {
    public View view;
    /** True after the first apply(). */
    public boolean applied;
    public final YogaLayout.Node node;
    private final Context context;
    private LayoutNode parent;
    /**
     * NaN until the first calculateLayout; applyToChildren uses this to fall back to the view's
     * own size.
     */
    private float lastWidth = Float.NaN, lastHeight = Float.NaN;

    public interface Configurator {
        void configure(LayoutNode self);
    }

    /** A virtual node. */
    public LayoutNode() {
        this.context = null;
        // A node with a null view is what detach and attach recurse through to reach the real
        // views below it.
        this.node = new YogaLayout.Node(null);
    }

    /** A container node whose view is a new YogaLayout. */
    public LayoutNode(Context context) {
        this(new YogaLayout(context));
    }

    /** A node around an existing view. */
    public LayoutNode(View view) {
        this.view = view;
        this.context = view.getContext();
        // A YogaLayout already owns a node, so that node is reused and the container view and its
        // node stay one; any other view gets a new node.
        this.node = view instanceof YogaLayout ? ((YogaLayout) view).node : new YogaLayout.Node(view);
    }

    public Context getContext() {
        // Virtual nodes have no context of their own and ask up the parent chain; a virtual node
        // with no parent yields null.
        return context != null ? context : parent != null ? parent.getContext() : null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // tree

    public void appendChild(LayoutNode child) {
        // Both trees are linked before views are attached. When a virtual node V holding label L
        // is appended to container C, host() gives C's view and L's view is added to it.
        child.parent = this;
        child.node.parent = node;
        node.children.add(child.node);
        ViewGroup host = host();
        // When this node's view is not a ViewGroup (e.g. a label's TextView), host() is null and
        // the child's views are not added anywhere.
        if (host != null) child.attachTo(host);
    }

    public void appendChild(View child) {
        appendChild(new LayoutNode(child));
    }

    public void removeChildren() {
        // Virtual children are walked down so that the views of their descendants are removed too;
        // the Yoga links are cut afterwards.
        for (YogaLayout.Node c : node.children) {
            detach(c);
            c.parent = null;
        }
        node.children.clear();
    }

    private static void detach(YogaLayout.Node n) {
        if (n.view == null) {
            for (YogaLayout.Node c : n.children) detach(c);
        } else if (n.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) n.view.getParent()).removeView(n.view);
        }
    }

    /** The view group that holds this node's children. */
    private ViewGroup host() {
        if (view == null) return parent != null ? parent.host() : null;
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    private void attachTo(ViewGroup host) {
        if (view == null) {
            for (YogaLayout.Node c : node.children) attach(c, host);
        } else if (view.getParent() == null) {
            host.addView(view);
        }
    }

    private static void attach(YogaLayout.Node n, ViewGroup host) {
        if (n.view == null) {
            for (YogaLayout.Node c : n.children) attach(c, host);
        } else if (n.view.getParent() == null) {
            host.addView(n.view);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // style

    public void setFlexDirection(YogaFlexDirection direction) {
        // Like all setters below, this only changes the Yoga node; the screen updates after the
        // next calculateLayout and apply.
        node.flexDirection = direction;
    }

    public void setJustifyContent(YogaJustify justify) {
        node.justifyContent = justify;
    }

    public void setAlignItems(YogaAlign align) {
        node.alignItems = align;
    }

    public void setAlignSelf(YogaAlign align) {
        node.alignSelf = align;
    }

    public void setPositionType(YogaPositionType type) {
        node.positionType = type;
    }

    public void setPosition(YogaEdge edge, float value) {
        node.position[edge.intValue()] = value;
    }

    public void setPositionPercent(YogaEdge edge, float percent) {
        node.positionPercent[edge.intValue()] = percent;
    }

    public void setMargin(YogaEdge edge, float value) {
        node.margin[edge.intValue()] = value;
    }

    public void setPadding(YogaEdge edge, float value) {
        node.padding[edge.intValue()] = value;
    }

    public void setWidth(float width) {
        node.size[0][0] = width;
    }

    public void setHeight(float height) {
        node.size[1][0] = height;
    }

    public void setWidthPercent(float percent) {
        // Clears any fixed width set by setWidth before storing the percent.
        node.size[0][0] = Float.NaN;
        node.size[0][1] = percent;
    }

    public void setMinWidth(float width) {
        node.size[0][2] = width;
    }

    public void setMinHeight(float height) {
        node.size[1][2] = height;
    }

    public void setMaxWidth(float width) {
        node.size[0][3] = width;
    }

    public void setFlex(float flex) {
        node.flex = flex;
    }

    public void setFlexGrow(float grow) {
        node.flexGrow = grow;
    }

    public void setFlexShrink(float shrink) {
        node.flexShrink = shrink;
    }

    public void setDisplay(YogaDisplay display) {
        node.display = display;
    }

    public void setOverflow(YogaOverflow overflow) {
        node.overflow = overflow;
    }

    public void configure(Configurator configurator) {
        configurator.configure(this);
    }

    /** Applies a theme selector (e.g. ".darkBar") to the view. */
    public void applyStyles(String selector) {
        if (view != null) StyleManager.getInstance().applyStyles(view, selector);
    }

    public void show() {
        // Display and visibility are set together: Yoga gives a NONE node no space, and GONE stops
        // the view from being drawn.
        node.display = YogaDisplay.FLEX;
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        node.display = YogaDisplay.NONE;
        if (view != null) view.setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return node.display == YogaDisplay.NONE;
    }

    public void hideKeyboard() {
        // A virtual node uses its parent's view, but only one level up; without a view nothing
        // happens.
        View v = view != null ? view : parent != null ? parent.view : null;
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // layout

    /** Marks the node for measuring again (e.g. after a text change). */
    public void dirty() {
        // This only asks Android to measure again; the Yoga frames are not recalculated here.
        if (view != null) view.requestLayout();
    }

    public void calculateLayout(float width, float height) {
        // The size is kept for applyToChildren, e.g. after calculateLayout(1080, 1920) a later
        // applyToChildren() lays out at 1080x1920 again.
        lastWidth = width;
        lastHeight = height;
        YogaLayout.calculate(node, width, height);
    }

    /** Calculates for the size of the activity's content area. */
    public void calculateForActivity(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The content view reports 0 by 0 before Android has laid it out, so call this only after
        // the first layout.
        calculateLayout(content.getWidth(), content.getHeight());
    }

    public float getLayoutHeight() {
        return node.height;
    }

    /** Writes the calculated frames of the children to their views. */
    public void apply() {
        // Frames are written from the origin 0,0; applied then becomes true, which
        // FormRenderer.relayout checks before laying out again.
        YogaLayout.applyFrames(node, 0, 0);
        applied = true;
        if (view != null) view.requestLayout();
    }

    /** Calculates again at the last size (or the view's size) and applies. */
    public void applyToChildren() {
        // Once any size has been calculated, the remembered size wins even if the view has since
        // been resized.
        if (Float.isNaN(lastWidth) && view != null) applyToChildren(view.getWidth(), view.getHeight());
        else applyToChildren(lastWidth, lastHeight);
    }

    public void applyToChildren(int width, int height) {
        applyToChildren((float) width, (float) height);
    }

    private void applyToChildren(float width, float height) {
        calculateLayout(width, height);
        apply();
    }

    /** Gives the view the calculated width and the given height, then applies. */
    public void applyWithHeight(int height) {
        // The view must not be null; on a virtual node this throws a NullPointerException.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Existing params keep their width and only the height changes; without params the width
        // is MATCH_PARENT.
        if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.height = height;
        view.setLayoutParams(lp);
        apply();
    }
}
