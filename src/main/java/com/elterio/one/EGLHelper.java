/*
 * Paints bitmaps onto a Surface through a locked software canvas and posts each one at once;
 * release frees the surface, so no draw may follow it.
 */
package com.elterio.one;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

public class EGLHelper {
    private final Surface surface;

    public EGLHelper(int width, int height, Surface surface) {
        this.surface = surface;
    }

    public void drawBitmap(Bitmap bmp) {
        Canvas canvas = surface.lockCanvas(null); // Null dirty rect locks the whole surface
        Log.d("EGL", "Drawing bitmap at time: " + System.currentTimeMillis());
        // A null source rect takes the whole bitmap and stretches it to the full canvas.
        canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
    }

    public void release() {
        surface.release();
    }
}
