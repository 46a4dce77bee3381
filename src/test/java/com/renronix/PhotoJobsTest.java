/*
 * Drives photo posting along two paths, each checked against the newest photo the backend lists
 * for the shop. One runs from the add menu through the media selector's Gallery tile to
 * PhotoPostActivity, with a shop search. The other runs from a review's feed card to
 * AddReviewPhotoActivity. pickFromGallery taps tile 1, hands the selector a gallery result
 * carrying the photo, waits for the selector to finish and relays its result to the parent. Tests
 * run in Robolectric's native graphics mode.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;

import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.post.AddReviewPhotoActivity;
import com.renronix.screens.post.PhotoPostActivity;
import com.renronix.screens.post.SelectShopActivity;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Add a photo, add photos to my review. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest extends AppTest {

    /** The selector's Gallery tile, then the gallery hands back the photo. */
    private static void pickFromGallery(Activity parent, MediaSelectorActivity selector, Uri photo) {
        // Tile 1 is Gallery; the Instagram test uses tile 2.
        tapItem(selector, R.id.grid_view, 1);
        hostResult(selector, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor("the picked photo", selector::isFinishing);
        // Relaying the selector's result is what makes the parent go on to the post screen.
        returnResult(parent, selector);
    }

    private JSONObject newestPhoto(int shop) throws Exception {
        // Element 0 is taken as the newest photo in the shop's list.
        return get("/shop/" + shop + "/photos").getJSONArray("photos").getJSONObject(0);
    }

    @Test
    public void addPhotoFromAddMenu() throws Exception {
        signIn();
        // Photo and location permissions are granted before the add menu is used.
        allowPhotosAndLocation();
        MainActivity main = start(MainActivity.class);
        addMenu(main, R.id.fab_add_photo);
        pickFromGallery(main, next(main, MediaSelectorActivity.class), png("gyoza"));
        PhotoPostActivity post = next(main, PhotoPostActivity.class);

        post.findViewById(R.id.selectShopButton).performClick();
        SelectShopActivity select = next(post, SelectShopActivity.class);
        ((SearchView) select.findViewById(R.id.mSearchView)).setQuery("Kebab", true);
        idle();
        click(select, "Shibuya Kebab House");
        // Picking a shop finishes the select screen and shows the shop's name on the post screen.
        assertTrue(select.isFinishing());
        assertTrue(shows(post, "Shibuya Kebab House"));

        post.findViewById(R.id.radio_dish).performClick();
        type(post, R.id.editTextCaption, "Lamb kebab plate");
        post.findViewById(R.id.submitButton).performClick();
        waitFor("the upload", post::isFinishing);
        // Shop 103 is the one picked in the search.
        JSONObject photo = newestPhoto(103);
        assertEquals("Lamb kebab plate", photo.getString("caption"));
        assertEquals("dish", photo.getString("type"));
        // After the upload, the post screen goes on to user details.
        started(post, UserDetailsActivity.class);
    }

    @Test
    public void addPhotoToMyReviewFromItsFeedCard() throws Exception {
        signIn();
        allowPhotosAndLocation();
        MainActivity main = start(MainActivity.class);
        // The edit control is tapped inside the feed card that shows this review text, and the
        // popup then offers to add a photo.
        tap(main, "Rich chicken paitan broth", R.id.layout_edit);
        popup(R.id.item_add_photo);

        pickFromGallery(main, next(main, MediaSelectorActivity.class), png("dessert"));
        AddReviewPhotoActivity add = next(main, AddReviewPhotoActivity.class);
        add.findViewById(R.id.submitButton).performClick();
        // Without a photo type chosen, submit only shows a toast.
        assertEquals("Choose photo type", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.radio_people).performClick();
        type(add, R.id.captionEditText, "With friends");
        add.findViewById(R.id.submitButton).performClick();
        waitFor("the upload", add::isFinishing);
        JSONObject photo = newestPhoto(101);
        assertEquals("With friends", photo.getString("caption"));
        // review_id 1 shows that the photo was attached to the user's review.
        assertEquals(1, photo.getInt("review_id"));
    }

    @Test
    public void photoWithoutShopOrTypeIsNotSent() throws Exception {
        signIn();
        // Starting with the photo_uri extra skips the selector.
        PhotoPostActivity post = start(PhotoPostActivity.class,
                new Intent(app, PhotoPostActivity.class).putExtra("photo_uri", png("plain").toString()));
        post.findViewById(R.id.submitButton).performClick();
        assertEquals("Please select restaurant.", ShadowToast.getTextOfLatestToast());
        // The shop choice is delivered by posting a ShopSelected event built from shop 103. Submit
        // still stops, at the missing photo type.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.renronix.events.ShopEvents.ShopSelected(
                new com.renronix.models.Shop(get("/shop/103/show"))));
        post.findViewById(R.id.submitButton).performClick();
        assertEquals("Choose photo type", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }

    @Test
    public void instagramTileStopsAtItsSignIn() throws Exception {
        signIn();
        allowPhotosAndLocation();
        MainActivity main = start(MainActivity.class);
        addMenu(main, R.id.fab_add_photo);
        MediaSelectorActivity selector = next(main, MediaSelectorActivity.class);
        // The Instagram tile shows the error toast and starts no activity.
        tapItem(selector, R.id.grid_view, 2);
        assertEquals("Unexpected error, please try again later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(selector).getNextStartedActivity());
    }
}
