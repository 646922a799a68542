package kd.hrmp.hbpm.common.constants;

/**
 * 项目角色变动常量（变动场景、变动类型、变动操作）
 */
public interface ProjectRoleConstants {

    /** 变动类型：新增 */
    Long PR_CHANGE_TYPE_ADD = 1010L;
    /** 变动类型：信息变更 */
    Long CHANGE_TYPE_INFO = 1020L;
    /** 变动类型：禁用 */
    Long CHANGE_TYPE_DISABLE = 1030L;

    /** 变动场景：新增项目角色 */
    Long PR_CHANGE_SCENE_ADD = 2010L;
    /** 变动场景：变更项目角色 */
    Long PR_CHANGE_SCENE_UPDATE = 2020L;
    /** 变动场景：禁用项目角色 */
    Long PR_CHANGE_SCENE_DISABLE = 2030L;

    /** 变动操作：新增 */
    Long CHANGE_OPERATE_NEW = 3010L;
    /** 变动操作：信息变更 */
    Long CHANGE_OPERATE_INFO = 3020L;
    /** 变动操作：禁用 */
    Long CHANGE_OPERATE_DISABLE = 3030L;
}
