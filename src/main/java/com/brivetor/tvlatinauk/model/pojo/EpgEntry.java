package com.brivetor.tvlatinauk.model.pojo;

/**
 * One programme of the TV guide; start and stop are XMLTV times ("yyyyMMddHHmmss Z").
 */
public class EpgEntry {
    private final String channelId;
    private final String start;
    private final String stop;
    private final String title;

    public EpgEntry(String channelId, String start, String stop, String title) {
        this.channelId = channelId;
        this.start = start;
        this.stop = stop;
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }
}
