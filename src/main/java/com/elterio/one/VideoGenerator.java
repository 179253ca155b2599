/*
 * Turns an audio file into an MP4 video that shows an animated waveform, and copies the file's
 * compressed audio track into the same MP4. generateWaveformVideo runs on its own thread and works
 * in this order. It reads the duration and decodes the audio into a reduced array of absolute
 * amplitudes through extractLinearPCMAudio. It then configures an AVC encoder that takes its
 * frames from a Surface, and adds the encoder's output format and then the audio format to a
 * MediaMuxer before starting it. generateSyncedVideoFrames draws each frame with WaveformRenderer
 * onto the encoder's surface and writes the encoded frames with evenly spaced timestamps, and
 * copyAudioWithPreciseTimestamps then writes the compressed audio samples unchanged. The caller's
 * callback hears about progress, success or the exception, always from the worker thread.
 */
package com.elterio.one;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static entry points and helpers; each call to generateWaveformVideo creates its own
 * extractor, encoder, muxer and renderer, so separate runs share nothing but the constants below.
 */
public class VideoGenerator {
    private static final String TAG = "VideoGenerator";
    private static final boolean VERBOSE = true;
    /**
     * Wait in microseconds (10 ms) for each dequeueOutputBuffer call; a return of
     * INFO_TRY_AGAIN_LATER after this wait is what ends each drain pass in the frame loop.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat reads in seconds, so the encoder is asked
     * for one key frame per second of video.
     */
    private static final int I_FRAME_INTERVAL = 1;

    /**
     * onSuccess and onFailure are invoked on the background thread started by
     * generateWaveformVideo, so a caller that updates views from them has to move to the main
     * thread itself.
     */
    public interface VideoGenerationCallback {
        void onSuccess(String outputPath);
        void onFailure(Exception exception);
    }

    /**
     * generateSyncedVideoFrames detects this subtype with instanceof; onProgress fires when the
     * integer percentage changes and once more with 100 after the encoder is drained.
     */
    public interface VideoGenerationProgressCallback extends VideoGenerationCallback {
        void onProgress(int framesProcessed, int totalFrames, int progressPercent, String message);
    }

    /**
     * Draws one video frame onto a Surface from a fixed array of amplitudes. For each frame it
     * takes a slice of samples centred on the frame's proportional position in the array, boosts
     * quiet slices, and hands the slice to one of five drawing routines. Several routines also
     * read System.currentTimeMillis or Math.random, so rendering the same time twice does not give
     * identical pixels.
     */
    public static class WaveformRenderer {
        public enum WaveformStyle {
            SMOOTH_CURVE,       // Courbe douce
            VERTICAL_BARS,      // Barres verticales
            ROUNDED_BARS,       // Barres arrondies
            AUDIO_SPECTRUM,     // Spectre audio (simulation FFT)
            RADIAL_WAVEFORM     // Audio Diagram
        }

        /**
         * Amplitudes indexed only by proportion of the array, never by sample rate; from
         * extractLinearPCMAudio they are absolute values between 0 and 1.
         */
        private final float[] samples;
        private final int width;
        private final int height;
        private final int bgColor;
        private final int waveColor;
        /**
         * Read only by renderFrame to turn a frame index into a time; generateSyncedVideoFrames
         * passes the time directly instead.
         */
        private final long durationMs;
        private final int sampleRate;
        private final int channelCount;
        private final WaveformStyle style;

        /**
         * A null style falls back to VERTICAL_BARS, so the switch in renderFrameAtTime always
         * finds a case.
         */
        WaveformRenderer(float[] samples, int width, int height, int bgColor, 
                        int waveColor, long durationMs, int sampleRate, int channelCount, WaveformStyle style) {
            this.samples = samples;
            this.width = width;
            this.height = height;
            this.bgColor = bgColor;
            this.waveColor = waveColor;
            this.durationMs = durationMs;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.style = style != null ? style : WaveformStyle.VERTICAL_BARS;
        }

        WaveformRenderer(float[] samples, int width, int height, int bgColor, 
                        int waveColor, long durationMs, int sampleRate, int channelCount) {
            this(samples, width, height, bgColor, waveColor, durationMs, sampleRate, channelCount, WaveformStyle.VERTICAL_BARS);
        }

        /**
         * Maps frame index linearly onto the duration in double arithmetic; e.g. frame 15 of 300
         * over 10000 ms gives 15 * 10000 * 1000 / 300 = 500000 µs.
         */
        void renderFrame(Surface surface, int frameIndex, int totalFrames) {
            long frameTimeUs = (long) ((double) frameIndex * durationMs * 1000.0 / totalFrames);
            renderFrameAtTime(surface, frameTimeUs, durationMs * 1000L);
        }

