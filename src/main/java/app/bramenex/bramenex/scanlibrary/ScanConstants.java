package app.bramenex.bramenex.scanlibrary;

import app.bramenex.bramenex.vars.Constants;

public class ScanConstants {
    // The camera writes here (external storage, shared through the FileProvider); ScanActivity
    // creates it and copies the picture on to the product or ticket folder.
    public static final String IMAGE_PATH = Constants.APATH + "Scan";
}
