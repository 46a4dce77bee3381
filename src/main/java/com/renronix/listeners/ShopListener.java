package com.renronix.listeners;

import com.renronix.models.Shop;

/**
 * This interface grants access to when the shops list is clicked
 */
public interface ShopListener
{
    /**
     * Receives the shop the user picked from the list.
     */
    void didSelectShop(Shop shop);
}
