/*
 * Wraps a horizontal RecyclerView carousel as one full-width Epoxy model that shows one of three
 * kinds of data: shops, bentos or shop photos. Which kind appears depends on which constructor
 * filled its list. bind() builds a CarouselAdapter and a horizontal LinearLayoutManager for each
 * non-empty list, and adds spacing. For shops and bentos it also adds a scroll listener that asks
 * the adapter for the next page. The model passes itself as the HorizontalSpinnerViewListener, so
 * processIsDone receives the loaded page, stores the new hasNextPage and clears isLoading so
 * another page can be requested.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.adapters.CarouselAdapter
import com.renronix.listeners.HorizontalSpinnerViewListener
import com.renronix.models.Bento
import com.renronix.models.Photo
import com.renronix.models.Shop
import com.renronix.utils.DisplayUtils
import com.renronix.widgets.SpacesItemDecoration
import com.renronix.widgets.photoviewer.PhotoViewerActivity

/**
 * EpoxyModel for handling dynamic data binding of RecyclerView items.
 */
class CarouselViewModel : EpoxyModelWithHolder<CarouselViewModel.CarouselViewHolder>, HorizontalSpinnerViewListener {

    /**
     * Holds the bound RecyclerView and the scroll listener attached by the last bind, so a later
     * bind can detach it.
     */
    class CarouselViewHolder : NewBaseEpoxyHolder() {
        val recyclerView: RecyclerView by bind(R.id.recycler_view)
        var scrollListener: RecyclerView.OnScrollListener? = null
    }

    private var mContext: Context
    /**
     * Set on every bind so removeRecycleViewItemDecoration can reach the view outside of bind.
     */
    private var mRecyclerView: RecyclerView? = null
    private var carouselAdapter: CarouselAdapter? = null
    private var mShops: ArrayList<Shop> = ArrayList()
    private var mListener: HorizontalSpinnerViewListener? = null
    private var stringCoordinate = ""
    private var mBentos: ArrayList<Bento> = ArrayList()
    private var mShopPhotos: ArrayList<Photo> = ArrayList()
    private var mShop: Shop? = null
    private var mOpen = ""

    private var mActivity: Activity? = null
    private var hasNextPage = false
    private var mObject: Any? = null
    /**
     * Guards paging: set when a next-page request starts and cleared in processIsDone, so repeated
     * scroll events do not start overlapping loads.
     */
    var isLoading = false
    /**
     * Spacing in dp between photo items; converted to pixels in bind.
     */
    private var itemSpacing = 8

    /**
     * Cached decorations; the null checks in bind mean each is created and added only on the first
     * bind that reaches it, so rebinding does not stack extra spacing.
     */
    private var shopsDecoration: SpacesItemDecoration? = null
    private var shopPhotosDecoration: SpacesItemDecoration? = null
    private var hasMorePhoto = false

    /**
     * Shop carousel; mShops keeps the caller's list itself rather than a copy.
     */
    constructor(context: Context, shops: ArrayList<Shop>, `object`: Any, stringCoordinate: String, hasNextPage: Boolean) {
        mContext = context
        mShops = shops
        this.mObject = `object`
        this.hasNextPage = hasNextPage
        this.stringCoordinate = stringCoordinate
    }

    /**
     * Bento carousel; bind later casts mObject to Shop?, so callers pass a Shop or null here.
     */
    constructor(activity: Activity, bentos: ArrayList<Bento>, `object`: Any, hasNextPage: Boolean) {
        mActivity = activity
        mContext = mActivity as Activity
        mBentos = bentos
        this.hasNextPage = hasNextPage
        this.mObject = `object`
    }

    /**
     * Photo carousel, which has no paging listener.
     */
    constructor(activity: Activity, shop: Shop, shopPhotos: ArrayList<Photo>, open: String, morePhoto: Boolean) {
        mActivity = activity
        mContext = mActivity as Activity
        mShop = shop
        mShopPhotos = shopPhotos
        mOpen = open
        hasMorePhoto = morePhoto
        // Menu photos get 16 dp spacing instead of the default 8.
        if (mOpen == PhotoViewerActivity.MENU) {
            itemSpacing = 16
        }
    }

