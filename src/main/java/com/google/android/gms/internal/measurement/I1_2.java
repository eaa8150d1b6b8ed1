package com.google.android.gms.internal.measurement;

/** The account API's HTTP client settings. */
public final class I1_2 {
    /** Whether answers may come from the HTTP cache; the account check turns it off. */
    public boolean l = true;
}
