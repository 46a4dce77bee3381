/*
 * Shows one receipt as an Epoxy list row and handles the actions on it. bind copies the receipt's
 * date, amount, cover photo and shop into the row's holder. It keeps references to three of the
 * row's text views, and it wires a row tap to a detail dialog and an edit icon tap to an
 * edit/delete popup. updateReceipt later rewrites those kept views for a new receipt, so it
 * depends on bind having run first. The popup hands edits to the ReceiptViewListener. Deletes go
 * through a confirm dialog and ReceiptAPI.RemoveReceipt before the listener is told to drop the
 * model.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.ReceiptViewListener;
import com.renronix.models.Receipt;
import com.renronix.models.Shop;
import com.renronix.networking.ReceiptAPI;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.HashMap;
import java.util.Objects;

import timber.log.Timber;

/**
 * Holder-based Epoxy model. The Activity inflates and hosts the detail dialog, while the Context
 * builds the popup menu and opens other screens.
 */
public class ReceiptViewModel extends EpoxyModelWithHolder<ReceiptViewModel.ViewHolder> {

    /**
     * Set to this in bind and handed to the popup and listener callbacks so they receive the model
     * itself; updateReceipt also writes the new receipt through it.
     */
    private ReceiptViewModel receiptViewModel;
    private Activity mActivity;
    private Context mContext;
    private ReceiptViewListener mListener;

    /**
     * Row views captured from the holder during bind. updateReceipt writes to them directly, so
     * they are null until the first bind and afterwards point at whichever holder was bound most
     * recently.
     */
    private TextView amountTextView;
    private TextView shopNameTextView;
    private TextView shopAddressTextView;

    private Receipt mReceipt;

    public ReceiptViewModel(
            Activity activity,
            Context context,
            Receipt receipt,
            ReceiptViewListener listener
    ) {
        mActivity = activity;
        mContext = context;
        mReceipt = receipt;
        mListener = listener;
    }