        /**
         * The whole surface is locked and painted with the background first, and the finally block
         * posts the canvas on every path that locked it, so the early returns below still send a
         * plain background frame to the encoder. If lockCanvas throws, canvas stays null and
         * nothing is posted.
         */
        void renderFrameAtTime(Surface surface, long timeUs, long totalDurationUs) {
            Canvas canvas = null;
            try {
                canvas = surface.lockCanvas(null);
                canvas.drawColor(bgColor);

                // An empty array, which extractLinearPCMAudio returns when decoding fails, gives
                // background-only frames for the whole video.
                if (samples == null || samples.length == 0) return;

                // The returned slice is a fresh copy, so the boost applied inside getWindowSamples
                // never changes the stored samples.
                float[] windowSamples = getWindowSamples(timeUs, totalDurationUs);
                // A slice needs two points to draw; e.g. with 5 stored samples the window size is
                // 5 / 10 = 0, so the slice holds a single sample and the frame stays blank.
                if (windowSamples.length < 2) return;

                // Choisir le style de rendu selon la préférence
                switch (style) {
                    case SMOOTH_CURVE:
                        renderSmoothCurve(canvas, windowSamples);
                        break;
                    case VERTICAL_BARS:
                        renderVerticalBars(canvas, windowSamples);
                        break;
                    case ROUNDED_BARS:
                        renderRoundedBars(canvas, windowSamples);
                        break;
                    case AUDIO_SPECTRUM:
                        renderAudioSpectrum(canvas, windowSamples);
                        break;
                    case RADIAL_WAVEFORM:
                        renderRadialWaveform(canvas, windowSamples);
                        break;
                }

            } finally {
                if (canvas != null) {
                    surface.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * Worked example with 50000 samples: windowSize = min(5000, 1000) = 1000. At half progress
         * the position is 25000, start 24500, end 25500, giving 1001 samples. At the very end the
         * position is 49999, start 49499 and end is clamped to 49999, so the slice shrinks to 501
         * samples instead of shifting left. Arrays under 10 samples give a window size of 0 and a
         * one-sample slice.
         */
        private float[] getWindowSamples(long timeUs, long totalDurationUs) {
            // totalDurationUs is positive here because generateWaveformVideo rejects a duration of
            // zero or less before rendering starts.
            double progress = (double) timeUs / totalDurationUs;
            int samplePosition = (int) (samples.length * progress);

            int windowSize = Math.min(samples.length / 10, 1000);
            int startSampleIdx = Math.max(0, samplePosition - windowSize / 2);
            int endSampleIdx = Math.min(samples.length - 1, startSampleIdx + windowSize);

            float[] windowSamples = new float[endSampleIdx - startSampleIdx + 1];
            for (int i = 0; i < windowSamples.length; i++) {
                windowSamples[i] = samples[startSampleIdx + i];
            }

            // Normalisation
            float maxAmplitude = 0.0f;
            for (float sample : windowSamples) {
                maxAmplitude = Math.max(maxAmplitude, Math.abs(sample));
            }

            // Quiet slices are scaled so their peak becomes exactly 0.4; e.g. a peak of 0.1 gives
            // a factor of 4. Silent slices (peak 0) and slices already peaking at 0.3 or more are
            // left as they are.
            if (maxAmplitude > 0 && maxAmplitude < 0.3f) {
                float boostFactor = 0.4f / maxAmplitude;
                for (int i = 0; i < windowSamples.length; i++) {
                    windowSamples[i] *= boostFactor;
                }
            }

            return windowSamples;
        }

        /**
         * Draws two mirrored curves above and below the midline. The slice's RMS energy sets the
         * number of points, the amplitude, the stroke width, whether a blurred glow is drawn and
         * whether a wavy centre line appears.
         */
        private void renderSmoothCurve(Canvas canvas, float[] windowSamples) {
            // Calcul de l'énergie globale pour ajuster l'amplitude
            float currentEnergy = 0.0f;
            for (float sample : windowSamples) {
                currentEnergy += sample * sample;
            }
            currentEnergy = (float) Math.sqrt(currentEnergy / windowSamples.length);
            // RMS 0.2 gives 0.2 * 2.5 + 0.3 = 0.8; the cap of 1.2 is reached from an RMS of 0.36
            // upward.
            float dynamicScale = Math.min(currentEnergy * 2.5f + 0.3f, 1.2f);

            // Calcul des énergies par bande pour effets visuels différenciés
            float bassEnergy = calculateBandEnergy(windowSamples, 0, windowSamples.length / 3);
            float midEnergy = calculateBandEnergy(windowSamples, windowSamples.length / 3, 2 * windowSamples.length / 3);
            float highEnergy = calculateBandEnergy(windowSamples, 2 * windowSamples.length / 3, windowSamples.length);

            // Points dynamiques basés sur la complexité du signal
            int baseControlPoints = 100;
            int maxPoints = 200;
            // RMS 0.25 gives 100 + 25 = 125 points. When the slice is shorter than the point
            // count, pointStep drops below 1 and neighbouring points reuse the same sample.
            int targetPoints = Math.min((int)(baseControlPoints + 100 * currentEnergy), maxPoints);
            float pointStep = (float) windowSamples.length / targetPoints;

            // Échantillonnage intelligent qui préserve les pics importants
            List<Float> controlPoints = new ArrayList<>();

            for (int i = 0; i < targetPoints; i++) {
                int sampleIdx = Math.min((int)(i * pointStep), windowSamples.length - 1);
                float sample = windowSamples[sampleIdx];

                // Amplification des pics avec légère distorsion pour un look organique
                int peakEmphasis = 3;
                float localMax = Math.abs(sample);
                // Scans from three samples before the point to two after it, since the upper bound
                // is exclusive, clipped to the slice.
                for (int j = Math.max(0, sampleIdx - peakEmphasis); j < Math.min(windowSamples.length, sampleIdx + peakEmphasis); j++) {
                    localMax = Math.max(localMax, Math.abs(windowSamples[j]));
                }

                // Application de l'amplification adaptative
                float emphasisFactor = currentEnergy * 0.4f + 0.3f;
                // Example: sample 0.2, local peak 0.5, RMS 0.25 gives factor 0.4 and 0.2 * 0.6 +
                // 0.5 * 0.4 = 0.32. Math.signum keeps the result on the sample's side; a zero
                // sample drops the peak term entirely.
                float emphasizedSample = sample * (1 - emphasisFactor) + Math.signum(sample) * localMax * emphasisFactor;

                controlPoints.add(emphasizedSample);
            }

            // Position centrale
            float centerY = height / 2f;
            // At least 100 points are always produced because energy is never negative, so the
            // divisor is at least 99.
            float xStep = (float) width / (controlPoints.size() - 1);

            // Calcul d'amplitude adaptative
            float baseAmplitude = height * 0.35f;
            float dynamicAmplitude = baseAmplitude * dynamicScale;
            // The per-unit amplitude is three times the scaled base; e.g. height 720 and scale 1.0
            // give 252 * 3 = 756 px per unit, so values above about 0.48 reach past the frame
            // edge, where the canvas clips them.
            float maxAmplitude = dynamicAmplitude * 3.0f;

            // Création des courbes en haut et en bas
            List<PointF> upperPoints = new ArrayList<>();
            List<PointF> lowerPoints = new ArrayList<>();

            for (int i = 0; i < controlPoints.size(); i++) {
                float x = i * xStep;
                float normalizedValue = controlPoints.get(i);

                // Utiliser l'énergie des différentes bandes pour moduler l'amplitude locale
                float localFactor = 1.0f;
                // The multiplier is chosen by the point's third of the curve, matching the three
                // position bands computed above.
                if (i < controlPoints.size() / 3) {
                    localFactor = 1.0f + bassEnergy * 0.3f; // Bass feedback
                } else if (i < 2 * controlPoints.size() / 3) {
                    localFactor = 1.0f + midEnergy * 0.2f; // Mid feedback
                } else {
                    localFactor = 0.8f + highEnergy * 0.4f; // High feedback
                }

                // Effet de respiration subtile
                float breathingEffect = 1.0f + 0.1f * currentEnergy * (float)Math.sin(i * 0.1f);

                float amplitude = Math.abs(normalizedValue) * maxAmplitude * localFactor * breathingEffect;

                float upperY = centerY - amplitude;
                float lowerY = centerY + amplitude;

                upperPoints.add(new PointF(x, upperY));
                lowerPoints.add(new PointF(x, lowerY));
            }

            // Style de ligne dynamique
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(waveColor);

            // L'épaisseur s'adapte en fonction de l'énergie du signal
            float baseStrokeWidth = 4f;
            paint.setStrokeWidth(baseStrokeWidth + 4 * currentEnergy);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Ajout d'un effet de glow pour les parties de forte énergie
            if (currentEnergy > 0.3f) {
                // Créer un effet de glow en utilisant un Paint plus large et plus transparent
                Paint glowPaint = new Paint(paint);
                glowPaint.setColor(adjustAlpha(waveColor, 0.3f));
                glowPaint.setStrokeWidth(paint.getStrokeWidth() * 2.5f);
                glowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

                drawSmoothPath(canvas, upperPoints, glowPaint);
                drawSmoothPath(canvas, lowerPoints, glowPaint);
            }

            // Dessiner la courbe principale
            drawSmoothPath(canvas, upperPoints, paint);
            drawSmoothPath(canvas, lowerPoints, paint);

            // Effet central (ligne centrale ondulée quand l'énergie est élevée)
            if (currentEnergy > 0.2f) {
                Paint centerPaint = new Paint();
                centerPaint.setColor(adjustAlpha(waveColor, 0.5f));
                centerPaint.setStrokeWidth(1);
                centerPaint.setStyle(Paint.Style.STROKE);
                centerPaint.setAntiAlias(true);

                Path centerPath = new Path();
                centerPath.moveTo(0, centerY);

                // Ondulations dans la ligne centrale pour les moments de forte énergie
                for (int i = 0; i < upperPoints.size(); i++) {
                    float x = upperPoints.get(i).x;
                    float wave = (float)Math.sin(i * 0.2f) * currentEnergy * 5f;
                    centerPath.lineTo(x, centerY + wave);
                }

                canvas.drawPath(centerPath, centerPaint);
            }
        }

        // Méthode améliorée pour dessiner un chemin fluide
        private void drawSmoothPath(Canvas canvas, List<PointF> points, Paint paint) {
            if (points.size() < 2) return;

            Path path = new Path();

            // Démaragge du chemin
            path.moveTo(points.get(0).x, points.get(0).y);

            // Algorithme de spline cubique pour une courbe vraiment lisse
            for (int i = 1; i < points.size() - 1; i++) {
                PointF prev = points.get(i - 1);
                PointF current = points.get(i);
                PointF next = points.get(i + 1);

                // Points de contrôle optimisés pour une courbe fluide
                float controlPoint1X = prev.x + (current.x - prev.x) * 0.5f;
                float controlPoint1Y = prev.y + (current.y - prev.y) * 0.5f;

                float controlPoint2X = current.x - (next.x - prev.x) * 0.125f;
                float controlPoint2Y = current.y - (next.y - prev.y) * 0.125f;

                // Ajout d'un segment de courbe de Bézier cubique
                path.cubicTo(
                        controlPoint1X, controlPoint1Y,
                        controlPoint2X, controlPoint2Y,
                        current.x, current.y
                );
            }

            // Terminer le chemin au dernier point
            PointF last = points.get(points.size() - 1);
            path.lineTo(last.x, last.y);

            // Dessiner le chemin
            canvas.drawPath(path, paint);
        }

        // Calcule l'énergie d'une bande de fréquence
        private float calculateBandEnergy(float[] samples, int start, int end) {
            float energy = 0.0f;
            int count = 0;

            for (int i = start; i < end && i < samples.length; i++) {
                energy += samples[i] * samples[i];
                count++;
            }

            return count > 0 ? (float) Math.sqrt(energy / count) : 0.0f;
        }

        // Ajuste l'alpha d'une couleur
        private int adjustAlpha(int color, float factor) {
            int alpha = Math.round(Color.alpha(color) * factor);
            return Color.argb(alpha,
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
        }

        // Style 2: Barres verticales
        private void renderVerticalBars(Canvas canvas, float[] windowSamples) {
            // Analyse adaptative du signal audio
            float currentEnergy = calculateOverallEnergy(windowSamples);
            float bassEnergy = calculateBandEnergy(windowSamples, 0, windowSamples.length / 3);
            float midEnergy = calculateBandEnergy(windowSamples, windowSamples.length / 3, 2 * windowSamples.length / 3);
            float highEnergy = calculateBandEnergy(windowSamples, 2 * windowSamples.length / 3, windowSamples.length);

            // Nombre de barres adapté à la largeur et l'énergie du signal
            int baseBars = 60; // Base de barres
            int maxBars = 100;  // Maximum de barres
            int dynamicBars = (int)(baseBars + 40 * currentEnergy); // Plus d'énergie = plus de barres
            // Example at width 720: the width cap is 120, so the 100 limit applies; RMS 0.25 gives
            // 60 + 10 = 70 bars of 720 / 70 ≈ 10.3 px. At width 300 the cap drops to 50 bars.
            int barsCount = Math.min(dynamicBars, Math.min(maxBars, width / 6)); // Limiter pour éviter l'encombrement

            float barWidth = (float) width / barsCount;
            float masterGap = 0.15f + currentEnergy * 0.1f; // L'espace s'adapte à l'énergie
            // RMS 0.25 makes the gap 17.5% of the slot, about 1.8 px of a 10.3 px slot, split half
            // on each side of the bar.
            float gap = barWidth * masterGap;
            float adaptedBarWidth = barWidth - gap;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            float baseY = height / 2f;
            float baseMaxHeight = height * 0.45f;

            // Dynamique adaptative
            float dynamicRange = 1.0f + currentEnergy * 0.8f; // Plus d'énergie = plus d'amplitude
            // At height 720 and RMS 0 this is 720 * 0.45 * 3 = 972 px per unit, so bars of
            // amplitude above about 0.74 are clipped at the frame edges.
            float maxBarHeight = baseMaxHeight * dynamicRange * 3f;
            float minBarHeight = 4f + currentEnergy * 8f; // Ajustement pour éviter les barres trop petites

            // Calcul de Dynamic Glow
            Paint glowPaint = null;
            // One glow Paint is created for the frame and reused for every bar; its colour is
            // reset before each use.
            if (currentEnergy > 0.3f) {
                glowPaint = new Paint();
                glowPaint.setStyle(Paint.Style.FILL);
                glowPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
            }

            for (int i = 0; i < barsCount; i++) {
                // Recherche des pics pour chaque barre avec pondération
                int windowStartIdx = (int)((float)i / barsCount * windowSamples.length);
                int windowEndIdx = Math.min((int)((float)(i + 1) / barsCount * windowSamples.length), windowSamples.length - 1);

                // Recherche de pics et analyse de forme d'onde locale
                float maxAmp = 0;
                float localAvg = 0;
                int count = 0;

                for (int j = windowStartIdx; j <= windowEndIdx; j++) {
                    float absVal = Math.abs(windowSamples[j]);
                    maxAmp = Math.max(maxAmp, absVal);
                    localAvg += absVal;
                    count++;
                }

                if (count > 0) {
                    localAvg /= count;
                }

                // Combinaison pondérée des pics et de la moyenne locale selon l'énergie
                float peakWeight = 0.3f + currentEnergy * 0.5f;
                float normalizedAmp = maxAmp * peakWeight + localAvg * (1 - peakWeight);

                // Modulation en fonction de la fréquence spatiale
                float frequencyPosition = (float)i / barsCount;
                float bandFactor;

                // Bands here split at 30% and 70% of the bar row rather than at the thirds used
                // for the band energies.
                if (frequencyPosition < 0.3f) {
                    bandFactor = 1.0f + bassEnergy * 0.4f; // Plus de poids aux basses
                } else if (frequencyPosition < 0.7f) {
                    bandFactor = 1.0f + midEnergy * 0.2f;
                } else {
                    bandFactor = 0.9f + highEnergy * 0.6f; // Plus de poids aux aigus
                }

                // Variation subtile dans le temps pour un effet organique
                float randomFactor = 1.0f + 0.1f * currentEnergy * (float)Math.sin(System.currentTimeMillis() * 0.001 + i * 0.2);

                // Calcul de la hauteur finale
                float barHeight = Math.max(minBarHeight, normalizedAmp * maxBarHeight * bandFactor * randomFactor);

                // Position de la barre
                float left = i * barWidth + gap / 2;
                float top = baseY - barHeight / 2;
                float bottom = baseY + barHeight / 2;

                // Couleur dynamique basée sur l'intensité
                int barColor = waveColor;

                // Si l'amplitude est élevée, teinte plus brillante
                if (normalizedAmp > 0.7f) {
                    barColor = brightenColor(waveColor, 1.2f + normalizedAmp * 0.3f);
                }

                // Effet de glow pour les amplitudes élevées
                if (glowPaint != null && normalizedAmp > 0.5f) {
                    glowPaint.setColor(adjustAlpha(barColor, 0.3f));
                    float glowRadius = 5 + 10 * normalizedAmp;
                    canvas.drawRect(left - glowRadius, top - glowRadius, left + adaptedBarWidth + glowRadius, bottom + glowRadius, glowPaint);
                }

                // Appliquer un gradient si l'amplitude est significative
                if (normalizedAmp > 0.4f) {
                    // Gradient vertical plus riche pour les barres significatives
                    LinearGradient gradient = new LinearGradient(
                            left, top, left, bottom,
                            brightenColor(barColor, 1.3f),
                            barColor,
                            Shader.TileMode.CLAMP
                    );
                    // The gradient runs top to bottom from a 1.3× brightened tone to the bar
                    // colour.
                    paint.setShader(gradient);
                } else {
                    // The shader must be cleared because the same Paint is reused across bars;
                    // otherwise a quiet bar would keep the previous bar's gradient.
                    paint.setShader(null);
                    paint.setColor(barColor);
                }

                // Dessiner la barre principale
                canvas.drawRect(left, top, left + adaptedBarWidth, bottom, paint);

                // Réflexion subtile pour les barres importantes
                if (normalizedAmp > 0.6f) {
                    Paint reflectionPaint = new Paint();
                    reflectionPaint.setColor(adjustAlpha(barColor, 0.2f));
                    float reflectionHeight = barHeight * 0.3f;
                    canvas.drawRect(left, bottom + 2, left + adaptedBarWidth, bottom + 2 + reflectionHeight, reflectionPaint);
                }
            }
        }

        // Style 3: Barres arrondies avec effet 3D
        private void renderRoundedBars(Canvas canvas, float[] windowSamples) {
            // Analyse énergétique du signal audio
            float currentEnergy = calculateOverallEnergy(windowSamples);
            float bassEnergy = calculateBandEnergy(windowSamples, 0, windowSamples.length / 4);
            float lowMidEnergy = calculateBandEnergy(windowSamples, windowSamples.length / 4, windowSamples.length / 2);
            float trebleEnergy = calculateBandEnergy(windowSamples, windowSamples.length / 2, 3 * windowSamples.length / 4);
            float highEnergy = calculateBandEnergy(windowSamples, 3 * windowSamples.length / 4, windowSamples.length);

            // Nombre de barres réduit et adaptatif
            int baseBars = 16;
            int maxBars = 24;
            int adaptiveBars = (int)(baseBars + 8 * currentEnergy);
            // Example at width 720: the width cap is 36, so the 24 limit applies; RMS 0.5 gives 16
            // + 4 = 20 bars, a 36 px slot, gap 0.275 × 36 = 9.9 px, bar 26.1 px and radius 13.05
            // px.
            int barsCount = Math.min(adaptiveBars, Math.min(maxBars, width / 20));

            // Espacement dynamique
            float baseBarWidth = (float) width / barsCount;
            float gapRatio = 0.2f + 0.15f * currentEnergy; // Plus d'espace quand il y a beaucoup d'énergie
            float gap = baseBarWidth * gapRatio;
            float barWidth = baseBarWidth - gap;
            // A radius of half the bar width rounds each end into a full semicircle.
            float barRadius = barWidth / 2;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            float baseY = height / 2f;

            // Dynamique d'amplitude réactive
            float amplitudeScale = 0.425f;
            float dynamicScale = 1.2f + currentEnergy;
            // At height 720 and RMS 0.5 this is 720 * 0.425 * 1.7 = 520.2 px per unit.
            float maxBarHeight = height * amplitudeScale * dynamicScale;
            // The minimum height is 0.8 of the bar width, so a silent bar is shorter than its own
            // rounded ends would need.
            float minBarHeight = barWidth * 0.8f;

            // Ombre portée
            Paint shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(Color.argb(40, 0, 0, 0));
            shadowPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));

            // Effet de glow optionnel
            Paint glowPaint = null;
            if (currentEnergy > 0.25f) {
                glowPaint = new Paint();
                glowPaint.setStyle(Paint.Style.FILL);
                glowPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.OUTER));
            }

            for (int i = 0; i < barsCount; i++) {
                // Analyse spectrale locale
                int startIdx = (int)((float)i / barsCount * windowSamples.length);
                int endIdx = Math.min((int)((float)(i + 1) / barsCount * windowSamples.length), windowSamples.length - 1);

                // Calcul de l'amplitude avec pondération entre pic et RMS
                float peak = 0;
                float rms = 0;
                int sampleCount = 0;

                for (int j = startIdx; j <= endIdx; j++) {
                    float sample = Math.abs(windowSamples[j]);
                    peak = Math.max(peak, sample);
                    rms += sample * sample;
                    sampleCount++;
                }

                if (sampleCount > 0) {
                    rms = (float) Math.sqrt(rms / sampleCount);
                }

                // Puissance réactive qui s'adapte à l'énergie du signal
                float amplitudePower = 3.0f;
                float powerBlend = 0.4f + 0.4f * currentEnergy;
                // The peak term is multiplied by 3, so the value can pass 1; e.g. rms 0.2, peak
                // 0.4 and RMS energy 0.25 give blend 0.5 and 0.2 * 0.5 + 0.4 * 0.5 * 3 = 0.7.
                float normalizedAmp = rms * (1 - powerBlend) + peak * powerBlend * amplitudePower;

                 // Coefficient par bande de fréquence
                float position = (float)i / barsCount;
                float bandCoefficient = 1.0f;
                float artisticEffect = 1.0f;
                
                // Each quarter gets its own weight and a pulse driven by the wall clock at a
                // different speed and phase, so the bands move out of step.
                if (position < 0.25f) { // Basses fréquences
                    bandCoefficient = 1.1f + bassEnergy * 0.5f;
                    // Effet de contraction/expansion sur les basses
                    artisticEffect = 1.0f + 0.2f * bassEnergy * (float)Math.sin(System.currentTimeMillis() * 0.002);
                } else if (position < 0.5f) { // Basses-moyennes
                    bandCoefficient = 1.05f + lowMidEnergy * 0.3f;
                    artisticEffect = 1.0f + 0.15f * lowMidEnergy * (float)Math.sin(System.currentTimeMillis() * 0.003 + 1);
                } else if (position < 0.75f) { // Moyennes-aiguës
                    bandCoefficient = 1.0f + trebleEnergy * 0.35f;
                    artisticEffect = 1.0f + 0.1f * trebleEnergy * (float)Math.sin(System.currentTimeMillis() * 0.004 + 2);
                } else { // Aiguës
                    bandCoefficient = 0.95f + highEnergy * 0.6f;
                    artisticEffect = 1.0f + 0.2f * highEnergy * (float)Math.sin(System.currentTimeMillis() * 0.005 + 3);
                }

                 // Hauteur finale
                float barHeight = Math.max(minBarHeight, normalizedAmp * maxBarHeight * bandCoefficient * artisticEffect);

                // Position de la barre
                float barLeft = i * baseBarWidth + gap / 2;
                float barBottom = baseY + barHeight / 2;
                float barTop = baseY - barHeight / 2;

                RectF barRect = new RectF(barLeft, barTop, barLeft + barWidth, barBottom);

                // Dessiner l'ombre sous la barre
                RectF shadowRect = new RectF(barLeft + 3, barTop + 3, barLeft + barWidth + 3, barBottom + 3);
                canvas.drawRoundRect(shadowRect, barRadius, barRadius, shadowPaint);

                // Effet de glow pour les barres importantes
                if (glowPaint != null && normalizedAmp > 0.4f) {
                    glowPaint.setColor(adjustAlpha(waveColor, 0.4f * normalizedAmp));
                    float glowSize = 8 + 12 * normalizedAmp;
                    RectF glowRect = new RectF(
                            barLeft - glowSize,
                            barTop - glowSize,
                            barLeft + barWidth + glowSize,
                            barBottom + glowSize
                    );
                    canvas.drawRoundRect(glowRect, barRadius + glowSize/2, barRadius + glowSize/2, glowPaint);
                }

                // Dessiner la barre arrondie
                LinearGradient barGradient = new LinearGradient(
                        barLeft, barTop, barLeft + barWidth, barTop,
                        brightenColor(waveColor, 1.4f),
                        waveColor,
                        Shader.TileMode.CLAMP
                );
                paint.setShader(barGradient);
                canvas.drawRoundRect(barRect, barRadius, barRadius, paint);

                // Effet de surbrillance sur le dessus
                Paint highlightPaint = new Paint();

                // L'opacité augmente avec l'amplitude
                float highlightOpacity = 60 + 140 * normalizedAmp;
                highlightPaint.setColor(Color.argb((int)highlightOpacity, 255, 255, 255));
                highlightPaint.setStyle(Paint.Style.FILL);
                highlightPaint.setAntiAlias(true);

                // Taille de surbrillance variable
                float highlightRatio = 0.3f + 0.4f * normalizedAmp;
                float highlightWidth = barWidth * highlightRatio;

                // Position légèrement animée
                float highlightOffset = barWidth * 0.1f * (float)Math.sin(System.currentTimeMillis() * 0.001 + i * 0.5);
                RectF highlightRect = new RectF(
                        barLeft + highlightOffset,
                        barTop,
                        barLeft + highlightWidth + highlightOffset,
                        barBottom
                );
                canvas.drawRoundRect(highlightRect, barRadius, barRadius, highlightPaint);
                
                // Effet "inner glow" pour les barres très dynamiques
                if (normalizedAmp > 0.7f) {
                    Paint innerGlowPaint = new Paint();
                    innerGlowPaint.setColor(adjustAlpha(brightenColor(waveColor, 2.0f), 0.5f));
                    innerGlowPaint.setStyle(Paint.Style.STROKE);
                    innerGlowPaint.setStrokeWidth(2);
                    innerGlowPaint.setAntiAlias(true);
                    
                    RectF innerGlowRect = new RectF(barLeft + 2, barTop + 2, barLeft + barWidth - 2, barBottom - 2);
                    canvas.drawRoundRect(innerGlowRect, barRadius - 2, barRadius - 2, innerGlowPaint);
                }
            }
        }

