/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralmerex.chotel.myview.calendar;

public class Placeholder {
}
