/*
 * Checks that an AspectRatioImageView whose targetViewId names a view absent from its ancestors
 * still measures normally once attached to an activity's content. The view is built from fit,
 * targetViewId and widthRatio attributes and given a 200 by 100 drawable. It is then measured at
 * an exact 300 px width with at most 300 px of height.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void targetMissingFromTheAncestorsLeavesTheSpaceAsItIs() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "1")
                .addAttribute(R.attr.targetViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // Attached to the window: the walk up ends at its root, which is no view.
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The image's 100/200 shape and the 0.5 ratio both scale the 300 px width to 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