        // Style 4: Spectre audio simulé
        private void renderAudioSpectrum(Canvas canvas, float[] windowSamples) {
            // Analyser les caractéristiques globales du signal
            float currentEnergy = calculateOverallEnergy(windowSamples);

            // Diviser l'analyse en bandes de fréquence
            int numBands = 5;
            float[] bandEnergies = new float[numBands];

            for (int i = 0; i < numBands; i++) {
                int startIdx = windowSamples.length * i / numBands;
                int endIdx = windowSamples.length * (i + 1) / numBands;
                bandEnergies[i] = calculateBandEnergy(windowSamples, startIdx, endIdx);
            }

            // Nombre de barres amélioré et plus visuel
            int baseBars = 16;
            int maxBars = 20;
            int dynamicBars = (int)(baseBars + 6 * currentEnergy);
            // Example at width 720: the width cap is 28, so the 20 limit applies; RMS 0.5 gives 16
            // + 3 = 19 bars.
            int spectrumBars = Math.min(dynamicBars, Math.min(maxBars, width / 25));

            float barWidth = (float) width / spectrumBars;
            float barGap = barWidth * (0.25f + 0.1f * currentEnergy); // Espace dynamique
            float barActualWidth = barWidth - barGap;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            float centerY = height / 2f;

            float baseScale = 1.3f;
            float dynamicScale = baseScale + 0.7f * currentEnergy;
            // At height 720 and RMS 0 this is 720 * 0.31 * 1.3 * 3 ≈ 870 px per half-bar per unit.
            float maxBarHeight = (height * 0.31f) * dynamicScale * 3f;
            float minBarHeight = 6f + 10f * currentEnergy;

            // Gradient avancé et glow pour apparence premium
            float cornerRadius = barActualWidth / 3f;

            // Effet glow pour les barres intenses
            Paint glowPaint = new Paint();
            glowPaint.setStyle(Paint.Style.FILL);
            glowPaint.setMaskFilter(new BlurMaskFilter(25f, BlurMaskFilter.Blur.OUTER));

            // Reflets pour apparence premium
            Paint reflectionPaint = new Paint();
            reflectionPaint.setStyle(Paint.Style.FILL);

            // Animation temporelle pour la cohérence fluide
            long time = System.currentTimeMillis();
            // The wall clock is read once per frame, so every bar shares the same pulse of up to
            // ±10% times the RMS.
            float timePulse = (float)Math.sin(time * 0.001) * 0.1f * currentEnergy + 1.0f;

            for (int i = 0; i < spectrumBars; i++) {
                // Échantillonnage d'onde plus intelligent
                int sampleStartIdx = (int)(windowSamples.length * ((float)i / spectrumBars));
                int sampleEndIdx = Math.min((int)(windowSamples.length * ((float)(i + 1) / spectrumBars)), windowSamples.length - 1);

                // Algorithme d'analyse hybride (pic + moyenne)
                float meanValue = 0;
                float peakValue = 0;
                float energyDelta = 0;
                int count = 0;

                for (int j = sampleStartIdx; j <= sampleEndIdx; j++) {
                    float amp = Math.abs(windowSamples[j]);
                    peakValue = Math.max(peakValue, amp);
                    meanValue += amp;
                    energyDelta += amp * amp;
                    count++;
                }

                if (count > 0) {
                    meanValue /= count;
                    // This turns the sum of squares into the variance of the absolute amplitudes
                    // (mean of squares minus squared mean).
                    energyDelta = (energyDelta / count) - (meanValue * meanValue);
                }

                // Combine plusieurs méthodes d'analyse pour plus de précision
                float transientFactor = Math.min(1.0f, energyDelta * 10); // Détection des transitoires
                // Variance 0.02 gives a transient factor of 0.2 and a value of 0.9 × the mean plus
                // 0.1 × the peak; a variance of 0.1 or more gives an even half-and-half mix.
                float combinedValue = meanValue * (1 - transientFactor * 0.5f) + peakValue * transientFactor * 0.5f;

                // Position relative pour déterminer l'effet
                float relativePosition = (float)i / spectrumBars;

                // Facteur de hauteur basé sur la bande de fréquence
                int bandIdx = (int)(numBands * relativePosition);
                bandIdx = Math.min(bandIdx, numBands - 1);
                float bandEnergy = bandEnergies[bandIdx];

                // Effet spectral plus riche
                float spectralFactor = 1.0f + bandEnergy * (0.2f + 0.1f * bandIdx);

                // Effet de phase pour simuler la propagation d'onde stationnaire
                float phaseEffect = (float)Math.sin((0.002f + 0.001f * bandIdx) * time + i * 0.3f);
                float phasedFactor = 1.0f + 0.2f * bandEnergy * phaseEffect;

                // Hauteur finale combinée
                float spectralHeight = combinedValue * maxBarHeight * spectralFactor * phasedFactor * timePulse;
                float barHeight = Math.max(minBarHeight, spectralHeight);

                // Couleur dynamique basée sur la fréquency band et l'énergie
                float hue = 120f * relativePosition;
                // Hue spreads over 0 to 120 degrees across the row and shifts by up to 60 with the
                // value; e.g. position 0.5 and value 0.4 give 60 + 24 = 84.
                hue = (hue + 60f * combinedValue) % 360f; // Modulation dynamique

                float saturation = 0.4f * combinedValue + 0.6f + 0.2f * bandEnergy;
                float brightness = 0.7f + 0.3f * combinedValue + 0.1f * (float)Math.sin(time * 0.005 + i);

                // Saturation and brightness can exceed 1 from the formulas above and are capped
                // here before conversion.
                int barColor = Color.HSVToColor(new float[]{hue, Math.min(1.0f, saturation), Math.min(1.0f, brightness)});

                float left = i * barWidth + barGap / 2;

                // Effet glow pour les barres intenses
                if (combinedValue > 0.3f) {
                    glowPaint.setColor(adjustAlpha(barColor, 0.5f * combinedValue));
                    float glowRadius = 10 + 20 * combinedValue;

                    RectF glowRect = new RectF(
                            left - glowRadius,
                            centerY - barHeight - glowRadius,
                            left + barActualWidth + glowRadius,
                            centerY - 2
                    );
                    canvas.drawRoundRect(glowRect, cornerRadius, cornerRadius, glowPaint);

                    glowRect = new RectF(
                            left - glowRadius,
                            centerY + 2,
                            left + barActualWidth + glowRadius,
                            centerY + barHeight + glowRadius
                    );
                    canvas.drawRoundRect(glowRect, cornerRadius, cornerRadius, glowPaint);
                }

                // Gradient avec couleur améliorée
                LinearGradient gradient = new LinearGradient(
                        left, centerY - barHeight,
                        left, centerY - 2,
                        brightenColor(barColor, 1.5f),
                        barColor,
                        Shader.TileMode.CLAMP
                );
                paint.setShader(gradient);

                // Dessiner la barre supérieure (plus premium)
                RectF topRect = new RectF(left, centerY - barHeight, left + barActualWidth, centerY - 2);
                canvas.drawRoundRect(topRect, cornerRadius, cornerRadius, paint);

                // Gradient inverse pour la partie inférieure
                gradient = new LinearGradient(
                        left, centerY + 2,
                        left, centerY + barHeight,
                        barColor,
                        darkenColor(barColor, 0.8f),
                        Shader.TileMode.CLAMP
                );
                paint.setShader(gradient);

                // Dessiner la barre inférieure
                RectF bottomRect = new RectF(left, centerY + 2, left + barActualWidth, centerY + barHeight);
                canvas.drawRoundRect(bottomRect, cornerRadius, cornerRadius, paint);

                // Effet de réflexion subtile pour l'aspect premium
                float reflectionOpacity = 0.15f + 0.15f * combinedValue;
                reflectionPaint.setColor(adjustAlpha(barColor, reflectionOpacity));

                // Réflexion supérieure (subtile)
                RectF topReflectRect = new RectF(
                        left,
                        centerY - barHeight - barHeight * 0.2f,
                        left + barActualWidth,
                        centerY - barHeight - 2
                );
                canvas.drawRoundRect(topReflectRect, cornerRadius, cornerRadius, reflectionPaint);

                // Réflexion inférieure (subtile)
                RectF bottomReflectRect = new RectF(
                        left,
                        centerY + barHeight + 2,
                        left + barActualWidth,
                        centerY + barHeight + barHeight * 0.2f
                );
                canvas.drawRoundRect(bottomReflectRect, cornerRadius, cornerRadius, reflectionPaint);

                // Effet de brillance en haut des barres intenses
                if (combinedValue > 0.5f || transientFactor > 0.5f) {
                    Paint highlightPaint = new Paint();
                    highlightPaint.setColor(Color.argb(150, 255, 255, 255));
                    highlightPaint.setStyle(Paint.Style.FILL);
                    highlightPaint.setAntiAlias(true);

                    float highlightHeight = barHeight * 0.1f;

                    // Highlight supérieur
                    RectF topHighlightRect = new RectF(
                            left + barActualWidth * 0.2f,
                            centerY - barHeight,
                            left + barActualWidth * 0.8f,
                            centerY - barHeight + highlightHeight
                    );
                    canvas.drawRoundRect(topHighlightRect, cornerRadius/2, cornerRadius/2, highlightPaint);

                    // Highlight inférieur
                    RectF bottomHighlightRect = new RectF(
                            left + barActualWidth * 0.2f,
                            centerY + barHeight - highlightHeight,
                            left + barActualWidth * 0.8f,
                            centerY + barHeight
                    );
                    canvas.drawRoundRect(bottomHighlightRect, cornerRadius/2, cornerRadius/2, highlightPaint);
                }

                // Optionnel: particules lumineuses pour les pics d'énergie
                if (combinedValue > 0.8f && Math.random() > 0.7f) {
                    Paint particlePaint = new Paint();
                    particlePaint.setColor(brightenColor(barColor, 2.0f));
                    particlePaint.setAlpha(200);

                    float particleY = centerY - barHeight - 10 - (float)Math.random() * 20;
                    float particleSize = 2 + (float)Math.random() * 4;

                    canvas.drawCircle(left + barActualWidth / 2, particleY, particleSize, particlePaint);
                }
            }
        }

