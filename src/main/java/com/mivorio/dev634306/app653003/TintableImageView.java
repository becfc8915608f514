package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // A null tint list leaves any existing color filter unchanged.
        if (this.tintList != null) {
            // 0 (transparent) is used when no state in the list matches and the list has no
            // default color.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // A null context skips tinting entirely.
            if (context != null) {
                // Load the styled attributes and set their properties
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                int resourceId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);
                // A resource reference is resolved through AppCompatResources. An inline color
                // value is read directly.
                if (resourceId != 0) {
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_imageTint);
                }
                a.recycle();
                // Tint is applied here so the initial color shows before any state change.
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            /* ignore it */
        }
    }

    /**
     * Sets the tint and tint mode used as the color filter of this view.
     *
     * @param tint the tint to apply, may be {@code null} to clear the color filter
     * @param tintMode the PorterDuff mode used with the tint
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        // The mode is stored even when the tint is null, so a later tint reuses it.
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    /**
     * Override method to get notified of states changes which is required by a ColorStateList with
     * states.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need reapplying, because a single-color list gives the same color in
        // every state.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
