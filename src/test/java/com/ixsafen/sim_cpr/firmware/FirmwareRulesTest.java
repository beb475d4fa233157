/*
 * Tests the firmware rules. One is how a device's version string compares with the bundled 0.9.2
 * and splits into numbers. The other is what ImageFile.load reads from, and rejects in, a firmware
 * image header. Images are built as 16-byte buffers whose version, length and uuid fields are set
 * byte by byte.
 */
package com.ixsafen.sim_cpr.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixsafen.sim_cpr.model.CPRUpdater;
import com.ixsafen.sim_cpr.model.CPRUpdater.CPRCompare;
import com.ixsafen.sim_cpr.updater.ImageFile;
import com.ixsafen.sim_cpr.updater.ImageFileException;
import com.ixsafen.sim_cpr.updater.ImageHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/** The version comparison with the bundled 0.9.2 and the image header checks. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    @Test
    public void compareFirmwareMeasuresTheDeviceAgainstTheBundledVersion() {
        assertEquals(CPRCompare.COMPARE_LESS, CPRUpdater.compareFirmware("0.9.1"));
        assertEquals(CPRCompare.COMPARE_SAME, CPRUpdater.compareFirmware("0.9.2"));
        // 0.10.0 is newer because parts are compared as numbers; as plain strings "0.10.0" would
        // sort before "0.9.2".
        assertEquals(CPRCompare.COMPARE_MORE, CPRUpdater.compareFirmware("0.10.0"));
        // A shorter prefix is older, a longer version newer.
        assertEquals(CPRCompare.COMPARE_LESS, CPRUpdater.compareFirmware("0.9"));
        assertEquals(CPRCompare.COMPARE_MORE, CPRUpdater.compareFirmware("0.9.2.1"));
        // No version at all cannot be compared, so the result is indefinite.
        assertEquals(CPRCompare.COMPARE_INDEFINITE, CPRUpdater.compareFirmware(null));
    }

    @Test
    public void splitFirmwareDropsTheBuildNumberAndNonNumbers() {
        // The parenthesised build number is dropped, so "1.0.3 (45)" gives [1, 0, 3]; in "1.x.3"
        // the non-number part is skipped, giving [1, 3].
        assertEquals(Arrays.asList(1, 0, 3), CPRUpdater.splitFirmware("1.0.3 (45)"));
        assertEquals(Arrays.asList(1, 3), CPRUpdater.splitFirmware("1.x.3"));
        // An empty string yields null, not an empty list.
        assertNull(CPRUpdater.splitFirmware(""));
    }

    @Test
    public void imageHeaderGivesTypeVersionAndLength() throws Exception {
        // version 5 (odd: image B, shown as 2), 0x0400 words = 4 kB, uuid "EEEE"
        ImageFile file = new ImageFile();
        file.load(new ByteArrayInputStream(image(0x05, 0x00, 0x00, 0x04)));
        ImageHeader header = file.getFileImgHdr();
        assertEquals('B', (char) header.imgType);
        assertEquals(2, header.version >> 1);
        assertEquals(0x400, header.length);
        assertEquals("EEEE", new String(header.uuid, "US-ASCII"));
        // The buffer holds only 16 bytes, so this size of 4 comes from the header's length field,
        // not from the bytes read.
        assertEquals(4, file.getFileSize());
    }

    @Test
    public void imageHeaderChecksRejectBadImages() {
        // Twelve bytes, shorter than the 16-byte images built here, fail on size before any header
        // field is checked.
        assertStatus(ImageFileException.EXCEPTION_WRONG_IMAGE_SIZE, new byte[12]);
        // a version with the top bit set is negative
        assertStatus(ImageFileException.EXCEPTION_WRONG_IMAGE_HEADER, image(0x04, 0x80, 0x00, 0x04));
        // 255 words are less than 1 kB
        assertStatus(ImageFileException.EXCEPTION_WRONG_IMAGE_HEADER, image(0x04, 0x00, 0xFF, 0x00));
    }

    /**
     * Builds a 16-byte image: version little-endian in bytes 4 and 5, length in words in bytes 6
     * and 7, uuid "EEEE" in bytes 8 to 11, all else zero.
     */
    private static byte[] image(int verLo, int verHi, int lenLo, int lenHi) {
        byte[] data = new byte[16];
        data[4] = (byte) verLo;
        data[5] = (byte) verHi;
        data[6] = (byte) lenLo;
        data[7] = (byte) lenHi;
        Arrays.fill(data, 8, 12, (byte) 'E');
        return data;
    }

    private static void assertStatus(int status, byte[] data) {
        try {
            new ImageFile().load(new ByteArrayInputStream(data));
            // fail() raises an AssertionError, which the catch below does not take, so an image
            // that loads fails the test.
            fail("accepted");
        } catch (ImageFileException e) {
            assertEquals(status, e.getStatus());
        }
    }
}
