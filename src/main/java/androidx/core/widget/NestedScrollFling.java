package androidx.core.widget;

import androidx.core.view.DifferentialMotionFlingTarget;

/** NestedScrollView's own fling target, whose public calls stop its fling and give its scroll factor. */
public final class NestedScrollFling {
    private NestedScrollFling() {
    }

    public static DifferentialMotionFlingTarget of(NestedScrollView view) {
        return view.mDifferentialMotionFlingTarget;
    }
}
