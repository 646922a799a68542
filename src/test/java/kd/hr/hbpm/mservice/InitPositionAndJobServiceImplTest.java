/*
 * Tests how InitPositionAndJobServiceImpl tags created rows with an initialisation batch, and how
 * that batch is later refreshed or rolled back, against the standard position fixture. The helpers
 * item, current and data come from other test classes in this package.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.StandardPositionQueryServiceImplTest.data;
import static kd.hr.hbpm.mservice.StandardPositionServiceImplTest.current;
import static kd.hr.hbpm.mservice.StandardPositionServiceImplTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitPositionAndJobServiceImplTest {

    private final InitPositionAndJobServiceImpl service = new InitPositionAndJobServiceImpl();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        // Reloaded per test so that a rollback in one test never empties the batch for another.
        MemoryStore.loadResource("fixture/stposition.json");
    }

    /**
     * Matches every row of the entity, current and versions alike, whose initbatch text equals the
     * batch.
     */
    private static DynamicObject[] batch(String entity, String initBatch) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter("initbatch", "=", initBatch)});
    }

    @Test
    void initAddDarkPositionMarksBatch() {
        List<Map<String, Object>> rows = data(service.initAddDarkPosition(Collections.singletonList(
                item("adminorg", 101L, "stposition", 200L, "initbatch", 8L))));
        DynamicObject created = current("hbpm_positionhr", new QFilter("id", "=", rows.get(0).get("darkposid")))[0];
        // The Long 8 is stored as the text "8", and a new row starts with initstatus "1".
        assertEquals("8", created.getString("initbatch"));
        assertEquals("1", created.getString("initstatus"));
        // An item for standard position 300 without a batch yields 201.
        assertEquals(201, service.initAddDarkPosition(Collections.singletonList(
                item("adminorg", 101L, "stposition", 300L))).get("code"));
    }

    @Test
    void initAddDarkPositionByJobMarksBatch() {
        data(service.initAddDarkPositionByJob(Collections.singletonList(item("adminorg", 100L, "job", 510L, "initbatch", 8L))));
        // Creating from job 510 gives two rows in batch 8 in each entity.
        assertEquals(2, batch("hbpm_stposition", "8").length);
        assertEquals(2, batch("hbpm_positionhr", "8").length);
    }

    @Test
    void refreshPositionInitStatus() {
        // An empty initstatus falls back to "2", and two position rows of batch 9 are counted.
        Map<String, Object> counts = data(service.refreshPositionInitStatus(item("initbatch", 9L, "initstatus", "")));
        assertEquals(2, counts.get("hbpm_positionhr"));
        assertEquals("2", batch("hbpm_positionhr", "9")[1].getString("initstatus"));
        // Without initbatch the call returns 201.
        assertEquals(201, service.refreshPositionInitStatus(item("initstatus", "2")).get("code"));
    }

    @Test
    void rollbackPositionRemovesBatch() {
        data(service.rollbackPosition(9L));
        assertEquals(0, batch("hbpm_positionhr", "9").length);
        // The second rollback finds nothing left and returns 201.
        assertEquals(201, service.rollbackPosition(9L).get("code"));
    }
}
