package com.evnelia.app.cross.stitch.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes frames drawn on a Canvas into H.264 in an MP4 file through the encoder's input surface
 * (or, when the encoder gives none, as YUV input buffers).
 * Use create, then beginFrame/endFrame per frame, then finish once. API 18 is needed for
 * MediaMuxer and createInputSurface.
 */
@TargetApi(18)
public class VideoRecorder {

    /**
     * Throws RuntimeException if the encoder or the output file cannot be set up.
     */
    public static VideoRecorder create(String path, int width, int height) {
        return new VideoRecorder(path, width, height, 0, 0);
    }

    private static final String TAG = "SoftInput";

    private long presentationTimeUs;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private int frameWidth;
    private int frameHeight;
    private int offsetX;
    private int offsetY;

    private boolean muxerStarted;
    private int trackIndex;

    private MediaCodec.BufferInfo bufferInfo;

    int[] argbPixels;
    int[] tempPixels;
    /**
     * Used when the encoder gives no input surface: each frame is drawn here and queued as a
     * YUV420 semi-planar input buffer.
     */
    private Bitmap softFrame;

    private VideoRecorder (String path, int width, int height, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        frameWidth = width;
        frameHeight = height;
        try {
            setupEncoder(new File(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        argbPixels = new int[width * height];
        tempPixels = new int[width * height];

    }
    /**
     * Moves encoded output into the muxer. With endOfStream false it returns as soon as no output
     * is ready. With true it signals end of input and keeps polling until the end-of-stream flag
     * arrives.
     */
    private void drainEncoder2(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;
        Log.d(TAG, "drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            Log.d(TAG, "sending EOS to encoder");
            if (inputSurface == null) {
                queueSoftFrame(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                encoder.signalEndOfInputStream();
            }
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that the output format is known, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // let's ignore it
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    // Timestamps are synthetic: each written sample advances 100000 us (0.1 s),
                    // matching the 10 fps format, so playback speed ignores real drawing time.
                    bufferInfo.presentationTimeUs = presentationTimeUs;
                    presentationTimeUs += 100000;
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    Log.d(TAG, "sent " + bufferInfo.size + " bytes to muxer");
                }
                // Every dequeued buffer must be released, even when nothing was written, or the
                // encoder runs out of output buffers and stalls.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    private void setupEncoder(File outputFile) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        String MIME_TYPE = "video/avc";

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, frameWidth, frameHeight);

        // Set some properties.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 4,000,000 bit/s at 10 fps, with a key frame every 5 s, i.e. every 50 frames.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        Log.d(TAG, "format: " + format);

        // Create a MediaCodec encoder, configure it with our format and get its input Surface.
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // COLOR_FormatSurface goes with createInputSurface, which must come after configure and
        // before start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();

        String outputPath = outputFile.toString();
        Log.d(TAG, "output will go to " + outputPath);

        // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
        // because our MediaFormat doesn't have the codec config data.  It can only be
        // obtained from the encoder after it has started processing data.
        //
        // We're not multiplexing audio.  We just want to convert
        // the raw H.264 elementary stream we get from MediaCodec into a .mp4 file.
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            releaseEncoder();
            throw e;
        }

        trackIndex = -1;
        muxerStarted = false;
    }


    /**
     * muxer.stop() throws if the muxer was never started, which happens when no output format was
     * received. All fields are nulled, so the recorder cannot be reused.
     */
    private void releaseEncoder() {
        Log.d(TAG, "releasing encoder objects");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Call once, after the last endFrame.
     */
    public void finish() {
        drainEncoder2(true);
        releaseEncoder();
    }

    /**
     * Drains pending output first so the encoder is not blocked by full output buffers. Returns
     * null if the canvas cannot be locked; callers must check this and pass the same canvas to
     * endFrame.
     */
    public Canvas beginFrame() {
        drainEncoder2(false);
        Canvas canvas = null;
        if (inputSurface == null) {
            if (softFrame == null) {
                softFrame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(softFrame);
        }

        try {
            canvas = inputSurface.lockCanvas(null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Surface.OutOfResourcesException e) {
            e.printStackTrace();
        }


        return canvas;

    }

    public void endFrame(Canvas canvas) {
        if (inputSurface == null) {
            queueSoftFrame(0);
            return;
        }
        inputSurface.unlockCanvasAndPost(canvas);
    }

    /**
     * Queues softFrame converted to YUV (BT.601): a Y byte per pixel, then a U and V pair per 2x2
     * block. With the end-of-stream flag an empty buffer is queued instead.
     */
    private void queueSoftFrame(int flags) {
        int index = encoder.dequeueInputBuffer(-1);
        ByteBuffer buffer = encoder.getInputBuffers()[index];
        buffer.clear();
        if (flags == 0) {
            softFrame.getPixels(argbPixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            for (int c : argbPixels) {
                buffer.put((byte) (((66 * (c >> 16 & 0xFF) + 129 * (c >> 8 & 0xFF) + 25 * (c & 0xFF) + 128) >> 8) + 16));
            }
            for (int y = 0; y < frameHeight; y += 2) {
                for (int x = 0; x < frameWidth; x += 2) {
                    int c = argbPixels[y * frameWidth + x];
                    int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                    buffer.put((byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    buffer.put((byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        encoder.queueInputBuffer(index, 0, buffer.position(), 0, flags);
    }
}
