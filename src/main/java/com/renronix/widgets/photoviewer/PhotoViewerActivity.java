/*
 * Shows a set of photos either as a grid or as a swipeable pager, choosing the fragment from the
 * type extra. The static open methods put the title, position, menu, comment, item id, photo types
 * and open-item values into intent extras, while photo lists and a Shop travel as sticky EventBus
 * events that onCreate removes once read. On a configuration change the retained shop and photo
 * list are reused instead of the bus. Pager mode needs a list holding only Photo objects and
 * closes the screen otherwise, and a comment-count result from the comment list updates the
 * matching photo and refreshes the pager adapter.
 */
package com.renronix.widgets.photoviewer;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.renronix.R;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.screens.CommentListActivity;
import com.renronix.utils.ActivityUtils;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PhotoViewerActivity extends AppCompatActivity {

    private static final String EXTRA_TYPE          = "extra_type";

    private static final String EXTRA_TITLE         = "extra_title";
    private static final String EXTRA_POSITION      = "extra_position";
    private static final String EXTRA_HIDE_MENU     = "extra_hide_menu";
    private static final String EXTRA_OPEN_COMMENT  = "extra_open_comment";
    private static final String EXTRA_OPEN_ITEM     = "extra_open_item";
    private static final String SHOP_PHOTO_TYPES    = "shop_photo_types";
    private static final String ITEM_ID    = "item_id";
    public static String ALL = "All";
    public static String MENU = "Menu";
    public static final int GRID = 0;
    public static final int PAGER = 1;

    /**
     * Never assigned in this class, so it stays null until set from outside, which is why
     * onActivityResult checks it before refreshing.
     */
    protected PhotoPagerFragment.ImageAdapter mAdapter;

    /**
     * Starts empty and is replaced in onCreate by the retained or sticky list; it is the list
     * handed back on a configuration change and searched for comment-count updates.
     */
    protected ArrayList<Photo> mPhotos = new ArrayList<>();
    public Shop mShop;
    private ArrayList<String> mShopPhotoTypes = new ArrayList<>();

    protected Map<String, ArrayList<Photo>> mPhotoDataGrid = new HashMap<>();
    protected Map<String, Integer> mPhotoDataGridCurrentPage = new HashMap<>();
    protected Map<String, Boolean> mPhotoDataGridHasNextPage = new HashMap<>();

    /**
     * Falls back to GRID when the extra is missing; any other value is treated as pager mode by
     * both onCreate and getFragment.
     */
    private int mType = GRID;
    private String mTitle;
    public int mPosition;
    private boolean mHideMenu;
    public boolean mOpenComment;
    /**
     * The "" start value is overwritten in onCreate, and the extra is null unless the Shop
     * overload of openShopPhotoGridActivity launched the screen.
     */
    private String mOpenItem = "";
    public String mItemId;

    /**
     * Posts nothing to the bus and sets no open item, so the grid starts with mShop and mOpenItem
     * both null.
     */
    public static void openGridActivity(Context context,String itemId,  String title, ArrayList<String> shopPhotoTypes) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_TYPE,GRID);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_POSITION, 0);
        intent.putExtra(EXTRA_HIDE_MENU, false);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(SHOP_PHOTO_TYPES, shopPhotoTypes);
        context.startActivity(intent);
    }
    public static void openShopPhotoGridActivity(Context context, Shop shop, ArrayList<String> shopPhotoTypes, String openItem ) {
        // Posted before the launch so that onCreate can remove it as the current shop.
        EventBus.getDefault().postSticky(shop);
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_TYPE,GRID);

        // A shop named "Cafe" opened with MENU gets the title "Cafe (Menu)"; any other open item
        // keeps the plain name.
        if(openItem.equals(PhotoViewerActivity.MENU)) {
            intent.putExtra(EXTRA_TITLE, shop.getName() + " (Menu)");
        } else {
            intent.putExtra(EXTRA_TITLE, shop.getName());
        }

        intent.putExtra(EXTRA_POSITION, 0);
        intent.putExtra(EXTRA_HIDE_MENU, false);
        intent.putExtra(ITEM_ID, String.valueOf(shop.getId()));
        intent.putExtra(SHOP_PHOTO_TYPES, shopPhotoTypes);
        intent.putExtra(EXTRA_OPEN_ITEM, openItem);
        context.startActivity(intent);
    }

    /**
     * For an object that is not a Mosque, Hotel or Market no title or item id extra is set, so
     * onCreate reads both as null; unlike the Shop overload it posts nothing to the bus.
     */
    public static void openShopPhotoGridActivity(Context context, Object shop, ArrayList<String> shopPhotoTypes ) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        if(shop instanceof Mosque) {
            intent.putExtra(EXTRA_TITLE, ((Mosque)shop).getName());
            intent.putExtra(ITEM_ID, String.valueOf(((Mosque)shop).getId()));
        }else if(shop instanceof Hotel) {
            intent.putExtra(EXTRA_TITLE, ((Hotel)shop).getName());
            intent.putExtra(ITEM_ID, String.valueOf(((Hotel)shop).getId()));
        }else if(shop instanceof Market) {
            intent.putExtra(EXTRA_TITLE, ((Market)shop).getName());
            intent.putExtra(ITEM_ID, String.valueOf(((Market)shop).getId()));
        }
        intent.putExtra(EXTRA_TYPE, GRID);
        intent.putExtra(EXTRA_POSITION, 0);
        intent.putExtra(EXTRA_HIDE_MENU, false);
        intent.putExtra(SHOP_PHOTO_TYPES, shopPhotoTypes);
        context.startActivity(intent);
    }

    /**
     * Wraps the single photo in a one-element list titled "Photo", starting at index 0.
     */
    public static void openPagerActivity(Context context, Photo photo, boolean openComment) {
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(photo);
        openActivity(context, photos, PhotoViewerActivity.PAGER, "Photo", 0, false, openComment);
    }

    public static void openPagerActivity(Context context, ArrayList<Photo> photos) {
        PhotoViewerActivity.openActivity(context, photos, PhotoViewerActivity.PAGER, "", 0, false, false);
    }
    public static void openPagerActivity(Context context, ArrayList<Photo> photos, int position) {
        PhotoViewerActivity.openActivity(context, photos, PhotoViewerActivity.PAGER, "", position, false, false);
    }

    /**
     * Both titled variants pass hideMenu as true, while the untitled ones leave the menu shown.
     */
    public static void openPagerActivity(Context context, String title, ArrayList<Photo> photos) {
        PhotoViewerActivity.openActivity(context, photos, PhotoViewerActivity.PAGER, title, 0, true, false);
    }

    public static void openPagerActivity(Context context, String title, String url) {
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(Photo.createFromUrl(url));
        PhotoViewerActivity.openActivity(context, photos, PhotoViewerActivity.PAGER, title, 0, true, false);
    }

    /**
     * Builds one Photo per URL in list order; an empty URL list still opens the pager with an
     * empty list, which isPhotoArray accepts.
     */
    public static void openMuslimDietary(Context context, ArrayList<String> urls) {
        ArrayList<Photo> photos = new ArrayList<>();

        for (String url : urls) {
            photos.add(Photo.createFromUrl(url));
        }

        PhotoViewerActivity.openActivity(context,
                                         photos,
                                         PhotoViewerActivity.PAGER,
                                         "",
                                         0,
                                         false,
                                         false);
    }

    private static void openActivity(Context context, ArrayList<Photo> photos,
                                     int type,
                                     String title,
                                     int position,
                                     boolean hideMenu,
                                     boolean openComment) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);

        intent.putExtra(PhotoViewerActivity.EXTRA_TYPE, type);
        intent.putExtra(PhotoViewerActivity.EXTRA_TITLE, title);
        intent.putExtra(PhotoViewerActivity.EXTRA_POSITION, position);
        intent.putExtra(PhotoViewerActivity.EXTRA_HIDE_MENU, hideMenu);
        intent.putExtra(PhotoViewerActivity.EXTRA_OPEN_COMMENT, openComment);
        context.startActivity(intent);
        // startActivity only queues the launch, so this sticky post is still in place when the new
        // activity's onCreate removes it.
        EventBus.getDefault().postSticky(photos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        mType= getIntent().getIntExtra(EXTRA_TYPE, GRID);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        mHideMenu = getIntent().getBooleanExtra(EXTRA_HIDE_MENU, false);
        mOpenComment = getIntent().getBooleanExtra(EXTRA_OPEN_COMMENT, false);
        mOpenItem = getIntent().getStringExtra(EXTRA_OPEN_ITEM);
        mItemId =  getIntent().getStringExtra(ITEM_ID);
        mShopPhotoTypes = getIntent().getStringArrayListExtra(SHOP_PHOTO_TYPES);
        // The fragment is built from the extras alone, before the shop and photo list are read
        // below.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, getFragment()).commit();
        // Only the Shop overload of openShopPhotoGridActivity posts a Shop, so this is null for
        // every other launcher. It is removed so a later launch does not pick up an old shop; a
        // configuration change keeps the shop and list it already had.
        Object[] retained = (Object[]) getLastCustomNonConfigurationInstance();
        mShop = retained != null ? (Shop) retained[0] : EventBus.getDefault().removeStickyEvent(Shop.class);
        // Index 1 must match the position of mPhotos in onRetainCustomNonConfigurationInstance.
        // The sticky lookup is keyed by ArrayList.class, so whatever list was last posted comes
        // back, whatever its element type.
        ArrayList<Photo> sticky = retained != null ? (ArrayList<Photo>) retained[1] : EventBus.getDefault().removeStickyEvent(ArrayList.class);
        if(sticky!=null) {
            mPhotos = sticky;
        }
        if(mType != GRID) {
            // For example, a pager launch whose sticky list holds a String, or which finds no list
            // at all, shows the toast and closes before the shop is attached.
            if(sticky == null || !isPhotoArray(sticky)){
                Utils.INSTANCE.showToastWithStatus(this, "Error parsing data. Please try again.");
                finish();
                return;
            }
            mPhotos = sticky;
            // Links each photo back to the shop so the photos carry it; with no shop or an empty
            // list nothing is changed.
            if (mShop != null && mPhotos.size() != 0) {
                for (int i = 0; i < mPhotos.size(); i++) {
                    mPhotos.get(i).shop = mShop;
                }
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The order shop then photos is relied on by the index reads in onCreate.
        return new Object[]{mShop, mPhotos};
    }

    // Raw list so elements of other types are detected instead of failing on a cast
    private boolean isPhotoArray(ArrayList array) {

        // Checks each element in turn and stops at the first non-Photo; an empty list passes.
        for (int i = 0; i < array.size(); i++) {
            if(!(array.get(i) instanceof Photo)){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared handler gets the first chance, and the framework default runs only if it
        // returns false.
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) ||
               super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and the result code must match, so other results and cancelled
        // comment screens are ignored.
        if (requestCode == CommentListActivity.REQUEST_COMMENT_COUNT && resultCode == CommentListActivity.RESULT_COMMENT_COUNT) {
            int commentCount = data.getIntExtra("comment_count", 0);
            // A missing extra reads as 0, which then only matches a photo whose id is 0.
            int photoId = data.getIntExtra("photo_id", 0);

            for (Photo photo : mPhotos) {
                if (photo.id == photoId) {
                    photo.commentCount = commentCount;
                    if(mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    // Only the first photo with the id is updated, so any later duplicates keep
                    // their old count.
                    return;
                }
            }
        }
    }

    private Fragment getFragment(){

        // GRID gets the photo types and open item, while every other type gets the pager with the
        // hide-menu and open-comment flags.
        if(mType == GRID)
            return PhotoGridFragment.newInstance(mTitle, mShopPhotoTypes, mOpenItem);
        else
            return PhotoPagerFragment.newInstance(mTitle, mHideMenu, mOpenComment);
    }
}
