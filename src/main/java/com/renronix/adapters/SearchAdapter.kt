/*
 * Builds a search results list by appending Epoxy view models one at a time. Every content method
 * (title, carousel, shop, mosque, user, review, load-more) first removes the one shared spinner
 * model, so a spinner shown by addSpinner disappears as soon as results arrive. The adapter keeps
 * the latest title and load-more models so they can be taken out later. clearModels empties the
 * list and puts a single ad banner back at the top, so a new search starts from there.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.listeners.LoadMoreListener
import com.renronix.models.Ads
import com.renronix.models.Mosque
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.viewmodels.AdsViewModel
import com.renronix.viewmodels.LoadMoreViewModel
import com.renronix.viewmodels.MosqueSearchViewModel
import com.renronix.viewmodels.NewShopCarouselViewModel
import com.renronix.viewmodels.RecentReviewViewModel
import com.renronix.viewmodels.SearchTitleViewModel
import com.renronix.viewmodels.ShopSearchViewModel
import com.renronix.viewmodels.SpinnerViewModel
import com.renronix.viewmodels.UserSearchViewModel
import java.util.ArrayList

class SearchAdapter(var context: Activity) : EpoxyAdapter() {

    /**
     * Only the most recently added load-more model is kept here, and that one is what
     * removeLoadMore removes.
     */
    private var loadMoreViewModel : LoadMoreViewModel? = null
    private var newShopViewModel : NewShopCarouselViewModel? = null
    private var shopViewModel : ShopSearchViewModel? = null
    private var titleViewModel : SearchTitleViewModel? = null

    /**
     * A single instance is reused, so every removeModel call targets the same spinner that
     * addSpinner placed.
     */
    private val spinnerView = SpinnerViewModel()

    fun addSpinner()
    {
        addModel(spinnerView)
    }

    fun removeSpinner()
    {
        removeModel(spinnerView)
    }

    fun addTitle(title : String)
    {
        removeModel(spinnerView)

        titleViewModel = SearchTitleViewModel(title)
        addModel(titleViewModel)
    }

    fun addNewShop(shops : ArrayList<Shop>)
    {
        removeModel(spinnerView)

        newShopViewModel = NewShopCarouselViewModel(context, shops)
        addModel(newShopViewModel)
    }

    fun addShop(shop : Shop, index : Int)
    {
        removeModel(spinnerView)

        shopViewModel = ShopSearchViewModel(context, shop, index)
        addModel(shopViewModel)
    }

    fun addLoadMore(listener : LoadMoreListener)
    {
        removeModel(spinnerView)

        loadMoreViewModel = LoadMoreViewModel(listener)
        addModel(loadMoreViewModel)
    }

    fun removeLoadMore()
    {
        removeModel(loadMoreViewModel)
    }

    fun removeTitle()
    {
        // This guards the case where removeTitle runs before any addTitle call has set a title
        // model.
        if (titleViewModel != null)
        {
            removeModel(titleViewModel)
        }
    }

    fun addMosque(mosque : Mosque, index: Int)
    {
        removeModel(spinnerView)

        addModel(MosqueSearchViewModel(context, mosque, index))
    }

    fun addUser(user : User, index: Int)
    {
        removeModel(spinnerView)

        addModel(UserSearchViewModel(context, user, index))
    }

    fun addRecent(review : Review, total : Int)
    {
        removeModel(spinnerView)

        addModel(RecentReviewViewModel(context, review, total, true))
    }

    fun clearModels()
    {
        removeAllModels()

        // The prefix becomes "android-search_results-premium" for both banner URLs.
        val ads = Ads("search_results", Ads.Package.PREMIUM)
        addModel(AdsViewModel(context, ads, AdsViewModel.Size.SMALL, true, true))
    }
}
