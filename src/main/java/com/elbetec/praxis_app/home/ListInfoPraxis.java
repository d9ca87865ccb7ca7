package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.home.views.PraxisCell;

import java.lang.ref.WeakReference;

/**
 * The practice card at the top of the home list. The card's open state comes from
 * PraxisFragment.praxisCellOpen and is written back there when the user opens or closes it.
 */
public class ListInfoPraxis extends ListInfo {
    public WeakReference<PraxisFragment> wFragment;
    private Boolean open = false;

    public void setOpen(Boolean open) {
        this.open = open;
        PraxisFragment fragment = wFragment != null ? wFragment.get() : null;
        if (fragment != null) fragment.praxisCellOpen = open;
    }

    public Boolean isOpen() {
        return open;
    }

    /**
     * Each new cell is listed in the fragment's wCells, so an account reload reaches it.
     */
    @Override
    public View createView(ViewGroup parent) {
        PraxisCell cell = new PraxisCell(parent.getContext());
        PraxisFragment fragment = wFragment != null ? wFragment.get() : null;
        if (fragment != null) fragment.wCells.add(new WeakReference<>(cell));
        return cell;
    }

    @Override
    public void setupView(View view) {
        ((PraxisCell) view).setListInfo(this);
    }
}
