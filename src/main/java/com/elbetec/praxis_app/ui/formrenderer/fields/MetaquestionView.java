package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.forms.FormField;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import links.LinkedFormField;

import java.util.Map;

/**
 * View for a question used as meta-information which shows a title, optional links and a subtitle.
 */
public class MetaquestionView extends FieldView {
    private final LabelView captionLbl;
    private final LabelView subcaptionLbl;

    /**
     * Default constructor of MetaquestionView.
     *
     * @param field   instance of {@link FormField} to be used in view
     * @param context instance of {@link Context} to be used for setting up views
     */
    public MetaquestionView(final FormField field, final Context context) {
        super(field, context);
        LayoutNode layout = new LayoutNode(context);
        layout.view.setBackgroundColor(Color.WHITE);
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(16));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
        appendChild(layout);

        captionLbl = new LabelView(context);
        // A "headerstyle" of "normal" maps to the plain black style, and any other value is
        // applied as a style name. Without the property the caption is bold black.
        if (field.properties.containsKey("headerstyle")) {
            String style = field.properties.get("headerstyle");
            if (style.equals("normal")) {
                captionLbl.applyStyles("label.black");
            } else {
                captionLbl.applyStyles(style);
            }
        } else {
            captionLbl.applyStyles("label.black.textbold");
        }
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));
        layout.appendChild(captionLbl);



        // Each link entry maps a URL (key) to its shown text (value).
        if (field instanceof LinkedFormField) {
            boolean first = true;
            for (Map.Entry<String, String> link : ((LinkedFormField) field).links.entrySet()) {
                final String url = link.getKey();
                String text = link.getValue();
                LabelView linkLbl = new LabelView(context);
                linkLbl.applyStyles("label.link.textbold");
                linkLbl.setText(text);
                layout.appendChild(linkLbl);
                linkLbl.getTextView().setOnClickListener(v -> Utils.openWebsite(v, url));
                // The negative top margin pulls the first link up by 8 dp. This cancels the
                // caption's 8 dp bottom margin; later links keep their place below the one above.
                if (first)
                    linkLbl.setMargin(YogaEdge.TOP, LayoutUtils.dp(-8));
                first = false;
            }
        }

        subcaptionLbl = new LabelView(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));
        layout.appendChild(subcaptionLbl);


    }
    @Override
    public void applyField(boolean fullRebuild, boolean complete) {
        super.applyField(fullRebuild, complete);
        FormField field = getField();
        if (field != null) {
            // Title and subtitle are only set on a complete apply.
            if (complete) {
                captionLbl.setText(field.title);
                // Linkify must run after setText because it scans the current text. ALL turns web
                // addresses, email addresses, phone numbers and similar in the title into links.
                Linkify.addLinks(captionLbl.getTextView(), Linkify.ALL);
                captionLbl.dirty();
                // subtitle must not be null. An empty one sets display NONE, so the label and its
                // margin take no space.
                if(!field.subtitle.isEmpty()){
                    subcaptionLbl.setDisplay(YogaDisplay.FLEX);
                    subcaptionLbl.setText(field.subtitle);
                    subcaptionLbl.dirty();
                } else {
                    subcaptionLbl.setDisplay(YogaDisplay.NONE);
                }
            }
        }
    }
}
