package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 通过微服务查询其他应用（hbjm）数据的仓库
 */
public class MserviceQueryRepository {

    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();

    private MserviceQueryRepository() {
    }

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 计算职级、职等范围
     *
     * @param ranges 每项含 lowjobgrade、highjobgrade、lowjoblevel、highjoblevel（id）
     * @return {code, data: [{lowjobgrade, highjobgrade, lowjoblevel, highjoblevel, jobGradeRang: {id, ranges},
     *         jobLevelRang: {id, ranges}}]}
     */
    public Map<String, Object> getJobGradeAndLevelRange(List<Map<String, Long>> ranges) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobGradeAndLevelRange", new Object[]{ranges});
    }
}
