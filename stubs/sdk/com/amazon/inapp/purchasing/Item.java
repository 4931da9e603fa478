/*
 * Plain stand-in for Amazon's in-app purchasing SDK: one item of an item data answer.
 */
package com.amazon.inapp.purchasing;

public class Item {
    Item() {
    }
}
