/*
 * Callback that reports a clicked item by its position.
 */
package com.melrinex.software.sfrphone.classnew;

public interface OnItemClickListener {

    void onItemClicks(int position);

}
