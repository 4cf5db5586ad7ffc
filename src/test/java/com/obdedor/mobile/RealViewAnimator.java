package com.obdedor.mobile;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting, not a test: lets ViewFlipper run the framework's own ViewAnimator code in
 * Robolectric. Robolectric's ShadowViewAnimator keeps an index of its own that removeViewAt does
 * not move and setDisplayedChild does not bound, unlike a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
