/*
 * Loads a firmware image and validates it by reading it fully into memory and parsing the first
 * bytes into an ImageHeader; any failed check throws ImageFileException with a status code.
 * load(ContentResolver) resolves the display name from the URI, requires the name to end in "bin",
 * opens the stream and closes it once decodeFileInfo finishes. load(InputStream) skips the name
 * checks and decodes with whatever mFileName already holds. When version checking is enabled, the
 * version is taken from the file name before any bytes are read. The getters return the fields set
 * by the most recent decode.
 */
package com.ixsafen.sim_cpr.updater;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageFile {
    public static final String kImageFile = "kImageFile";

    private Uri mUri;
    private String mFileName;
    private ImageHeader mFileImgHdr;
    private String mFileVersion;
    private int mFileSize;
    private boolean mCheckVersionInFileName;

    public ImageFile(){
    }

    /**
     * mFileName stays null until load(ContentResolver) resolves it, so load(InputStream) with
     * checkVersionInFileName true always fails with EXCEPTION_FILE_VERSION.
     */
    public ImageFile(Uri uri, boolean checkVersionInFileName) {
            mFileName = null;
            mUri = uri;
            mCheckVersionInFileName = checkVersionInFileName;
    }

    public byte[] load(InputStream inputStream) throws ImageFileException {
        return decodeFileInfo(mFileName, inputStream);
    }

    public byte[] load(ContentResolver contentResolver) throws ImageFileException {
        if ((contentResolver == null) || (mUri == null)) {
            throw new ImageFileException(ImageFileException.EXCEPTION_CAN_NOT_OPEN);
        }
        mFileName = getFileName(contentResolver, mUri);

        // Check if the filename was successfully retrieved from the URI.
        if ((mFileName == null) || (mFileName.length() <= 3)) {
            throw new ImageFileException(ImageFileException.EXCEPTION_FILE_NAME);
        }
        // Only .bin files are supported.
        int lenStr = mFileName.length();
        // The comparison is case-sensitive and needs no dot, so "fw.BIN" is rejected while "fwbin"
        // passes.
        if (!mFileName.substring(lenStr-3, lenStr).equals("bin")) {
            throw new ImageFileException(ImageFileException.EXCEPTION_FILE_TYPE);
        }

        InputStream inputStream;
        try {
            inputStream = contentResolver.openInputStream(mUri);
        } catch (FileNotFoundException e) {
            throw new ImageFileException(ImageFileException.EXCEPTION_CAN_NOT_OPEN);
        }
        // The finally block closes the stream whether decoding returns or throws; a failure while
        // closing is only printed.
        try {
            return decodeFileInfo(mFileName, inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] decodeFileInfo(String fileName, InputStream inputStream) throws ImageFileException {
        // The four header UUID bytes start at offset 8, right after the version and length fields.
        final int imageHeaderUuidToLength = 8;

        if (mCheckVersionInFileName) {
            mFileVersion = getFirmwareRev(fileName);
            if (mFileVersion == null) {
                throw new ImageFileException(ImageFileException.EXCEPTION_FILE_VERSION);
            }
        }

        byte[] data = convertFileToByteArray(inputStream);
        if (data == null) {
            throw new ImageFileException(ImageFileException.EXCEPTION_CAN_NOT_OPEN);
        }
        // The header reads go up to index 11, so at least 13 bytes are required.
        if (data.length <= 12) {
            throw new ImageFileException(ImageFileException.EXCEPTION_WRONG_IMAGE_SIZE);
        }

        mFileImgHdr = new ImageHeader();
        // Both fields are little-endian, with the low byte first. The length is masked to
        // 0..65535; for example, bytes 6 and 7 of 0x00 and 0x01 give 256.
        mFileImgHdr.version = buildUInt16(data[5], data[4]);
        mFileImgHdr.length = buildUInt16(data[7], data[6]) & 0xFFFF;
        // The lowest version bit picks the image type: odd gives 'B' and even gives 'A'.
        mFileImgHdr.imgType = (mFileImgHdr.version & 1) == 1 ? 'B' : 'A';
        System.arraycopy(data, imageHeaderUuidToLength, mFileImgHdr.uuid, 0, 4);
        // version is a signed short, so the shift keeps the sign; imgVer is negative exactly when
        // the top bit of byte 5 is set.
        int imgVer = mFileImgHdr.version >> 1;
        // length counts 4-byte units converted to KiB with integer division: 256 gives 1, and
        // anything below 256 gives 0 and is rejected below.
        mFileSize = (mFileImgHdr.length * 4 / 1024);

        // Check if the file info is valid.
        if (imgVer < 0 || mFileSize <= 0)
        {
            throw new ImageFileException(ImageFileException.EXCEPTION_WRONG_IMAGE_HEADER);
        }

        return data;
    }

    @Nullable
    private String getFileName(ContentResolver contentResolver, Uri uri) {
        String result = null;
        String scheme = uri.getScheme();
        // A scheme other than "file" or "content" leaves the result null, which load reports as
        // EXCEPTION_FILE_NAME; a null scheme makes the String switch throw NullPointerException.
        switch (scheme) {
            case "file":
                result = uri.getLastPathSegment();
                break;
            case "content":
                String[] projection = { OpenableColumns.DISPLAY_NAME };
                // A null cursor or an empty result leaves the name null.
                Cursor metaCursor = contentResolver.query(uri, projection, null, null, null);
                if (metaCursor != null) {
                    try {
                        if (metaCursor.moveToFirst()) {
                            result = metaCursor.getString(0);
                        }
                    } finally {
                        metaCursor.close();
                    }
                }
                break;
        }

        return result;
    }

    private String getFirmwareRev(String fileName)
    {
        if (fileName == null)
            return null;

        String newFW = "";
        // The version is the text between the first dash and the last ".bin"; for example,
        // "cpr-1.2.bin" yields "1.2". A name with no dash, or with its dash after the extension,
        // yields an empty string, which becomes null.
        int dashIndex = fileName.indexOf("-");
        int extensionIndex = fileName.lastIndexOf(".bin");
        if (dashIndex >= 0 && dashIndex < extensionIndex && extensionIndex < fileName.length())
        {
            newFW = fileName.substring(dashIndex + 1, extensionIndex);
        }

        if (newFW.equals("")) {
            newFW = null;
        }

        return newFW;
    }

    /**
     * Reads 8 KiB chunks until end of stream. An IOException returns null, which the caller maps
     * to EXCEPTION_CAN_NOT_OPEN.
     */
    private byte[] convertFileToByteArray(InputStream inputStream) {
        byte[] byteArray = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            byteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    private short buildUInt16(byte hi, byte lo)
    {
        // lo is masked so that sign extension does not clear hi's bits: hi 0x01 and lo 0xFF give
        // 511, whereas unmasked they would give 255.
        return (short)((hi << 8) + (lo & 0xff));
    }

    public ImageHeader getFileImgHdr() {
        return mFileImgHdr;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileVersion() {
        return mFileVersion;
    }

    public Uri getUri() {
        return mUri;
    }

    public int getFileSize() {
        return mFileSize;
    }
}
