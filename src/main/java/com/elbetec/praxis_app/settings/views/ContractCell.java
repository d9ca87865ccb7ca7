/*
 * A list cell showing a contract's name next to a status icon. setContract fills it from a
 * ContractStatement, choosing the icon glyph and style by whether the contract is signed.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.LabelView;

public class ContractCell extends CellWithMargin {

    /**
     * Kept as fields, unlike in the add-patient cell, because setContract changes both labels
     * after construction.
     */
    private LabelView nameLbl;
    private LabelView iconLbl;

    public ContractCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // Name
        nameLbl = new LabelView(context);
        nameLbl.setFlex(1);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        // Icon
        iconLbl = new LabelView(getContext());
        contLo.appendChild(iconLbl);
        // Gray is only the starting style; setContract restyles the icon for each contract.
        iconLbl.applyStyles("label.icon.gray");
        iconLbl.setWidth(LayoutUtils.dp(24));
        iconLbl.setHeight(LayoutUtils.dp(24));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-8));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        iconLbl.setText("");
    }

    /**
     * Signed contracts get the gray style and unsigned ones the coloured style, each with its own
     * glyph. Calling dirty on both labels afterwards makes the layout re-measure them with the new
     * text before the cell is sized again.
     */
    public void setContract(ContractStatement contractStatement) {

        nameLbl.setText(contractStatement.name);
        if (contractStatement.signed) {
            iconLbl.setText("");
            iconLbl.applyStyles("label.icon.gray");
        } else {
            iconLbl.setText("");
            iconLbl.applyStyles("label.icon.colored");
        }
        iconLbl.dirty();
        nameLbl.dirty();
    }
}
