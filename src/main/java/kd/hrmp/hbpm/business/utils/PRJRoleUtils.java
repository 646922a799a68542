/*
 * Turns project role versions into message parameter maps and then stores one hbpm_projrolemsg row
 * per map. assemblyProRoleMsgParams fills the list first. proRoleUpSendMsg then reads boid, id and
 * changetype from each map and stores the whole map as JSON content. All rows from one call share
 * a creation time and are saved in a single call.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色工具：组装并发送项目角色变更消息。
 * 消息记为 hbpm_projrolemsg 的行（没有消息队列）。
 */
public class PRJRoleUtils {

    /** 未指定消息类型时的默认类型 */
    private static final String MSG_TYPE_PRO_ROLE_CHANGE = "projectrole_change";

    private static final String[] MSG_FIELDS =
            {"boid", "id", "number", "name", "projteam", "superroles", "isdutypers", "enable", "changetype", "bsed"};

    /**
     * 由项目角色的新版本组装消息参数
     *
     * @param hisDyns   新版本数据
     * @param msgParams 输出：每个版本一份消息参数（基础资料为 id）
     */
    public static void assemblyProRoleMsgParams(List<DynamicObject> hisDyns, List<Map<String, Object>> msgParams) {
        for (DynamicObject dyn : hisDyns) {
            Map<String, Object> params = new HashMap<>(16);
            for (String field : MSG_FIELDS) {
                Object value = dyn.get(field);
                // Referenced objects are reduced to their primary key so the map serializes to
                // plain JSON values.
                params.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            msgParams.add(params);
        }
    }

    /**
     * 发送项目角色变更消息：每份参数记一条消息
     *
     * @param msgParams 消息参数
     * @param msgType   消息类型，为空时取 {@link #MSG_TYPE_PRO_ROLE_CHANGE}
     */
    public static void proRoleUpSendMsg(List<Map<String, Object>> msgParams, String msgType) {
        // Empty input saves nothing and creates no helper.
        if (msgParams.isEmpty()) {
            return;
        }
        HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("hbpm_projrolemsg");
        // One timestamp is taken for the whole batch, so every message from one call has the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> msgs = new ArrayList<>(msgParams.size());
        for (Map<String, Object> params : msgParams) {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("projectrole", params.get("boid"));
            msg.set("vid", params.get("id"));
            msg.set("changetype", params.get("changetype"));
            // Only null falls back to the default type; an empty string is stored as given.
            msg.set("msgtype", msgType == null ? MSG_TYPE_PRO_ROLE_CHANGE : msgType);
            msg.set("msgcontent", SerializationUtils.toJsonString(params));
            msg.set("createtime", now);
            msgs.add(msg);
        }
        msgHelper.save(msgs.toArray(new DynamicObject[0]));
    }
}
