/*
 * Package-private holder for one character: its unicode value, a Point and a Rectangle.
 */
package com.Zaltero.Native;

public class CharInfo
{
	Point p = null;
	Rectangle rect = null;
	int unicode;
}
