package com.evnelia.app.cross.stitch.ad;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks all default to no-ops; subclasses override only the ones they
 * need, mostly onAnimationEnd.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
