/*
 * Stand-in for the support library's ArraySet (the version this app needs is not served here):
 * a set backed by java.util.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library's ArraySet, which keeps hash-code order.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
