/*
 * Posts the chosen Shop as an event in a public final field.
 */
package com.renronix.events;

import com.renronix.models.Shop;

/**
 * Shop events: Shop selected
 */
public class ShopEvents
{
    public static class ShopSelected
    {
        public final Shop mShop;

        public ShopSelected(Shop shop)
        {
            mShop = shop;
        }
    }

}
