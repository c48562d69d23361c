/*
 * Tracks paged browsing of recordings matching one search string: the string, the page number
 * reached, the total count found and the recordings held. It starts at page 0 with an empty list,
 * and callers update the rest through setters.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.create.dto.RecordingMeta;

import java.util.ArrayList;
import java.util.List;

public class PublicRecBrowsingSearchTracker {

    private int currentPageNumber;
    /**
     * The constructor leaves this at 0 until a caller assigns it.
     */
    private int totalNumOfRecordings;
    private List<RecordingMeta> recordings;
    private String searchString;

    /**
     * The search string is stored as given, with no check for null or empty text.
     */
    public PublicRecBrowsingSearchTracker(String searchString) {
        this.currentPageNumber = 0;
        this.recordings = new ArrayList<>();
        this.searchString = searchString;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public int getTotalNumOfRecordings() {
        return totalNumOfRecordings;
    }

    public void setTotalNumOfRecordings(int totalNumOfRecordings) {
        this.totalNumOfRecordings = totalNumOfRecordings;
    }

    public List<RecordingMeta> getRecordings() {
        return recordings;
    }

    public void setRecordings(List<RecordingMeta> recordings) {
        this.recordings = recordings;
    }
}
