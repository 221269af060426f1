/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.seldedor.smartfit.ai;

public abstract class EmptyTypeD {
}
