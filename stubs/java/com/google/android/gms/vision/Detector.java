// Stand-in for Google Play services Vision's Detector: finds items in a camera frame and hands
// them, as Detections, to the processor the app sets.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.awt.image.BufferedImage;

public abstract class Detector<T> {

    private Processor<T> processor;

    /** The items found in a frame, keyed by item id. */
    protected abstract SparseArray<T> detect(BufferedImage frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Shuts the detector down and releases its processor. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Called by the camera for each frame; a null frame (nothing to read) gives no items. */
    void receiveFrame(BufferedImage frame) {
        processor.receiveDetections(new Detections<>(frame == null ? new SparseArray<T>() : detect(frame)));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
