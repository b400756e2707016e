/*
 * A LinearLayout that, on its first draw on a hardware-accelerated canvas at API 14 or later,
 * copies the canvas's maximum bitmap width and height into static fields of MaxTextureSize.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing must be enabled, or a LinearLayout without a background skips onDraw and the
        // limits are never read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A software canvas leaves the fields unchanged, yet further draws are still turned off
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // the limits only need to be read once, so skip further draws
        setWillNotDraw(true);
    }
}
