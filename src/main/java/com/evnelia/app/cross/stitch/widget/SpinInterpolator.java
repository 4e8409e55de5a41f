/*
 * Maps animation progress through four joined pieces: quadratic to 0.1, linear to 0.3, then two
 * quadratic slowdowns, ending at exactly 1.
 */
package com.evnelia.app.cross.stitch.widget;

import android.animation.TimeInterpolator;

// Speeds up, turns at constant speed, then slows down to a stop.
public class SpinInterpolator implements TimeInterpolator {

    float factor = 1.2854661f;

    @Override
    public float getInterpolation(float input) {
        float value;
        // Pieces meet without jumps, e.g. at 0.1 both give 10/87 and at 0.6 both give 83/87.
        if (input < 0.1f) {
            value = input * input * 1000 / 87;
        } else if (input < 0.3f) {
            value = input * 200 / 87 - 10f / 87;
        } else if (input < 0.6f) {
            value = 200 * input / 87 - 10f / 87 - 300 * (input - 0.3f) * (input - 0.3f) / 87;
        } else {
            value = 1 - 25 * (1 - input) * (1 - input) / 87;
        }
        return value;
    }
}
