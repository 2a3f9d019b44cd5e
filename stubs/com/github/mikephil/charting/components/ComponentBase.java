/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: what every chart component has: on/off, text size and colour, x offset.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    boolean enabled = true;
    float textSize = 10f;
    int textColor = Color.BLACK;
    float xOffset;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setXOffset(float offset) {
        xOffset = offset;
    }
}
