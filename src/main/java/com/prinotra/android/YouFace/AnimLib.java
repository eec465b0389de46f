/*
 * Builds short translate and alpha animations and starts them on a view at once. flyIn and flyOut
 * go through slide, which turns a side into offsets measured in the view's own size, and start
 * sets the duration and runs the animation. Fill-after is never set, so the view shows at its
 * layout place again when an animation ends.
 */
package com.prinotra.android.YouFace;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** Short view animations; callers set the visibility themselves. */
public class AnimLib {
    public enum Direction { LEFT, TOP, RIGHT, BOTTOM }

    /** Slides the view in from the given side over ms. */
    public static void flyIn(View view, int ms, Direction dir) {
        start(view, ms, slide(dir, true));
    }

    /** Slides the view out to the given side over ms. */
    public static void flyOut(View view, int ms, Direction dir) {
        start(view, ms, slide(dir, false));
    }

    public static void fadeIn(View view, int ms) {
        start(view, ms, new AlphaAnimation(0f, 1f));
    }

    private static Animation slide(Direction dir, boolean in) {
        // LEFT gives x = -1, so flying in from the left starts one full view width to the left of
        // the view's place. TOP and BOTTOM leave x at 0.
        float x = dir == Direction.LEFT ? -1 : dir == Direction.RIGHT ? 1 : 0;
        float y = dir == Direction.TOP ? -1 : dir == Direction.BOTTOM ? 1 : 0;
        int self = Animation.RELATIVE_TO_SELF;
        // Flying in runs from (x, y) to (0, 0). Flying out runs the other way, from the view's
        // place to one view size off the given side.
        return in ? new TranslateAnimation(self, x, self, 0, self, y, self, 0)
                : new TranslateAnimation(self, 0, self, x, self, 0, self, y);
    }

    private static void start(View view, int ms, Animation anim) {
        anim.setDuration(ms);
        view.startAnimation(anim);
    }
}
