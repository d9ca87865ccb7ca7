/*
 * Defines a news entry of the home list. createView builds a NewsCell, and setupView fills its
 * date and title labels from the entry's date and title.
 */
package com.elbetec.praxis_app.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

import java.util.Date;

/**
 * A news row of the home list: the date and the title. PraxisFragment opens the article on a
 * click.
 */
public class ListInfoNews extends ListInfo {
    public Date date;
    public String title = "";
    public String uid = "";
    public String image = "";

    @Override
    public View createView(ViewGroup parent) {
        return new NewsCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        NewsCell cell = (NewsCell) view;
        // The date is formatted by DateHelper with the pattern "dd.MM.yyyy": day, month and
        // four-digit year, joined by dots.
        cell.dateLbl.setText(DateHelper.format(date, "dd.MM.yyyy"));
        // dirty() after each setText marks the layout node for a new Yoga pass, so the changed
        // text is measured again.
        cell.dateLbl.dirty();
        cell.titleLbl.setText(title);
        cell.titleLbl.dirty();
    }

    /**
     * Stacks the date above the bold title inside CellWithMargin's contLo, with 4 dp of space
     * between them.
     */
    static class NewsCell extends CellWithMargin {
        final LabelView dateLbl;
        final LabelView titleLbl;

        NewsCell(Context context) {
            super(context);
            dateLbl = new LabelView(context);
            dateLbl.applyStyles("label.date");
            contLo.appendChild(dateLbl);
            titleLbl = new LabelView(context);
            titleLbl.applyStyles("label.black.bold");
            titleLbl.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
            contLo.appendChild(titleLbl);
        }
    }
}
