// Stand-in for the Kingdee Cosmic platform's ORM (kd.bos): unique increasing ids.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return NEXT_ID.incrementAndGet();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityNumber);
        }
        return ids;
    }

    /** Keeps new ids above the ids already stored. */
    public static void ensureAbove(long id) {
        NEXT_ID.accumulateAndGet(id, Math::max);
    }
}
