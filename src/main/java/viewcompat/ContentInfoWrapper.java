package viewcompat;

import android.content.ClipData;
import android.view.ContentInfo;

/** Content received by a view (paste, drop), as the platform's ContentInfo gives it. */
public interface ContentInfoWrapper {
    ClipData getClip();

    int getFlags();

    ContentInfo getWrapped();

    int getSource();
}
