/*
 * Edits one group of questions of a stored study form. onCreate finds the form from the intent
 * extras, builds a FormModel from its XML template, fills in the stored values unless the form is
 * encrypted, and renders the requested group. Nothing is written while editing: onPause reads the
 * file again, finds the same form and stores the values and the completion state. Leaving by back
 * or by the save button therefore keeps the entries either way.
 */
package com.elbetec.praxis_app.studies.controller;

import android.os.Bundle;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;

import collections.ListUtils;
import collections.MapUtils;
import common.ServiceLocator;
import common.Strings;
import de.monks.libs.forms.FormGroup;
import de.monks.libs.forms.FormModel;
import de.monks.libs.layout.LayoutUtils;

import java.util.List;
import java.util.Map;

/**
 * Shows the questions of one group of a study form and keeps the entered values in the stored form
 * (when the screen is left). Extras: group, kid_id, template_id, study_id as FormOverviewController.
 */
public class FormContentController extends ToolbarActivity {
    private FormModel frm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setDisplayHomeAsUpEnabled(true);

        // Without a matching form the screen closes before frm is set, and onPause depends on that
        // null.
        Form form = findForm(ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile());
        if (form == null) {
            finish();
            return;
        }
        String group = getIntent().getStringExtra("group");
        frm = new FormModel(form.xml_template);
        // Encrypted content is not readable here, so such a form opens empty. Values are passed as
        // strings, and nulls stay null.
        if (!form.encrypted)
            frm.setValues(MapUtils.mapValues(form.content.entries(), obj -> obj == null ? null : obj.toString()));
        FormGroup formGroup = ListUtils.find(frm.groups, g -> g.id.equals(group));
        // The group's own title is used when the group is found and the title is not empty;
        // otherwise the form's title is.
        toolbar.setTitle(formGroup != null && !formGroup.title.isEmpty() ? formGroup.title : form.title);

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
        root.appendChild(scrollView);
        scrollView.panel.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(40));

        PALayoutRenderer renderer = new PALayoutRenderer();
        renderer.group = group;
        renderer.setRootView(root);
        frm.renderer = renderer;
        scrollView.panel.appendChild(renderer.renderForm(frm, this));

        GreenButtonNew saveButton = new GreenButtonNew(this, "button.green");
        saveButton.setCaption(Strings.get("save"));
        saveButton.setAlignSelf(YogaAlign.CENTER);
        saveButton.setWidthPercent(100);
        saveButton.setMaxWidth(LayoutUtils.dp(360));
        saveButton.setMargin(YogaEdge.TOP, LayoutUtils.dp(15));
        scrollView.panel.appendChild(saveButton);
        // Save only closes the screen; the values are written in onPause.
        disposables.add(saveButton.onClick().subscribe(b -> finish()));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The form of the extras, found by the lookup rule of FormOverviewController, or null.
     */
    private Form findForm(List<Study> studies) {
        // Missing extras default to -1. A positive kid_id selects the study by kid unless study_id
        // is 8, in which case the study id decides. For example, kid_id 5 with study_id 3 finds
        // the study with kidId 5, and kid_id 5 with study_id 8 finds study 8. The form is then
        // matched by template_id.
        long kid_id = getIntent().getLongExtra("kid_id", -1);
        long template_id = getIntent().getLongExtra("template_id", -1);
        int study_id = getIntent().getIntExtra("study_id", -1);
        Study study;
        if (kid_id > 0 && study_id != 8)
            study = ListUtils.find(studies, s -> s.kidId == kid_id);
        else
            study = ListUtils.find(studies, s -> s.id == study_id);
        return study == null ? null : ListUtils.find(study.formulars, f -> f.template_id == template_id);
    }

    /**
     * Writes the entered values into the stored form; an encrypted form is left as it is.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // frm is null when onCreate closed early, so there is nothing to keep.
        if (frm == null) return;
        StudiesService service = ServiceLocator.getInstance().get(StudiesService.class);
        // The file is read afresh rather than reusing the form from onCreate, so whatever another
        // writer stored in the meantime, such as a reload, is the base the values go into.
        List<Study> studies = service.loadStudiesFromFile();
        Form form = findForm(studies);
        if (form == null || form.encrypted) return;
        // Each value replaces the entry with the same key; keys that the model does not hold stay
        // as they are.
        for (Map.Entry<String, String> value : frm.getValues().entrySet())
            form.content.put(value.getKey(), value.getValue());
        form.completed = frm.isComplete();
        service.saveStudies(studies);
    }

    /**
     * Recomputes the hand-built layout for the first window size and applies it to the views.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * A size change needs the same recomputation, or the nodes keep their old sizes.
     */
    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
