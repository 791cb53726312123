/*
 * Generic callback that receives a progress value and returns a boolean.
 */
package com.ralvetia.android.lib.util;

public interface ProgressListener<T> {
    boolean onProgress(T current);
}
