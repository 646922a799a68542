/*
 * Loads full records of any entity by id through a shared instance. Each call creates a helper for
 * the requested entity.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用查询
 */
public class CommonQueryRepository {

    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 加载完整的实体数据
     *
     * @param entityNumber 实体编码
     * @param ids          数据 id
     * @return 完整数据对象
     */
    public DynamicObject[] loadDyById(String entityNumber, Set<Long> ids) {
        // The filter is a plain id-in with no version flag, so current and history rows both
        // match.
        return new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
