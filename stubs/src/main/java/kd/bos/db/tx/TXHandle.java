// Stand-in for the Kingdee Cosmic platform's transactions (kd.bos): on close after markRollback, the store goes back to its state at open.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, LinkedHashMap<Long, Map<String, Object>>> snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
