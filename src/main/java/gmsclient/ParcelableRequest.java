package gmsclient;

import android.os.Bundle;
import android.os.Parcel;

/** A request sent to a service: its data as a bundle. */
public final class ParcelableRequest {
    private final Bundle data;

    public ParcelableRequest(Bundle data) {
        this.data = data;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }
}
