/*
 * Callback for a ratio tap, given its index and ratio value, returning a boolean.
 */
package com.prilaren.indie.adapter;

public interface RatioClickListener {

    boolean onClickRatio(int index, float ratio);
}
