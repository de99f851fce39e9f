/*
 * Declares a single callback, parseOk, which passes a parse status flag and a frame index.
 */
package com.Zaltero.component;

// 播放Gif动画的回调函数
public interface GifAction {
    public void parseOk(boolean parseStatus, int frameIndex);
}
