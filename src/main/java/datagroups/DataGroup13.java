package datagroups;

/**
 * DG13 of the ID card, the issuer's optional details: the card's support number and the holder's
 * parents' names.
 */
public final class DataGroup13 {
    private final String supportNumber;
    private final String parentsNames;

    public DataGroup13(String supportNumber, String parentsNames) {
        this.supportNumber = supportNumber == null ? "" : supportNumber;
        this.parentsNames = parentsNames == null ? "" : parentsNames;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public String getParentsNames() {
        return parentsNames;
    }
}
