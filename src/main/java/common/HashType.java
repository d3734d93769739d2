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
    BCRYPT
}
