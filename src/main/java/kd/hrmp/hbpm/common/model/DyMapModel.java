/*
 * Pairs a metadata string with rows of key-to-value maps; Map2Dy looks up the metadata as an
 * entity type and each key as a property name.
 */
package kd.hrmp.hbpm.common.model;

import java.util.List;
import java.util.Map;

/**
 * 以 Map 表示的一批实体数据：实体编码 + 每行的字段值
 */
public class DyMapModel {

    private String metadata;

    private List<Map<String, Object>> data;

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
