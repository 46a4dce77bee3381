/*
 * Binds a single button with the given label and passes its taps to the listener supplied by the
 * caller.
 */
package com.renronix.viewmodels

import android.view.View
import android.widget.Button

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class ButtonViewModel(
  private val title: String,
  private val clickListener: View.OnClickListener
) : EpoxyModelWithHolder<ButtonViewModel.ViewHolder>() {

  override fun bind(unwrappedHolder: ButtonViewModel.ViewHolder) {
    unwrappedHolder.button.text = title
    // The listener is set on every bind, so a reused holder always calls this model's listener.
    unwrappedHolder.button.setOnClickListener(clickListener)
  }

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_button
  }

  override fun createNewHolder(): ButtonViewModel.ViewHolder = ViewHolder()

  class ViewHolder : NewBaseEpoxyHolder() {
    val button: Button by bind(R.id.button)
  }
}
