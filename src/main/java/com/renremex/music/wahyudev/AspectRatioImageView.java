/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a
 * fraction of an ancestor view's size. The constructor reads layout attributes once into final
 * fields. onMeasure then takes the space offered by the specs minus padding and may shrink it to
 * the reference ancestor's limit. It then scales the drawable's intrinsic size to fit, and passes
 * EXACTLY specs to ImageView's own measuring.
 */
package com.renremex.music.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final boolean useIntrinsicWidth;
   private final boolean useIntrinsicHeight;
   /**
    * Id of an ancestor whose size caps this view; View.NO_ID turns the cap off.
    */
   private final int referenceViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // Bit 1 of useIntrinsicSize sizes from intrinsic width and bit 2 from intrinsic height; a value
      // of 3 sets both.
      this.useIntrinsicWidth = (a.getInt(R.styleable.AspectRatioImageView_useIntrinsicSize, 0) & 1) == 1;
      this.useIntrinsicHeight = (a.getInt(R.styleable.AspectRatioImageView_useIntrinsicSize, 0) & 2) == 2;
      this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int pw = this.getPaddingLeft() + this.getPaddingRight();
      int ph = this.getPaddingTop() + this.getPaddingBottom();
      // maxWidth is taken from the width spec and maxHeight from the height spec, each minus
      // padding.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;
      View reference;
      // The ancestor cap applies only when a reference id is set and at least one ratio differs
      // from 1.0, so ratios of 1.0 and 1.0 ignore the reference entirely.
      if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {

         // Walk up the ancestors looking for the reference view
         for(ViewParent parent = this.getParent(); parent instanceof View; parent = reference.getParent()) {
            reference = (View)parent;
            if (reference.getId() == this.referenceViewId) {
               ViewGroup.LayoutParams refParams = reference.getLayoutParams();
               if (refParams != null) {
                  // A positive layout width is used as is; MATCH_PARENT or WRAP_CONTENT fall back
                  // to the last measured width, which is 0 before the ancestor's first measure
                  // pass.
                  double refWidth = refParams.width > 0?refParams.width:reference.getMeasuredWidth();
                  double refHeight = refParams.height > 0?refParams.height:reference.getMeasuredHeight();
                  // Example: reference width 600, widthRatio 0.5 and padding 20 give a limit of
                  // 600 * 0.5 - 20 = 280.
                  double limitWidth = refWidth * this.widthRatio - pw;
                  double limitHeight = refHeight * this.heightRatio - ph;
                  // A limit of zero or less, for example from an unmeasured ancestor, is ignored
                  // and the spec size stays.
                  if (limitWidth > 0.0D && maxWidth > limitWidth) {
                     maxWidth = limitWidth;
                  }

                  if (limitHeight > 0.0D && maxHeight > limitHeight) {
                     maxHeight = limitHeight;
                  }
               }
               // Stops at the first ancestor with a matching id; a missing layout params object
               // still ends the search without a cap.
               break;
            }
         }
      }

      Drawable drawable = this.getDrawable();
      if (drawable != null) {
         double intrinsicSize;
         if (this.useIntrinsicWidth && this.useIntrinsicHeight) {
            intrinsicSize = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicSize <= 0.0D || intrinsicHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Math.abs keeps the scale non-negative when padding is larger than the spec size.
            double widthScale = Math.abs(maxWidth / intrinsicSize);
            double heightScale = Math.abs(maxHeight / intrinsicHeight);
            // The smaller scale fits both bounds. Example: intrinsic 200x100 in 300x300 gives
            // scales 1.5 and 3, so 1.5 and a 300x150 result.
            double scale = Math.min(widthScale, heightScale);
            // Adding 0.5 before the int cast rounds to the nearest pixel.
            int scaledWidth = (int)(intrinsicSize * scale + 0.5D);
            int scaledHeight = (int)(intrinsicHeight * scale + 0.5D);
            super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + pw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + ph, MeasureSpec.EXACTLY));
         } else if (this.useIntrinsicWidth) {
            intrinsicSize = drawable.getIntrinsicWidth();
            if (intrinsicSize <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Width stays as the parent asked and the height follows it. Example: intrinsic
            // 200x100 with maxWidth 400 gives a height of 200 plus vertical padding.
            double scaledHeight = drawable.getIntrinsicHeight() * maxWidth / intrinsicSize;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5D) + ph, MeasureSpec.EXACTLY));
         } else if (this.useIntrinsicHeight) {
            intrinsicSize = drawable.getIntrinsicHeight();
            if (intrinsicSize <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            double scaledWidth = drawable.getIntrinsicWidth() * maxHeight / intrinsicSize;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5D) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}
