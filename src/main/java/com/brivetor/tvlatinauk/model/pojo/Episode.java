package com.brivetor.tvlatinauk.model.pojo;

public class Episode {
    private final String id;
    private final String title;
    private final String suffix;

    public Episode(String id, String title, String suffix) {
        this.id = id;
        this.title = title;
        this.suffix = suffix;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The container extension of the episode's file. */
    public String getSuffix() {
        return suffix;
    }
}
