/*
 * Callbacks for a scroll view reaching, or moving away from, each of its four edges.
 */
package com.Zaltero.component;

public interface HitLeaveEdgeListener{
    public void HitTop();
    public void LeaveTop();
    public void HitBottom();
    public void LeaveBottom();
    public void HitLeft();
    public void LeaveLeft();
    public void HitRight();
    public void LeaveRight();
}
