/*
 * Holds the header fields that ImageFile parses from an image's first bytes.
 */
package com.ixsafen.sim_cpr.updater;

public class ImageHeader {
    public short version;
    public int length;
    public Character imgType;
    public byte[] uuid = new byte[4];
}
