package com.cyrevik.kholafa2;

/**
 * The largest bitmap size the GPU takes, as MaxTextureSizeLinearLayout last read it from a
 * hardware-accelerated canvas. Zero until then.
 */
public class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
