package common;

/** The digests that XoneDataObject.computeHash knows; NONE encodes the text itself. */
public enum HashType {
    NONE,
    MD5,
    SHA1,
    SHA2,
    SHA3,
    SHA256,
    SHA384,
    SHA512,
    BCRYPT;

    /** The digest of a hash-type property (md5, sha256, ...), matched without regard to case; NONE when unknown. */
    public static HashType parse(String name) {
        if (name != null) {
            for (HashType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
