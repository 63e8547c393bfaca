package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.List;

/**
 * Interface that needs to be implemented in order to process the results of a search query.
 *
 */
public interface SearchListener {
    /**
     * Called when a search has started.
     *
     * @param criteria          The {@link FilterCriteria} used by the search.
     */
    void onSearchStarted(FilterCriteria criteria);

    /**
     * Called when the search has finished.
     *
     * @param criteria          The {@link FilterCriteria} used by the search.
     */
    void onSearchFinished(FilterCriteria criteria);

    /**
     * Called before the search results are returned, so that each {@link HomeAnnotation}
     * can be processed.
     *
     * @param criteria          The {@link FilterCriteria} used by the search.
     * @param annotationList    The list of {@link HomeAnnotation}s about to be returned.
     * @param cursorIndex       The cursor index of the search results.
     * @return The list to be returned.
     */
    List<HomeAnnotation> processAnnotations(FilterCriteria criteria,
                                            List<HomeAnnotation> annotationList,
                                            int cursorIndex);

    /**
     * Called on search completion with the results.
     *
     * @param criteria          The {@link FilterCriteria} used by the search.
     * @param annotationList    The list of {@link HomeAnnotation}s about to be returned.
     * @param cursorIndex       The cursor index of the search results.
     */
    void onSearchResults(FilterCriteria criteria,
                         List<HomeAnnotation> annotationList,
                         int cursorIndex);

    /**
     * Called when an error occurs during the search.
     *
     * @param criteria          The {@link FilterCriteria} used by the search.
     * @param e                 The {@link Exception} that occurred.
     */
    void onSearchError(FilterCriteria criteria, Exception e);
}
