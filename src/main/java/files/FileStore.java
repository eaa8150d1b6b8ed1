package files;

import java.io.File;

/** Where the crash reporter keeps its files. */
public final class FileStore {
    public final File filesDir;

    public FileStore(File filesDir) {
        this.filesDir = filesDir;
    }
}
