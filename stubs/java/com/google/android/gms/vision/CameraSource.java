// Stand-in for Google Play services Vision's CameraSource (the device camera).
//
// Setting: the Java system property "camera.frame" holds the path of an image file (any format
// javax.imageio reads, e.g. PNG) that stands for what the camera sees. Once started, the camera
// re-reads that file about every 200 ms (so the host may change the property or the file at any
// time) and hands each frame to its detector on a daemon thread of its own; an absent or
// unreadable file is a frame with nothing in it. Stopped or released, it hands nothing more.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    public static final String FRAME_PROPERTY = "camera.frame";

    private final Detector<?> detector;
    private Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (frames == null) {
            frames = new Thread(this::run, "CameraSource frames");
            frames.setDaemon(true);
            frames.start();
        }
        return this;
    }

    public synchronized void stop() {
        frames = null;
    }

    /** Stops the camera and releases its detector, as the real one does. */
    public synchronized void release() {
        stop();
        detector.release();
    }

    private void run() {
        Thread me = Thread.currentThread();
        while (true) {
            BufferedImage frame = readFrame();
            // Delivery holds the lock, so once stop() returns no frame of this run is handed on.
            synchronized (this) {
                if (frames != me) {
                    return;
                }
                detector.receiveFrame(frame);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static BufferedImage readFrame() {
        String path = System.getProperty(FRAME_PROPERTY);
        try {
            return path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
