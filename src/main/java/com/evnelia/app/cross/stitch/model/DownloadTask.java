/*
 * Mutable holder pairing a URL with a numeric task id and an int group marker, plus a boxed Long
 * id that the no-argument constructor leaves null.
 */
package com.evnelia.app.cross.stitch.model;

public class DownloadTask {
    private Long id;
    private long taskId;
    private int isGroup;
    private String url;

    /**
     * Parameter order is id, url, taskId, isGroup, which differs from the field declaration order;
     * values are stored without checks.
     */
    public DownloadTask(Long id, String url,long taskId, int isGroup) {
        this.id = id;
        this.url = url;
        this.taskId = taskId;
        this.isGroup = isGroup;
    }
    public DownloadTask() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIsGroup() {
        return this.isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
