// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview): works out the
// rectangle the image view's drawable takes on screen.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class PhotoViewAttacher {

    private final ImageView imageView;

    PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
    }

    /** The drawable's bounds mapped through the view's image matrix, plus padding; null without a drawable. */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(rect);
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return rect;
    }
}
