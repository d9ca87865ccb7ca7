/*
 * Reads captions and values from the intent as parallel lists. It stacks a search field, an
 * optional add button and the list in the root layout node, and lays them out again on the first
 * pass and on each size change. The adapter filters its own copy of the captions, so a tapped row
 * is mapped back to its index in the full list by its caption text. With duplicate captions, the
 * first match wins.
 */
package com.elbetec.praxis_app.form;

import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import java.util.ArrayList;

/**
 * The list picker of a ListField: a search box over the captions and the list. Choosing an item
 * returns the extras "field", "value" and "caption"; when the field may add items, a typed text
 * can be added too, and "updatedlist" carries all items joined by " [§|§] ".
 */
public class ListPickerActivity extends ToolbarActivity {

    public static final String EXTRA_FIELD = "field";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FILTER_TITLE = "filter_title";
    public static final String EXTRA_CAN_ADD = "can_add";
    public static final String EXTRA_CAPTIONS = "captions";
    public static final String EXTRA_VALUES = "values";

    /**
     * Index i of captions and of values describes the same item.
     */
    private ArrayList<String> captions;
    private ArrayList<String> values;
    private boolean canAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        toolbar.setTitle(intent.getStringExtra(EXTRA_TITLE));
        captions = intent.getStringArrayListExtra(EXTRA_CAPTIONS);
        values = intent.getStringArrayListExtra(EXTRA_VALUES);
        // If either list is missing, both start empty so their indexes stay aligned.
        if (captions == null || values == null) {
            captions = new ArrayList<>();
            values = new ArrayList<>();
        }
        canAdd = intent.getBooleanExtra(EXTRA_CAN_ADD, false);

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(intent.getStringExtra(EXTRA_FILTER_TITLE));
        StyleManager.getInstance().applyStyles(search, "text-field.searchField");
        LayoutNode searchNode = new LayoutNode(search);
        searchNode.setHeight(LayoutUtils.dp(48));
        searchNode.setMargin(YogaEdge.ALL, LayoutUtils.dp(8));
        root.appendChild(searchNode);

        if (canAdd) {
            GreenButton addButton = new GreenButton(this);
            addButton.setCaption(Strings.get("add"));
            LayoutNode addNode = new LayoutNode(addButton);
            addNode.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(8));
            root.appendChild(addNode);
            addButton.setOnClickListener(v -> {
                // Surrounding spaces are trimmed, so "  Ibuprofen " is looked up and added as
                // "Ibuprofen".
                String text = search.getText().toString().trim();
                if (!text.isEmpty()) {
                    // An existing caption is not added again, only chosen. A new typed text serves
                    // as both caption and value.
                    if (!captions.contains(text)) {
                        captions.add(text);
                        values.add(text);
                    }
                    // The text is in captions at this point, so the index is never -1.
                    choose(captions.indexOf(text));
                }
            });
        }

        ListView list = new ListView(this);
        // The adapter holds a copy, so an item added above is not listed. choose closes the picker
        // at once anyway.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(captions));
        list.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(list);
        listNode.setFlex(1);
        root.appendChild(listNode);
        // The position counts within the filtered rows, so the caption is looked up in the full
        // list. With captions [A, B, C] and only C shown at position 0, indexOf returns 2.
        list.setOnItemClickListener((parent, view, position, id) -> choose(captions.indexOf(adapter.getItem(position))));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke. ArrayAdapter's filter matches, ignoring case, captions
                // that start with the text or have a space-separated word that does.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    private void choose(int index) {
        // -1 from indexOf means no caption matched; nothing is returned and the picker stays open.
        if (index < 0) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("field", getIntent().getStringExtra(EXTRA_FIELD));
        data.putExtra("value", values.get(index));
        data.putExtra("caption", captions.get(index));
        if (canAdd) {
            // Sent only when adding is allowed, so the caller receives the list including a newly
            // typed item.
            data.putExtra("updatedlist", String.join(" [§|§] ", captions));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Lays out the root at the activity's full size, then applies the frames to the views.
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
