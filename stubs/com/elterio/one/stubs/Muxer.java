// Stand-in for what the muxer is handed: Robolectric's MediaMuxer writes the sample bytes to the
// file as they come, with no MP4 structure, so no time or flag of a sample can be read back from
// it. This shadow keeps each written sample's time, flags and bytes, by track, for the muxer set
// up last, and then writes it as Robolectric's does.
package com.elterio.one.stubs;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaMuxer.class)
public class Muxer extends ShadowMediaMuxer {
    /** The samples of each track, in the order they were written. */
    public static final Map<Integer, List<Sample>> tracks = new ConcurrentHashMap<>();

    public static class Sample {
        public final long timeUs;
        public final int flags;
        public final byte[] data;

        Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        tracks.clear();
        return ShadowMediaMuxer.nativeSetup(fd, format);
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags) {
        byte[] data = new byte[size];
        byteBuf.duplicate().position(offset).get(data);
        tracks.computeIfAbsent(trackIndex, track -> new CopyOnWriteArrayList<>()).add(new Sample(presentationTimeUs, flags, data));
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
    }
}
