package com.Zaltero.Native;

/**
 * A point in page or device coordinates. The native engine writes x and y directly.
 */
public class Point
{
	public int x;
	public int y;

	public Point()
	{
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Point(Point p)
	{
		copy(p);
	}

	public void copy(Point p)
	{
		x = p.x;
		y = p.y;
	}

	@Override
	public String toString()
	{
		return "(" + x + "," + y + ")";
	}
}
