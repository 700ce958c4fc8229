/*
 * Declares an empty public final class with no fields or methods.
 */
package com.dorrelia.persona;

public final class MainActivity$$ExternalSyntheticBackport0 {}