    /**
     * Always takes the whole row in a grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun shouldSaveViewState(): Boolean {
        return true
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_carousel
    }

    override fun createNewHolder(): CarouselViewHolder {
        return CarouselViewHolder()
    }

    /**
     * The three blocks are checked in turn, not as alternatives; if more than one list is
     * non-empty, a later block replaces the adapter and layout manager set by an earlier one.
     */
    override fun bind(holder: CarouselViewHolder) {
        mRecyclerView = holder.recyclerView
        // A recycled holder may still carry the listener from a previous bind; removing it stops
        // old paging callbacks from firing on this view.
        holder.scrollListener?.let { holder.recyclerView.removeOnScrollListener(it) }
        holder.scrollListener = null
        if (!mShops.isEmpty()) {
            mListener = this
            carouselAdapter = CarouselAdapter(mContext, mShops, mObject)
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            holder.recyclerView.layoutManager = layoutManager
            holder.recyclerView.setHasFixedSize(true)
            holder.recyclerView.adapter = carouselAdapter

            if (shopsDecoration == null) {
                val spacingInPixels = DisplayUtils.dpToPx(mContext, 16)
                shopsDecoration = SpacesItemDecoration(spacingInPixels)
                holder.recyclerView.addItemDecoration(shopsDecoration!!)
            }

            // Pages only while scrolling forward (dx > 0). With 10 items, 3 visible and the first
            // visible at position 7, 7 >= 10 - 3 holds, so a load starts.
            val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dx > 0) {
                        val firstVisibleItemCount = layoutManager.findFirstVisibleItemPosition()
                        val totalItemCount = layoutManager.itemCount
                        val visibleItemCount = layoutManager.childCount
                        if (hasNextPage) {
                            if (firstVisibleItemCount >= totalItemCount - visibleItemCount && !isLoading) {
                                isLoading = true
                                // Passes this model as the listener so the loaded page comes back
                                // through processIsDone.
                                carouselAdapter!!.reloadMoreShops(mListener, stringCoordinate)
                            }
                        }
                    }
                }
            }
            holder.recyclerView.addOnScrollListener(scrollListener)
            holder.scrollListener = scrollListener
            holder.recyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))
        }

        if (!mBentos.isEmpty()) {
            mListener = this
            // Reuses mObject as the shop the bentos belong to.
            carouselAdapter = CarouselAdapter(mActivity, mBentos, mObject as Shop?)
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            holder.recyclerView.layoutManager = layoutManager
            holder.recyclerView.setHasFixedSize(true)
            holder.recyclerView.adapter = carouselAdapter

            if (shopsDecoration == null) {
                val spacingInPixels = DisplayUtils.dpToPx(mContext, 16)
                shopsDecoration = SpacesItemDecoration(spacingInPixels)
                holder.recyclerView.addItemDecoration(shopsDecoration!!)
            }

            val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dx > 0) {
                        val firstVisibleItemCount = layoutManager.findFirstVisibleItemPosition()
                        val totalItemCount = layoutManager.itemCount
                        val visibleItemCount = layoutManager.childCount
                        if (hasNextPage) {
                            if (firstVisibleItemCount >= totalItemCount - visibleItemCount && !isLoading) {
                                isLoading = true
                                carouselAdapter!!.reloadMoreBentos(mListener, mObject as Shop?)
                            }
                        }
                    }
                }
            }
            holder.recyclerView.addOnScrollListener(scrollListener)
            holder.scrollListener = scrollListener

            holder.recyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))
        }

        // Photos use the white background and the mode-dependent spacing, and have no scroll
        // paging.
        if (!mShopPhotos.isEmpty()) {
            carouselAdapter = CarouselAdapter(mActivity, mShop, mShopPhotos, mOpen, hasMorePhoto)
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            holder.recyclerView.layoutManager = layoutManager
            holder.recyclerView.setHasFixedSize(true)
            holder.recyclerView.adapter = carouselAdapter

            if (shopPhotosDecoration == null) {
                val spacingInPixels = DisplayUtils.dpToPx(mContext, itemSpacing)
                shopPhotosDecoration = SpacesItemDecoration(spacingInPixels)
                holder.recyclerView.addItemDecoration(shopPhotosDecoration!!)
            }

            holder.recyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white))
        }
    }

    /**
     * Detaches whichever cached decorations exist from the last bound RecyclerView; does nothing
     * if bind has never run.
     */
    fun removeRecycleViewItemDecoration() {
        if (mRecyclerView != null) {
            if (shopsDecoration != null) {
                mRecyclerView!!.removeItemDecoration(shopsDecoration!!)
            }

            if (shopPhotosDecoration != null) {
                mRecyclerView!!.removeItemDecoration(shopPhotosDecoration!!)
            }
        }
    }

    /**
     * Rebuilds mShops from the Shop items in the result but appends Bento items to mBentos. Items
     * of any other type are ignored.
     */
    override fun processIsDone(objects: ArrayList<Any>, hasNextPage: Boolean) {
        mShops.clear()
        for (any in objects) {
            if (any is Shop) {
                mShops.add(any)
            }

            if (any is Bento) {
                mBentos.add(any)
            }
        }
        this.hasNextPage = hasNextPage
        // Clearing the flag lets the next forward scroll past the threshold request another page.
        isLoading = false
    }
}
