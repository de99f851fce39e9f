/*
 * Holds a titled list of PushInfoBean entries, created empty, and can drop every entry of a given
 * type.
 */
package com.Zaltero.Mobile.PDF;

import java.util.ArrayList;
import java.util.List;

public class PushInfoList {
    
    public String lid;
    public String title;
    public List<PushInfoBean> pushInfoList;
    
    public PushInfoList(){
        pushInfoList = new ArrayList<PushInfoBean>();
    }
    
    /**
     * Removes every bean whose type equals the argument. Beans with a null type are kept, and a
     * null argument does nothing. For example, types "0","0","1" with "0" leave only "1".
     */
    public void removeAssgnTypeInfoBeans(String type){
        if(type == null || pushInfoList == null){
            return;
        }
        
        int i = 0;
        while (i < pushInfoList.size()) {
            PushInfoBean infoBean = pushInfoList.get(i);
            if(type.equals(infoBean.type)){
                // the next element has moved to index i
                pushInfoList.remove(i);
                continue;
            }
            i++;
        }
    }
}
