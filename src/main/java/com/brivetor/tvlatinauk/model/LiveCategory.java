/*
 * A plain holder of one stream's fields, all kept as text. readStreams fills it from the server's
 * JSON, and ChannelDatabase copies it to and from the streams table.
 */
package com.brivetor.tvlatinauk.model;

/**
 * One stream row: a live channel or a movie, as ChannelDatabase stores it.
 */
public class LiveCategory {
    /**
     * The channel number as text; ChannelDatabase sorts it as an integer.
     */
    private String num;
    private String name;
    private String streamId;
    private String streamType;
    private String categoryId;
    /**
     * Filled only when read back from ChannelDatabase, through its join on categories;
     * replaceStreams does not store it.
     */
    private String categoryName;
    /**
     * Links the stream to its guide rows. ChannelDatabase.getEpg returns an empty list for a null
     * or empty value.
     */
    private String epgChannelId;
    private String streamIcon;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /** The container extension of a movie ("mp4", "mkv"), the stream type of a channel. */
    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public void setEpgChannelId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }
}
