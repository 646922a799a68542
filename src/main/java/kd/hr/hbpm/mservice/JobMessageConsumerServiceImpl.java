/*
 * Consumes job messages to keep standard positions in step with job changes. Each public handler
 * passes a callback to dealStandardPositionSingleFromMsg. That method decodes the message, checks
 * that a standard position exists for the message's boid, fetches the job through a remote
 * service, and hands the job and standard position to the callback. The callback copies job values
 * into a fresh standard-position object, keeps the existing position type, and writes a
 * history-version change inside a transaction. The disable, enable and change handlers all run
 * these same steps and return a success result whenever no exception is thrown.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbpm.mservice.api.IJobMessageConsumerService;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.service.position.StandardPositionCommonService;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class JobMessageConsumerServiceImpl implements IJobMessageConsumerService {

    private static final Log logger = LogFactory.getLog(JobMessageConsumerServiceImpl.class);

    /**
     * Metadata for the standard position entity, resolved once per instance and used to build each
     * new data object.
     */
    private MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_stposition");

    @Override
    public Map<String, Object> disableJob(DynamicObject tplDy) {
        // Exceptions raised by the callback are not caught here, so they reach the caller in place
        // of the success result.
        dealStandardPositionSingleFromMsg( tplDy, (job, dyn) -> {
            DynamicObject data = new DynamicObject(this.dataEntityType);
            StandardPositionCommonService.copyValueFromChangeJobToStandardPosition(job, data);
            // positiontype is not taken from the job; it is carried over from the existing
            // standard position.
            data.set("positiontype",dyn.get("positiontype"));
            // The handle closes with the try-with-resources block. On failure it is first marked
            // for rollback and the exception is rethrown, so the change is not kept and the caller
            // sees the failure.
            try (TXHandle txHandle = TX.required()) {
                try {
                    StandardPositionCommonService.batchHisVersionChange(new DynamicObject[]{data});
                } catch (Exception e) {
                    txHandle.markRollback();
                    this.logger.error(e);
                    throw e;
                }
            }
        });
        return PositionUtils.buildSuccessResult(200, "", null);
    }

    @Override
    public Map<String, Object> enableJob(DynamicObject tplDy) {
        dealStandardPositionSingleFromMsg( tplDy, (job, dyn) -> {
            DynamicObject data = new DynamicObject(this.dataEntityType);
            StandardPositionCommonService.copyValueFromChangeJobToStandardPosition(job, data);
            data.set("positiontype",dyn.get("positiontype"));
            try (TXHandle txHandle = TX.required()) {
                try {
                    StandardPositionCommonService.batchHisVersionChange(new DynamicObject[]{data});
                } catch (Exception e) {
                    txHandle.markRollback();
                    this.logger.error(e);
                    throw e;
                }
            }
        });
        return PositionUtils.buildSuccessResult(200, "", null);
    }

    @Override
    public Map<String, Object> changeJob(DynamicObject tplDy) {
        dealStandardPositionSingleFromMsg( tplDy, (job, dyn) -> {
            DynamicObject data = new DynamicObject(this.dataEntityType);
            StandardPositionCommonService.copyValueFromChangeJobToStandardPosition(job, data);
            data.set("positiontype",dyn.get("positiontype"));
            try (TXHandle txHandle = TX.required()) {
                try {
                    StandardPositionCommonService.batchHisVersionChange(new DynamicObject[]{data});
                } catch (Exception e) {
                    txHandle.markRollback();
                    this.logger.error(e);
                    throw e;
                }
            }
        });
        return PositionUtils.buildSuccessResult(200, "", null);
    }

    private void dealStandardPositionSingleFromMsg(
            DynamicObject tplDy, BiConsumer<DynamicObject, DynamicObject> consumer) {
        // A null message, empty content, a non-Map payload or missing ids all end quietly with no
        // callback, and the caller still reports success.
        if (tplDy == null) {
            return;
        }
        if (HRStringUtils.isEmpty(tplDy.getString("msgcontent"))) {
            return;
        }
        String contentBase64 = tplDy.getString("msgcontent");
        if (HRStringUtils.isNotEmpty(contentBase64)) {
            // msgcontent holds a Base64 string of a serialized object, which is decoded here.
            Object content = SerializationUtils.deSerializeFromBase64(contentBase64);
            if (content instanceof Map) {
                Map<String, Object> msgContent = (Map)content;
                // 职位boid
                Long boid = (Long)msgContent.computeIfAbsent("boid", value -> 0L);
                // 职位ID
                Long id = (Long)msgContent.computeIfAbsent("id", value -> 0L);
                DynamicObject[] jobInfos = null;
                if (id > 0 && boid > 0) {
                    // Looks up dark standard positions by the message's boid, and only the first
                    // one found is used.
                    DynamicObject[] standardposition = StandardPositionRepository.getInstance().queryAllDarkStandardPositionByJobIds(Collections.singletonList(boid));
                    if(ObjectUtils.isEmpty(standardposition) || standardposition.length<=0){
                        return;
                    }
                    logger.info("JobMessageConsumerServiceImpl dealStandardPositionSingleFromMsg get jobInfos  %s",id);
                    // Job data comes from the hbjm service by job id, and only the first returned
                    // job is passed on.
                    jobInfos = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService", "getJobByIds", new Object[] {Lists.newArrayList(id)});
                    logger.info("JobMessageConsumerServiceImpl dealStandardPositionSingleFromMsg get jobInfos  %s",jobInfos);
                    if (!ObjectUtils.isEmpty(jobInfos)) {
                        consumer.accept(jobInfos[0],standardposition[0]);
                    }
                }
            }
        }
    }
}
