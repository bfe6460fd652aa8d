// Stand-in for Google Play services Vision's BarcodeDetector: reads the codes in a camera frame
// with ZXing, keeping to the Vision formats asked for (ALL_FORMATS, the default, keeps every one).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes every code in a frame with ZXing's multiple-barcode reader, hinting only the ZXing
 * formats whose Vision bits are set in the mask, then keeps results whose format the mask
 * includes; a mask of zero keeps all.
 */
public class BarcodeDetector extends Detector<Barcode> {

    // Vision's format numbers and the ZXing formats they name, pair by pair.
    private static final int[] VISION = {Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR,
            Barcode.DATA_MATRIX, Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A,
            Barcode.UPC_E, Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final int formats;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        this.formats = formats;
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < VISION.length; i++) {
            if ((formats & VISION[i]) != 0) {
                possible.add(ZXING[i]);
            }
        }
        if (!possible.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    protected SparseArray<Barcode> detect(BufferedImage frame) {
        SparseArray<Barcode> items = new SparseArray<>();
        int w = frame.getWidth(), h = frame.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, frame.getRGB(0, 0, w, h, null, 0, w))));
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                for (int i = 0; i < ZXING.length; i++) {
                    if (ZXING[i] == r.getBarcodeFormat() && (formats == Barcode.ALL_FORMATS || (formats & VISION[i]) != 0)) {
                        items.append(items.size(), new Barcode(VISION[i], r.getText()));
                    }
                }
            }
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        return items;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub, unlike Vision's Builder, which uses it to build the
         * detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
