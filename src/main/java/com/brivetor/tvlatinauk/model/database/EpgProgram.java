/*
 * An unchanging pair of a category id and its lock status, as ChannelDatabase.getCategoryLocks
 * reads them from the category_locks table.
 */
package com.brivetor.tvlatinauk.model.database;

/**
 * A category lock row of the provider's parental settings: lock status "1" means locked.
 */
public class EpgProgram {
    private final String categoryId;
    private final String lockStatus;

    public EpgProgram(String categoryId, String lockStatus) {
        this.categoryId = categoryId;
        this.lockStatus = lockStatus;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLockStatus() {
        return lockStatus;
    }
}
