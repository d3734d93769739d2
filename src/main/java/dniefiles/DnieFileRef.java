package dniefiles;

/**
 * The elementary files of the electronic ID card's ICAO application, with their file ids.
 */
public enum DnieFileRef {
    EF_COM(0x01, 0x1E),
    EF_SOD(0x01, 0x1D),
    DG1(0x01, 0x01),
    DG2(0x01, 0x02),
    DG7(0x01, 0x07),
    DG11(0x01, 0x0B),
    DG12(0x01, 0x0C),
    DG13(0x01, 0x0D),
    DG14(0x01, 0x0E);

    private final byte[] fid;

    DnieFileRef(int high, int low) {
        fid = new byte[]{(byte) high, (byte) low};
    }

    public byte[] getFid() {
        return fid.clone();
    }
}
