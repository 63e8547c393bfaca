/*
 * Generic model wrapper around a result map; the public map field stays null after the no-arg
 * constructor.
 */
package com.aldevex.models;

import java.util.Map;

public class ApiTypeResultMap<T, U> extends BaseModel {
    public Map<T, U> mResultList;

    public ApiTypeResultMap() {}

    public ApiTypeResultMap(Map<T, U> resultList) { mResultList = resultList; }

    public void setResultList(Map<T, U> resultList) {
        mResultList = resultList;
    }

    public Map<T, U> getResultList() {
        return mResultList;
    }
}
