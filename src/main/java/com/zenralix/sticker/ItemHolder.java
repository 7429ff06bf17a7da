/*
 * Holds one reporter set through setItem; getItemsByFlags returns it in a list only when the flags
 * include the 4 bit, otherwise an empty list.
 */
package com.zenralix.sticker;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {

    private BaseReporter item;

    List<BaseReporter> getItemsByFlags(int flags) {
        List<BaseReporter> reporterList = new ArrayList<BaseReporter>();
        if ((flags & 4) != 0) {
            reporterList.add(item);
        }
        return reporterList;
    }

    public void setItem(BaseReporter item) {
        this.item = item;
    }
}
