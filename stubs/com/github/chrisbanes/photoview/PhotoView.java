// Stand-in for PhotoView (com.github.chrisbanes.photoview), the zoomable image view: an image
// view whose attacher reports where the drawable is shown; the zoomable flag is only stored.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private final PhotoViewAttacher attacher;
    private boolean zoomable = true;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    /**
     * Only stored here; the real PhotoView turns zooming on or off.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
}
