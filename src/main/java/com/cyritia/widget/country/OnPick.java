/*
 * Callback that receives the Country the user picked.
 */
package com.cyritia.widget.country;

public interface OnPick {
    void onPick(Country country);
}
