package com.elterio.one;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders waveform visualizations as bitmaps using audio samples.
 */
public class WaveformRenderer {
    private static final String TAG = "WaveformRenderer";
    private final Paint wavePaint;
    private final Paint backgroundPaint;
    private final int width;
    private final int height;
    private final int totalFrames;
    private final int samplesPerFrame;
    private final int samplesPerPixel;
    private final List<Float> samples;
    private final int bgColor;
    private final int waveColor;
    private final Path wavePath;

    /**
     * Decodes every sample up front and throws IOException when the file has no audio track.
     */
    public WaveformRenderer(
            String audioPath,
            int width,
            int height,
            int totalFrames,
            int bgColor,
            int waveColor) throws IOException {

        this.width = width;
        this.height = height;
        this.totalFrames = totalFrames;
        this.bgColor = bgColor;
        this.waveColor = waveColor;

        // Setup paints
        this.wavePath = new Path();
        this.wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStrokeWidth(2f);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setAntiAlias(true);

        this.backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(bgColor);

        // Extract audio samples
        Log.d(TAG, "Extracting audio samples from: " + audioPath);
        this.samples = extractSamples(audioPath);
        Log.d(TAG, "Extracted " + samples.size() + " samples for " + totalFrames + " frames");

        // Calculate optimal sampling parameters
        this.samplesPerFrame = samples.size() / Math.max(1, totalFrames);
        // Integer division: 100000 samples over 50 frames gives 2000 per frame, and width 500
        // gives 4 per pixel. Samples past the last whole frame are never drawn. With fewer samples
        // than frames, samplesPerFrame is 0 and every frame renders blank.
        this.samplesPerPixel = Math.max(1, samplesPerFrame / width);

        Log.d(TAG, "samplesPerFrame: " + samplesPerFrame +
                ", samplesPerPixel: " + samplesPerPixel);

    }

    /**
     * Extracts and normalizes audio samples from an audio file
     */
    private List<Float> extractSamples(String audioPath) throws IOException {
        // The track is decoded, and each decoded chunk is read as interleaved 16-bit PCM in native
        // byte order.
        List<Float> allSamples = new ArrayList<>();
        MediaExtractor extractor = null;
        MediaCodec decoder = null;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(audioPath);

            // Find the audio track
            int audioTrackIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                // Only the first audio track is used.
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }

            if (audioTrackIndex == -1) {
                throw new IOException("No audio track found in file: " + audioPath);
            }

            extractor.selectTrack(audioTrackIndex);
            MediaFormat format = extractor.getTrackFormat(audioTrackIndex);

            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            Log.d(TAG, "Audio format: " + channelCount + " channels, " + sampleRate + " Hz");

            // Determine downsampling rate based on sample rate;
            // higher sample rates skip more samples
            int downsampleFactor = calculateDownsampleFactor(sampleRate);
            Log.d(TAG, "Using downsample factor: " + downsampleFactor);

            // The decoder turns the track's compressed samples into PCM
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;

            // Process samples
            while (true) {
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
                        inputDone = size < 0;  // End of track
                        decoder.queueInputBuffer(inputIndex, 0, Math.max(0, size), extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (outputIndex < 0) {
                    continue;
                }
                ByteBuffer buffer = decoder.getOutputBuffer(outputIndex);
                buffer.order(ByteOrder.nativeOrder());
                int bytesRead = info.size;

                // asShortBuffer starts at the current position, so it is set to the chunk's first
                // byte.
                buffer.position(info.offset);
                ShortBuffer shortBuffer = buffer.asShortBuffer();

                // Convert to short array
                short[] shortArray = new short[bytesRead / 2];
                // An odd trailing byte in the chunk is dropped by bytesRead / 2.
                shortBuffer.get(shortArray);

                // Process based on channel count
                for (int i = 0; i < shortArray.length; i += channelCount * downsampleFactor) {
                    // Keeps one frame per channelCount * downsampleFactor shorts, restarting at
                    // each chunk. Stereo 44100 Hz with factor 8 keeps about 5512 frames per
                    // second. A frame cut short at the chunk's end is skipped.
                    if (i + channelCount - 1 < shortArray.length) {
                        // Average all channels for mono visualization
                        float sum = 0;
                        for (int c = 0; c < channelCount; c++) {
                            sum += shortArray[i + c];
                        }
                        // Averages the channels and scales to [-1, 1), so -32768 maps to -1.
                        float normalizedSample = sum / channelCount / 32768.0f;

                        allSamples.add(normalizedSample);
                    }
                }

                decoder.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;  // End of stream
                }
            }

