package com.teltetix.filter;

/**
 * Decides whether an item passes.
 */
public interface FilterInterface<T> {
    boolean accept(T t);
}
