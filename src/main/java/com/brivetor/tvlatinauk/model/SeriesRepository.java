/*
 * A process-wide holder of one episode list, created lazily under a lock. The list is shared by
 * reference, so changes made through getEpisodes are seen by every caller.
 */
package com.brivetor.tvlatinauk.model;

import com.brivetor.tvlatinauk.model.pojo.Episode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the episode list of the series being watched; the screen that opens the series player sets it.
 */
public class SeriesRepository {
    private static SeriesRepository instance;
    /**
     * Starts empty, so getEpisodes gives a list, not null, until setEpisodes replaces it.
     */
    private List<Episode> episodes = new ArrayList<>();

    public static synchronized SeriesRepository getInstance() {
        if (instance == null) {
            instance = new SeriesRepository();
        }
        return instance;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}
