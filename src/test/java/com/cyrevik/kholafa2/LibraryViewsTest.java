/*
 * Builds each custom view from a Robolectric attribute set in a freshly set-up plain Activity and
 * checks what the attributes do. These are AspectRatioImageView's share of a named ancestor,
 * TintableImageView's state-dependent tint, SlidingPanel's duration, and
 * MaxTextureSizeLinearLayout's one-time recording of canvas limits. The last test checks that
 * Glide picks up the app's manifest configuration.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewKeepsItsDrawableRatioWithinItsAncestorShare() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the ancestor attribute, and the 400 by 400 layout params are the size the
        // 0.5 width share is taken of.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ancestor, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 100 by 50 bitmap gives the drawable a 2:1 width-to-height ratio.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        ancestor.addView(view);

        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        // The width is capped at half the ancestor's 400, and the height follows the ratio 2:1.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAWindowWithNoMatchingAncestorKeepsItsBounds() {
        // No view in the window has the id android:id/list, so the width share cannot apply.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ancestor, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);

        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        // The width takes the full 1000 allowed by the AT_MOST spec, and the height follows the
        // 2:1 ratio: 1000 / 2 = 500.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsForItsDrawableState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light")
                .build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // The same color state list the attribute names, resolved here to compute the expected
        // color.
        ColorStateList tint = activity.getResources().getColorStateList(android.R.color.primary_text_light, null);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        // Disabling the view changes its drawable state; the color for that state must differ from
        // the default for the check to show that the state was used.
        view.setEnabled(false);

        int disabled = tint.getColorForState(view.getDrawableState(), 0);
        assertTrue(disabled != tint.getDefaultColor());
        // The tint is applied as a SRC_IN color filter of the color for the current state.
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelTakesItsDurationFromTheLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "750")
                .build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);

        // duration is private, so it is read by reflection.
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnceOnAnAcceleratedDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Drawing must start enabled, or the framework would never call onDraw.
        assertTrue(!layout.willNotDraw());
        // Reports hardware acceleration and fixed bitmap limits of 4096 by 2048.
        Canvas accelerated = new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        };

        layout.onDraw(accelerated);

        // The limits land in static fields of MaxTextureSize. Afterwards the layout turns drawing
        // off, so it does not record them again.
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndAppliesIt() {
        Glide glide = Glide.get(activity);

        // getDecodeFormat is not public, so it is called by reflection; PREFER_ARGB_8888 is what
        // the configuration must have set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
