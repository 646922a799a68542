/*
 * Tests the batch save and change entry points of IntegrationPositionServiceImpl, both with
 * hbpm_position_api objects and with plain maps in the Test variants. A batch may partly succeed:
 * the overall errorCode turns "fail" while valid entries are still saved, and data maps each
 * failing number to its messages. Saved rows are looked up afterwards by number through
 * PositionControllerTest.current.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.current;
import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;

class IntegrationPositionServiceImplTest {

    private final IntegrationPositionServiceImpl service = new IntegrationPositionServiceImpl();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/integration.json");
    }

    /**
     * An id of 0 marks a new position. The name is derived from the number, so number Q1 gives
     * "Name Q1" and tests can check it.
     */
    private static DynamicObject position(long id, String number, String bsed) {
        DynamicObject position = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbpm_position_api"));
        position.set("id", id);
        position.set("number", number);
        position.set("name", "Name " + number);
        position.set("bsed", date(bsed));
        position.set("enable", "1");
        return position;
    }

    /**
     * Fills the fields a new position needs, with isleader "2".
     */
    private static DynamicObject newPosition(String number) {
        DynamicObject position = position(0L, number, "2025-01-01");
        position.set("adminorg", 11L);
        position.set("positiontype", 21L);
        position.set("establishmentdate", date("2025-01-01"));
        position.set("isleader", "2");
        return position;
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void savePositionSavesBatchParentAndRejectsUnknownParent() {
        DynamicObject parent = newPosition("Q1");
        DynamicObject child = newPosition("Q2");
        // The parent is an unsaved object of the same batch and is listed after the child, so the
        // save must resolve the order within the batch.
        child.set("parent", parent);
        child.set("job", 61L);
        child.set("lowjobleveltext", "L2");
        DynamicObject orphan = newPosition("Q3");
        // Id 999 is not a stored position, so Q3 fails with its own message.
        orphan.set("parent", position(999L, "QX", "2025-01-01"));

        Map<String, Object> result = service.savePosition(Arrays.asList(child, parent, orphan));

        assertEquals("fail", result.get("errorCode"));
        assertEquals(Collections.singletonMap("Q3", Arrays.asList("上级岗位不存在。")), result.get("data"));
        // Q1 and Q2 are saved even though the call reports fail.
        DynamicObject saved = current("Q2");
        assertEquals(current("Q1").getLong("id"), saved.getLong("parent.id"));
        // Only the low level text is given, yet the high level is expected to be L2 as well.
        assertEquals("L2", saved.getString("highjoblevel.number"));
        // The test expects scheme 31 and org 1 to be filled in, although the input sets neither.
        assertEquals(31L, saved.getLong("joblevelscm.id"));
        assertEquals(1L, saved.getLong("org.id"));
        // 501 entries give fail, and so does a batch holding the same number twice.
        assertEquals("fail", service.savePosition(Collections.nCopies(501, null)).get("errorCode"));
        assertEquals("fail", service.savePosition(Arrays.asList(newPosition("Q9"), newPosition("Q9"))).get("errorCode"));
    }

    @Test
    void savePositionTestReadsMapsWithParentOfSameBatch() {
        // The child names its parent by id 900002, which is only created in this same call.
        Map<String, Object> result = service.savePositionTest(Arrays.asList(
                map("id", 900001L, "number", "M2", "name", "Child", "parent", 900002L, "adminorg", 11L, "positiontype", 21L,
                        "isleader", "2", "enable", "1", "bsed", "2025-01-01", "establishmentdate", "2025-01-01"),
                map("id", 900002L, "number", "M1", "name", "Parent", "adminorg", 11L, "positiontype", 21L,
                        "isleader", "1", "enable", "1", "bsed", "2025-01-01", "establishmentdate", "2025-01-01")));

        assertEquals("success", result.get("errorCode"));
        assertEquals(900002L, current("M2").getLong("parent.id"));
        assertEquals("Parent", current("M1").getString("name"));
    }

    @Test
    void changePositionMakesNewVersionAndRejectsUnknownId() {
        Map<String, Object> result = service.changePosition(Arrays.asList(
                position(100L, "P0", "2025-01-01"), position(999L, "PX", "2025-01-01")));

        // Unknown id 999 fails as missing or disabled, while 100 is still changed.
        assertEquals(Collections.singletonMap("PX", Arrays.asList("数据不存在或已禁用。")), result.get("data"));
        DynamicObject saved = current("P0");
        assertEquals("Name P0", saved.getString("name"));
        assertEquals(date("2025-01-01"), saved.getDate("bsed"));
        // Fields the change leaves out, such as establishmentdate, keep their stored values.
        assertEquals(date("2024-01-01"), saved.getDate("establishmentdate"));
    }

    @Test
    void changePositionTestFillsLevelFromSchemeText() {
        // Level text L2 is resolved within scheme 31 to level 312, for both the low and the high
        // level.
        Map<String, Object> result = service.changePositionTest(Collections.singletonList(map("id", 100L, "number", "P0",
                "name", "Chief", "bsed", "2025-06-01", "enable", "1", "joblevelscm", 31L, "lowjobleveltext", "L2")));

        assertEquals("success", result.get("errorCode"));
        DynamicObject saved = current("P0");
        assertEquals("Chief", saved.getString("name"));
        assertEquals(312L, saved.getLong("lowjoblevel.id"));
        assertEquals(312L, saved.getLong("highjoblevel.id"));
    }
}
