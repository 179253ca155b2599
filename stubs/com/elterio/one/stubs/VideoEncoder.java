// Stand-in for the video encoder's input surface: Robolectric's MediaCodec hands out no input
// surface (createInputSurface() returns null). This shadow hands out a FrameSurface of the
// configured width and height whose canvas draws into a new Bitmap for each frame, with real
// pixels under Robolectric's NATIVE graphics. Nothing is encoded; the frames stay on the surface
// to be looked at.
package com.elterio.one.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaCodec.class)
public class VideoEncoder extends ShadowMediaCodec {
    private static volatile FrameSurface lastSurface;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        lastSurface = new FrameSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        return lastSurface;
    }

    /** The surface handed out last, once; null when none was handed out since. */
    public static FrameSurface takeSurface() {
        FrameSurface surface = lastSurface;
        lastSurface = null;
        return surface;
    }

    public static class FrameSurface extends Surface {
        public final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        private final int width;
        private final int height;

        FrameSurface(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frames.add(frame);
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
