/*
 * Launches the camera as soon as its view is built, asking it to write the photo to a file named
 * from ProductCard.idBarcode and MainActivity.user under ScanConstants.IMAGE_PATH. When the camera
 * returns, the fragment decodes that file at reduced size only to check that a usable image
 * exists. It then notifies the host through IScanner.onBitmapSelect(), or finishes the host
 * activity if the capture was cancelled or could not be decoded. The host must implement IScanner,
 * which onAttach enforces.
 */
package app.bramenex.bramenex.scanlibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productcard.ProductCard;

import java.io.File;
import java.io.IOException;

public class PickImageFragment extends Fragment {
    private IScanner scanner;
    private View view;
    private Uri fileUri;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time keeps every later scanner call from needing a cast check.
        if (!(activity instanceof IScanner))
            throw new ClassCastException("Activity must implement IScanner");
        this.scanner = (IScanner) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pick_image_fragment, null);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File image = new File(ScanConstants.IMAGE_PATH, ProductCard.idBarcode+"_"+MainActivity.user+".jpg");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.scanlibrary.provider", image);
        }else{
            fileUri = Uri.fromFile(image);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The request code 2 is not checked in onActivityResult, which treats any result alike.
        startActivityForResult(intent, 2);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                bitmap = getBitmap(fileUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A cancelled capture finishes the host activity here. The checks below then do
            // nothing more, since the bitmap is null and the result is not OK.
            getActivity().finish();
        }
        // The host is told only when decoding produced a bitmap; otherwise it finishes. The bitmap
        // itself is not passed on.
        if (bitmap != null)
            scanner.onBitmapSelect();
        else if (resultCode == Activity.RESULT_OK)
            getActivity().finish();
    }

    /**
     * The descriptor is closed in finally even if decoding throws. decodeFileDescriptor returns
     * null when the data is not an image, which the caller treats as a failure.
     */
    private Bitmap getBitmap(Uri selectedimg) throws IOException {

        AssetFileDescriptor fileDescriptor = null;
        fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(selectedimg, "r");
        Bitmap orginalBitmap;
        try {
            orginalBitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, options());
        } finally {
            fileDescriptor.close();
        }

        return orginalBitmap;
    }

    private BitmapFactory.Options options() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds the sample size down to a power of two, so 3 acts as 2: a 4000x3000
        // photo decodes to 2000x1500, a quarter of the pixels.
        options.inSampleSize = 3;
        return options;
    }
}
