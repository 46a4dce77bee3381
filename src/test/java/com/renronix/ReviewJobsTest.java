/*
 * Drives the review-writing screens end to end and checks the outcome on the server through get()
 * and rows(), and in the stored AutoReview, PendingReview and TourAutoReview records. writeReview
 * and attach move through the screens in the order a user would. Each next() call takes the
 * activity the previous step launched, and returnResult hands a child screen's result back to its
 * caller. Several tests save a partly uploaded review and then only start MainActivity, so the
 * launch itself must finish the upload and clear the stored record. The network state is set
 * before every test by online(), so a test that goes offline switches it back itself.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.facebook.FacebookCallback;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.renronix.models.AutoReview;
import com.renronix.models.PendingReview;
import com.renronix.models.TourAutoReview;
import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.home.experience.review.TourReviewActivity;
import com.renronix.screens.post.EditReviewPhotosActivity;
import com.renronix.screens.post.ReviewPostActivity;
import com.renronix.screens.post.SelectReviewPhotoActivity;
import com.renronix.screens.post.SelectShopActivity;
import com.renronix.widgets.mediaselector.MultipleMediaSelectorActivity;
import com.renronix.workers.SubmitReviewWorker;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Write a review with photos, its upload worker, the pending card, resumed uploads, its Facebook post. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewJobsTest extends AppTest {

    /** The review uploads are WorkManager's: this app's, on a connected network. */
    @Before
    public void online() {
        // Runs before each test, so the offline test starts connected and must call network(false)
        // itself before it submits.
        workOnline();
    }

    /** "+" -> Write Review -> a shop found by name -> the review screen. */
    private static ReviewPostActivity writeReview(MainActivity main, String query, String shop) {
        // The steps must run in this order, because each next() takes the activity launched by the
        // step before it.
        addMenu(main, R.id.fab_write_review);
        SelectShopActivity select = next(main, SelectShopActivity.class);
        ((SearchView) select.findViewById(R.id.mSearchView)).setQuery(query, true);
        idle();
        click(select, shop);
        return next(select, ReviewPostActivity.class);
    }

    /** Add Photo -> the Gallery tile -> the gallery hands back the photo -> type and caption -> Attach. */
    private static void attach(ReviewPostActivity post, Uri photo, int type, String caption) {
        post.findViewById(R.id.addPhotoButton).performClick();
        MultipleMediaSelectorActivity picker = next(post, MultipleMediaSelectorActivity.class);
        // Position 1 of the grid is the Gallery tile, and hostResult supplies the gallery's answer
        // as the result of the activity the picker launched.
        tapItem(picker, R.id.grid_view, 1);
        hostResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The review screen reacts to the picker's result by opening SelectReviewPhotoActivity for
        // the chosen photo, which the next line picks up.
        returnResult(post, picker);
        SelectReviewPhotoActivity selected = next(post, SelectReviewPhotoActivity.class);
        // The type must be chosen before Attach; without it the screen shows "Choose photo type"
        // and stays open, as attachedPhotoNeedsATypeAndTakesTheCroppedImage checks.
        selected.findViewById(type).performClick();
        type(selected, R.id.captionEditText, caption);
        selected.findViewById(R.id.attachButton).performClick();
        returnResult(post, selected);
    }

    /**
     * Matches against the whole serialized response, so the text may appear in any field;
     * has("/shop/101/photos", "Gyoza") is true if any photo entry contains that caption.
     */
    private boolean has(String path, String text) {
        return get(path).toString().contains(text);
    }

    /**
     * Counts the notifications currently posted; the tests read it right after submit and again
     * after the uploads have ended.
     */
    private int notifications() {
        return posted().size();
    }

    @Test
    public void writeReviewWithPhotoFromAddMenu() throws Exception {
        signIn();
        allowPhotosAndLocation();
        MainActivity main = start(MainActivity.class);
        ReviewPostActivity post = writeReview(main, "Sakura", "Sakura Halal Ramen");
        type(post, R.id.reviewEditText, "Rich broth, friendly staff.");
        attach(post, png("ramen"), R.id.radio_dish, "Shoyu ramen");
        assertEquals(1, ((LinearLayout) post.findViewById(R.id.photosLayout)).getChildCount());
        // Also posted to Facebook (the served SDK; without a Facebook session it reports an error).
        ((android.widget.CompoundButton) post.findViewById(R.id.facebookSwitch)).setChecked(true);

        // Submit closes the screen at once while the upload goes on in the worker, which is
        // announced by a single notification.
        post.findViewById(R.id.submitButton).performClick();
        assertTrue(post.isFinishing());
        assertEquals("the posting notification", 1, notifications());

        // The worker runs asynchronously, so the test polls until the captioned photo is on the
        // server before it reads the reviews.
        waitFor("the review's photo", () -> has("/shop/101/photos", "Shoyu ramen"));
        // Index 0 is taken to be this test's review, and its id is matched against the photo's
        // review_id at the end.
        JSONObject review = get("/shop/101/reviews").getJSONArray("reviews").getJSONObject(0);
        assertEquals("Rich broth, friendly staff.", review.getString("review_text"));
        // The profile screen with the halal tips prompt opens on top of main once posting is done.
        waitForStarted(main, UserDetailsActivity.class); // the halal tips prompt
        assertNull("the stored copy is dropped once all is up", AutoReview.get());
        // Without a Facebook session, the SDK's error path logs a message with this prefix;
        // waiting for it ensures the share attempt has ended before notifications are counted.
        waitFor("Facebook's answer", () -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("public_actions onError")));
        // With the uploads and the share attempt finished, the posting notification has been
        // removed.
        assertEquals(0, notifications());
        JSONArray photos = get("/shop/101/photos").getJSONArray("photos");
        assertEquals(review.getInt("id"), photos.getJSONObject(0).getInt("review_id"));
    }

    @Test
    public void reviewWrittenOfflineWaitsAsPendingCardAndIsRepostedFromHome() throws Exception {
        signIn();
        allowPhotosAndLocation();
        MainActivity main = start(MainActivity.class);
        ReviewPostActivity post = writeReview(main, "Sakura", "Sakura Halal Ramen");
        type(post, R.id.reviewEditText, "Written on the train.");
        attach(post, png("train"), R.id.radio_interior, "Counter");
        // Going offline just before submit keeps the worker from sending anything, so no posting
        // notification appears.
        network(false);
        post.findViewById(R.id.submitButton).performClick();
        assertEquals("no posting notification offline", 0, notifications());

        network(true);
        // Once the network returns, the review is not sent by itself but kept as a PendingReview,
        // and the server still lacks its text.
        waitFor("the pending review", () -> PendingReview.get() != null);
        assertFalse(has("/shop/101/reviews", "Written on the train."));
        // Tab 0 is home, where the pending card titled with the shop name is listed together with
        // its re-post button.
        main.mTabLayout.getTabAt(0).select();
        click(main, "Review for Sakura Halal Ramen");
        main.findViewById(R.id.button_re_post).performClick();

        // Re-posting sends the review and then its photo, and finally removes the pending record.
        waitFor("the review posted", () -> has("/shop/101/reviews", "Written on the train."));
        waitFor("its photo", () -> has("/shop/101/photos", "Counter"));
        waitFor("the card gone", () -> PendingReview.get() == null);
    }

    @Test
    public void launchResumesTheStoredReviewsPhotoUploads() throws Exception {
        signIn();
        // An upload cut short: review 1 is posted, the first photo was sent, the second was not.
        String first = base64(png("sent")), second = base64(png("unsent"));
        // The arguments are review id 1, shop 101, the shop name, the country code, the text, the
        // Base64 photos, the captions, the types and the Facebook flag (off here). The lists are
        // copied into ArrayList because Arrays.asList returns a fixed-size view.
        new AutoReview(1, 101, "Sakura Halal Ramen", "JP", "Rich chicken paitan broth",
                new ArrayList<>(Arrays.asList(first, second)), new ArrayList<>(Arrays.asList("Bowl", "Gyoza")),
                new ArrayList<>(Arrays.asList("dish", "dish")), false).save();

        // Starting the app is the only action here; the resumed upload needs no tap.
        MainActivity main = start(MainActivity.class);
        waitFor("the stored review done", () -> AutoReview.get() == null);
        // Gyoza present and Bowl absent shows that the launch skipped the first stored photo and
        // sent only the second.
        assertTrue(has("/shop/101/photos", "Gyoza"));
        assertFalse(has("/shop/101/photos", "Bowl"));
        // When the resume is done, the same profile prompt as after a normal post is opened.
        started(main, UserDetailsActivity.class);
    }

    @Test
    public void launchResumesTheStoredTourReviewsPhotoUploads() throws Exception {
        signIn();
        // Tour review 1 is posted; of its two photos the first was sent.
        new TourAutoReview(1, 1, "Our guide knew every halal spot in Asakusa.",
                new ArrayList<>(Arrays.asList(base64(png("temple")), base64(png("melonpan")))),
                new ArrayList<>(Arrays.asList("Temple", "Melon pan"))).save();

        MainActivity main = start(MainActivity.class);
        waitFor("the stored tour review done", () -> TourAutoReview.get() == null);
        // Reads the photos of the first tour review for tour 1; the same skip of the first sent
        // photo leaves only Melon pan uploaded.
        String photos = get("/reviewtour?tour_id=1").getJSONArray("review_tour").getJSONObject(0).getJSONArray("photos").toString();
        assertTrue(photos.contains("Melon pan"));
        assertFalse(photos.contains("Temple"));
        // A finished tour review leads to TourReviewActivity instead of the profile.
        started(main, TourReviewActivity.class);
    }

    @Test
    @Config(shadows = FacebookPosts.class)
    public void reviewSharedOnFacebookIsRecordedWithItsPost() throws Exception {
        signIn();
        // Review 1 is posted with the Facebook switch on; its one photo was sent.
        new AutoReview(1, 101, "Sakura Halal Ramen", "JP", "Rich chicken paitan broth",
                new ArrayList<>(Arrays.asList(base64(png("sent")))), new ArrayList<>(Arrays.asList("Bowl")),
                new ArrayList<>(Arrays.asList("dish")), true).save();

        start(MainActivity.class);
        // The share row is written only after Facebook's answer, so the test waits for it; a size
        // of exactly one means the post was recorded once.
        waitFor("the share recorded", () -> rows("review_shares").size() == 1);
        JSONObject share = rows("review_shares").get(0);
        // The stored fields come back as strings, and post_id is the id that FacebookPosts
        // returned.
        assertEquals("2", share.getString("user_id"));
        assertEquals("1", share.getString("review_id"));
        assertEquals("facebook_share", share.getString("medium"));
        assertEquals("fb-post-1", share.getString("post_id"));
    }

    /** Facebook's host (not here) takes the post and answers with its id. */
    @Implements(ShareApi.class)
    public static class FacebookPosts {
        /**
         * Stands in for the static ShareApi.share: it ignores the content and reports success
         * synchronously with the fixed id fb-post-1.
         */
        @Implementation
        protected static void share(ShareContent<?, ?> content, FacebookCallback<Sharer.Result> callback) {
            callback.onSuccess(new Sharer.Result("fb-post-1"));
        }
    }

    /**
     * Reads the file behind a file-path Uri and encodes it with the basic Base64 alphabet, padded
     * and without line breaks; a content Uri's path would not name a readable file.
     */
    private static String base64(Uri png) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(png.getPath()).toPath()));
    }

    @Test
    public void blankReviewIsNotSent() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        ReviewPostActivity post = writeReview(main, "Sakura", "Sakura Halal Ramen");
        // A review of only whitespace counts as blank.
        type(post, R.id.reviewEditText, "   ");
        post.findViewById(R.id.submitButton).performClick();
        assertEquals("Please write your review.", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        // No SubmitReviewWorker job was enqueued under its class-name tag, so nothing would be
        // sent later either.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(SubmitReviewWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void attachedPhotoNeedsATypeAndTakesTheCroppedImage() throws Exception {
        // The screen is opened directly, with the photo's Uri passed as a string extra and no
        // review screen behind it.
        Intent intent = new Intent(app, SelectReviewPhotoActivity.class).putExtra("data_media_uri", png("raw").toString());
        SelectReviewPhotoActivity selected = start(SelectReviewPhotoActivity.class, intent);
        selected.findViewById(R.id.attachButton).performClick();
        assertEquals("Choose photo type", ShadowToast.getTextOfLatestToast());
        assertFalse(selected.isFinishing());

        // The edit button starts the crop, and hostResult supplies UCrop's output Uri as that
        // screen's answer.
        selected.findViewById(R.id.mEditPhotoButton).performClick();
        Uri cropped = png("cropped");
        hostResult(selected, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        selected.findViewById(R.id.radio_menu).performClick();
        selected.findViewById(R.id.attachButton).performClick();
        // The result carries the cropped Uri instead of the raw one, and the radio's type as the
        // lowercase word menu.
        Intent result = shadowOf(selected).getResultIntent();
        assertEquals(cropped.toString(), result.getStringExtra("data_media_uri"));
        assertEquals("menu", result.getStringExtra("data_photo_type"));
    }

    /** The device's photo library: the media store lists the given files, newest first. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Static and shared by every test in the process, so each test that fills it clears it
         * first.
         */
        static final java.util.List<String> PATHS = new ArrayList<>();

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so each row must give exactly as many
            // values as it names, or MatrixCursor.addRow throws. Here there are five: a counter,
            // the path, "Camera", the descending value 1000 - i and the MIME type. For two paths
            // the rows are (1, bowl, 1000) and (2, gyoza, 999).
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (int i = 0; i < PATHS.size(); i++) c.addRow(new Object[]{i + 1, PATHS.get(i), "Camera", 1000 - i, "image/png"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void severalPhotosAreTypedTogetherAndAllUploaded() throws Exception {
        signIn();
        allowPhotosAndLocation();
        // Lists bowl and then gyoza, and registers the provider under the media authority that the
        // platform's media store uses.
        MediaStoreProvider.PATHS.clear();
        MediaStoreProvider.PATHS.add(png("bowl").getPath());
        MediaStoreProvider.PATHS.add(png("gyoza").getPath());
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity main = start(MainActivity.class);
        ReviewPostActivity post = writeReview(main, "Sakura", "Sakura Halal Ramen");
        type(post, R.id.reviewEditText, "Two dishes.");
        post.findViewById(R.id.addPhotoButton).performClick();
        MultipleMediaSelectorActivity picker = next(post, MultipleMediaSelectorActivity.class);
        // Two grid positions are tapped; the wait below confirms that two photos ended up
        // selected.
        tapItem(picker, R.id.grid_view, 3);
        tapItem(picker, R.id.grid_view, 4);
        // Files outside the media store are copied to the app's folder first, in the background.
        waitFor("the copies", () -> ReflectionHelpers.<List<?>>getField(picker, "selectedPhotoUris").size() == 2);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.done_text).getVisibility());
        picker.findViewById(R.id.done_text).performClick();
        returnResult(post, picker);

        EditReviewPhotosActivity edit = next(post, EditReviewPhotosActivity.class);
        // Lays out the screen so that the RecyclerView has child rows for getChildAt.
        layout(edit);
        RecyclerView list = edit.findViewById(R.id.mRecycleView);
        // Typing only the first photo is not enough; Attach keeps showing the toast until the
        // second row is typed as well.
        list.getChildAt(0).findViewById(R.id.radio_dish).performClick();
        edit.findViewById(R.id.attachButton).performClick();
        assertEquals("Choose photo type", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).findViewById(R.id.radio_people).performClick();
        edit.findViewById(R.id.attachButton).performClick();
        returnResult(post, edit);
        assertEquals(2, ((LinearLayout) post.findViewById(R.id.photosLayout)).getChildCount());

        post.findViewById(R.id.submitButton).performClick();
        // Both conditions are needed: the stored copy is cleared, and the review text is on the
        // server.
        waitFor("the stored copy dropped", () -> AutoReview.get() == null && has("/shop/101/reviews", "Two dishes."));
        int review = get("/shop/101/reviews").getJSONArray("reviews").getJSONObject(0).getInt("id");
        JSONArray photos = get("/shop/101/photos").getJSONArray("photos");
        // Collects the types of this review's photos only, so photos of other reviews of shop 101
        // do not count; a set also ignores their order.
        java.util.Set<String> types = new java.util.HashSet<>();
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getInt("review_id") == review) types.add(photos.getJSONObject(i).getString("type"));
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList("dish", "people")), types);
    }

    @Test
    public void selectShopOffersNearbyShopsAndNameSuggestions() throws Exception {
        signIn();
        allowPhotosAndLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the screens start, and a fix is simulated once
        // SelectShopActivity is open.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = start(MainActivity.class);
        addMenu(main, R.id.fab_write_review);
        SelectShopActivity select = next(main, SelectShopActivity.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.6687);  // Namba, Osaka
        here.setLongitude(135.5013);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        waitFor("nearby shops", () -> shows(select, "Nearby Restaurants") && shows(select, "Namba Curry Ya"));

        SearchView search = select.findViewById(R.id.mSearchView);
        // false leaves the query unsubmitted, so the screen offers name suggestions instead of
        // results.
        search.setQuery("Gion", false);
        waitFor("a suggestion", () -> search.getSuggestionsAdapter().getCount() > 0);
        android.database.Cursor suggestion = (android.database.Cursor) search.getSuggestionsAdapter().getItem(0);
        // Column 1 of the first suggestion row is checked for the typed name.
        assertTrue(suggestion.getString(1).contains("Gion"));

        click(select, "Namba Curry Ya");
        ReviewPostActivity post = next(select, ReviewPostActivity.class);
        assertTrue(shows(post, "Namba Curry Ya"));
    }
}
