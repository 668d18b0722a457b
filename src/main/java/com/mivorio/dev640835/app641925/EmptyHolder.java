/*
 * Declares an empty final class with no members or behaviour.
 */
package com.mivorio.dev640835.app641925;

public final class EmptyHolder {
}
