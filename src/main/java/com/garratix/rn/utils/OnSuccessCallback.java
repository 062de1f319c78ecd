/*
 * Single-method callback that hands an asynchronous success result on.
 */
package com.garratix.rn.utils;

@FunctionalInterface
public interface OnSuccessCallback<T> {

    void execute(T response);

}
