package com.brirolor.global.resultcallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Like ResultDataCallBack, for a "data" that is a JSON array of T: onSuccess(List&lt;T&gt;).
 */
public abstract class ResultDataListCallBack<T> extends ResultDataCallBack<List<T>> {

    public ResultDataListCallBack(Class<T> clazz) {
        super(TypeToken.getParameterized(List.class, clazz).getType());
    }
}
