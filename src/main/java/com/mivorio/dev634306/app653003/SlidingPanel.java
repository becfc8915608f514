/*
 * A horizontal or vertical layout container whose animation length comes from the slideDuration
 * XML attribute, which is read once at construction. A fade animation is loaded from resources in
 * the constructor, and a shared listener hides the panel when an animation it is attached to
 * finishes. A nested parcelable state type carries a single visibility integer through the
 * saved-state mechanism.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs){
        super(context, attrs);

        // Get duration of animation
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // The duration falls back to 300 ms when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The styled array must be recycled once the value is read so it can be reused.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout entirely, not just from view, once the animation
            // ends.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads the one extra int after the base state, matching the order writeToParcel
            // writes it.
            visibility = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

    }
}
