/*
 * Lets holder subclasses declare view fields as delegated properties that find their view by ID
 * inside the item view Epoxy passes to bindView, looking each one up on first read and caching it.
 * bindView must run before any bound property is read, because every lookup goes through the
 * lateinit view.
 */
package com.renronix.viewmodels

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class NewBaseEpoxyHolder : EpoxyHolder() {
  private lateinit var view: View
  override fun bindView(itemView: View) {
    this.view = itemView
  }

  protected fun <V : View> bind(id: Int): ReadOnlyProperty<NewBaseEpoxyHolder, V> {
    return Lazy<V> { holder, prop ->
      holder.view.findViewById(id)
        ?: throw IllegalStateException("View ID $id for '${prop.name}' not found.")
    }
  }

  // Runs the initializer on first access and caches its result.
  private class Lazy<V>(private val initializer: (NewBaseEpoxyHolder, KProperty<*>) -> V) :
    ReadOnlyProperty<NewBaseEpoxyHolder, V> {

    /**
     * Sentinel that marks "not yet computed", so a cached null result is not recomputed on later
     * reads.
     */
    private object EMPTY

    private var value: Any? = EMPTY

    override fun getValue(thisRef: NewBaseEpoxyHolder, property: KProperty<*>): V {
      if (value == EMPTY) {
        value = initializer(thisRef, property)
      }
      @Suppress("UNCHECKED_CAST")
      return value as V
    }
  }
}
