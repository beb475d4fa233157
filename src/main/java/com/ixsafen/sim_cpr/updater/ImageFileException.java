/*
 * Checked exception carrying which ImageFile validation failed, as one of the status constants
 * below, readable through getStatus; no message text is set.
 */
package com.ixsafen.sim_cpr.updater;

public class ImageFileException extends Exception {
    public static final int EXCEPTION_CAN_NOT_OPEN = 0;
    public static final int EXCEPTION_FILE_NAME = 1;
    public static final int EXCEPTION_FILE_TYPE = 2;
    public static final int EXCEPTION_FILE_VERSION = 3;
    public static final int EXCEPTION_WRONG_IMAGE_SIZE = 4;
    public static final int EXCEPTION_WRONG_IMAGE_HEADER = 5;

    private int mStatus;

    public ImageFileException(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
