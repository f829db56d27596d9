package com.lorratec.streamz;

/**
 * One entry of available_channels: a live channel or a video.
 */
public class Channel {

    private int num;
    private String name;
    private String streamType;
    private int streamId;
    private String streamIcon;
    private long added;
    private int categoryId;
    private String categoryName;
    private int live;
    private boolean favourite;
    /** Set for the channels that are not live; null for the others. */
    private String containerExtension;

    public Channel(int num, String name, String streamType, int streamId, String streamIcon, long added,
            int categoryId, String categoryName, int live, boolean favourite) {
        this.num = num;
        this.name = name;
        this.streamType = streamType;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.added = added;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.live = live;
        this.favourite = favourite;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public void setContainerExtension(String containerExtension) {
        this.containerExtension = containerExtension;
    }
}
