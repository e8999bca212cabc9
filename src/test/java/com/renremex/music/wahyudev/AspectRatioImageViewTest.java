/*
 * Checks that AspectRatioImageView, set up from XML-style attributes, sizes itself from its
 * drawable's intrinsic size and a ratio of a reference view found by id, rather than from the
 * exact measure specs it is given.
 */
package com.renremex.music.wahyudev;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void measuresFromItsDrawableWithinTheReferenceView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useIntrinsicSize, "width|height")
                .addAttribute(R.attr.heightRatio, "1.0")
                .addAttribute(R.attr.referenceView, "@android:id/custom")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The reference view is 400x300, so half its width caps the width at 200
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.custom);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // Adding the view inside the reference makes the reference its parent, with the id the
        // referenceView attribute names.
        reference.addView(view);

        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // Both specs ask for exactly 300, yet the result is 200 wide, half the reference's 400,
        // and 100 high, matching the 200x100 drawable.
        view.measure(exactly300, exactly300);

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