        /**
         * Draws a closed ring of 180 points around the centre. Each point's radius is the base
         * circle plus the RMS of its 1/180 share of the slice times the maximum extra radius.
         * Example at 720 × 1280: base 216 px and up to 144 px outward. Slices under 180 samples
         * leave some shares empty, and those points stay on the base circle.
         */
        private void renderRadialWaveform(Canvas canvas, float[] windowSamples) {
            float centerX = width / 2f;
            float centerY = height / 2f;

            // Rayon de base
            float baseRadius = Math.min(width, height) * 0.3f;
            // Amplitude maximale
            float maxRadius = Math.min(width, height) * 0.2f;

            // Détecter si l'utilisateur parle (amplitude significative)
            boolean isUserSpeaking = false;
            float threshold = 0.02f; // Seuil pour détecter la voix (à ajuster selon vos besoins)
            float currentAmplitude = calculateOverallEnergy(windowSamples);

            // The RMS of the whole slice decides the opacity below; 0.02 or less counts as quiet.
            isUserSpeaking = currentAmplitude > threshold;

            // Calculer les amplitudes pour la forme d'onde
            int resolution = 180; // Augmenter pour une courbe plus lisse

            // Créer un tableau pour contenir les valeurs d'amplitude lissées
            float[] radialAmplitudes = new float[resolution];

            // Calculer les amplitudes pour chaque segment
            for (int i = 0; i < resolution; i++) {
                // Calcul de la moyenne RMS (racine de la moyenne des carrés)
                int startIdx = (int)((float)i / resolution * windowSamples.length);
                // endIdx is exclusive here, unlike the inclusive ranges of the bar styles, so
                // neighbouring shares do not overlap.
                int endIdx = (int)((float)(i+1) / resolution * windowSamples.length);

                float rmsValue = 0;
                int count = 0;

                for (int j = startIdx; j < endIdx && j < windowSamples.length; j++) {
                    rmsValue += windowSamples[j] * windowSamples[j];
                    count++;
                }

                if (count > 0) {
                    radialAmplitudes[i] = (float)Math.sqrt(rmsValue / count);
                }
            }

            // Le Paint pour la ligne
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);

