/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.seldedor.smartfit.ai;

public abstract class PremiumBase {}
