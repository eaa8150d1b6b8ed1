package analytics;

/** Reads consent states from their stored codes. */
public final class ConsentCodes {
    private ConsentCodes() {
    }

    /** An unknown code gives UNINITIALIZED. */
    public static ConsentStatus fromCode(char code) {
        for (ConsentStatus status : ConsentStatus.values()) {
            if (status.code == code) {
                return status;
            }
        }
        return ConsentStatus.UNINITIALIZED;
    }
}
