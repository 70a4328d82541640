package com.AlteZo;

/**
 * Gives the ItemBindingUtils that fill a dashboard's items.
 */
public interface ItemBindingUtilsProvider {
    ItemBindingUtils getItemBindingUtils();
}
