/*
 * Holds one page's view with a stack of event ids and a removal flag. The constructor and setters
 * store the given references as they are, so callers share the same view and stack objects.
 */
package com.lanvevan.create.pojo;

import android.view.View;

import java.util.Stack;

public class Page {

    private View view;
    /**
     * The getter returns this same stack, so pushes or pops made through it change the page's
     * state.
     */
    private Stack<Integer> latest5EventIds;
    private boolean isRemoved;


    public Page(View view, Stack<Integer> latest5EventIds, boolean isRemoved) {
        this.view = view;
        this.latest5EventIds = latest5EventIds;
        this.isRemoved = isRemoved;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Stack<Integer> getLatest5EventIds() {
        return latest5EventIds;
    }

    public void setLatest5EventIds(Stack<Integer> latest5EventIds) {
        this.latest5EventIds = latest5EventIds;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void setRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }
}
