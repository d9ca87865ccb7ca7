/*
 * Holds a scale value like any text field and offers one shared list of eleven colours, one for
 * each scale value from 0 to 10.
 */
package com.elbetec.praxis_app.form.field;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * A 0..10 scale (VAS). colors holds one colour per scale value, from green (0) to red (10).
 */
public class ScalaField extends Field {

    /**
     * Indexed by the scale value itself, so a value of 4 maps to colors.get(4). Arrays.asList
     * gives a fixed-size list.
     */
    public static List<Integer> colors = Arrays.asList(
            Color.rgb(0x2e, 0x9e, 0x44), Color.rgb(0x55, 0xa8, 0x3c), Color.rgb(0x7c, 0xb3, 0x34),
            Color.rgb(0xa2, 0xbd, 0x2c), Color.rgb(0xc9, 0xc7, 0x24), Color.rgb(0xf0, 0xd0, 0x1c),
            Color.rgb(0xf0, 0xab, 0x1a), Color.rgb(0xec, 0x86, 0x18), Color.rgb(0xe6, 0x60, 0x16),
            Color.rgb(0xde, 0x3a, 0x14), Color.rgb(0xd4, 0x14, 0x12));

    public ScalaField(String name, String value) {
        super(name, value);
    }
}
