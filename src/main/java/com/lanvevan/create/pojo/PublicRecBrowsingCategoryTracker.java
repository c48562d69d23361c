/*
 * Tracks paged browsing of recordings within one category: the category, the page number reached,
 * the total count for that category and the recordings held. It starts at page 0 with an empty
 * list, and callers move the page and replace the list through setters.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.RecordingMeta;

import java.util.ArrayList;
import java.util.List;

public class PublicRecBrowsingCategoryTracker {

    private int currentPageNumber;
    /**
     * The constructor leaves this at 0 until a caller assigns it.
     */
    private int totalNumOfRecordingsInCurrentCategory;
    private List<RecordingMeta> recordings;
    private Category category;

    public PublicRecBrowsingCategoryTracker(Category category) {
        this.currentPageNumber = 0;
        this.recordings = new ArrayList<>();
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public int getTotalNumOfRecordingsInCurrentCategory() {
        return totalNumOfRecordingsInCurrentCategory;
    }

    public void setTotalNumOfRecordingsInCurrentCategory(int totalNumOfRecordingsInCurrentCategory) {
        this.totalNumOfRecordingsInCurrentCategory = totalNumOfRecordingsInCurrentCategory;
    }

    public List<RecordingMeta> getRecordings() {
        return recordings;
    }

    /**
     * Replaces the list reference as given; nothing here rejects null, so getRecordings can then
     * return null.
     */
    public void setRecordings(List<RecordingMeta> recordings) {
        this.recordings = recordings;
    }
}
