package com.model.cjx.http;

import java.lang.reflect.Type;

/**
 * What a request hands its result to, on the main thread.
 */
public interface HttpCallbackInterface<T> {

    void showError(String error, int icon);

    default void showError(String error) {
        showError(error, 0);
    }

    void tokenError(String error);

    /** tag carries extras of the reply, such as the image address prefix. */
    void setContentData(T obj, Object... tag);

    /** The type the reply's data is parsed into. */
    Type getType();
}
