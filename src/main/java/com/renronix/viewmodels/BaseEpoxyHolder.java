/*
 * Base Epoxy holder whose bindView does nothing, a no-op that subclasses inherit.
 */
package com.renronix.viewmodels;

import android.view.View;

import com.airbnb.epoxy.EpoxyHolder;

public abstract class BaseEpoxyHolder extends EpoxyHolder {
    @Override
    protected void bindView(View itemView) { }
}