            Log.d(TAG, "Extracted " + allSamples.size() + " samples");

        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (decoder != null) {
                decoder.release();
            }
        }

        return allSamples;
    }

    /**
     * Calculates appropriate downsampling factor based on sample rate
     */
    private int calculateDownsampleFactor(int sampleRate) {
        // For very high sample rates, we can skip more samples
        if (sampleRate > 44100) {
            // The test is strictly above 44100, so 44100 Hz itself gets 8.
            return 16;  // Skip more samples for high-res audio
        } else if (sampleRate > 22050) {
            return 8;   // Moderate downsampling
        } else {
            return 4;   // Light downsampling
        }
    }

    /**
     * Renders a waveform bitmap for the given frame index
     */
    public Bitmap renderFrame(int frameIndex) {
        // Returns null for an index outside [0, totalFrames) or when nothing was extracted.
        // Otherwise it returns a new bitmap on each call.
        if (frameIndex < 0 || frameIndex >= totalFrames) {
            Log.e(TAG, "Invalid frame index: " + frameIndex + " (max: " + (totalFrames - 1) + ")");
            return null;
        }

        if (samples.isEmpty()) {
            Log.e(TAG, "No samples to render");
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Clear background
        canvas.drawColor(bgColor);

        // Determine which portion of audio to visualize for this frame
        int startSample = frameIndex * samplesPerFrame;
        // Frame i covers samples [i * samplesPerFrame, (i + 1) * samplesPerFrame).
        int endSample = Math.min(startSample + samplesPerFrame, samples.size());

        if (startSample >= samples.size()) {
            Log.w(TAG, "Start sample out of range: " + startSample + " >= " + samples.size());
            return bitmap;  // Return empty bitmap
        }

        // Draw waveform
        float centerY = height / 2.0f;
        wavePath.reset();

        float x = 0;
        // The step spreads the columns over the width. 2000 samples at 4 per pixel make 500
        // columns, so width 500 gives a step of 1.
        float pixelStep = (float) width / Math.max(1, (endSample - startSample) / samplesPerPixel);
        boolean pathStarted = false;

        for (int i = startSample; i < endSample; i += samplesPerPixel) {
            float rms = 0;
            int count = 0;

            // Calculate RMS (root mean square) for better visual representation
            for (int j = 0; j < samplesPerPixel && (i + j) < endSample; j++) {
                if ((i + j) < samples.size()) {
                    float sample = samples.get(i + j);
                    rms += sample * sample;
                    count++;
                }
            }

            if (count > 0) {
                rms = (float) Math.sqrt(rms / count);

                // Scale amplitude for better visualization (adjust as needed)
                float amplitude = Math.min(0.95f, rms * 3.0f);

                // RMS 0.2 gives amplitude 0.6, and the 0.95 cap keeps lines off the edges. With
                // height 200, the line runs from 40 to 160.
                float startY = centerY - (amplitude * centerY);
                float endY = centerY + (amplitude * centerY);

                if (!pathStarted) {
                    wavePath.moveTo(x, centerY);
                    pathStarted = true;
                }

                // Draw vertical line for each pixel
                canvas.drawLine(x, startY, x, endY, wavePaint);

                x += pixelStep;
                // Stops at the right edge even if samples remain.
                if (x >= width) {
                    break;
                }
            }
        }

        return bitmap;
    }
}
