/*
 * Renders a form as a list of tappable group rows and afterwards marks them by completion.
 * renderForm builds the rows and remembers them, and rowClick delivers the taps. clearErrors and
 * markErrors restyle the remembered rows and then call relayout(), so they act only on the last
 * rendered form.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.forms.FormGroup;
import de.monks.libs.forms.FormModel;
import de.monks.libs.forms.FormRenderer;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Renders one row per form group. Marking shows a check on complete groups and, with markAsErrors,
 * the titles of incomplete groups in red.
 */
public class FormOverviewLayoutRenderer extends FormRenderer {
    /**
     * When false, marking only sets the checks, and the titles of incomplete groups stay black.
     */
    public boolean markAsErrors;
    /**
     * Rows of the latest renderForm call; the list is cleared at the start of each call.
     */
    private final List<Row> rows = new ArrayList<>();
    private final PublishSubject<Row> clicks = PublishSubject.create();

    /**
     * One group row.
     */
    public static class Row extends LayoutNode {
        public final FormGroup group;
        final LabelView titleLbl;
        final LabelView statusLbl;

        Row(FormGroup group, Context context) {
            super(context);
            this.group = group;
            view.setBackgroundColor(Color.WHITE);
            setFlexDirection(YogaFlexDirection.ROW);
            setAlignItems(YogaAlign.CENTER);
            setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
            setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(14));
            // A 1dp bottom margin leaves a thin gap between rows.
            setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1));

            titleLbl = new LabelView(context);
            titleLbl.setFlex(1);
            titleLbl.applyStyles("label.black");
            // A group without a title shows its id instead.
            titleLbl.setText(group.title.isEmpty() ? group.id : group.title);
            appendChild(titleLbl);

            statusLbl = new LabelView(context);
            statusLbl.applyStyles("label.icon.iconMaterial.colored");
            statusLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
            appendChild(statusLbl);
        }
    }

    @Override
    public LayoutNode renderForm(FormModel form, Context context) {
        rows.clear();
        LayoutNode panel = new LayoutNode(context);
        panel.setFlexDirection(YogaFlexDirection.COLUMN);
        panel.setAlignItems(YogaAlign.STRETCH);
        panel.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
        for (FormGroup group : form.groups) {
            Row row = new Row(group, context);
            // Each listener captures its own row, so a tap emits that row together with its group.
            row.view.setOnClickListener(v -> clicks.onNext(row));
            panel.appendChild(row);
            rows.add(row);
        }
        return panel;
    }

    /**
     * A tapped group row.
     */
    public Observable<Row> rowClick() {
        return clicks;
    }

    @Override
    public void clearErrors() {
        for (Row row : rows) {
            row.titleLbl.applyStyles("label.black");
            // Titles go back to black and the status glyph is removed.
            row.statusLbl.setText("");
        }
        relayout();
    }

    @Override
    public void markErrors(boolean complete) {
        // Each row's state comes from its group's isComplete(). With markAsErrors on, a complete
        // group gets a black title and the check glyph, and an incomplete one gets a red title and
        // an empty status.
        for (Row row : rows) {
            boolean done = row.group.isComplete();
            row.titleLbl.applyStyles(!done && markAsErrors ? "label.red" : "label.black");
            row.statusLbl.setText(done ? "\ue876" : "");
            row.statusLbl.dirty();
        }
        relayout();
    }
}