            // Couleur unie
            paint.setColor(waveColor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // Si l'utilisateur ne parle pas, ajouter de la transparence
            if (!isUserSpeaking) {
                // setAlpha must come after setColor, since setColor replaces the alpha; this
                // overrides whatever alpha waveColor had.
                paint.setAlpha(160); // Rendre semi-transparent (env. 63% d'opacité)
            }

            // Construire le chemin
            Path path = new Path();

            // Commencer au premier point
            for (int i = 0; i < radialAmplitudes.length; i++) {
                // Angle 0 points right, and because canvas y grows downward the ring is traced
                // clockwise on screen.
                float angle = (float)i / radialAmplitudes.length * 2 * (float)Math.PI;
                float amplitude = radialAmplitudes[i];

                // Calculer le rayon basé sur l'amplitude
                float radius = baseRadius + (amplitude * maxRadius);

                // Convertir les coordonnées polaires en cartésiennes
                float x = centerX + (float)Math.cos(angle) * radius;
                float y = centerY + (float)Math.sin(angle) * radius;

                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }

            // Fermer le chemin
            path.close();

            // Dessiner la forme d'onde
            canvas.drawPath(path, paint);

            // Ajouter un cercle interne fin
            Paint circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(1f);
            circlePaint.setColor(adjustAlpha(waveColor, 0.3f));
            // Ajouter un motif en pointillés
            circlePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            canvas.drawCircle(centerX, centerY, baseRadius, circlePaint);
        }

