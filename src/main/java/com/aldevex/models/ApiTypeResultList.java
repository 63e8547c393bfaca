/*
 * Generic model wrapper around a list of results; the public list stays null after the no-arg
 * constructor.
 */
package com.aldevex.models;

import java.util.List;

public class ApiTypeResultList<T> extends BaseModel {
    public List<T> mResultList;

    public ApiTypeResultList() {}

    public ApiTypeResultList(List<T> resultList) {
        mResultList = resultList;
    }

    public void setResultList(List<T> resultList) {
        mResultList = resultList;
    }

    public List<T> getResultList() {
        return mResultList;
    }
}
