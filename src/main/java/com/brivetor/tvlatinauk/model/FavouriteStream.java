/*
 * One favourites row as FavouritesStore reads and writes it: a numeric stream id and the category
 * it was marked under.
 */
package com.brivetor.tvlatinauk.model;

public class FavouriteStream {
    private String categoryId;
    private int streamId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
