/*
 * Shows one saved place as a list item with its name, its address, a fixed type label and an
 * optional Base64 photo. Tapping the item opens the saved place detail screen by place id. The
 * option button opens a popup whose delete item unbookmarks the place on the server, removes it
 * from the local Realm store and then tells the registered Listener, so the caller can drop this
 * model.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.models.Place;
import com.renronix.networking.UserAPI;
import com.renronix.screens.SavedPlaceDetailActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.RealmUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

public class SavedPlaceViewModel extends EpoxyModelWithHolder<SavedPlaceViewModel.ViewHolder> {

    private Context mContext;
    private Place mPlace;
    private Listener listener;

    public SavedPlaceViewModel(Context context, Place place) {
        this.mContext = context;
        this.mPlace = place;
    }

    /**
     * Implemented by the list owner. onDeleted receives this model after the place has been
     * deleted locally.
     */
    public interface Listener {
        void onDeleted(SavedPlaceViewModel model);
    }

    public class ViewHolder extends EpoxyHolder {
        ImageView imageView;
        TextView titleTextView;
        TextView addressTextView;
        TextView typeTextView;
        ImageButton optionButton;
        View backgroundView;

        @Override
        protected void bindView(@NonNull View itemView) {
            imageView = itemView.findViewById(R.id.image);
            titleTextView = itemView.findViewById(R.id.text_title);
            addressTextView = itemView.findViewById(R.id.text_address);
            typeTextView = itemView.findViewById(R.id.text_type);
            optionButton = itemView.findViewById(R.id.button_option);
            backgroundView = itemView.findViewById(R.id.background_view);
        }
    }

    @Override
    protected ViewHolder createNewHolder() {
        return new ViewHolder();
    }

    /**
     * Must be called for the delete menu item to do anything; with no listener set, choosing
     * delete is ignored.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(ViewHolder holder) {
        holder.titleTextView.setText(mPlace.getName());
        holder.addressTextView.setText(mPlace.getAddress());
        holder.typeTextView.setText("Restaurant");
        holder.optionButton.setOnClickListener(view -> pushOptionsButton(view));

        // The photo is stored as Base64 and decoded again on every bind. An invalid string or a
        // failed decode leaves the image view empty.
        String photo = mPlace.getBase64Photo();
        // Cleared first because holders are reused: a place with no photo would otherwise show the
        // previous item's bitmap.
        holder.imageView.setImageDrawable(null);
        if (StringUtils.isValid(photo)) {
            Bitmap bitmap = ImageUtils.getBitmapFromBase64(photo);
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        // Only the place id is passed to the detail screen, not the Place object.
        holder.backgroundView.setOnClickListener(view -> SavedPlaceDetailActivity.open(mContext, mPlace.getId()));
    }

    private void pushOptionsButton(View view) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.getMenuInflater().inflate(R.menu.menu_remove_bookmark, popup.getMenu());

        // Returns true for every item, so each click is reported as handled even when nothing was
        // done.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.item_delete) {
                if (listener != null) {
                    // The name is read before the request and the local delete are started, and
                    // the toast uses it afterwards.
                    String name = mPlace.getName();

                    new UserAPI.UnbookmarkPlace(UserSettings.getUserId(), mPlace).start();
                    RealmUtils.deletePlace(mPlace.getId());
                    // The listener is notified after the Realm delete, so the caller removes the
                    // row only once the local record is gone.
                    listener.onDeleted(this);
                    Utils.INSTANCE.showToastWithStatus("Unbookmarked " + name);
                }
            }
            return true;
        });
        popup.show();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_saved_place;
    }
}
