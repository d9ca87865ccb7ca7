/*
 * Builds the first registration screen as one Yoga column of role field, group spinner, search
 * field, doctor list, status label and Next button. Choosing a group runs loadDoctors, which
 * resets the current choice and fetches that group's doctors off the main thread; typing filters
 * the shown list; tapping a row sets selectedDoctor. Next refuses to continue without a doctor,
 * otherwise writes role, group and doctor into the shared RegisterDispatcher and starts the
 * personal-data screen. Layout is recalculated by hand after each change that alters sizes.
 */
package com.elbetec.praxis_app.register;

import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.adapters.DoctorListAdapter;
import com.elbetec.praxis_app.doctors.adapters.GroupAdapter;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

/**
 * Start of the registration, reached from the login screen. The user picks a role (from
 * "userPossibleRoles"), a doctor group (GroupAdapter) and a doctor of that group (DoctorListProvider,
 * searchable through DoctorListAdapter). The choices go into RegisterDispatcher, and the
 * personal-data screen opens in register mode.
 */
public class RegisterActivity extends ToolbarActivity {

    private final Form roleForm = new Form();
    private DoctorListAdapter doctorAdapter;
    /**
     * Null until a doctor row is tapped, and reset to null whenever the group changes; Next checks
     * it.
     */
    private DoctorShortInfo selectedDoctor;
    /**
     * Group whose doctors are loaded or loading; compared in loadDoctors to skip repeats and drop
     * stale results.
     */
    private String selectedGroup;
    private LabelView doctorLbl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("register"));
        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();

        LayoutNode content = new LayoutNode(this);
        content.setFlex(1);
        content.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        root.appendChild(content);

        // Roles come as one whitespace-separated string; "a b" gives two options with "a"
        // preselected. An empty string adds no role field at all.
        String roles = Strings.get("userPossibleRoles").trim();
        if (!roles.isEmpty()) {
            List<String> roleKeys = Arrays.asList(roles.split("\\s+"));
            roleForm.addField(new RadioField("selected_role", roleKeys.get(0))
                    .addSource(roleKeys)
                    .setUseValues(true)
                    .setCaption(Strings.get("registration_role")));
            LayoutNode roleLayout = roleForm.createYlayouts(this);
            // Zeroes the form's horizontal padding; the content node already pads 16dp on each
            // side.
            roleLayout.setPadding(YogaEdge.HORIZONTAL, 0);
            content.appendChild(roleLayout);
        }

        LabelView groupLbl = new LabelView(this);
        groupLbl.applyStyles("label.grayLabel");
        groupLbl.setText(Strings.get("registration_doctor_group"));
        content.appendChild(groupLbl);

        GroupAdapter groupAdapter = new GroupAdapter();
        Spinner groupSpinner = new Spinner(this);
        groupSpinner.setAdapter(groupAdapter);
        LayoutNode groupNode = new LayoutNode(groupSpinner);
        groupNode.setHeight(LayoutUtils.dp(48));
        content.appendChild(groupNode);

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(Strings.get("registration_doctor_search"));
        StyleManager.getInstance().applyStyles(search, "text-field.searchField");
        LayoutNode searchNode = new LayoutNode(search);
        searchNode.setHeight(LayoutUtils.dp(48));
        searchNode.setMargin(YogaEdge.TOP, LayoutUtils.dp(8));
        content.appendChild(searchNode);

        ListView doctorList = new ListView(this);
        doctorAdapter = new DoctorListAdapter(doctorList);
        LayoutNode doctorListNode = new LayoutNode(doctorList);
        doctorListNode.setFlex(1);
        content.appendChild(doctorListNode);

        doctorLbl = new LabelView(this);
        doctorLbl.applyStyles("label.black");
        doctorLbl.setText(Strings.get("registration_no_doctor"));
        doctorLbl.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(8));
        content.appendChild(doctorLbl);

        GreenButton nextButton = new GreenButton(this);
        nextButton.setCaption(Strings.get("next"));
        LayoutNode nextNode = new LayoutNode(nextButton);
        nextNode.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(14));
        content.appendChild(nextNode);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report their initial selection, so this can repeat the call made
                // near the end of onCreate; loadDoctors ignores the repeat.
                loadDoctors(groupAdapter.getKey(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters with the full current text.
                doctorAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        doctorList.setOnItemClickListener((parent, view, position, id) -> {
            selectedDoctor = doctorAdapter.getItem(position);
            doctorLbl.setText(Strings.get("registration_selected_doctor") + ": " + selectedDoctor.name);
            doctorLbl.dirty();
            // The label may now wrap to a different height, so the Yoga tree is recalculated at
            // the current size.
            refreshLayout();
        });

        nextButton.setOnClickListener(v -> {
            if (selectedDoctor == null) {
                Toast.makeText(this, Strings.get("registration_no_doctor"), Toast.LENGTH_LONG).show();
                return;
            }
            // The singleton keeps these values after this screen, so the personal-data screen can
            // read them; a later pass through here overwrites them.
            dispatcher.setValue("selected_role", roleForm.getValue("selected_role"));
            dispatcher.setValue("selected_doctor_group", selectedGroup);
            dispatcher.setValue("selected_doctor", selectedDoctor);
            Intent intent = new Intent(this, SettingsPersonalDataActivity.class);
            intent.putExtra("from_registration", true);
            startActivity(intent);
        });

        // Loads the first group right away instead of waiting for the spinner's callback; with no
        // groups nothing loads and Next stays blocked.
        if (groupAdapter.getCount() > 0) {
            loadDoctors(groupAdapter.getKey(0));
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the doctors of the group; a doctor chosen in another group is dropped.
     */
    private void loadDoctors(String group) {
        // Reselecting the same group keeps the list and the chosen doctor.
        if (group.equals(selectedGroup)) {
            return;
        }
        selectedGroup = group;
        // The reset happens before the request, so Next is blocked while the new list loads.
        selectedDoctor = null;
        doctorLbl.setText(Strings.get("registration_no_doctor"));
        doctorLbl.dirty();
        // Emptying the list now keeps the old group's doctors from being tapped while the new ones
        // load.
        doctorAdapter.clear();
        // Fetched on the io scheduler and delivered on the main thread; the subscription is held
        // in the inherited disposables.
        disposables.add(DoctorListProvider.getInstance().loadRX(group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Drops a late result: if the user moved from group A to B before A's list
                    // arrived, selectedGroup is B and A's doctors are not added.
                    if (group.equals(selectedGroup)) {
                        doctorAdapter.addAll((List<DoctorShortInfo>) list);
                    }
                }, error -> Toast.makeText(this, Strings.get("registration_doctors_failed"), Toast.LENGTH_LONG).show()));
    }

    private void refreshLayout() {
        // Reruns the layout callback with the root's current size, since no size change would
        // otherwise trigger it.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // calculateLayout must run before apply, which copies the computed frames to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
