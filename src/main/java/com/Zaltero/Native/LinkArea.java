/*
 * Links a four-corner region to a native action address and computes the rectangle that bounds
 * those corners, returning null when that rectangle is empty.
 */
package com.Zaltero.Native;

import com.Zaltero.Mobile.PDF.ZalteroApplication;

public class LinkArea
{
	public Point[] vertexs = null;
	public int actionAddress = 0;

	public LinkArea(int action)
	{
		super();
		vertexs = new Point[] {new Point(), new Point(), new Point(), new Point()};
		actionAddress = action;
	}

	public LinkArea(Point[] v, int action)
	{
		super();
		// With null or fewer than four points, vertexs stays null and the action is not stored, so
		// updateVertexs and encloseRectangle would then fail.
		if (v == null || v.length < 4)
			return;
		vertexs = new Point[4];
		for (int i = 0; i < 4; i++)
			vertexs[i] = new Point(v[i]);

		actionAddress = action;
	}

	public void updateVertexs(Point[] v)
	{
		for (int i = 0; i < 4; i++)
			vertexs[i].copy(v[i]);
	}

	public Rectangle encloseRectangle()
	{
		Rectangle rect = new Rectangle();
		rect.right = rect.left = vertexs[0].x;
		rect.bottom = rect.top = vertexs[0].y;
		// Example: the corners (0,0), (10,0), (10,5) and (0,5) give left 0, right 10, top 0 and
		// bottom 5.
		for (int i = 1; i < 4; i++)
		{
			int x = vertexs[i].x;
			int y = vertexs[i].y;
			if (x < rect.left)
				rect.left = x;
			else if (x > rect.right)
				rect.right = x;
			if (y < rect.top)
				rect.top = y;
			else if (y > rect.bottom)
				rect.bottom = y;
		}
		// Zero width or height, for example when all four x values are equal, is logged and
		// returns null.
		if (!(rect.right > rect.left && rect.bottom > rect.top))
		{
			ZalteroApplication.ef("LinkArea : encloseRectangle illegal rect="
					+ rect);
			rect = null;
		}
		return rect;
	}
}
