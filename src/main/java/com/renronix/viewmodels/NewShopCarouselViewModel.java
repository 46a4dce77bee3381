/*
 * Puts a horizontal carousel of shops into a full-width Epoxy row. Each bind hides the show-all
 * control and, when the list has shops, attaches a new CarouselAdapter and horizontal layout
 * manager to the nested RecyclerView. Epoxy is asked to save that nested view's state so it comes
 * back when the row is recycled.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.CarouselAdapter;
import com.renronix.listeners.HorizontalSpinnerViewListener;
import com.renronix.models.Shop;

import java.util.ArrayList;

public class NewShopCarouselViewModel
        extends EpoxyModelWithHolder<NewShopCarouselViewModel.NewShopCarouselViewHolder>
        implements HorizontalSpinnerViewListener {

    private Context mContext;
    private ArrayList<Shop> mShops;

    public NewShopCarouselViewModel(Context context, ArrayList<Shop> shops) {

        mContext = context;
        mShops = shops;
    }

    @Override
    protected NewShopCarouselViewHolder createNewHolder() {
        return new NewShopCarouselViewHolder();
    }

    @Override
    public void bind(NewShopCarouselViewHolder holder) {
        super.bind(holder);

        // The show-all control in the shared carousel layout is always hidden for this section.
        holder.showAllButton.setVisibility(View.GONE);

        // With an empty list no adapter or layout manager is attached here.
        if (!mShops.isEmpty()) {
            // A new adapter is built on every bind, and the cast requires mContext to be an
            // Activity.
            CarouselAdapter adapter = new CarouselAdapter(mContext, (Activity) mContext, mShops);
            LinearLayoutManager horizontalLayoutManager =
                    new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(horizontalLayoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_carousel;
    }

    /**
     * Lets Epoxy save and restore the nested recycler's view state, such as its scroll position,
     * when the row leaves and re-enters the screen.
     */
    @Override
    public boolean shouldSaveViewState() {
        return true;
    }

    /**
     * A full span keeps the carousel on a row of its own in a grid.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    @Override
    public void processIsDone(ArrayList<Object> t, boolean isDone) {

    }

    static class NewShopCarouselViewHolder extends EpoxyHolder {

        RecyclerView recyclerView;
        LinearLayout showAllButton;


        @Override
        protected void bindView(View itemView) {
            recyclerView = itemView.findViewById(R.id.recycler_view);
            showAllButton = itemView.findViewById(R.id.button_show_all);
        }
    }
}
