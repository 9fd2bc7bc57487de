/*
 * Stand-in for SwipeBackActivity of the SwipeBackLayout library (me.imid.swipebacklayout.lib),
 * the back-swipe activity base, which no package registry serves here. The app calls no member
 * of it beyond the FragmentActivity it is, so this is a plain FragmentActivity without the
 * edge-swipe gesture.
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds no members, unlike the library class, which also offers getSwipeBackLayout and
 * setSwipeBackEnable.
 */
public class SwipeBackActivity extends FragmentActivity {
}
