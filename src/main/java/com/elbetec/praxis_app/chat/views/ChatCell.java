package com.elbetec.praxis_app.chat.views;

import common.Strings;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.chat.ListInfoChat;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * A chat message bubble: the text, the attachment when there is one, and the time. The patient's
 * own messages sit on the right with a state tick, the doctor's on the left.
 */
public class ChatCell extends CellWithMargin {
    private final LabelView textLbl;
    private final AttachmentButton attachmentBtn;
    private final LabelView dateLbl;
    private final LabelView stateLbl;

    public ChatCell(Context context, boolean own) {
        super(context);

        contLo.setAlignSelf(own ? YogaAlign.FLEX_END : YogaAlign.FLEX_START);

        ShadowImage bg = new ShadowImage();
        bg.backgroundColor = own ? Color.rgb(222, 242, 232) : Color.WHITE;
        bg.borderColor = Color.rgb(210, 210, 210);
        bg.borderWidth = LayoutUtils.hairline();
        bg.borderRadius = LayoutUtils.dp(8);
        contLo.view.setBackground(bg);

        textLbl = new LabelView(context);
        textLbl.applyStyles("label.black");
        contLo.appendChild(textLbl);

        attachmentBtn = new AttachmentButton(context);
        attachmentBtn.setMargin(YogaEdge.TOP, LayoutUtils.dp(5));
        contLo.appendChild(attachmentBtn);

        LayoutNode footer = new LayoutNode(context);
        footer.setFlexDirection(YogaFlexDirection.ROW);
        footer.setJustifyContent(YogaJustify.FLEX_END);
        footer.setAlignItems(YogaAlign.CENTER);
        footer.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
        contLo.appendChild(footer);

        dateLbl = new LabelView(context);
        dateLbl.applyStyles("label.gray.verysmall");
        footer.appendChild(dateLbl);

        stateLbl = new LabelView(context);
        stateLbl.applyStyles("label.iconMaterial.colored.verysmall");
        stateLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(4));
        stateLbl.setDisplay(own ? YogaDisplay.FLEX : YogaDisplay.NONE);
        footer.appendChild(stateLbl);
    }

    @Override
    public void calcSize(int maxWidth) {
        // A bubble takes at most four fifths of the row.
        contLo.setMaxWidth(maxWidth * 4 / 5);
        super.calcSize(maxWidth);
    }

    public void show(ListInfoChat info) {
        // A queued file carries the marker text "pending_file_upload" until it is uploaded; a
        // message that can't be decrypted yet only says that it is encrypted.
        String text = info.isEncrypted ? Strings.get("chat_message_encrypted")
                : "pending_file_upload".equals(info.text) ? Strings.get(info.text) : info.text;
        textLbl.setText(text);
        textLbl.setDisplay(text == null || text.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        textLbl.dirty();

        dateLbl.setText(info.date);
        dateLbl.dirty();

        boolean hasAttachment = !info.isEncrypted && info.attachmentUrl != null && !info.attachmentUrl.isEmpty();
        attachmentBtn.setDisplay(hasAttachment ? YogaDisplay.FLEX : YogaDisplay.NONE);
        if (hasAttachment) {
            // The chat id and the name come first: setAttachmentUrl looks for a local copy under
            // them.
            attachmentBtn.chatUid = info.chatUid;
            attachmentBtn.keyBundleId = info.keyBundleId;
            attachmentBtn.setAttachmentName(info.attachmentName);
            attachmentBtn.attachmentUrl = info.attachmentUrl;
            attachmentBtn.setAttachmentUrl(info.attachmentUrl);
        }
    }

    /**
     * The glyph of the state tick; only the patient's own bubbles show it.
     */
    public void setState(String glyph) {
        stateLbl.setText(glyph);
        stateLbl.dirty();
    }
}
