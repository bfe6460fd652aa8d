/*
 * Hosts PickImageFragment, which reports the picture through the IScanner callbacks, and copies
 * the chosen image from the Scan folder or any content URI into the product or ticket folder under
 * the name passed as ruta. Every callback ends in the Uri form of onBitmapSelect, which sets the
 * result and finishes. ruta and photo are read in onCreate, before any callback can use them.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.bramenex.bramenex.R;
import app.bramenex.bramenex.scanlibrary.IScanner;
import app.bramenex.bramenex.scanlibrary.PickImageFragment;
import app.bramenex.bramenex.scanlibrary.ScanConstants;
import app.bramenex.bramenex.vars.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with PickImageFragment and stores it as "ruta" in the product folder, or in the
 * ticket folder when the "ticket" extra is missing. The result carries urlP (the stored file) and,
 * for a product photo only, photo.
 */
public class ScanActivity extends Activity implements IScanner {
    String ruta;
    boolean photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        ruta = getIntent().getStringExtra("ruta");
        // Only the exact string "no" picks the product folder; a missing extra or any other value,
        // e.g. "si", means a ticket and APATHTICK.
        photo = "no".equals(getIntent().getStringExtra("ticket"));
        // The Scan folder must exist before the camera writes its file into it.
        new File(ScanConstants.IMAGE_PATH).mkdirs();
        // On re-creation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.scanContent, new PickImageFragment()).commit();
        }
    }

    @Override
    public void onBitmapSelect() {
        // The no-argument form assumes the camera wrote its picture as IMAGE_PATH/ruta.
        onBitmapSelect(Uri.fromFile(new File(ScanConstants.IMAGE_PATH, ruta)));
    }

    @Override
    public void onBitmapSelect(Uri uri) {
        File file = new File((photo ? Constants.APATHPROD : Constants.APATHTICK) + ruta);
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            input.close();
            output.close();
            Intent data = new Intent();
            data.putExtra("urlP", file.getAbsolutePath());
            if (photo) {
                data.putExtra("photo", ruta);
            }
            // If the copy fails no result is set, so the caller receives RESULT_CANCELED with no
            // data; finish runs in either case.
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onScanFinish(Uri uri) {
        onBitmapSelect(uri);
    }
}
