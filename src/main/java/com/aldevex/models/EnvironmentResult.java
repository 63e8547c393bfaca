/*
 * Holds an untyped list of results and exposes it through one getter.
 */
package com.aldevex.models;

import java.util.List;

@SuppressWarnings("unused")
public class EnvironmentResult extends BaseModel {

    private List<Object> results;

    public List<Object> getResults() {
        return results;
    }
}
