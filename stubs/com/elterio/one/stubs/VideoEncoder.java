// Stand-in for the video encoder behind its input surface: Robolectric's MediaCodec hands out no
// input surface (createInputSurface() returns null). This shadow hands out a FrameSurface of the
// configured width and height whose canvas draws into a new Bitmap for each frame, with real
// pixels under Robolectric's NATIVE graphics; the frames stay on the surface to be looked at.
// Nothing is encoded. As an AVC encoder does, it first puts out a codec-config buffer (here the
// width and height), then each posted frame as one buffer (here the frame's number) once two more
// frames have come in or the input has ended, a key frame every frame rate x I-frame interval.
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

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaCodec.class)
public class VideoEncoder extends ShadowMediaCodec {
    /** How many frames late a frame comes out, as an encoder's pipeline holds them. */
    private static final int LAG = 2;
    private static volatile FrameSurface lastSurface;
    private int posted;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        lastSurface = new FrameSurface(this, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        return lastSurface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        for (int frame = Math.max(0, posted - LAG); frame < posted; frame++) {
            encode(frame);
        }
        output(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** The surface handed out last, once; null when none was handed out since. */
    public static FrameSurface takeSurface() {
        FrameSurface surface = lastSurface;
        lastSurface = null;
        return surface;
    }

    private void posted(int width, int height) {
        if (posted == 0) {
            output(ByteBuffer.allocate(8).putInt(width).putInt(height).array(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        if (posted >= LAG) {
            encode(posted - LAG);
        }
        posted++;
    }

    private void encode(int frame) {
        MediaFormat format = getInputFormat();
        int keyFrameInterval = format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        output(ByteBuffer.allocate(4).putInt(frame).array(), frame % keyFrameInterval == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void output(byte[] data, int flags) {
        int index = native_dequeueInputBuffer(0);
        getBuffers(true)[index].put(data);
        native_queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    public static class FrameSurface extends Surface {
        public final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        private final VideoEncoder encoder;
        private final int width;
        private final int height;

        FrameSurface(VideoEncoder encoder, int width, int height) {
            this.encoder = encoder;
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
            encoder.posted(width, height);
        }
    }
}
