/*
 * A point array paired with a separate pointCount field.
 */
package com.Zaltero.Native;

public class Line
{
	public Point[] points;
	public int pointCount;
}
