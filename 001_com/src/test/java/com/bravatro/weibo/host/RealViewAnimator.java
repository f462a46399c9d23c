package com.bravatro.weibo.host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.ViewAnimator;

/**
 * The host's part: Robolectric's own ShadowViewAnimator keeps a displayed index that
 * ViewSwitcher.getNextView does not read, so every image of the square's tiles would land in the
 * same child; the framework's ViewAnimator runs as it does on a device instead.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
