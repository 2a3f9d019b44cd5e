/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: the chart's description text.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