        private float[] smoothSamples(float[] samples, int iterations) {
            float[] result = samples.clone();

            for (int iter = 0; iter < iterations; iter++) {
                float[] temp = new float[result.length];

                for (int i = 0; i < result.length; i++) {
                    float sum = 0;
                    int count = 0;

                    for (int j = -2; j <= 2; j++) {
                        int idx = (i + j + result.length) % result.length;
                        sum += result[idx];
                        count++;
                    }

                    temp[i] = sum / count;
                }

                result = temp;
            }

            return result;
        }

        // Calcul de l'énergie globale
        private float calculateOverallEnergy(float[] samples) {
            float energy = 0;
            for (float sample : samples) {
                energy += sample * sample;
            }
            return (float) Math.sqrt(energy / samples.length);
        }

        // Utilitaires de couleur
        private int brightenColor(int color, float factor) {
            int r = Math.min(255, (int)(Color.red(color) * factor));
            int g = Math.min(255, (int)(Color.green(color) * factor));
            int b = Math.min(255, (int)(Color.blue(color) * factor));
            return Color.argb(
                    Color.alpha(color), r, g, b);
        }

        /**
         * No clamp is applied; the shown caller passes 0.8, which can only lower channels.
         */
        private int darkenColor(int color, float factor) {
            int r = (int)(Color.red(color) * factor);
            int g = (int)(Color.green(color) * factor);
            int b = (int)(Color.blue(color) * factor);
            return Color.argb(
                    Color.alpha(color), r, g, b);
        }
    }

    /**
     * Returns at once; all decoding, encoding and muxing run on the new thread, and the result
     * arrives only through the callback.
     */
    public static void generateWaveformVideo(
            Context context,
            String audioPath,
            String outputPath,
            int width, int height, int fps,
            int backgroundColor, int waveColor,
            WaveformRenderer.WaveformStyle waveformStyle,
            final VideoGenerationCallback callback) {

        new Thread(() -> {
            MediaMuxer muxer = null;
            MediaExtractor audioExtractor = null;
            MediaCodec encoder = null;
            Surface inputSurface = null;
            MediaMetadataRetriever metaRetriever = null;

            try {
                Log.d(TAG, "Starting video generation from: " + audioPath);
                Log.d(TAG, "Output to: " + outputPath);

                metaRetriever = new MediaMetadataRetriever();
                // The retriever is used only to read the duration and is released at the end of
                // the success path or in the failure cleanup.
                metaRetriever.setDataSource(audioPath);

                String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr == null) throw new IOException("Cannot retrieve audio duration");

                // A non-numeric value throws NumberFormatException, which the catch below turns
                // into onFailure.
                long durationMs = Long.parseLong(durationStr);
                Log.d(TAG, "Audio duration: " + durationMs + " ms");

                if (durationMs <= 0) throw new IOException("Invalid audio duration");

                Log.d(TAG, "Start extracting linear PCM audio .... ###############");
                // Extraction reports its own errors by returning an empty array, so generation
                // still goes on and produces background-only frames in that case.
                float[] pcmSamples = extractLinearPCMAudio(audioPath);
                Log.d(TAG, "Linear PCM audio OK .... ###############");

                // A second extractor is opened for copying compressed audio, because
                // extractLinearPCMAudio releases its own extractor before returning.
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(audioPath);

                // The first track whose MIME type starts with "audio/" is used, the same rule as
                // in extractLinearPCMAudio, so both read the same track.
                int audioTrackIndex = selectTrack(audioExtractor, "audio/");
                if (audioTrackIndex < 0) {
                    throw new IOException("Cannot find audio track");
                }

                audioExtractor.selectTrack(audioTrackIndex);
                
                MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "Audio format: " + mime);

                // Get audio properties
                if (!audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    throw new IOException("Audio track missing sample rate");
                }
                if (!audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    throw new IOException("Audio track missing channel count");
                }

                int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                Log.d(TAG, "Audio: " + sampleRate + "Hz, " + channelCount + " channels, " + mime);

                // The muxer's audio track is described by a fresh format that carries only the
                // MIME type, rate, channel count and, where present, bitrate, AAC profile, max
                // input size and csd buffers.
                MediaFormat cleanAudioFormat = new MediaFormat();
                cleanAudioFormat.setString(MediaFormat.KEY_MIME, mime);
                cleanAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                cleanAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

                if (audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    cleanAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE,
                            audioFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                }

                if (audioFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                    cleanAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            audioFormat.getInteger(MediaFormat.KEY_AAC_PROFILE));
                }

                if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    cleanAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                            audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }

