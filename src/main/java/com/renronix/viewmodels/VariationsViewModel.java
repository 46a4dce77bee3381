/*
 * Renders one tour price variation as an Epoxy list item: the holder caches the price and detail
 * text views of viewmodel_variations, and bind copies the variation's price and price details into
 * them.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.models.Tour;

public class VariationsViewModel extends EpoxyModelWithHolder<VariationsViewModel.VariationsViewHolder> {

  private Tour.Variation variation;

  public VariationsViewModel(Tour.Variation variation) {
    this.variation = variation;
  }

  @Override protected VariationsViewHolder createNewHolder() {
    return new VariationsViewHolder();
  }

  @Override protected int getDefaultLayout() {
    return R.layout.viewmodel_variations;
  }

  @Override public void bind(VariationsViewHolder holder) {
    super.bind(holder);

    // A null variation leaves both text views untouched, so a recycled view keeps whatever text it
    // last showed.
    if (variation != null) {
      holder.priceText.setText(variation.getPrice());
      holder.priceDetailText.setText(variation.getPriceDetails());
    }
  }

  class VariationsViewHolder extends EpoxyHolder {
    private TextView priceText;
    private TextView priceDetailText;

    @Override protected void bindView(View itemView) {
      priceText = itemView.findViewById(R.id.price_text);
      priceDetailText = itemView.findViewById(R.id.price_detail_text);
    }
  }
}
