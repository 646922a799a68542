/*
 * Feeds job messages to JobMessageConsumerServiceImpl and checks their effect on the dark standard
 * position 400, which belongs to job 500. Each message carries the job's boid and one job version
 * id. Disable and enable are checked through the enable flag and the version count, and change
 * through the copied job fields.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.StandardPositionServiceImplTest.current;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class JobMessageConsumerServiceImplTest {

    private final JobMessageConsumerServiceImpl service = new JobMessageConsumerServiceImpl();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/stposition.json");
    }

    /** A message record for the job 500 at its version jobVersionId. */
    private static DynamicObject msg(long jobVersionId) {
        Map<String, Object> content = new HashMap<>();
        content.put("boid", 500L);
        content.put("id", jobVersionId);
        DynamicObject msg = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbjm_jobmessage"));
        msg.set("msgcontent", SerializationUtils.serializeToBase64(content));
        return msg;
    }

    private static DynamicObject darkStdPos() {
        return current("hbpm_stposition", new QFilter("id", "=", 400L))[0];
    }

    /**
     * Counts the version rows of 400 that are not removed, leaving out the current row.
     */
    private static int versions() {
        return new HRBaseServiceHelper("hbpm_stposition").count(new QFilter[]{new QFilter("boid", "=", 400L),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")});
    }

    @Test
    void disableJob() {
        assertEquals(200, service.disableJob(msg(5002L)).get("code"));
        assertEquals("0", darkStdPos().getString("enable"));
        // Disabling adds one version to the existing one, giving 2.
        assertEquals(2, versions());
    }

    @Test
    void enableJobAfterDisable() {
        service.disableJob(msg(5002L));
        service.enableJob(msg(5003L));
        assertEquals("1", darkStdPos().getString("enable"));
        // Disabling and then enabling gives 3 versions, one per status change on top of the first.
        assertEquals(3, versions());
    }

    @Test
    void changeJobBringsNameAndLevels() {
        // Version 5003 carries the new name, level 23 and type 5, which the standard position is
        // expected to take.
        service.changeJob(msg(5003L));
        DynamicObject stdPos = darkStdPos();
        assertEquals("Job500 new", stdPos.getString("name"));
        assertEquals(23L, stdPos.getLong("highjoblevel.id"));
        assertEquals(5L, stdPos.getLong("positiontype.id"));
    }
}
