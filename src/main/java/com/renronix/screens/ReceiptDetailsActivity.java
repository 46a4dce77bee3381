/*
 * Shows one receipt: its date, total, photo and, when present, the shop it came from.
 * openDetailReceipt keeps the caller's context in a static field, starts the activity and posts
 * the receipt as a sticky EventBus event, which onCreate takes out. The retained-instance hook
 * carries the receipt across configuration changes. Tapping the shop opens shop details and
 * tapping the photo opens the photo viewer, and both use that static context.
 */
package com.renronix.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Receipt;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import org.greenrobot.eventbus.EventBus;

public class ReceiptDetailsActivity extends AppCompatActivity {
    private Receipt mReceipt;
    private static Context mContext;

    /**
     * The receipt travels as a sticky event rather than an intent extra. Sticky events stay on the
     * bus until they are removed, so onCreate can take it when it runs.
     */
    public static void openDetailReceipt(Context context, Receipt receipt) {
        mContext = context;
        context.startActivity(new Intent(context, ReceiptDetailsActivity.class));
        EventBus.getDefault().postSticky(receipt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_details);

        SimpleDraweeView receiptImageView = findViewById(R.id.image_receipt);
        TextView receiptDateTextView = findViewById(R.id.text_receipt_date);
        TextView receiptAmountTextView = findViewById(R.id.text_receipt_amount);

        SimpleDraweeView shopImageView = findViewById(R.id.image_shop);
        TextView shopNameTextView = findViewById(R.id.text_shop_name);
        TextView shopAddressTextView = findViewById(R.id.text_shop_address);

        View shopSectionView = findViewById(R.id.layout_section_shop);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Receipt");
        }

        // Removing the event consumes it. A configuration change keeps the receipt it had; any
        // other later onCreate with no new post gets null and finishes.
        Object retainedReceipt = getLastCustomNonConfigurationInstance();
        mReceipt = retainedReceipt instanceof Receipt ? (Receipt) retainedReceipt
                : EventBus.getDefault().removeStickyEvent(Receipt.class);

        // If neither source yields a receipt, the screen closes before any view is filled.
        if (mReceipt == null) {
            finish();
            return;
        }

        // The shop section is shown only when the receipt has a shop; otherwise GONE hides it so
        // it takes no space.
        if (mReceipt.getShop() != null) {
            shopSectionView.setVisibility(View.VISIBLE);

            Shop shop = mReceipt.getShop();

            String shopName = shop.getName();
            String shopAddress = shop.getFormattedAddress();
            String shopImageUrl = shop.getCoverPhotoUrl();

            shopImageView.setImageURI(Uri.parse(shopImageUrl));
            shopNameTextView.setText(shopName);
            shopAddressTextView.setText(shopAddress);

            shopSectionView.setOnClickListener(v -> ShopDetailsActivity.Companion.open(mContext, shop));

        } else {
            shopSectionView.setVisibility(View.GONE);
        }

        receiptDateTextView.setText(mReceipt.getFormattedDate());
        // The amount text is a fixed label followed by the receipt's own display string for
        // getAmount.
        receiptAmountTextView.setText("Total amount : " + mReceipt.getAmountDisplayString(mReceipt.getAmount()));

        // The photo view and its tap handler are set up only when the cover URL is not null.
        if (mReceipt.getCoverPhotoUrl() != null) {
            String photoUrl = mReceipt.getCoverPhotoUrl();

            receiptImageView.setVisibility(View.VISIBLE);
            receiptImageView.setImageURI(Uri.parse(photoUrl));
            receiptImageView.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, mReceipt.getFormattedDate(), mReceipt.getCoverPhotoUrl()));
        } else {
            receiptImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The object returned here is what getLastCustomNonConfigurationInstance gives onCreate
        // after a configuration change.
        return mReceipt;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
