package com.garratix.rn.utils.svg;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Works only on requests whose target is an ImageViewTarget wrapping an ImageView; other targets
 * fail the casts. The layer type is set on every outcome, so a reused view is back in normal mode
 * after an error.
 */
public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
        ImageViewTarget<?> view = (ImageViewTarget<?>) target;
        // Restore the default layer type so the error placeholder is drawn normally.
        ((ImageView) view.getView()).setLayerType(View.LAYER_TYPE_NONE, null);
        return false; // Allow normal target handling to take place.
    }

    @Override
    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target, DataSource dataSource, boolean isFirstResource) {
        ImageViewTarget<?> view = (ImageViewTarget<?>) target;
        // Render SVG pictures in a software layer so that they can be drawn.
        ((ImageView) view.getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return false; // Allow normal target handling to take place.
    }
}
