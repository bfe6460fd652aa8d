package app.bramenex.bramenex.productqr;

import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productscan.InfoScan;

/**
 * The help screen of the QR scanner: the same screen as InfoScan with the QR text.
 */
public class InfoQr extends InfoScan {

    @Override
    protected int texto() {
        return R.string.info_qr_texto;
    }
}
