/*
 * Plain stand-in for Amazon's in-app purchasing SDK: the answer to an item data request.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
    private final Map<String, Item> mItemData;

    ItemDataResponse(Map<String, Item> itemData) {
        mItemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
