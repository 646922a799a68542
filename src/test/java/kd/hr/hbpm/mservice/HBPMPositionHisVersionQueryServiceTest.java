/*
 * Checks the history-version queries of HBPMPositionHisVersionQueryService on the position
 * fixture. Each result is keyed by the requested id and holds the version info and the reporting
 * relation in force. The tests also cover before/after pairs for comparison and revise-log
 * comparisons.
 */
package kd.hr.hbpm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.MemoryStore;

/**
 * Results are nested raw maps, so the casts are unchecked throughout.
 */
@SuppressWarnings("unchecked")
class HBPMPositionHisVersionQueryServiceTest {

    private final HBPMPositionHisVersionQueryService service = new HBPMPositionHisVersionQueryService();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/position.json");
    }

    /**
     * Reads one named sub-map, such as hisVersionInfo or reportRelation, from a version entry.
     */
    private static Map<String, Object> part(Object versionInfo, String key) {
        return (Map<String, Object>) ((Map<String, Object>) versionInfo).get(key);
    }

    @Test
    void queryPositionHisVersionWithRelationAtVersionStart() {
        Map<String, Object> result = service.queryPositionHisVersion(Arrays.asList(7001L, 7002L));
        Map<Long, List<Object>> data = (Map<Long, List<Object>>) result.get("data");
        assertEquals("Manager", part(data.get(7001L).get(0), "hisVersionInfo").get("name"));
        // No reporting relation applies to 7001's version, so the key maps to null rather than to
        // an empty map.
        assertNull(part(data.get(7001L).get(0), "reportRelation"));
        assertEquals(2001L, part(data.get(7002L).get(0), "hisVersionInfo").get("id"));
        // 7002 resolves to version 2001, whose relation 41 is the one in force from that version's
        // start.
        assertEquals(41L, part(data.get(7002L).get(0), "reportRelation").get("id"));
        // An empty id list gives 201.
        assertEquals(201, service.queryPositionHisVersion(Collections.emptyList()).get("code"));
    }

    @Test
    void queryPositionHisVersionCompare() {
        Map<String, Object> result = service.queryPositionHisVersionCompare(Arrays.asList(7001L));
        Map<String, Object> compare = ((Map<Long, List<Map<String, Object>>>) result.get("data")).get(7001L).get(0);
        assertEquals("Head", part(compare.get("preVersion"), "hisVersionInfo").get("name"));
        assertEquals("Manager", part(compare.get("currentVersion"), "hisVersionInfo").get("name"));
    }

    @Test
    void queryPositionReviseVersionCompare() {
        Map<String, Object> data = (Map<String, Object>) service.queryPositionReviseVersionCompare(8001L).get("data");
        assertEquals("Head", ((Map<String, Object>) data.get("before")).get("name"));
        assertEquals(1002L, ((Map<String, Object>) data.get("after")).get("id"));
        // An id with no revise entry still returns a result, whose data is an empty string.
        assertEquals("", service.queryPositionReviseVersionCompare(9L).get("data"));
    }
}
