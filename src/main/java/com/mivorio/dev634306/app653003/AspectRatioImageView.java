package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the drawable's aspect ratio, optionally limited to a fraction
 * of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView ( Context context, AttributeSet attrs ) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView ( Context context, AttributeSet attrs, int defStyleAttr ) {
    super(context, attrs, defStyleAttr);

    TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

    int layoutBehaviour = attributeArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
    // Flag bits: 0x01 adjusts width, 0x02 adjusts height, and 3 sets both.
    adjustWidth = ( layoutBehaviour & 0x01 ) == 0x01;
    adjustHeight = ( layoutBehaviour & 0x02 ) == 0x02;
    // NO_ID means no ancestor is named and no constraint is applied.
    parentId = attributeArray.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, View.NO_ID);
    widthRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    heightRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

    attributeArray.recycle();
  }

  @Override
  protected void onMeasure ( int widthMeasureSpec, int heightMeasureSpec ) {
    // Read the measure specs
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Calculate the padding if there is any
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Calculate available space
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    if ( parentId != View.NO_ID ) {
      // With both ratios at 1.0 the ancestor is ignored even when parentId is set.
      if ( widthRatio != 1.0 || heightRatio != 1.0 ) {
        // Okay, so we want to constrain ourselves. Find the parent.
        View parent = getParent () instanceof View ? (View) getParent () : null;

        // Walks up to the first ancestor with a matching id; if none matches, the available space
        // is unchanged.
        while ( parent != null ) {
          if ( parent.getId() == parentId ) {
            // Okay, this is our parent. Let's have a look at its layout parameters
            ViewGroup.LayoutParams layout = parent.getLayoutParams();
            if (layout != null) {
              double constrainedWidth;
              // We have dimensions for the width.
              if ( layout.width > 0 ) {
                constrainedWidth = ((layout.width * widthRatio) - paddingWidth);
              } else {
                constrainedWidth = ((parent.getMeasuredWidth() * widthRatio) - paddingWidth);
              }

              double constrainedHeight;
              // We have dimensions for the height.
              if ( layout.height > 0 ) {
                constrainedHeight = ((layout.height * heightRatio) - paddingHeight);
              } else {
                constrainedHeight = ((parent.getMeasuredHeight() * heightRatio) - paddingHeight);
              }

              // Only shrink the available space to a positive constraint
              availableHeight = constrainedHeight > 0.0 && availableHeight > constrainedHeight ? constrainedHeight : availableHeight;
              availableWidth = constrainedWidth > 0.0 && availableWidth > constrainedWidth ? constrainedWidth : availableWidth;
            }

            // We're done, bail out from the loop.
            break;
          }

          // It was not this parent. Move to the next one; the window's root has no View parent.
          parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
      }
    }

    // Without a drawable there is no ratio to keep, so default measuring applies.
    Drawable drawable = getDrawable();
    if ( drawable == null ) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int w;
    int h;

    // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size; those fall back
    // to default measuring.
    if (adjustWidth && adjustHeight) {
      // Scale the drawable to fit the available space in both directions
      w = drawable.getIntrinsicWidth();
      h = drawable.getIntrinsicHeight();
      if (w > 0 && h > 0) {
        // The smaller scale keeps the image within both limits. Example: 200x100 into 300x300
        // scales by 1.5 to 300x150.
        final double newScale = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
        w = (int) (newScale * w + 0.5);
        h = (int) (newScale * h + 0.5);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else if (adjustWidth) {
      w = drawable.getIntrinsicWidth();
      h = drawable.getIntrinsicHeight();

      if (w > 0) {
        // Keep the width spec and derive the height from the available width
        h = (int) (availableWidth * h / w + 0.5);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
        return;
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else if (adjustHeight) {
      w = drawable.getIntrinsicWidth();
      h = drawable.getIntrinsicHeight();

      if (h > 0) {
        // Keep the height spec and derive the width from the available height
        w = (int) (w * availableHeight / h + 0.5);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        return;
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // Reached only when both flags are set and both intrinsic sizes are positive.
    widthSize = w + paddingWidth;
    heightSize = h + paddingHeight;
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
