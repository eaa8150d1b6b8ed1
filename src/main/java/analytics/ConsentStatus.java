package analytics;

/** A consent setting's state, with the one-character code it is stored under. */
public enum ConsentStatus {
    UNINITIALIZED('-'),
    POLICY('+'),
    DENIED('0'),
    GRANTED('1');

    final char code;

    ConsentStatus(char code) {
        this.code = code;
    }
}
