/*
 * Plain holder for one Nacos configuration entry: its data id, group and content text.
 */
package ths.jdp.cloud.model;

/**
 * nacos配置列表中的一项
 */
public class NacosConfigModel {
    private String dataId;
    private String group;
    private String content;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
