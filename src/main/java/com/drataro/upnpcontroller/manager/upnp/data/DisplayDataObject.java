package com.drataro.upnpcontroller.manager.upnp.data;

import com.drataro.upnpcontroller.data.EBrowseSort;

import java.util.ArrayList;

/**
 * One sorted view of the library database: the rows of the view and the jump index of its
 * section labels.
 */
public class DisplayDataObject {
    public EBrowseSort sortMode;
    /** AlbumSortField code of the order inside a group; views without one leave it at 0. */
    public int secSortMode;
    /** One entry per row: [count, offset, name, ...], offsets counting songs. */
    public ArrayList<ArrayList<String>> sectionKey;
    /** One [count, offset, name] entry per distinct name, offsets counting albums. */
    public ArrayList<ArrayList<String>> uniqueSectionKey;
    /** Section labels in index order. */
    public ArrayList<String> sectionBySectionKey;
    /** The row each section label jumps to, by label index. */
    public ArrayList<Integer> sectionBySectionIndex;

    public void setSortMode(EBrowseSort sortMode) {
        this.sortMode = sortMode;
    }

    public void setSecSortMode(int secSortMode) {
        this.secSortMode = secSortMode;
    }

    public void setSectionKey(ArrayList<ArrayList<String>> sectionKey) {
        this.sectionKey = sectionKey;
    }

    public void setUniqueSectionKey(ArrayList<ArrayList<String>> uniqueSectionKey) {
        this.uniqueSectionKey = uniqueSectionKey;
    }

    public void setSectionBySectionKey(ArrayList<String> sectionBySectionKey) {
        this.sectionBySectionKey = sectionBySectionKey;
    }

    public void setSectionBySectionIndex(ArrayList<Integer> sectionBySectionIndex) {
        this.sectionBySectionIndex = sectionBySectionIndex;
    }
}
