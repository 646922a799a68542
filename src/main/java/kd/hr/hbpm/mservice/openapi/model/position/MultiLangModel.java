/*
 * Serializable bean holding one text value for each of three locales, exposed through getters and
 * setters and described to the OpenAPI layer by its annotations.
 */
package kd.hr.hbpm.mservice.openapi.model.position;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MultiLangModel implements Serializable {

    private static final long serialVersionUID = 3275467206375427861L;

    /**
     * Each locale field stays null until set, and nothing here falls back from one language to
     * another.
     */
    @ApiParam("简体中文")
    private String zh_CN;

    @ApiParam("繁体中文")
    private String zh_TW;

    @ApiParam("英文")
    private String en_US;

    public String getZh_CN() {
        return zh_CN;
    }

    public void setZh_CN(String zh_CN) {
        this.zh_CN = zh_CN;
    }

    public String getZh_TW() {
        return zh_TW;
    }

    public void setZh_TW(String zh_TW) {
        this.zh_TW = zh_TW;
    }

    public String getEn_US() {
        return en_US;
    }

    public void setEn_US(String en_US) {
        this.en_US = en_US;
    }
}
