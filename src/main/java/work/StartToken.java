package work;

import workmodel.WorkId;

/** The token a started work item is stopped by. */
public final class StartToken {
    public final WorkId id;

    public StartToken(WorkId id) {
        this.id = id;
    }
}
