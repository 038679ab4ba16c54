/*
 * Integer codes for the two modes, create (0) and open (1).
 */
package com.eldaren.witalky;

public class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}
