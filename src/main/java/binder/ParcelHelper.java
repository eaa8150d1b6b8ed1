package binder;

/** Parcel helpers; INIT is read before a parcel is written, and nothing needs setting up here. */
public final class ParcelHelper {
    public static final int INIT = 0;

    private ParcelHelper() {
    }
}
