/*
 * Tracks one paged query for recordings whatever its kind: an int code picks the kind of query, an
 * untyped object carries its input, and the tracker holds the page reached, the total count, the
 * recordings held and an error code. The no-argument constructor starts at page 0 with an empty
 * list; the full constructor stores each value as given.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.create.dto.RecordingMeta;

import java.util.ArrayList;
import java.util.List;

public class PublicRecBrowsingTracker {

    /**
     * Codes for searchPurpose; nothing here checks that a stored value is one of these four.
     */
    public static final int GET_RECS_BY_CATEGORY = 1;
    public static final int GET_RECS_BY_SEARCH_STRING = 2;
    public static final int GET_MY_RECORDINGS = 3;
    public static final int GET_REC_BY_LINK = 4;

    private int searchPurpose;
    /**
     * Query input whose type depends on searchPurpose, so readers must cast it to match the chosen
     * code.
     */
    private Object searchObject;
    private int currentPageNumber;
    private int totalNumOfRecordings;
    private List<RecordingMeta> recordings;
    /**
     * Error code as an int; it is 0 after the no-argument constructor.
     */
    private int errorReasonIfAny;

    /**
     * searchPurpose stays at 0 here, which matches none of the four codes until a caller sets it.
     */
    public PublicRecBrowsingTracker() {
        this.currentPageNumber = 0;
        this.recordings = new ArrayList<>();
    }

    /**
     * recordings is stored as given and may be null, unlike the no-argument path which always
     * creates an empty list.
     */
    public PublicRecBrowsingTracker(int searchPurpose, Object searchObject, int currentPageNumber, int totalNumOfRecordings, List<RecordingMeta> recordings, int errorReasonIfAny) {
        this.searchPurpose = searchPurpose;
        this.searchObject = searchObject;
        this.currentPageNumber = currentPageNumber;
        this.totalNumOfRecordings = totalNumOfRecordings;
        this.recordings = recordings;
        this.errorReasonIfAny = errorReasonIfAny;
    }

    public int getSearchPurpose() {
        return searchPurpose;
    }

    public void setSearchPurpose(int searchPurpose) {
        this.searchPurpose = searchPurpose;
    }

    public Object getSearchObject() {
        return searchObject;
    }

    public void setSearchObject(Object searchObject) {
        this.searchObject = searchObject;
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

    public int getErrorReasonIfAny() {
        return errorReasonIfAny;
    }

    public void setErrorReasonIfAny(int errorReasonIfAny) {
        this.errorReasonIfAny = errorReasonIfAny;
    }
}
