package com.google.common.util.concurrent;

/**
 * The superclass of b_2 (Guava's package-private GwtFuturesCatchingSpecialization), empty here.
 */
abstract class c_2 {
}
