/*
 * Declares an empty final class with no members.
 */
package com.AlteZo;

public final class AdStubs {
}
