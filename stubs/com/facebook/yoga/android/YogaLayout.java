/*
 * Stand-in for com.facebook.yoga.android.YogaLayout (Yoga's Android view group). The real one hands the
 * layout to Yoga's native engine, which can't run on the JVM. This one carries a compact flexbox pass in
 * Java instead: a Node per view keeps the flex style the layout toolkit sets (direction, grow/shrink/flex,
 * fixed and percent sizes, min/max, padding, margin, align items/self, justify, absolute and relative
 * position, display none, scroll overflow) and measures leaf views (text) through View.measure;
 * calculate() computes each node's frame, applyFrames() writes the frames to the views' layout params,
 * and the view group places its children there. A YogaLayout that is the root of a node tree lays the
 * tree out itself when it is measured. Single line only (no wrap), left to right, no borders.
 */
package com.facebook.yoga.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YogaLayout extends ViewGroup {
    static final float NaN = Float.NaN;

    /** The node of this view; children appended to it are laid out inside this view. */
    public final Node node = new Node(this);

    public YogaLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float w = size(widthSpec), h = size(heightSpec);
        if (node.parent == null) {
            float[] s = measure(node, w, h, at(widthSpec), at(heightSpec));
            node.left = node.top = 0;
            node.width = s[0];
            node.height = s[1];
            layout(node);
            applyFrames(node, 0, 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp.width >= 0 && lp.height >= 0)
                c.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            else
                measureChild(c, widthSpec, heightSpec);
        }
        setMeasuredDimension(Float.isNaN(w) ? Math.round(node.width) : (int) w, Float.isNaN(h) ? Math.round(node.height) : (int) h);
    }

    private static float size(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(spec) : NaN;
    }

    private static float at(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST ? MeasureSpec.getSize(spec) : NaN;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int x = getPaddingLeft() + lp.leftMargin, y = getPaddingTop() + lp.topMargin;
            c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** One box of the flexbox tree: its style, its children and its computed frame. */
    public static class Node {
        /** The wrapped view, or null for a virtual node whose children sit in an ancestor's view. */
        public final View view;
        public Node parent;
        public final List<Node> children = new ArrayList<>();

        public YogaFlexDirection flexDirection = YogaFlexDirection.COLUMN;
        public YogaJustify justifyContent = YogaJustify.FLEX_START;
        public YogaAlign alignItems = YogaAlign.STRETCH, alignSelf = YogaAlign.AUTO;
        public YogaPositionType positionType = YogaPositionType.RELATIVE;
        public YogaDisplay display = YogaDisplay.FLEX;
        public YogaOverflow overflow = YogaOverflow.VISIBLE;
        public float flex = NaN, flexGrow = NaN, flexShrink = NaN;
        /** [0] fixed, [1] percent, [2] min, [3] max; per axis (0 width, 1 height). */
        public final float[][] size = {{NaN, NaN, NaN, NaN}, {NaN, NaN, NaN, NaN}};
        /** Indexed by YogaEdge.intValue(): LEFT TOP RIGHT BOTTOM START END HORIZONTAL VERTICAL ALL. */
        public final float[] margin = edges(), padding = edges(), position = edges(), positionPercent = edges();

        /** The computed frame, relative to the parent node's box. */
        public float left, top, width, height;

        public Node(View view) {
            this.view = view;
        }

        private static float[] edges() {
            float[] e = new float[9];
            Arrays.fill(e, NaN);
            return e;
        }

        /** The value of one side (0 left, 1 top, 2 right, 3 bottom), NaN when none is set. */
        static float edge(float[] e, int side) {
            float v = e[side];
            if (Float.isNaN(v) && side % 2 == 0) v = e[side == 0 ? 4 : 5];
            if (Float.isNaN(v)) v = e[side % 2 == 0 ? 6 : 7];
            return Float.isNaN(v) ? e[8] : v;
        }

        float pad(int side) {
            float v = edge(padding, side);
            return Float.isNaN(v) ? 0 : v;
        }

        float mar(int side) {
            float v = edge(margin, side);
            return Float.isNaN(v) ? 0 : v;
        }

        float pos(int side, float ownerSize) {
            float v = edge(position, side);
            return Float.isNaN(v) ? edge(positionPercent, side) * ownerSize / 100 : v;
        }

        boolean row() {
            return flexDirection == YogaFlexDirection.ROW || flexDirection == YogaFlexDirection.ROW_REVERSE;
        }

        boolean leaf() {
            return children.isEmpty() && view != null && !(view instanceof YogaLayout);
        }

        boolean inFlow() {
            return display != YogaDisplay.NONE && positionType != YogaPositionType.ABSOLUTE;
        }

        /** The size set on one axis (fixed, or percent of the owner's inner size), else NaN. */
        float dim(int axis, float owner) {
            return Float.isNaN(size[axis][0]) ? size[axis][1] * owner / 100 : size[axis][0];
        }

        float clamp(int axis, float v) {
            if (!Float.isNaN(size[axis][3])) v = Math.min(v, size[axis][3]);
            if (!Float.isNaN(size[axis][2])) v = Math.max(v, size[axis][2]);
            return Math.max(v, 0);
        }

        float grow() {
            return !Float.isNaN(flexGrow) ? flexGrow : !Float.isNaN(flex) && flex > 0 ? flex : 0;
        }

        float shrink() {
            return !Float.isNaN(flexShrink) ? flexShrink : !Float.isNaN(flex) && flex < 0 ? -flex : 0;
        }

        YogaAlign align(Node owner) {
            return alignSelf == YogaAlign.AUTO ? owner.alignItems : alignSelf;
        }
    }

    /** Lays out the tree below root at the given size; NaN sizes are taken from the content. */
    public static void calculate(Node root, float w, float h) {
        float[] s = measure(root, w, h, NaN, NaN);
        root.left = root.top = 0;
        root.width = s[0];
        root.height = s[1];
        layout(root);
    }

    /** The outer size of n (margins excluded) for definite w/h or, where NaN, its content up to maxW/maxH. */
    static float[] measure(Node n, float w, float h, float maxW, float maxH) {
        if (n.display == YogaDisplay.NONE) return new float[]{0, 0};
        if (!Float.isNaN(w)) w = n.clamp(0, w);
        if (!Float.isNaN(h)) h = n.clamp(1, h);
        if (!Float.isNaN(w) && !Float.isNaN(h)) return new float[]{w, h};
        // the node's own min/max bound the space its content is measured in, as in Yoga
        if (Float.isNaN(w)) maxW = Float.isNaN(maxW) ? n.size[0][3] : n.clamp(0, maxW);
        if (Float.isNaN(h)) maxH = Float.isNaN(maxH) ? n.size[1][3] : n.clamp(1, maxH);
        float padW = n.pad(0) + n.pad(2), padH = n.pad(1) + n.pad(3), cw, ch;
        float iw = (Float.isNaN(w) ? maxW : w) - padW, ih = (Float.isNaN(h) ? maxH : h) - padH;
        if (n.leaf()) {
            // a leaf view draws its node's padding itself
            int[] p = {Math.round(n.pad(0)), Math.round(n.pad(1)), Math.round(n.pad(2)), Math.round(n.pad(3))};
            View v = n.view;
            if (padW + padH > 0 && (p[0] != v.getPaddingLeft() || p[1] != v.getPaddingTop() || p[2] != v.getPaddingRight() || p[3] != v.getPaddingBottom()))
                v.setPadding(p[0], p[1], p[2], p[3]);
            v.measure(spec(w, maxW), spec(h, maxH));
            cw = v.getMeasuredWidth() - padW;
            ch = v.getMeasuredHeight() - padH;
        } else {
            float[] c = layoutChildren(n, w - padW, h - padH, iw, ih, false);
            cw = n.row() ? c[0] : c[1];
            ch = n.row() ? c[1] : c[0];
        }
        // a leaf's view has measured itself within maxW/maxH; a container keeps its content's size
        // (items don't shrink unless told to), as in Yoga
        if (Float.isNaN(w)) w = n.clamp(0, Float.isNaN(maxW) || !n.leaf() ? cw + padW : Math.min(cw + padW, maxW));
        if (Float.isNaN(h)) h = n.clamp(1, Float.isNaN(maxH) || !n.leaf() ? ch + padH : Math.min(ch + padH, maxH));
        return new float[]{w, h};
    }

    private static int spec(float exact, float max) {
        if (!Float.isNaN(exact)) return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(exact)), MeasureSpec.EXACTLY);
        if (!Float.isNaN(max)) return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(max)), MeasureSpec.AT_MOST);
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /** Sets the frames of n's children from n's own frame, then lays each child out in turn. */
    static void layout(Node n) {
        if (n.leaf()) return;
        float iw = n.width - n.pad(0) - n.pad(2), ih = n.height - n.pad(1) - n.pad(3);
        layoutChildren(n, iw, ih, iw, ih, true);
        for (Node c : n.children) {
            if (c.display == YogaDisplay.NONE) {
                hideTree(c);
            } else if (c.positionType == YogaPositionType.ABSOLUTE) {
                float mw = c.mar(0) + c.mar(2), mh = c.mar(1) + c.mar(3);
                float l = c.pos(0, n.width), t = c.pos(1, n.height), r = c.pos(2, n.width), b = c.pos(3, n.height);
                float w = c.dim(0, n.width), h = c.dim(1, n.height);
                if (Float.isNaN(w) && !Float.isNaN(l) && !Float.isNaN(r)) w = n.width - l - r - mw;
                if (Float.isNaN(h) && !Float.isNaN(t) && !Float.isNaN(b)) h = n.height - t - b - mh;
                float[] s = measure(c, w, h, n.width - mw, n.height - mh);
                c.width = s[0];
                c.height = s[1];
                c.left = !Float.isNaN(l) ? l + c.mar(0) : !Float.isNaN(r) ? n.width - r - c.mar(2) - s[0] : n.pad(0) + c.mar(0);
                c.top = !Float.isNaN(t) ? t + c.mar(1) : !Float.isNaN(b) ? n.height - b - c.mar(3) - s[1] : n.pad(1) + c.mar(1);
            }
            if (c.display != YogaDisplay.NONE) layout(c);
        }
    }

    private static void hideTree(Node n) {
        n.left = n.top = n.width = n.height = 0;
        for (Node c : n.children) hideTree(c);
    }

    /**
     * The flexbox line: sizes the in-flow children of n for the inner size iw/ih (NaN when n takes its
     * size from them; maxW/maxH then bound them) and, when commit is set, positions them.
     * Returns {sum of the main sizes, largest cross size}, margins included.
     */
    static float[] layoutChildren(Node n, float iw, float ih, float maxW, float maxH, boolean commit) {
        boolean row = n.row();
        int main = row ? 0 : 1, cross = 1 - main;
        if (n.overflow == YogaOverflow.SCROLL) {
            if (row) iw = maxW = NaN;
            else ih = maxH = NaN;
        }
        float mainInner = row ? iw : ih, crossInner = row ? ih : iw;
        List<Node> items = new ArrayList<>();
        for (Node c : n.children) if (c.inFlow()) items.add(c);
        int k = items.size();
        float[] mainSize = new float[k], crossDef = new float[k], mainMargin = new float[k];
        float used = 0, grow = 0, shrink = 0;
        for (int i = 0; i < k; i++) {
            Node c = items.get(i);
            float mw = c.mar(0) + c.mar(2), mh = c.mar(1) + c.mar(3);
            float cw = c.dim(0, iw), ch = c.dim(1, ih);
            float cd = row ? ch : cw;
            if (Float.isNaN(cd) && c.align(n) == YogaAlign.STRETCH && !Float.isNaN(crossInner))
                cd = c.clamp(cross, crossInner - (row ? mh : mw));
            crossDef[i] = cd;
            mainMargin[i] = row ? mw : mh;
            float md = row ? cw : ch, basis;
            if (!Float.isNaN(c.flex) && c.flex > 0 && !Float.isNaN(mainInner)) basis = 0;
            else if (!Float.isNaN(md)) basis = md;
            else basis = measure(c, row ? NaN : cd, row ? cd : NaN, bound(iw, maxW) - mw, bound(ih, maxH) - mh)[main];
            mainSize[i] = c.clamp(main, basis);
            used += mainSize[i] + mainMargin[i];
            grow += c.grow();
            shrink += c.shrink() * mainSize[i];
        }
        float free = Float.isNaN(mainInner) ? 0 : mainInner - used;
        if ((free > 0 && grow > 0) || (free < 0 && shrink > 0)) {
            used = 0;
            for (int i = 0; i < k; i++) {
                Node c = items.get(i);
                float share = free > 0 ? free * c.grow() / grow : free * c.shrink() * mainSize[i] / shrink;
                mainSize[i] = c.clamp(main, mainSize[i] + share);
                used += mainSize[i] + mainMargin[i];
            }
            free = mainInner - used;
        }
        float crossMax = 0;
        float[] crossSize = new float[k];
        for (int i = 0; i < k; i++) {
            Node c = items.get(i);
            float cm = row ? c.mar(1) + c.mar(3) : c.mar(0) + c.mar(2);
            crossSize[i] = !Float.isNaN(crossDef[i]) ? crossDef[i]
                    : measure(c, row ? mainSize[i] : NaN, row ? NaN : mainSize[i], bound(iw, maxW) - (row ? 0 : cm), bound(ih, maxH) - (row ? cm : 0))[cross];
            crossMax = Math.max(crossMax, crossSize[i] + cm);
        }
        if (commit) {
            float lead = 0, between = 0;
            YogaJustify j = n.justifyContent;
            if (j == YogaJustify.CENTER) lead = free / 2;
            else if (j == YogaJustify.FLEX_END) lead = free;
            else if (free > 0 && j == YogaJustify.SPACE_BETWEEN && k > 1) between = free / (k - 1);
            else if (free > 0 && j == YogaJustify.SPACE_AROUND) lead = (between = free / k) / 2;
            else if (free > 0 && j == YogaJustify.SPACE_EVENLY) lead = between = free / (k + 1);
            float p = (row ? n.pad(0) : n.pad(1)) + lead, crossStart = row ? n.pad(1) : n.pad(0);
            float crossSpace = Float.isNaN(crossInner) ? crossMax : crossInner;
            for (int i = 0; i < k; i++) {
                Node c = items.get(i);
                float ms = row ? c.mar(0) : c.mar(1), cs = row ? c.mar(1) : c.mar(0), ce = row ? c.mar(3) : c.mar(2);
                float rest = crossSpace - crossSize[i] - cs - ce;
                YogaAlign a = c.align(n);
                float cp = crossStart + cs + (a == YogaAlign.CENTER ? rest / 2 : a == YogaAlign.FLEX_END ? rest : 0);
                p += ms;
                c.left = row ? p : cp;
                c.top = row ? cp : p;
                c.width = row ? mainSize[i] : crossSize[i];
                c.height = row ? crossSize[i] : mainSize[i];
                float dl = c.pos(0, iw), dt = c.pos(1, ih);
                c.left += !Float.isNaN(dl) ? dl : Float.isNaN(c.pos(2, iw)) ? 0 : -c.pos(2, iw);
                c.top += !Float.isNaN(dt) ? dt : Float.isNaN(c.pos(3, ih)) ? 0 : -c.pos(3, ih);
                p += mainSize[i] + mainMargin[i] - ms + between;
            }
        }
        return new float[]{used, crossMax};
    }

    private static float bound(float inner, float max) {
        return Float.isNaN(inner) ? max : inner;
    }

    /**
     * Writes the frames below n into the layout params of their views; ox/oy is n's offset inside the
     * view that holds n's children (non-zero for virtual nodes).
     */
    public static void applyFrames(Node n, float ox, float oy) {
        for (Node c : n.children) {
            float x = ox + c.left, y = oy + c.top;
            if (c.view == null) {
                applyFrames(c, x, y);
                continue;
            }
            ViewGroup.LayoutParams lp = c.view.getLayoutParams();
            if (lp != null) {
                int l = Math.round(x), t = Math.round(y);
                lp.width = Math.round(x + c.width) - l;
                lp.height = Math.round(y + c.height) - t;
                if (lp instanceof MarginLayoutParams && c.view.getParent() instanceof View) {
                    View p = (View) c.view.getParent();
                    ((MarginLayoutParams) lp).leftMargin = l - p.getPaddingLeft();
                    ((MarginLayoutParams) lp).topMargin = t - p.getPaddingTop();
                }
            }
            c.view.forceLayout();
            applyFrames(c, 0, 0);
        }
    }
}
