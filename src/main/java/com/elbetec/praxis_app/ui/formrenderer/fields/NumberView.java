/*
 * Shows a form row with a caption and a digits-only text box whose text goes straight into the
 * form. Each edit is trimmed and written through the field's form at once, with no parsing.
 * applyField refreshes the caption and hint, copies the form value into the box only on a complete
 * apply, and disables the box for locked fields.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import de.monks.libs.forms.FormModel;
import de.monks.libs.forms.FormField;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

public class NumberView extends FieldView {
    private final static String TAG = "NumberView:";

    private LabelView captionLbl;
    private EditText valueLbl;

    public NumberView(final FormField field, final Context context) {
        super(field, context);
        Log.d(TAG, "draw NumberField");
        LayoutNode layout = new LayoutNode(context);
        layout.view.setBackgroundColor(Color.WHITE);
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        appendChild(layout);

        captionLbl = new LabelView(context);
        captionLbl.setMinWidth(LayoutUtils.dp(100));
        captionLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
        captionLbl.setFlex(1);
        captionLbl.applyStyles("label.black");
        layout.appendChild(captionLbl);

        LayoutNode resultLayout = new LayoutNode();
        resultLayout.setFlex(1);
        resultLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.appendChild(resultLayout);

        valueLbl = new EditText(context);
        // Gives the box an id and points up and left focus navigation at that same id, i.e. at the
        // box itself.
        valueLbl.setId(R.id.layLin);
        // Uses the number class without the signed or decimal flags.
        valueLbl.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.layLin);
        valueLbl.setNextFocusLeftId(R.id.layLin);
        valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0,0,0,0);
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the trimmed text as is, so clearing the box writes an empty string, not
                // null.
                String s = editable.toString().trim();
                FormField f = getField();
                if (f != null) {
                    FormModel form = f.getForm();
                    if (form != null)
                        form.setFieldValue(f.name, s);
                }
            }
        });
        LayoutNode valueLblNode = new LayoutNode(valueLbl);
        valueLblNode.applyStyles("text-field");
        valueLblNode.setMinHeight(LayoutUtils.dp(30));
        valueLblNode.setFlex(1);
        resultLayout.appendChild(valueLblNode);
        createErrorBlock(context);

    }

    @Override
    public void applyField(boolean fullRebuild, boolean complete) {
        super.applyField(fullRebuild, complete);
        FormField field = getField();
        if (field != null) {
            captionLbl.setText(field.title);
            captionLbl.dirty();
            // Without a "hint" property the box keeps whatever hint it had before.
            if (field.properties.containsKey("hint"))
                valueLbl.setHint(field.properties.get("hint"));
            // setText fires the TextWatcher above, so the value is written back to the form,
            // trimmed.
            if (complete) {
                Log.wtf(TAG, "setting text to edittext");
                valueLbl.setText(field.value);
            }
            // Only disables; nothing in this method enables the box again.
            if (field.locked)
                valueLbl.setEnabled(false);
        }
    }

}
