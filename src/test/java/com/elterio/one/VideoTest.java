/*
 * Converts a two-second WAV recording into a waveform video through the plugin and inspects the
 * result in three ways: the progress events, the samples the Muxer shadow kept for each track, and
 * the bitmaps drawn on the VideoEncoder's surface. Each test starts the app with the WAV placed as
 * take.m4a. The convert helper sends the fixed size and colours together with the chosen style.
 */
package com.elterio.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;

import com.elterio.one.stubs.Muxer;
import com.elterio.one.stubs.Phone;
import com.elterio.one.stubs.VideoEncoder;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * A 160 by 90 frame, used for every conversion and small enough to scan each pixel.
     */
    private static final int WIDTH = 160;
    private static final int HEIGHT = 90;

    private Phone phone;
    private String audioPath;
    private byte[] wav;

    @Before
    public void launch() throws Exception {
        phone = new Phone(null);
        audioPath = Phone.app().getExternalFilesDir(null) + "/take.m4a";
        // One second of silence, then one second of a 440 Hz tone at 80 %, 8000 Hz mono.
        wav = getClass().getResourceAsStream("/silence-then-tone.wav").readAllBytes();
        Phone.placeAudio(audioPath, wav);
    }

    @After
    public void close() {
        phone.close();
    }

    private JSObject convert(String style) throws Exception {
        return phone.call("convertAudioToVideo", new JSObject()
                .put("audioPath", audioPath)
                .put("width", WIDTH)
                .put("height", HEIGHT)
                .put("backgroundColor", "#000000")
                .put("waveColor", "#FF9900")
                .put("style", style));
    }

    /** The frame drawn at that share of the audio's time (the surface's first frame is a warm-up). */
    private static Bitmap frameAt(List<Bitmap> frames, double share) {
        // With 21 bitmaps, share 0.25 picks index 1 + round(0.25 × 20) = 6 in the silent second,
        // and share 0.75 picks index 16 in the tone.
        return frames.get(1 + (int) Math.round(share * (frames.size() - 1)));
    }

    /** Wave-coloured pixels (orange, brightened or not) in the rows at least minDistance from the centre line. */
    private static int wavePixels(Bitmap frame, int minDistance) {
        int count = 0;
        for (int y = 0; y < HEIGHT; y++) {
            // The distance test sits in the inner loop's condition, so rows nearer the centre than
            // minDistance are skipped whole; a minDistance of 0 scans every row.
            for (int x = 0; Math.abs(y - HEIGHT / 2) >= minDistance && x < WIDTH; x++) {
                int pixel = frame.getPixel(x, y);
                // High red with low blue matches the orange wave colour #FF9900 and its brighter
                // shades, but not the black background.
                if (Color.red(pixel) > 200 && Color.blue(pixel) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    private String error(JSObject answer) {
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void convertsARecordingToAWaveformVideoWithItsAudio() throws Exception {
        phone.call("addListener", new JSObject().put("eventName", "videoGenerationProgress"));
        // The video is named from the audio's stem, take-elterio.mp4, and placed next to it.
        JSObject video = convert("VERTICAL_BARS").getJSObject("data");
        assertTrue(video.getBool("success"));
        String videoPath = Phone.app().getExternalFilesDir(null) + "/take-elterio.mp4";
        assertEquals(videoPath, video.getString("path"));

        List<JSObject> progress = phone.web.events("videoGenerationProgress");
        assertEquals(1, progress.get(0).getInt("currentFrame"));
        // Two seconds at 100 ms a frame gives 20 frames; progress counts from 1 and ends at 100 %
        // with a completion message.
        assertEquals(20, progress.get(0).getInt("totalFrames"));
        assertEquals(100, progress.get(progress.size() - 1).getInt("percentage"));
        assertEquals("Video frames completed", progress.get(progress.size() - 1).getString("message"));

        // Robolectric's muxer writes the sample bytes it is handed: the 21 frames' numbers (the
        // warm-up frame and 20 more), 4 bytes each, then the input's PCM, 2 s of it.
        byte[] written = Files.readAllBytes(new File(videoPath).toPath());
        // The PCM part is 8000 samples a second at 2 bytes each for 2 s, which is 32000 bytes,
        // taken from the end of the WAV.
        assertEquals(21 * 4 + 32000, written.length);
        assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 32000, wav.length), Arrays.copyOfRange(written, 21 * 4, written.length));

        // The video track (added first) holds each frame once, in order, 100 ms apart, and only the
        // encoder's key frames are sync samples; the encoder's config buffer is no frame.
        List<Muxer.Sample> frames = Muxer.tracks.get(0);
        assertEquals(21, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            assertEquals(i, ByteBuffer.wrap(frames.get(i).data).getInt());
            assertEquals(i * 100000L, frames.get(i).timeUs);
            // Every tenth frame, which is once a second, is flagged as a key frame.
            assertEquals(i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, frames.get(i).flags);
        }
    }

    @Test
    public void aLoudPartDrawsTheWaveFarFromTheCentreLineAndASilentPartDoesNot() throws Exception {
        convert("VERTICAL_BARS");
        List<Bitmap> frames = VideoEncoder.takeSurface().frames;
        assertEquals(WIDTH, frames.get(0).getWidth());
        assertEquals(HEIGHT, frames.get(0).getHeight());
        Bitmap silent = frameAt(frames, 0.25);
        Bitmap loud = frameAt(frames, 0.75);
        assertEquals(Color.BLACK, silent.getPixel(0, 0));
        // In the silent part, no wave pixel lies a quarter height or more from the centre, yet
        // some are drawn near it; in the loud part, more than a full row's worth lie that far out.
        assertEquals(0, wavePixels(silent, HEIGHT / 4));
        assertTrue(wavePixels(silent, 0) > 0);
        assertTrue(wavePixels(loud, HEIGHT / 4) > WIDTH);
    }

    @Test
    public void eachStyleDrawsItsOwnWaveAndAnUnknownStyleDrawsVerticalBars() throws Exception {
        String[] styles = {"SMOOTH_CURVE", "VERTICAL_BARS", "ROUNDED_BARS", "AUDIO_SPECTRUM", "RADIAL_WAVEFORM", "WOBBLY"};
        Bitmap[] loud = new Bitmap[styles.length];
        Bitmap[] silent = new Bitmap[styles.length];
        for (int i = 0; i < styles.length; i++) {
            assertTrue(convert(styles[i]).getBool("success"));
            // Each conversion's surface frames are taken right after it, before the next style is
            // converted.
            List<Bitmap> frames = VideoEncoder.takeSurface().frames;
            loud[i] = frameAt(frames, 0.75);
            silent[i] = frameAt(frames, 0.25);
        }
        // The last entry is the unknown style; it is left out of the loop and serves only as the
        // reference for the silent frames.
        for (int i = 0; i < styles.length - 1; i++) {
            assertTrue(styles[i], wavePixels(loud[i], 0) > 0);
            for (int j = 0; j < i; j++) {
                assertFalse(styles[i] + " ~ " + styles[j], loud[i].sameAs(loud[j]));
            }
            // Silent frames have no time-based flicker, so the fallback's frame is the very same.
            assertEquals(styles[i], styles[i].equals("VERTICAL_BARS"), silent[styles.length - 1].sameAs(silent[i]));
        }
    }

    @Test
    public void aMissingPathAMissingFileAndAFileWithNoDurationAreRejected() throws Exception {
        // The rejections come in this order: no path, a path to no file, and a file placed as
        // plain bytes rather than as audio, whose duration cannot be read.
        assertEquals("No audio file path provided", error(phone.call("convertAudioToVideo", new JSObject())));
        String missing = Phone.app().getExternalFilesDir(null) + "/missing.m4a";
        assertEquals("Audio file does not exist.", error(phone.call("convertAudioToVideo", new JSObject().put("audioPath", missing))));
        String unknown = Phone.app().getExternalFilesDir(null) + "/unknown.m4a";
        Phone.placeFile(unknown, wav);
        assertEquals("Video generation failed: Cannot retrieve audio duration",
                error(phone.call("convertAudioToVideo", new JSObject().put("audioPath", unknown))));
    }
}
