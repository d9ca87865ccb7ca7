/*
 * Shows a form row whose value is a duration, picked in a dialog of number wheels and stored in
 * the form as one whole number in the finest unit the field's mode names. The lowercased mode
 * string picks the units by substring, and findOutSmallestUnit reduces it to a code from 5 (years)
 * to 1 (minutes). The wheels write into the storedYear to storedMinute fields. Confirming renders
 * those fields as text, then calculateStoredValue folds them into one total, writes it to the form
 * and zeroes them. applyField goes the other way: turnToDisplayedStoredValue splits the form value
 * back into units only to build the label text, and then zeroes the fields again. Years count as
 * 12 months in month mode, but as 365 days, with 30-day months, in day, hour and minute modes.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.forms.FormField;
import de.monks.libs.layout.ButtonView;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.IllegalFormatConversionException;

public class DurationPickerView extends FieldView {
    private final LabelView captionLbl;
    private final LabelView valueLbl;

    private int storedYear = 0; // Bzw. Anzahl an Jahren, die vom Nutzer angegeben wurden
    private int storedMonth = 0; // Bzw. Anzahl an Monaten, die vom Nutzer angegeben wurden
    private int storedDay = 0; // Bzw. Anzahl an Tagen, die vom Nutzer angegeben wurden
    private int storedHour = 0; // Bzw. Anzahl an Stunden, die vom Nutzer angegeben wurden
    private int storedMinute = 0; // Bzw. Anzahl an Minuten, die vom Nutzer angegeben wurden
    private int storedValue = 0; // The total duration in the smallest unit of the mode, written to the form
    private String displayedStoredValue = ""; // The text shown in the value label, e.g. "1 Jahr(e) 2 Monat(e) "
    /**
     * Holds the unit names the field uses, matched by substring, so one mode can enable several
     * pickers, e.g. a mode containing both "hour" and "minute" shows both wheels.
     */
    private String mode = "";

    public DurationPickerView(final FormField field, final Context context) {
        super(field, context);
        mode = field.mode.toLowerCase();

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

        valueLbl = new LabelView(context);
        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setMaxWidth(LayoutUtils.dp(500));
        valueLbl.setFlex(1);
        layout.appendChild(valueLbl);
        // Builds a new dialog on every tap, so the wheels open at 0 and only a moved wheel changes
        // its stored field, which is still 0 from the last reset.
        valueLbl.view.setOnClickListener(layoutView->{
            Context fixingContext;
            // On devices this check matches, the wheels and dialog are built on a context whose
            // getString retries a failing format with %s in place of the bad conversion.
            if (isBrokenSamsungDevice())
                fixingContext = getFixingContext(getContext());
            else
                fixingContext = getContext();
            LinearLayout pickerLinearLayout = new LinearLayout(fixingContext);
            pickerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            pickerLinearLayout.setGravity(Gravity.CENTER);
            // The wheels always appear in the order year, month, day, hour, minute, whatever order
            // the units have in the mode string.
            if (mode.contains("year")) {
                final android.widget.NumberPicker yearPicker = new android.widget.NumberPicker(fixingContext);
                yearPicker.setMinValue(0);
                // Disabling wrap makes the wheel stop at 0 and 200 instead of jumping from one end
                // to the other.
                yearPicker.setMaxValue(200);
                yearPicker.setWrapSelectorWheel(false);
                yearPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                        // Fires only on a change, so a wheel left untouched keeps its field at 0.
                        storedYear = newValue;
                    }
                });
                final LabelView yearText = new LabelView(fixingContext);
                yearText.setText("J");
                LinearLayout yearTextVerticalArrangement = new LinearLayout(fixingContext);
                yearTextVerticalArrangement.setOrientation(LinearLayout.VERTICAL);
                // These sizes are raw pixels, not dp, unlike the sizes in the row layout above.
                LinearLayout.LayoutParams par1 = new LinearLayout.LayoutParams(30, 60);
                par1.gravity = Gravity.CENTER;
                yearTextVerticalArrangement.setLayoutParams(par1);
                yearTextVerticalArrangement.addView(yearText.view);
                pickerLinearLayout.addView(yearPicker);
                pickerLinearLayout.addView(yearTextVerticalArrangement);
            }
            if (mode.contains("month")) {
                final android.widget.NumberPicker monthPicker = new android.widget.NumberPicker(fixingContext);
                monthPicker.setMinValue(0);
                // Allows 12 months, which in month mode adds up to the same total as one year and
                // is read back as 1 Jahr(e) 0 Monat(e).
                monthPicker.setMaxValue(12);
                monthPicker.setWrapSelectorWheel(false);
                monthPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                        storedMonth = newValue;
                    }
                });
                final LabelView monthText = new LabelView(fixingContext);
                monthText.setText("M");
                LinearLayout monthTextVerticalArrangement = new LinearLayout(fixingContext);
                monthTextVerticalArrangement.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(40, 60);
                par2.gravity = Gravity.CENTER;
                monthTextVerticalArrangement.setLayoutParams(par2);
                monthTextVerticalArrangement.addView(monthText.view);
                pickerLinearLayout.addView(monthPicker);
                pickerLinearLayout.addView(monthTextVerticalArrangement);

            }
            if (mode.contains("day")) {
                final android.widget.NumberPicker dayPicker = new android.widget.NumberPicker(fixingContext);
                dayPicker.setMinValue(0);
                // With 30-day months a pick of 31 days does not read back as picked: in day mode 0
                // years, 0 months and 31 days store 31, which splits into 31 / 30 = 1 month and 31
                // % 30 = 1 day.
                dayPicker.setMaxValue(31);
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                        storedDay = newValue;
                    }
                });
                final LabelView dayText = new LabelView(fixingContext);
                dayText.setText("T");
                LinearLayout dayTextVerticalArrangement = new LinearLayout(fixingContext);
                dayTextVerticalArrangement.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(40, 60);
                par3.gravity = Gravity.CENTER;
                dayTextVerticalArrangement.setLayoutParams(par3);
                dayTextVerticalArrangement.addView(dayText.view);
                pickerLinearLayout.addView(dayPicker);
                pickerLinearLayout.addView(dayTextVerticalArrangement);

            }
            if (mode.contains("hour")) {
                final android.widget.NumberPicker hourPicker = new android.widget.NumberPicker(fixingContext);
                hourPicker.setMinValue(0);
                // Allows 24 hours, which in hour mode is read back as one more day and 0 h.
                hourPicker.setMaxValue(24);
                hourPicker.setWrapSelectorWheel(false);
                hourPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                        storedHour = newValue;
                    }
                });
                final LabelView hourText = new LabelView(fixingContext);
                hourText.setText("h");
                LinearLayout hourTextVerticalArrangement = new LinearLayout(fixingContext);
                hourTextVerticalArrangement.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams par4 = new LinearLayout.LayoutParams(30, 60);
                par4.gravity = Gravity.CENTER;
                hourTextVerticalArrangement.setLayoutParams(par4);
                hourTextVerticalArrangement.addView(hourText.view);
                pickerLinearLayout.addView(hourPicker);
                pickerLinearLayout.addView(hourTextVerticalArrangement);

            }
            if (mode.contains("minute")) {
                // The wheel steps in multiples of the field's resolution: with resolution 15, 60 /
                // 15 = 4, so indices 0 to 4 show "0", "15", "30", "45", "60". A resolution of 0
                // throws ArithmeticException here.
                int minuteMaxStepValue = 60 / getField().resolution;
                String[] minuteLabels = new String[minuteMaxStepValue + 1];
                for (int j = 0; j < minuteMaxStepValue + 1; j++) {
                    int minutes = j * getField().resolution;
                    String minuteLabel = "" + minutes;
                    minuteLabels[j] = minuteLabel;
                }
                final android.widget.NumberPicker minutePicker = new android.widget.NumberPicker(fixingContext);
                // The minimum stays at the default 0, so each wheel index lines up with the same
                // index in minuteLabels.
                minutePicker.setDisplayedValues(minuteLabels);
                minutePicker.setMaxValue(minuteMaxStepValue);
                minutePicker.setWrapSelectorWheel(false);
                minutePicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                        // Stores minutes, not the wheel index: index 2 at resolution 15 stores 30.
                        storedMinute = newValue*getField().resolution;
                    }
                });
                final LabelView minuteText = new LabelView(fixingContext);
                minuteText.setText("min");
                LinearLayout minuteTextVerticalArrangement = new LinearLayout(fixingContext);
                minuteTextVerticalArrangement.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams par5 = new LinearLayout.LayoutParams(80, 60);
                par5.gravity = Gravity.CENTER;
                minuteTextVerticalArrangement.setLayoutParams(par5);
                minuteTextVerticalArrangement.addView(minuteText.view);
                pickerLinearLayout.addView(minutePicker);
                pickerLinearLayout.addView(minuteTextVerticalArrangement);

            }
            final Dialog dialog = new Dialog(fixingContext);
            LinearLayout dialogLL = new LinearLayout(fixingContext);
            dialogLL.setOrientation(LinearLayout.VERTICAL);
            dialogLL.addView(pickerLinearLayout);
            ButtonView cancelButton = new ButtonView(fixingContext);
            cancelButton.setCaption("Abbrechen");
            cancelButton.applyCaptionStyles("button");
            Log.d("linearLayoutWidth", pickerLinearLayout.getWidth()+"");
            cancelButton.setPadding(0,0,200,0);
            cancelButton.setOnClickListener(cancelView -> dialog.cancel());
            // Cancelling, by the button, the back key or a tap outside, forgets the picks.
            dialog.setOnCancelListener(cancelled -> {
                storedYear = 0;
                storedMonth = 0;
                storedDay = 0;
                storedHour = 0;
                storedMinute = 0;
            });
            ButtonView okButton = new ButtonView(fixingContext);
            okButton.setCaption("Übernehmen");
            okButton.applyCaptionStyles("button");
            // displayValue has to run before calculateStoredValue, because the latter zeroes the
            // stored fields; in the other order the label would show only zeros.
            okButton.setOnClickListener(okView -> {
                displayValue();
                calculateStoredValue();
                // dismiss does not call the cancel listener, so the reset there is not triggered;
                // calculateStoredValue has already zeroed the fields.
                dialog.dismiss();
            });
            LinearLayout bottomButtonLL = new LinearLayout(fixingContext);
            bottomButtonLL.setOrientation(LinearLayout.HORIZONTAL);
            bottomButtonLL.setGravity(Gravity.CENTER_HORIZONTAL);
            bottomButtonLL.addView(cancelButton.getLayout().view);
            bottomButtonLL.addView(okButton.getLayout().view);
            dialogLL.addView(bottomButtonLL);
            dialog.setContentView(dialogLL);
            dialog.show();
        });
        createErrorBlock(context);
    }

    /**
     * Builds the label text from the current stored fields, one part per unit in the mode, each
     * followed by a space. Year 1 and month 2 give "1 Jahr(e) 2 Monat(e) ", and a mode with no
     * known unit gives "". It also sets the label, and returns the text for
     * turnToDisplayedStoredValue.
     */
    private String displayValue() { // Used to show the entered values for the corresponding year etc.
        // Starts empty so that repeated calls replace the text instead of adding to it.
        displayedStoredValue = "";
        if (mode.contains("year")) {
            displayedStoredValue += storedYear + " Jahr(e) ";
        }
        if (mode.contains("month")) {
            displayedStoredValue += storedMonth + " Monat(e) ";
        }
        if (mode.contains("day")) {
            displayedStoredValue += storedDay + " Tag(e) ";
        }
        if (mode.contains("hour")) {
            displayedStoredValue += storedHour + " h ";
        }
        if (mode.contains("minute")) {
            displayedStoredValue += storedMinute + " min ";
        }
        valueLbl.setText(displayedStoredValue);
        return displayedStoredValue;
    }

    // Wraps the resources so that format strings with a mismatched conversion are formatted with %s instead of throwing
    private Context getFixingContext(Context context) {
        return new ContextWrapper(context) {
            // Created on the first getResources call and reused by later calls on the same
            // wrapper.
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());

                                // Takes the unformatted template and turns every "%" followed by
                                // the failing conversion letter into "%s", e.g. "%d" becomes "%s".
                                // It then formats the same arguments again in the configuration's
                                // locale.
                                String template = super.getString(id);

                                template = template.replaceAll("%" + e.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, args);
                            }
                        }
                    };
                }

                return wrappedResources;
            }
        };
    }

    private boolean isBetweenAndroidVersions(int minSdk, int maxSdk) {
        // Both ends are inclusive.
        return Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
    }

    private boolean isBrokenSamsungDevice() {
        // Matches the manufacturer case-insensitively, on API levels 21 and 22 only.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }


    /**
     * Sets the caption on every call, but reloads the value text only when storedValueChanged is
     * true.
     */
    @Override
    public void applyField(boolean fullRebuild, boolean storedValueChanged) {
        super.applyField(fullRebuild, storedValueChanged);
        FormField field = getField();
        if (field != null) {
            captionLbl.setText(field.getNiceTitle());
            captionLbl.dirty();
            if(storedValueChanged){
                // A null or empty value clears the label and leaves the stored fields as they are.
                if (field.value == null || field.value.isEmpty()) {
                    displayedStoredValue = "";
                }
                else {
                    Log.d("fieldValue", field.value);
                    // A value that is not a decimal int makes parseInt throw
                    // NumberFormatException, which is not caught in this method.
                    displayedStoredValue = turnToDisplayedStoredValue(Integer.parseInt(field.value));
                }
                valueLbl.setText(displayedStoredValue);
            }
        }
    }

    /**
     * Splits a total in the finest unit into the stored fields only to produce display text. The
     * fields are zeroed before the split, so units above the mode's reach stay 0, and zeroed again
     * after it, so the next dialog still starts from 0. Example with a mode naming all five units:
     * 1530 minutes gives 1530 % 60 = 30 min, then 25 hours, which is 1 day and 1 h, so the text is
     * "0 Jahr(e) 0 Monat(e) 1 Tag(e) 1 h 30 min ".
     */
    private String turnToDisplayedStoredValue(int fieldValue) {
        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
        // A code of 0 (no known unit) matches no branch, so every field stays 0.
        if (findOutSmallestUnit() == 5) {
            storedYear = fieldValue;
        } else if (findOutSmallestUnit() == 4) {
            storedYear = fieldValue / 12;
            storedMonth = fieldValue % 12;
        } else if (findOutSmallestUnit() == 3) {
            // Uses the same 365-day year and 30-day month as calculateStoredValue, so the
            // remainder 0 to 364 yields 0 to 12 months: 364 gives 12 months and 4 days.
            storedYear = fieldValue / 365;
            int remainingDaysMinusYear = fieldValue % 365;
            storedMonth = remainingDaysMinusYear / 30;
            storedDay = remainingDaysMinusYear % 30;
        } else if (findOutSmallestUnit() == 2) {
            int totalRemainingDays = fieldValue / 24;
            storedYear = totalRemainingDays / 365;
            int remainingDaysMinusYear = totalRemainingDays % 365;
            storedMonth = remainingDaysMinusYear / 30;
            storedDay = remainingDaysMinusYear % 30;
            storedHour = fieldValue % 24;
        } else if (findOutSmallestUnit() == 1) {
            int minuteLeftOver = fieldValue % 60;
            storedMinute = minuteLeftOver;
            int totalRemainingHours = fieldValue / 60;
            int totalRemainingDays = totalRemainingHours / 24;
            storedYear = totalRemainingDays / 365;
            int remainingDaysMinusYear = totalRemainingDays % 365;
            storedMonth = remainingDaysMinusYear / 30;
            storedDay = remainingDaysMinusYear % 30;
            storedHour = totalRemainingHours % 24;
        }
        // displayValue also writes the label, and applyField then sets the same text again.
        String displayToReturn = displayValue();
        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
        return displayToReturn;
    }



    /**
     * Folds the stored fields into one total in the finest unit. Example in hour mode: 1 year, 2
     * months, 3 days and 4 hours give (365 + 60 + 3) * 24 + 4 = 10276. In minute mode the largest
     * wheel picks give 105684540, which still fits in an int.
     */
    public void calculateStoredValue() {
        if (findOutSmallestUnit() == 5) {
            storedValue = storedYear;
        } else if (findOutSmallestUnit() == 4) {
            storedValue = storedYear * 12 + storedMonth;
        } else if (findOutSmallestUnit() == 3) {
            storedValue = storedYear * 365 + storedMonth * 30 + storedDay;
        } else if (findOutSmallestUnit() == 2) {
            storedValue = (storedYear * 365 + storedMonth * 30 + storedDay) * 24 + storedHour;
        } else if (findOutSmallestUnit() == 1) {
            storedValue = (((storedYear * 365 + storedMonth * 30 + storedDay) * 24 + storedHour) * 60) + storedMinute;
        } else {
            storedValue = 0;
        }
        // With no field or no form, the total is computed but not written anywhere; the fields are
        // still zeroed below.
        if (getField() != null) {
            if (getField().getForm() != null) {
                // Written as a decimal string, which applyField parses back with Integer.parseInt.
                getField().getForm().setFieldValue(getField().name, storedValue + "");
            }
        }
        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
    }

    /**
     * Each later check overwrites the earlier ones, so the finest unit present wins: a mode
     * containing "year" and "hour" gives 2. It returns 0 when no unit name matches.
     */
    public int findOutSmallestUnit() {
        int mode_friendly_value = 0;
        if (mode.contains("year")) {
            mode_friendly_value = 5;
        }
        if (mode.contains("month")) {
            mode_friendly_value = 4;
        }
        if (mode.contains("day")) {
            mode_friendly_value = 3;
        }
        if (mode.contains("hour")) {
            mode_friendly_value = 2;
        }
        if (mode.contains("minute")) {
            mode_friendly_value = 1;
        }
        return mode_friendly_value;
    }

}
