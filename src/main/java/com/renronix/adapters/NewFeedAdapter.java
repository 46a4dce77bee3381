/*
 * EpoxyAdapter subclass that adds no members, so all behaviour comes from Epoxy.
 */
package com.renronix.adapters;

import com.airbnb.epoxy.EpoxyAdapter;

public class NewFeedAdapter extends EpoxyAdapter {
}
