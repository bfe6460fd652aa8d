/*
 * Callbacks a host activity implements so scan fragments can report results.
 */
package app.bramenex.bramenex.scanlibrary;

import android.net.Uri;

public interface IScanner {

    void onBitmapSelect(Uri uri);

    void onBitmapSelect();

    void onScanFinish(Uri uri);
}
