package app.bramenex.bramenex.uploads;

import app.bramenex.bramenex.vars.Constants;

/**
 * Upload to the tickets folder.
 */
public class UploadTicket extends Upload {
    public UploadTicket() {
        super(Constants.TICKETS);
    }
}