    /**
     * Returns the receipt's raw date, whereas the row and dialog display getFormattedDate.
     */
    public String getReceiptDate() {
        return mReceipt.getDate();
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    /**
     * Refreshes the bound row in place without a rebind. It sets the amount and shop texts on the
     * views captured by bind, then stores the receipt so later binds, the detail dialog and new
     * popups use it.
     */
    public void updateReceipt(Receipt receipt) {
        amountTextView.setText("Total amount : " + receipt.getAmountDisplayString(receipt.getAmount()));
        Shop shop = receipt.getShop();
        if(shop != null) {
            shopNameTextView.setText(shop.getName());
            shopAddressTextView.setText(shop.getFormattedAddress());
        } else {
            shopNameTextView.setText("");
            shopAddressTextView.setText("");
        }
        this.mReceipt = receipt;
        receiptViewModel.mReceipt = this.mReceipt;

    }

    public class ViewHolder extends EpoxyHolder {
        LinearLayout shopInfoLayout;
        TextView dateTextView;
        TextView amountTextView;
        SimpleDraweeView shopImageView;
        TextView shopNameTextView;
        TextView shopAddressTextView;
        RelativeLayout backgroundLayout;
        ImageView editImageView;

        @Override
        protected void bindView(View itemView) {
            shopInfoLayout = itemView.findViewById(R.id.layout_shop_info);
            dateTextView = itemView.findViewById(R.id.text_date);
            amountTextView = itemView.findViewById(R.id.text_amount);
            shopImageView = itemView.findViewById(R.id.image_shop);
            shopNameTextView = itemView.findViewById(R.id.text_shop_name);
            shopAddressTextView = itemView.findViewById(R.id.text_shop_address);
            backgroundLayout = itemView.findViewById(R.id.layout_receipt);
            editImageView = itemView.findViewById(R.id.image_edit);
        }
    }

    @Override
    protected ViewHolder createNewHolder() {
        return new ViewHolder();
    }

    @Override
    public void bind(ViewHolder holder) {
        // Captured here so updateReceipt can refresh this row later without being given a holder.
        amountTextView = holder.amountTextView;
        shopNameTextView = holder.shopNameTextView;
        shopAddressTextView = holder.shopAddressTextView;
        receiptViewModel = this;
        holder.dateTextView.setText(mReceipt.getFormattedDate());
        holder.amountTextView.setText("Total amount : " + mReceipt.getAmountDisplayString(mReceipt.getAmount()));
        holder.shopImageView.setImageURI(Uri.parse(mReceipt.getCoverPhotoUrl()));
        Shop shop = mReceipt.getShop();
        // A receipt without a shop clears both texts, so a recycled row does not keep the previous
        // receipt's shop.
        if(shop != null) {
            holder.shopNameTextView.setText(shop.getName());
            holder.shopAddressTextView.setText(shop.getFormattedAddress());
        } else {
            holder.shopNameTextView.setText("");
            holder.shopAddressTextView.setText("");
        }
        // Tapping the row body opens the detail dialog, and the edit icon opens the edit/delete
        // menu.
        holder.backgroundLayout.setOnClickListener(view -> {
            showDetailReceiptPopUp();
        });
        holder.editImageView.setOnClickListener(view -> {
            // The popup is built on each tap from the current mReceipt, so it reflects any receipt
            // set by updateReceipt since the bind.
            PopupOptions popupOptions = PopupOptions.newInstance(mContext, view, mReceipt, mListener, receiptViewModel);
            if (popupOptions != null) {
                popupOptions.show();
            }
        });
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_receipt;
    }

    /**
     * PopupMenu whose newInstance builds the receipt's edit/delete menu and its click handling.
     */
    public static class PopupOptions extends PopupMenu {

        public PopupOptions(Context context, View anchor) {
            super(context, anchor);
        }

        /**
         * Builds the edit/delete menu anchored at anchorView. The receipt, context, listener and
         * model are captured by the click listener.
         */
        public static PopupOptions newInstance(Context context,
                                               View anchorView,
                                               Receipt receipt,
                                               ReceiptViewListener listener,
                                               com.renronix.viewmodels.ReceiptViewModel receiptViewModel) {
            PopupOptions receiptPopup = new PopupOptions(context, anchorView);
            receiptPopup.inflate(R.menu.menu_popup);
            receiptPopup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning true marks the edit and delete items as handled. Any other item id
                    // returns false and is left to the menu's default handling.
                    switch (item.getItemId()) {
                        case R.id.item_edit:
                            Timber.d("Edit");
                            // Editing is left entirely to the listener, which receives the model
                            // rather than the bare receipt.
                            listener.editReceiptViewModel(receiptViewModel);
                            return true;
                        case R.id.item_delete:
                            Timber.d("Delete");
                            openDeleteDialog(context, receipt);
                            return true;
                        default:
                            return false;
                    }
                }

                private void openDeleteDialog(Context context, Receipt receipt) {
                    // Uses the framework AlertDialog builder here, while the detail dialog uses
                    // the AppCompat one.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
                            .setTitle("Delete comment")
                            .setMessage("This cannot be undone?");

                    // Cancel does nothing beyond the dialog's default dismissal; only Delete
                    // starts the request.
                    builder.setNegativeButton("Cancel", (dialogInterface, i) -> {});
                    builder.setPositiveButton("Delete", (dialogInterface, i) -> {
                        Timber.d("Start delete");
                        startDeleteReceipt(receipt);
                    });

                    builder.create().show();
                }

                private void startDeleteReceipt(Receipt receipt) {
                    // The request parameters carry only the receipt id, converted to a string; the
                    // receipt object itself is passed alongside.
                    HashMap<String, String> receiptMap = new HashMap<>();
                    receiptMap.put("id", String.valueOf(receipt.id));
                    // The model is removed through the listener only after the request reports
                    // success. A failed request leaves the row in place and shows a toast instead.
                    new ReceiptAPI.RemoveReceipt(
                            receiptMap,
                            receipt,
                            response -> {
                                Timber.d("Receipt deleted " + response);
                                if(listener != null) {
                                    listener.deleteReceiptViewModel(receiptViewModel);
                                }
                            },
                            error -> {
                                Timber.d("Error " + error);
                                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
                            }
                    ).start();
                }
            });
            return receiptPopup;

        }
    }

    /**
     * Builds and shows a detail dialog from a freshly inflated layout on each call, filled from
     * mReceipt. The shop section appears when there is a shop, the receipt photo appears when
     * there is a cover URL, and the date and amount are always set. Inflating with a null parent
     * works here because the dialog supplies the container.
     */
    private void showDetailReceiptPopUp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        View layoutView = mActivity.getLayoutInflater().inflate(R.layout.dialog_detail_receipt, null);
        LinearLayout closeButton = (LinearLayout) layoutView.findViewById(R.id.button_close);
        SimpleDraweeView receiptImageView = (SimpleDraweeView) layoutView.findViewById(R.id.image_receipt);
        TextView dateTextView = (TextView) layoutView.findViewById(R.id.text_receipt_date);
        TextView amountTextView = (TextView) layoutView.findViewById(R.id.text_receipt_amount);
        SimpleDraweeView shopImageView = (SimpleDraweeView) layoutView.findViewById(R.id.image_shop);
        TextView shopNameTextView = (TextView) layoutView.findViewById(R.id.text_shop_name);
        TextView shopAddressTextView = (TextView) layoutView.findViewById(R.id.text_shop_address);
        View shopLayout = layoutView.findViewById(R.id.layout_section_shop);
        TextView shopTextView = (TextView) layoutView.findViewById(R.id.text_restaurant);
        // Without a shop, both the section and its heading text are hidden. With one, tapping the
        // section opens that shop's details screen.
        if(mReceipt.getShop() != null) {
            shopLayout.setVisibility(View.VISIBLE);
            Shop shop = mReceipt.getShop();
            String shopName = shop.getName();
            shopImageView.setImageURI(Uri.parse(shop.getCoverPhotoUrl()));
            shopNameTextView.setText(shopName);
            shopAddressTextView.setText(shop.getFormattedAddress());
            shopLayout.setOnClickListener(view -> {
                ShopDetailsActivity.Companion.open(mContext, shop);
            });
        } else {
            shopTextView.setVisibility(View.GONE);
            shopLayout.setVisibility(View.GONE);
        }
        dateTextView.setText(mReceipt.getFormattedDate());
        amountTextView.setText("Total amount : " + mReceipt.getAmountDisplayString(mReceipt.getAmount()));
        // The photo is hidden when there is no cover URL. Tapping it opens the full-screen viewer
        // with the formatted date and the URL.
        if(mReceipt.getCoverPhotoUrl() != null) {
            String coverPhotoUrl = mReceipt.getCoverPhotoUrl();
            receiptImageView.setVisibility(View.VISIBLE);
            receiptImageView.setImageURI(Uri.parse(coverPhotoUrl));
            receiptImageView.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mContext, mReceipt.getFormattedDate(), mReceipt.getCoverPhotoUrl()));
        } else {
            receiptImageView.setVisibility(View.GONE);
        }

        dialogBuilder.setView(layoutView);
        AlertDialog alertDialog = dialogBuilder.create();
        // The window background is made transparent so the inflated layout's own background gives
        // the dialog its look. requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The close listener is attached after create because it needs the dialog instance to
        // dismiss.
        closeButton.setOnClickListener(view -> alertDialog.dismiss());
        alertDialog.show();
    }
}
