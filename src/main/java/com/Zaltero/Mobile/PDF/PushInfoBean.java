/*
 * Plain data holder for one pushed message; its type string is matched against the three type
 * constants, for example when PushInfoList removes beans of one type.
 */
package com.Zaltero.Mobile.PDF;

public class PushInfoBean {
    
    public static final String Type_NeverShow = "-1";
    public static final String Type_ShowOneTime = "0";
    public static final String Type_ShowAlways = "1";
    
    public String title;
    public String describe;
    public String type;
    public String detail;
    public String priority;
    public boolean url = true;
}
