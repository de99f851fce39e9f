/*
 * Callbacks that map font attributes to a face index or path and answer pause polls.
 */
package com.Zaltero.Native;

public interface F_EMBListener {
	public int MapFontFaceIndex(int charset, int pitchFamily, int weight);
	public String MapFontPath(int charset, int pitchFamily, int weight);
	public boolean NeedPauseNow(int nCount);
}
