/*
 * Wraps the Intent returned by a place autocomplete selection so it can be posted as an event.
 */
package com.renronix.events;

import android.content.Intent;

/**
 * for locationSelected from place autocomplete
 */

public class PlaceAutoCompleteEvents
{
    public static class LocationSelectedSelected
    {

        public final Intent data;
        public LocationSelectedSelected(Intent data)
        {
            this.data = data;
        }
    }
}
