package pool;

/**
 * Whether a pooled object is handed out or sits in its pool. PoolFactory's pools set it on
 * acquire and release.
 */
public final class PoolState {
    public boolean inUse;

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
