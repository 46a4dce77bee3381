package com.renronix.listeners;

/**
 * Callback interface for the results of a place autocomplete request.
 */
public interface PlaceAutocompleteListener
{
    void successGettingPlaceAutoCompleteResults();
    /**
     * An empty result gets its own callback rather than a success with no items.
     */
    void placeAutoCompleteResultIsEmpty();
}
