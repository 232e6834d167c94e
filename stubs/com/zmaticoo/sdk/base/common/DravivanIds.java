// Stand-in for the Dravivan network SDK (not served by any registry): which placement an ad event is for.
package com.zmaticoo.sdk.base.common;

public class DravivanIds {
    private final String unitId;

    public DravivanIds(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }
}
