package emulation;

/**
 * The file of an emulated NFC Forum Type 4 tag that a reader has selected: none yet, the
 * capability container (E103) or the NDEF file (E104).
 */
public enum ViewLayoutSpec {
    NONE,
    CC,
    NDEF
}
