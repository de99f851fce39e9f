/*
 * An integer rectangle with left, top, right and bottom edges, passed to native methods such as
 * GetPageBBox and GetFoundRect, with helpers for copying, intersecting, containment, moving and
 * conversion to an Android Rect. Most helpers assume top is not greater than bottom, as in y-down
 * screen space, while Contain(Point) expects the reverse order.
 */
package com.Zaltero.Native;

import android.graphics.Rect;

public class Rectangle
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public Rectangle()
	{
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}
	
	public Rectangle(int l, int t, int r, int b)
	{
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
        /**
         * Copies the fields one by one; a null ref throws NullPointerException here and in copy.
         */
        public Rectangle(Rectangle ref) {
            this.left = ref.left;
            this.right = ref.right;
            this.top = ref.top;
            this.bottom = ref.bottom;
        }
        
        public void copy(Rectangle ref) {
            this.left = ref.left;
            this.right = ref.right;
            this.top = ref.top;
            this.bottom = ref.bottom;
        }
        
        public String toString() {
            return String.format("com.Foxit.Native.Rectangle[ltrb](%d,%d,%d,%d)", 
                    this.left, this.top, this.right, this.bottom);
        }
        
        /**
         * Zero width or height counts as empty, for example (5,5,5,10).
         */
        public boolean isEmpty() {
            return (this.right <= this.left) || (this.bottom <= this.top);
        }
        
        /**
         * Takes the larger top and left and the smaller bottom and right. For example, (0,0,10,10)
         * with (5,5,20,20) gives (5,5,10,10). Rectangles that only share an edge, such as
         * (0,0,10,10) and (10,0,20,10), end up with left equal to right and so give null, as does
         * any null argument.
         */
        public static Rectangle IntersectionRect(Rectangle rect1, Rectangle rect2){
            Rectangle newrect = null;
            if(rect1 != null && rect2 != null){
                newrect = new Rectangle();
                newrect.top = rect1.top > rect2.top ? rect1.top : rect2.top;
                newrect.bottom = rect1.bottom > rect2.bottom ? rect2.bottom : rect1.bottom;
                newrect.left = rect1.left > rect2.left ? rect1.left : rect2.left;
                newrect.right = rect1.right > rect2.right ? rect2.right : rect1.right;
                if(newrect.top >= newrect.bottom || newrect.left >= newrect.right){
                    newrect = null;
                }
            }
            return newrect;
        }
        
	public boolean ValuesEqual(Rectangle rect)
	{
		boolean ret = false;
		if(rect != null)
		{
			if(this.left == rect.left && this.right == rect.right &&
					this.top == rect.top && this.bottom == rect.bottom)
				ret = true;
		}
		return ret;
	}
	
	/**
	 * Edges are inclusive, so a rectangle contains one equal to itself; a null child gives false.
	 */
	public boolean Contains(Rectangle child){
            boolean ret = false;
            if(child != null){
                if(child.left >= this.left && child.right <= this.right && 
                        child.top >= this.top && child.bottom <= this.bottom){
                    ret = true;
                }
            }
            return ret;
        }
	
	/**
	 * Inclusive on all four sides and needs top <= bottom; if top is greater than bottom, no y can
	 * pass both tests.
	 */
	public boolean Contains(Point p){
            boolean ret = false;
            if(p != null){
                if(p.x >= left && p.x <= right && p.y >= top && p.y <= bottom){
                    ret = true;
                }
            }
            return ret;
        }
	
	/**
	 * Tests y in the reversed order, top >= bottom, as for a rectangle in y-up page space:
	 * (0,100,50,0) contains (10,50) here but not under Contains(Point).
	 */
	public boolean Contain(Point p){
            boolean ret = false;
            if(p != null){
                if(p.x >= left && p.x <= right && p.y <= top && p.y >= bottom){
                    ret = true;
                }
            }
            return ret;
        }
	
	public void move(int xOffset, int yOffset){
            this.left += xOffset;
            this.right += xOffset;
            this.top += yOffset;
            this.bottom += yOffset;
        }
	
	/**
	 * Returns a new android.graphics.Rect, so later changes to either object leave the other
	 * untouched.
	 */
	public Rect toAndroidRect()
	{
		Rect rct = new Rect(left, top, right, bottom);
		return rct;
	}
}
