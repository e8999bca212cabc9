package com.renremex.music.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size itself from its drawable's aspect ratio, optionally capped by a
 * fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
   private final boolean useIntrinsicWidth;
   private final boolean useIntrinsicHeight;
   private final int referenceViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(attrs, LibraryR.styleable.AspectRatioImageView, defStyle, 0);
      // Bit 1 of attribute 0 sizes from intrinsic width and bit 2 from intrinsic height; a value
      // of 3 sets both.
      this.useIntrinsicWidth = (a.getInt(0, 0) & 1) == 1;
      this.useIntrinsicHeight = (a.getInt(0, 0) & 2) == 2;
      this.referenceViewId = a.getResourceId(2, -1);
      this.widthRatio = (double)a.getFloat(3, 1.0F);
      this.heightRatio = (double)a.getFloat(1, 1.0F);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      MeasureSpec.getMode(widthMeasureSpec);
      MeasureSpec.getMode(heightMeasureSpec);
      MeasureSpec.getSize(widthMeasureSpec);
      MeasureSpec.getSize(heightMeasureSpec);
      int pw = this.getPaddingLeft() + this.getPaddingRight();
      int ph = this.getPaddingTop() + this.getPaddingBottom();
      // startHeight is taken from the width spec and maxHeight from the height spec, each minus
      // padding.
      double startHeight = (double)(MeasureSpec.getSize(widthMeasureSpec) - pw);
      double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - ph);
      View reference;
      // The ancestor lookup is skipped when both ratios are 1.0, so a reference id alone caps
      // nothing.
      if (this.referenceViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {

         // Walk up the ancestors looking for the reference view
         for(ViewParent scaleFactor = this.getParent(); scaleFactor instanceof View; scaleFactor = reference.getParent()) {
            reference = (View)scaleFactor;
            if (reference.getId() == this.referenceViewId) {
               ViewGroup.LayoutParams wref = reference.getLayoutParams();
               if (wref != null) {
                  // A positive layout size wins; match_parent, wrap_content or 0 fall back to the
                  // size measured in an earlier pass.
                  double refWidth = wref.width > 0?(double)wref.width:(double)reference.getMeasuredWidth();
                  double refHeight = wref.height > 0?(double)wref.height:(double)reference.getMeasuredHeight();
                  // Example: reference width 400, widthRatio 0.5 and padding 20 give a limit of
                  // 180. A limit only shrinks the size and is ignored when not positive.
                  double limitWidth = refWidth * this.widthRatio - (double)pw;
                  double limitHeight = refHeight * this.heightRatio - (double)ph;
                  if (limitWidth > 0.0D && startHeight > limitWidth) {
                     startHeight = limitWidth;
                  }

                  if (limitHeight > 0.0D && maxHeight > limitHeight) {
                     maxHeight = limitHeight;
                  }
               }
               break;
            }
         }
      }

      Drawable drawable = this.getDrawable();
      if (drawable != null) {
         double intrinsicSize;
         if (this.useIntrinsicWidth && this.useIntrinsicHeight) {
            intrinsicSize = (double)drawable.getIntrinsicWidth();
            double intrinsicHeight = (double)drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report non-positive values, and measuring falls
            // back to the plain ImageView rules.
            if (intrinsicSize <= 0.0D || intrinsicHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            double widthScale = Math.abs(startHeight / intrinsicSize);
            double heightScale = Math.abs(maxHeight / intrinsicHeight);
            // The smaller scale keeps the drawable inside both limits: 200x100 in 300x300 gives
            // scales 1.5 and 3, so 300x150. Adding 0.5 rounds to nearest.
            double scale = Math.min(widthScale, heightScale);
            int scaledWidth = (int)(intrinsicSize * scale + 0.5D);
            int scaledHeight = (int)(intrinsicHeight * scale + 0.5D);
            super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + pw, 1073741824), MeasureSpec.makeMeasureSpec(scaledHeight + ph, 1073741824));
         } else if (this.useIntrinsicWidth) {
            intrinsicSize = (double)drawable.getIntrinsicWidth();
            if (intrinsicSize <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Height follows width: a 200x100 drawable at width 300 gets height 150, plus vertical
            // padding.
            double scaledHeight = (double)drawable.getIntrinsicHeight() * startHeight / intrinsicSize;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5D) + ph, 1073741824));
         } else if (this.useIntrinsicHeight) {
            intrinsicSize = (double)drawable.getIntrinsicHeight();
            if (intrinsicSize <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Width follows height the same way; the height spec is passed through unchanged.
            double scaledWidth = (double)drawable.getIntrinsicWidth() * maxHeight / intrinsicSize;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5D) + pw, 1073741824), heightMeasureSpec);
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}
