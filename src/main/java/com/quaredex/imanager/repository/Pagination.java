package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the prev and next links, the numbered page links and the current page's rows. Each is null
 * until set.
 */
public class Pagination<T> implements Serializable {
    private static final long serialVersionUID = -3544503819687371166L;
    private Page<T> prev;
    private Page<T> next;
    private List<Page<T>> pages;
    private List<T> page;

    /**
     * @return the prev
     */
    public Page<T> getPrev() {
        return prev;
    }

    /**
     * @param prev the prev to set
     */
    public void setPrev(Page<T> prev) {
        this.prev = prev;
    }

    /**
     * @return the next
     */
    public Page<T> getNext() {
        return next;
    }

    /**
     * @param next the next to set
     */
    public void setNext(Page<T> next) {
        this.next = next;
    }

    /**
     * @return the pages
     */
    public List<Page<T>> getPages() {
        return pages;
    }

    /**
     * @param pages the pages to set
     */
    public void setPages(List<Page<T>> pages) {
        this.pages = pages;
    }

    /**
     * @return the page
     */
    public List<T> getPage() {
        return page;
    }

    /**
     * @param page the page to set
     */
    public void setPage(List<T> page) {
        this.page = page;
    }
}
