/*
 * Builds an alert-dialog button as a horizontal Yoga row with 15 dp side padding and one
 * vertically centered label. The enabled and disabled states swap the label's style name between
 * "alertbutton" and "alertbutton.disabled". The on and off states change only the label's opacity.
 */
package com.elbetec.praxis_app.core.dialogs.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.layout.Control;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

public class AlertButton extends Control
{
	protected final LabelView label;
	public AlertButton(Context context)
	{
		super(context);

		setPadding(YogaEdge.HORIZONTAL,	LayoutUtils.dp(15));

		setFlexDirection(YogaFlexDirection.ROW);
		setAlignItems(YogaAlign.CENTER);

		label = new LabelView(context);
		label.applyStyles("alertbutton");
		appendChild(label);
	}

	/**
	 * Sets the label text and then calls dirty() on the label; both steps belong together whenever
	 * the caption changes.
	 */
	public void setCaption(String caption){
		label.setText(caption);
		label.dirty();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void setDisabled(){
		super.setDisabled();
		// This runs after the base call, so the disabled style is the one applied last.
		label.applyStyles("alertbutton.disabled");
	}

	@Override
	public void setEnabled(){
		super.setEnabled();
		label.applyStyles("alertbutton");
	}

	// -----------------------------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void setOff(){
		super.setOff();
		this.label.view.setAlpha(1f);
	}
	@Override
	public void setOn(){
		super.setOn();
		// The on state halves the label's opacity, and setOff sets it back to 1, so the two
		// overrides form a pair.
		this.label.view.setAlpha(0.5f);
	}
}