                // Copy codec config (csd) buffers if present
                for (int i = 0; i < 3; i++) { // support csd-0, csd-1, csd-2
                    String key = "csd-" + i;
                    if (audioFormat.containsKey(key)) {
                        cleanAudioFormat.setByteBuffer(key, audioFormat.getByteBuffer(key));
                    }
                }

                // Tracks can be added only before start, and samples written only after it, which
                // fixes the order of the steps below.
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                MediaFormat vidFormat = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                vidFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // Video bitrate of 2,000,000 bits per second.
                vidFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
                vidFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                vidFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(vidFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec allows createInputSurface only between configure and start, so this
                // call must stay in this position.
                inputSurface = encoder.createInputSurface();
                encoder.start();

                // Example: 30 fps over 10500 ms gives exactly 315 frames, while 10510 ms gives
                // 315.3, rounded up to 316.
                int totalFrames = (int) Math.ceil(fps * (durationMs / 1000f));
                int trackIndex = -1;

                CountDownLatch formatLatch = new CountDownLatch(1);

                WaveformRenderer renderer = new WaveformRenderer(
                        pcmSamples, width, height, backgroundColor, waveColor, durationMs, sampleRate, channelCount, waveformStyle);

                // One frame is drawn first so the encoder produces output and announces its output
                // format, which the muxer needs before it can start.
                renderer.renderFrame(inputSurface, 0, totalFrames);
                boolean outputDone = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                // Drain the encoder until it reports its output format
                while (!outputDone) {
                    int outStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                    if (outStatus == MediaCodec.INFO_TRY_AGAIN_LATER) continue;
                    else if (outStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = encoder.getOutputFormat();
                        Log.d(TAG, "Encoder output format changed: " + newFormat);
                        // The encoder's output format carries its own codec setup, so the muxer
                        // has it before any frame is written.
                        trackIndex = muxer.addTrack(newFormat);
                        formatLatch.countDown();
                        outputDone = true;
                    } else if (outStatus >= 0) {
                        encoder.releaseOutputBuffer(outStatus, false);
                    }
                }

                if (!formatLatch.await(5, TimeUnit.SECONDS)) {
                    throw new IOException("Timed out waiting for video format");
                }

                // The audio track is added after the video track and both come before start, since
                // MediaMuxer accepts no new track once started.
                int audioTrackIndexInOutput = muxer.addTrack(cleanAudioFormat);
                muxer.start();
                Log.d(TAG, "Muxer started");

                // Create synchronized video and audio streams
                generateSyncedVideoFrames(encoder, muxer, inputSurface, trackIndex, totalFrames, fps, durationMs, renderer, callback);
                copyAudioWithPreciseTimestamps(audioExtractor, muxer, audioTrackIndexInOutput);

                Log.d(TAG, "Releasing encoder and muxer");
                // Release order is input surface, encoder, extractor, then muxer. muxer.stop
                // writes the final MP4 structure. An error there is logged and goes on to the
                // failure path below, which releases the muxer and calls onFailure.
                inputSurface.release();
                encoder.stop();
                encoder.release();
                audioExtractor.release();
                try {
                    muxer.stop();
                    muxer.release();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error stopping muxer", e);
                    throw e;
                }

                metaRetriever.release();
                Log.d(TAG, "Video generation completed");
                // Reached only after muxer.stop has finished the file, so the path handed back
                // points to a complete MP4.
                callback.onSuccess(outputPath);

            } catch (Exception e) {
                Log.e(TAG, "Error generating video", e);
                // Each resource is checked for null because the failure can occur before it was
                // created; encoder.stop is wrapped because it throws if the codec never started.
                if (inputSurface != null) inputSurface.release();
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error stopping encoder", ex);
                    }
                    encoder.release();
                }
                if (audioExtractor != null) audioExtractor.release();
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error releasing muxer", ex);
                    }
                }
                if (metaRetriever != null) {
                    try {
                        metaRetriever.release();
                    } catch (IOException ex) {
                        // An IOException from release here is wrapped and thrown out of the
                        // thread, so in that case onFailure below is not reached.
                        throw new RuntimeException(ex);
                    }
                }
                callback.onFailure(e);
            }
        }).start();
    }

    /**
     * Same as the full overload with VERTICAL_BARS as the style.
     */
    public static void generateWaveformVideo(
            Context context,
            String audioPath,
            String outputPath,
            int width, int height, int fps,
            int backgroundColor, int waveColor,
            final VideoGenerationCallback callback) {
        
        generateWaveformVideo(context, audioPath, outputPath, width, height, fps,
                backgroundColor, waveColor, WaveformRenderer.WaveformStyle.VERTICAL_BARS, callback);
    }

    /**
     * Returns the index of the first track whose MIME type starts with the given prefix, or -1
     * when no track matches.
     */
    private static int selectTrack(MediaExtractor extractor, String mimeType) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimeType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes the first audio track to 16-bit PCM read as little-endian shorts and averages the
     * channels of each frame. It keeps the absolute value of every skipRatio-th frame, scaled into
     * 0 to 1, and stops at 50000 values. Any exception, or a file with no audio track, gives an
     * empty array instead of an error.
     */
    private static float[] extractLinearPCMAudio(String audioPath) {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(audioPath);

            int trackIndex = -1;
            MediaFormat format = null;

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    trackIndex = i;
                    break;
                }
            }

            if (trackIndex < 0 || format == null) {
                Log.e(TAG, "No audio track found");
                return new float[0];
            }

            extractor.selectTrack(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            
            // Calculate duration for memory estimation
            long durationUs = 0;
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
            
            // Estimate total samples and set downsampling ratio
            long estimatedTotalSamples = (sampleRate * durationUs) / 1000000L;
            int MAX_SAMPLES = 50000; // Limit to avoid OutOfMemoryError
            int skipRatio = Math.max(1, (int)(estimatedTotalSamples / MAX_SAMPLES));
            
            Log.d(TAG, "Audio info: " + sampleRate + "Hz, " + channelCount + " channels");
            Log.d(TAG, "Estimated samples: " + estimatedTotalSamples + ", downsample ratio: " + skipRatio);

            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();

            // The buffer arrays are fetched once after start and indexed with the indices that the
            // dequeue calls return.
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isEOF = false;
            boolean decodeSuccess = false;

            // Use a more reasonable initial capacity and will grow as needed
            int initialCapacity = Math.min(MAX_SAMPLES, 10000);
            float[] tempSamples = new float[initialCapacity];
            int sampleIndex = 0;
            int processedSamples = 0;

            // Each pass feeds at most one input buffer until the end of input, then takes at most
            // one output buffer; the loop ends on the decoder's end-of-stream flag or when the cap
            // is reached.
            while (!decodeSuccess) {
                if (!isEOF) {
                    int inputIndex = decoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);

                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged END_OF_STREAM is queued and no further input is read.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOF = true;
                        } else {
                            long pts = extractor.getSampleTime();
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0);
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "new format");
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputIndex];

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decodeSuccess = true;
                    }

                    if (bufferInfo.size > 0) {
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        byte[] pcmData = new byte[bufferInfo.size];
                        outputBuffer.get(pcmData);

                        ShortBuffer shortBuffer = ByteBuffer.wrap(pcmData)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer();

                        // The count is in shorts across all channels; the loop steps one frame of
                        // channelCount shorts at a time, and processedSamples carries the skip
                        // cadence across buffers.
                        int sampleCount = shortBuffer.capacity();
                        int frameSize = channelCount;

                        for (int i = 0; i < sampleCount; i += frameSize) {
                            if (processedSamples % skipRatio == 0) {
                                float sample = 0;
                                // Example for stereo: left 16384 and right −16384 average to 0,
                                // while both at 16384 give 16384 / 32768 = 0.5. A partial trailing
                                // frame is still divided by the full channel count.
                                for (int channel = 0; channel < frameSize && (i + channel) < sampleCount; channel++) {
                                    sample += shortBuffer.get(i + channel);
                                }

                                sample /= frameSize;
                                sample /= 32768;

                                float peak = Math.abs(sample);
                                
                                // Dynamically grow array if needed (up to MAX_SAMPLES)
                                if (sampleIndex >= tempSamples.length) {
                                    int newSize = Math.min(tempSamples.length * 2, MAX_SAMPLES);
                                    if (newSize == tempSamples.length) {
                                        // We've reached max size, stop processing
                                        decodeSuccess = true;
                                        break;
                                    }
                                    tempSamples = Arrays.copyOf(tempSamples, newSize);
                                }
                                
                                if (sampleIndex < tempSamples.length) {
                                    tempSamples[sampleIndex++] = peak;
                                }
                            }
                            processedSamples++;
                        }
                    }

                    // The buffer is returned to the decoder even when the cap stopped processing
                    // partway through it.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    
                    // Stop processing if we've reached our memory limit
                    if (sampleIndex >= MAX_SAMPLES) {
                        Log.d(TAG, "Reached max samples, stopping early");
                        decodeSuccess = true;
                    }
                }
            }

            // Create final array with exact size needed
            if (sampleIndex < tempSamples.length) {
                tempSamples = Arrays.copyOf(tempSamples, sampleIndex);
            }
            
            Log.d(TAG, "Extracted " + tempSamples.length + " PCM samples (memory efficient)");
            return tempSamples;

        } catch (Exception e) {
            Log.e(TAG, "Error extracting PCM samples", e);
            return new float[0];
        } finally {
            // Runs on every exit, including the early empty return, where decoder is still null.
            if (extractor != null) {
                extractor.release();
            }
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception ex) {
                    Log.e(TAG, "Error stopping decoder", ex);
                }
                decoder.release();
            }
        }
    }

    /**
     * Renders one frame per outer pass, then drains the encoder until it reports nothing ready.
     * Each written frame's timestamp comes from the count of frames written, not from the frame
     * just rendered. After all frames are rendered it signals end of input and drains until the
     * end-of-stream buffer. Progress is reported as the rendered count grows.
     */
    private static void generateSyncedVideoFrames(
            MediaCodec encoder,
            MediaMuxer muxer,
            Surface inputSurface,
            int trackIndex,
            int totalFrames,
            int fps,
            long durationMs,
            WaveformRenderer renderer,
            VideoGenerationCallback callback) throws IOException {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean encoderDone = false;
        int frameCount = 0;
        int writtenFrames = 0;
        long totalDurationUs = durationMs * 1000L;

        int lastProgressPercent = -1;

        // Process frames with precise timestamps
        while (!encoderDone && frameCount < totalFrames) {
            // Simple linear mapping between video and audio time
            long currentTimeUs = (long) ((double) frameCount * totalDurationUs / totalFrames);

            renderer.renderFrameAtTime(inputSurface, currentTimeUs, totalDurationUs);
            frameCount++;

            // Process outputs
            while (true) {
                // Each drain pass ends with a 10 ms wait that finds nothing, so every rendered
                // frame costs at least that wait.
                int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.w(TAG, "Unexpected format change");
                } else if (status < 0) {
                    Log.w(TAG, "Unexpected status: " + status);
                } else {
                    ByteBuffer buffer = encoder.getOutputBuffer(status);
                    if (buffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + status + " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.d(TAG, "Config frame with size " + bufferInfo.size);
                        // The muxer took the config from the output format (csd-0, csd-1); it is
                        // no frame, so it is not written.
                        bufferInfo.size = 0;
                    }

                    // A config buffer reaches here with size 0, so it is skipped but still
                    // released below.
                    if (bufferInfo.size != 0) {
                        buffer.position(bufferInfo.offset);
                        buffer.limit(bufferInfo.offset + bufferInfo.size);

                        // The encoder marks its own key frames. Each frame gets the time of its
                        // place among the frames written, however far the output lags the renders.
                        bufferInfo.presentationTimeUs = (long) ((double) writtenFrames++ * totalDurationUs / totalFrames);
                        muxer.writeSampleData(trackIndex, buffer, bufferInfo);

                        // Logs every 30th rendered frame, by the rendered count.
                        if (frameCount % 30 == 0) {
                            Log.d(TAG, "Sent frame " + (frameCount-1) + "/" + totalFrames +
                                  " to muxer, time=" + (bufferInfo.presentationTimeUs / 1000) + "ms");
                        }
                    }

                    encoder.releaseOutputBuffer(status, false);
                    // The encoder normally sends end of stream only after signalEndOfInputStream,
                    // but it is checked here as well so both loops stop on it.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                        break;
                    }
                }
            }

            // Truncated to an integer; e.g. frame 4 of 316 is 1.26%, reported as 1, so the
            // callback fires about once per percent rather than once per frame.
            int progressPercent = (int) ((frameCount / (float) totalFrames) * 100);
            if (progressPercent != lastProgressPercent) {
                lastProgressPercent = progressPercent;

                if (callback instanceof VideoGenerationProgressCallback) {
                    ((VideoGenerationProgressCallback) callback).onProgress(
                            frameCount, totalFrames, progressPercent, "Generating video frames...");
                }

                Log.d(TAG, "Video generation progress: " + progressPercent + "% (" + frameCount + "/" + totalFrames + " frames)");
            }
        }

        // Signal end, then write the frames that the encoder still holds, until its end-of-stream
        // buffer
        encoder.signalEndOfInputStream();
        while (!encoderDone) {
            int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // Negative statuses (try-again, format change) are retried with no limit until the
            // end-of-stream buffer comes out.
            if (status < 0) {
                continue;
            } else {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoderDone = true;
                }
                // Uses the same evenly spaced timestamps as the main loop and skips config buffers
                // the same way.
                if (bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    bufferInfo.presentationTimeUs = (long) ((double) writtenFrames++ * totalDurationUs / totalFrames);
                    muxer.writeSampleData(trackIndex, encoder.getOutputBuffer(status), bufferInfo);
                }
                encoder.releaseOutputBuffer(status, false);
            }
        }

        // Sends 100% once more even if the main loop already reported it.
        if (callback instanceof VideoGenerationProgressCallback) {
            ((VideoGenerationProgressCallback) callback).onProgress(
                    totalFrames, totalFrames, 100, "Video frames completed");
        }
    }

    /**
     * Copies every compressed sample of the selected track to the muxer as is, using the
     * extractor's timestamps and marking sync samples as key frames. Each sample is read into one
     * reused 1 MiB buffer at offset 0, and the loop ends when readSampleData reports no more data.
     */
    private static void copyAudioWithPreciseTimestamps(
            MediaExtractor extractor,
            MediaMuxer muxer,
            int trackIndex) throws IOException {

        // Seeking to 0 starts the copy at the first sample of the track selected in
        // generateWaveformVideo.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }

            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;

            // Audio keeps the source timestamps while video starts at 0, so the two line up when
            // the source audio itself starts at 0.
            bufferInfo.presentationTimeUs = extractor.getSampleTime();

            int flags = extractor.getSampleFlags();
            // Only sync samples get BUFFER_FLAG_KEY_FRAME; every other sample goes out with no
            // flags.
            if ((flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else {
                bufferInfo.flags = 0;
            }

            muxer.writeSampleData(trackIndex, buffer, bufferInfo);
            extractor.advance();
        }

        Log.d(TAG, "Audio copying completed");
    }
}
