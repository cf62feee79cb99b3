/**
 * Stand-in for the one-click phone sign-in service's completion callback: data on success, an
 * exception otherwise.
 */
package com.ixrenix.jiyansdk.utils;

public interface CompletionCallback {
    <T> void handler(T data, JiYanException e);
}
