/*
 * Builds an AspectRatioImageView from attribute name and value pairs, gives it a 100×50 drawable
 * and a 400×400 parent with the id recycler, measures it with at most 300×200, and checks the
 * measured size with and without a width ratio relative to that parent.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sizes itself from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Arguments come in pairs of an attribute name of the app's package and its value.
     */
    private static int[] measure(String... attributes) {
        Robolectric.AttributeSetBuilder xml = Robolectric.buildAttributeSet();
        for (int index = 0; index < attributes.length; index += 2) {
            xml.addAttribute(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(attributes[index], "attr", "com.garlevex.remixamo.djterbaru"), attributes[index + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), xml.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent carries the id that relativeToViewId names, so the view can find it among its
        // ancestors.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void keepsTheDrawableRatioWithinItsSpaceAndItsAncestorsShare() {
        // Width fills the 300 allowed and the 2:1 drawable gives 300*50/100 = 150 high, within the
        // 200 allowed.
        int[] free = measure("adjustViewBounds", "width|height");
        assertEquals(300, free[0]);
        assertEquals(150, free[1]);
        // Half of the 400-wide parent caps the width at 200, and the 2:1 ratio gives 100 high.
        int[] capped = measure("adjustViewBounds", "width|height", "relativeToViewId", "@id/recycler", "widthRatio", "0.5");
        assertEquals(200, capped[0]);
        assertEquals(100, capped[1]);
    }
}
