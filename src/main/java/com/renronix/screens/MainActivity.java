/*
 * Hosts the main tabbed screen: a five-position tab bar drives a pager with swiping disabled,
 * where tab 2 opens an animated add menu instead of a page, so tab positions above 2 select page
 * position minus one. onCreate wires the tabs, the location filter sheet and the add menu, and
 * registers with EventBus. It then starts asynchronous checks for the user, device, ads, badges,
 * country and app updates, and resumes any saved pending shop or tour review by uploading its
 * photos one at a time. Branch deep links, push extras and activity results each start a request
 * whose response opens a detail screen. A shared finish-state flag in UserSettings is set true on
 * create and resume and false before this class opens other screens; onUserLeaveHint reads it
 * before ending and uploading the UXCam session. EventBus handlers react to login, logout, profile
 * and submission events and drive a custom status bar that shows upload progress.
 */
package com.renronix.screens;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.notifications.NotificationsManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.renronix.Constants;
import com.renronix.MyExceptionHandler;
import com.renronix.R;
import com.renronix.adapters.DialogListAdapter;
import com.renronix.adapters.MainPagerAdapter;
import com.renronix.events.AppEvents;
import com.renronix.events.NotificationReceivedEvents;
import com.renronix.events.SubmissionEvents;
import com.renronix.events.WorkerEvents;
import com.renronix.models.AutoReview;
import com.renronix.models.Booking;
import com.renronix.models.Conversation;
import com.renronix.models.Coupon;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.News;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.TourAutoReview;
import com.renronix.models.TourReview;
import com.renronix.models.User;
import com.renronix.models.UserPoint;
import com.renronix.networking.ChatAPI;
import com.renronix.networking.CommonAPI;
import com.renronix.networking.CouponAPI;
import com.renronix.networking.DeviceAPI;
import com.renronix.networking.HistoryAPI;
import com.renronix.networking.HotelAPI;
import com.renronix.networking.MarketAPI;
import com.renronix.networking.MosqueAPI;
import com.renronix.networking.NewsAPI;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.RequestManager;
import com.renronix.networking.ReviewAPI;
import com.renronix.networking.ShopAPI;
import com.renronix.networking.TourAPI;
import com.renronix.networking.UserAPI;
import com.renronix.screens.chat.ChatListActivity;
import com.renronix.screens.home.HomeFragment;
import com.renronix.screens.home.concierge.OrderDetailActivity;
import com.renronix.screens.home.experience.TourDetailsActivity;
import com.renronix.screens.home.experience.review.TourReviewActivity;
import com.renronix.screens.me.MeFragment;
import com.renronix.screens.notifications.NotificationsFragment;
import com.renronix.screens.post.AddReviewPhotoActivity;
import com.renronix.screens.post.PhotoPostActivity;
import com.renronix.screens.post.SelectShopActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.start.SignupActivity;
import com.renronix.screens.start.WelcomeActivity;
import com.renronix.screens.start.WelcomeShareActivity;
import com.renronix.utils.AdsUtils;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.AnimUtils;
import com.renronix.utils.DeviceUtils;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.FcmUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.ScalingUtilities;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.TimeZoneUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.utils.WorkerUtils;
import com.renronix.widgets.CustomViewPager;
import com.renronix.widgets.MainTabLayout;
import com.renronix.widgets.customtabs.CustomTabActivityHelper;
import com.renronix.widgets.dialog.CountryDialog;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;
import com.renronix.workers.SubmitReviewWorker;
import com.renronix.workers.TourReviewWorker;
import com.uxcam.UXCam;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import me.msfjarvis.apprate.AppRate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and returned by getContext. handlePopup,
     * setupLocationDialog, the review deep link and finishSubmitTourProcess read it in place of
     * this, so it holds whichever MainActivity ran onCreate last.
     */
    private static Context context;
    /**
     * Tab bar with positions 0 to 4 as handled here; position 2 only toggles the add menu and has
     * no pager page of its own.
     */
    public MainTabLayout mTabLayout;
    private CustomViewPager mViewPager;
    /**
     * resetFragments replaces this adapter with a new one, so page fragments are looked up through
     * the getters on every use instead of being kept.
     */
    private MainPagerAdapter mMainPagerAdapter;

    /**
     * Last tab that lost selection. After the add tab is chosen, this is the tab that
     * hideAddMenuLayout and a second tap on the add tab return to. Starts at 0, the home tab.
     */
    private int mPreviousTabPosition = 0;
    /**
     * Overlay that fades in and out with the add menu; tapping it closes the menu.
     */
    private View mAddMenuLayout;
    private View mWriteReviewLayout;
    private View mAddPhotoLayout;
    private View mCheckInLayout;

    /**
     * Custom status bar used for upload progress and worker messages. Most handlers test whether
     * it is VISIBLE or INVISIBLE before they change its text.
     */
    private RelativeLayout customBarBackground;
    private TextView customBarTextView;
    private TextView actionBarTextView;
    /**
     * Filled by checkUserCurrentCountryCode from the profile response; the country dialog callback
     * writes the chosen code into it.
     */
    private User mUser;
    /**
     * Location filter sheet built once in setupLocationDialog; the HomeFragment listeners call
     * show on this field.
     */
    private Dialog dialog;

    //for auto upload
    private AutoReview autoPendingReview;
    /**
     * Points block from the latest successful shop photo upload; its level-up flag feeds
     * showCelebration.
     */
    private UserPoint userPoint;

    /**
     * Pending tour review being resumed; checkTourPending sets it before tourPost and
     * uploadTourPhotos read it.
     */
    private TourAutoReview tourAutoPendingReview;

    /**
     * Once any shop photo upload reports a level-up this becomes true and nothing here sets it
     * back; it is passed to the tip list screen after submission.
     */
    private boolean showCelebration = false;
    /**
     * Set true at submission time when no level-up was seen, and passed to the tip list screen
     * next to showCelebration.
     */
    private boolean pointsEarned = false;

    /**
     * The succeeded list stores media URI strings, which are used to delete entries from the
     * pending record. The failed list stores photo indexes, which are only counted. The shop
     * upload chain uses the first pair and the tour upload chain uses the second pair.
     */
    private ArrayList<String> mSucceededPhotoUris = new ArrayList<String>();
    private ArrayList<Integer> mFailedPhotosIndex = new ArrayList<Integer>();
    private ArrayList<String> mTourSucceededPhotoUris = new ArrayList<String>();
    private ArrayList<Integer> mTourFailedPhotosIndex = new ArrayList<Integer>();

    BranchUniversalObject branchUniversalObject;

    /**
     * Starts a Branch session each time the activity becomes visible, passing the launch intent's
     * data URI. On success, the link's type and pid choose which request to run, and each response
     * clears the finish state before opening the matching detail screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();

        branch.initSession(
                (referringParams, error) -> {
                    if(error==null) {
                        Log.i("BRANCH SDK", referringParams.toString());
                        Log.i("BRANCH Error", String.valueOf(error));

                        Timber.d("Data : " + referringParams.toString());

                        // Missing keys give empty strings, so an absent or unknown type matches
                        // none of the checks below and nothing opens.
                        String type = referringParams.optString("type", "");
                        String PID = referringParams.optString("pid", "");

                        if (type.equals("user")) {
                            UserSettings.setFinishState(false);
                            UserDetailsActivity.Companion.openActivity(MainActivity.this, PID, true);
                        }
                        if (type.equals("restaurant")) {
                            String reviewId = referringParams.optString("review_id", "");
                            String photoId = referringParams.optString("photo_id", "");

                            // A restaurant link with neither a review id nor a photo id opens the
                            // shop itself. If both ids are present, the review takes priority over
                            // the photo.
                            if (reviewId.equals("") && photoId.equals("")) {
                                ShopAPI.Show showRequest = new ShopAPI.Show(PID, UserSettings.getUserId(),
                                        response -> {
                                            UserSettings.setFinishState(false);
                                            Shop profile = new Shop(response);
                                            ShopDetailsActivity.Companion.open(MainActivity.this, profile);
                                        }, error2 -> {
                                });
                                showRequest.start();

                            } else {

                                if (!reviewId.equals("")) {
                                    new ReviewAPI.ShowDeepLink(reviewId, response -> {
                                        if (response != null) {
                                            UserSettings.setFinishState(false);
                                            Review review = new Review(response);
                                            // Uses the static context rather than
                                            // MainActivity.this; both refer to this activity once
                                            // onCreate has run.
                                            ReviewDetailsActivity.openActivity(context, review);
                                        }
                                    }, error2 -> {
                                    }).start();
                                } else {
                                    new PhotoAPI.ShowDeepLink(photoId, response -> {
                                        if (response != null) {
                                            UserSettings.setFinishState(false);
                                            Photo photo = new Photo(response);
                                            PhotoViewerActivity.openPagerActivity(MainActivity.this, photo, false);
                                        }
                                    }, error2 -> {
                                    }).start();
                                }
                            }
                        }
                        if (type.equals("mosque")) {
                            new MosqueAPI.ShowDeepLink(PID, response -> {
                                UserSettings.setFinishState(false);
                                Mosque mosque = new Mosque(response);
                                MosqueDetailsActivity.open(MainActivity.this, mosque);
                            }, error2 -> {
                            }).start();
                        }
                        if (type.equals("hotel")) {
                            HotelAPI.Show getRequest = new HotelAPI.Show(PID, UserSettings.getUserId(),
                                    response -> {
                                        UserSettings.setFinishState(false);
                                        Hotel profile = new Hotel(response);
                                        HotelDetailsActivity.open(MainActivity.this, profile);
                                    }, error2 -> {
                            });
                            getRequest.start();
                        }

                        if (type.equals("market")) {
                            MarketAPI.Show getRequest = new MarketAPI.Show(PID, UserSettings.getUserId(),
                                    response -> {
                                        UserSettings.setFinishState(false);
                                        Market profile = new Market(response);
                                        MarketDetailsActivity.open(MainActivity.this, profile);
                                    }, error2 -> {
                            });
                            getRequest.start();
                        }

                        if (type.equals("experience_tour")) {
                            new TourAPI.Show(PID, response -> {
                                UserSettings.setFinishState(false);
                                // The tour object is nested under the experience_tour key of the
                                // response.
                                JSONObject responseData = response.optJSONObject("experience_tour");

                                Tour tour = new Tour(responseData);

                                TourDetailsActivity.Companion.open(MainActivity.this, tour, true);
                            }, error2 -> {
                            }).start();
                        }

                        if (type.equals("booking_history_tour")) {
                            // Reference id to match. An absent key gives an empty string, which
                            // only matches a booking whose reference id is also empty.
                            String bookingId = referringParams.optString("reference_id", "");
                            ArrayList<Booking> bookings = new ArrayList<>();
                            new HistoryAPI.BookingList(UserSettings.getUserId(), response -> {
                                JSONObject history = response.optJSONObject("history");

                                JSONObject status = history.optJSONObject("status");
                                int tour = status.optInt("tour");

                                // The list is scanned only when the tour status inside the history
                                // block is 200; a missing status reads as 0, and then the link
                                // opens nothing.
                                if (tour == 200) {
                                    JSONArray jsonArrayTour = history.optJSONArray("booking_tour");
                                    if(jsonArrayTour != null) {
                                        for (int i = 0; i < jsonArrayTour.length(); i++) {
                                            Booking newBookingTour = new Booking(jsonArrayTour.optJSONObject(i), "experiences");
                                            bookings.add(newBookingTour);
                                        }
                                    }

                                    // Opens the first booking whose reference id equals the link's
                                    // and stops there; with no match, nothing opens.
                                    for (int k = 0; k < bookings.size(); k++) {
                                        String referenceId = bookings.get(k).getReferenceId();
                                        if (bookingId.equals(referenceId)) {
                                            OrderDetailActivity.Companion.openActivity(MainActivity.this, bookings.get(k));
                                            break;
                                        }
                                    }
                                }
                            }, error2 -> {
                            }).start();
                        }
                    } else{
                        // On a session error the message is only logged and no screen opens.
                        Log.i("BRANCH SDK", error.getMessage());
                    }
                }, this.getIntent().getData(), this);
    }

    /**
     * Plain intent with no extras, so handleNotification finds nothing to route and onNewIntent
     * finds no snackbar flag.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored first so that helpers which read the static context later in onCreate see this
        // instance.
        context = MainActivity.this;

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // True means leaving now counts as leaving the app; the code paths that open other screens
        // set it false first.
        UserSettings.setFinishState(true);

        // When Constants.DEBUG is set, the session is tagged as maintenance on the test server.
        // Otherwise user id 1 is tagged as a guest, and any other id uses the stored display name.
        UXCam.startWithKey(Constants.UXCAM_KEY);
        if (Constants.DEBUG) {
            UXCam.setUserIdentity("Maintenance");
            UXCam.setUserProperty("Server", "test");
        } else {
            if (!UserSettings.getUserId().equals("1")) {
                UXCam.setUserIdentity(UserSettings.getDisplayName());
            } else {
                UXCam.setUserIdentity("Guest User");
            }
            UXCam.setUserProperty("Server", "main");
        }
        UXCam.startNewSession();

        mViewPager = findViewById(R.id.view_pager);
        // Swiping is off, so pages change only through tab selection. An offscreen limit of 3
        // keeps up to three pages on each side of the current one alive.
        mViewPager.setPagingEnabled(false);
        mViewPager.setOffscreenPageLimit(3);

        mTabLayout = findViewById(R.id.tab_main);
        mTabLayout.createTabs();

        customBarBackground = findViewById(R.id.snackbar_background);
        customBarTextView = findViewById(R.id.snackbar_text);
        actionBarTextView = findViewById(R.id.action_text);

        if (mViewPager != null) {
            mMainPagerAdapter = new MainPagerAdapter(getFragmentManager());
            mViewPager.setAdapter(mMainPagerAdapter);

            // Maps tab positions to pages: tabs 0 and 1 show pages 0 and 1, tab 2 changes no page
            // and only shows the add menu, and tabs 3 and 4 show pages 2 and 3. For example, tab 4
            // gives setCurrentItem(3), the Me page.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tabPos = tab.getPosition();
                    if (tabPos < 2) {
                        if (tabPos == 0) {
                            // Selecting home scrolls its shop list back to the top. requireNonNull
                            // throws if page 0 is not currently a HomeFragment.
                            View homeView = Objects.requireNonNull(getHomeFragment()).getView();
                            if (homeView != null) {
                                RecyclerView recyclerView = homeView.findViewById(R.id.shop_recycler_view);
                                recyclerView.smoothScrollToPosition(0);
                            }
                        }
                        if (tabPos == 1) {
                            AnalyticsUtils.logRankingToolBarTapped();
                        }
                        mViewPager.setCurrentItem(tabPos, false);
                    } else if (tabPos > 2) {
                        mViewPager.setCurrentItem(tabPos - 1, false);
                    }

                    // Opening notifications picks a sub-page: activity if it has unseen items,
                    // else news if it has any, else activity. Only the badge for the chosen type
                    // is hidden.
                    if (tabPos == 3) {
                        int activityNotifyIndex = UserSettings.getUnseenPNCount("pn_type_activity");
                        int newsNotifyIndex = UserSettings.getUnseenPNCount("pn_type_news");

                        NotificationsFragment notifyFrag = getNotificationsFragment();
                        if (activityNotifyIndex > 0) {
                            mTabLayout.hideNotificationBadge("pn_type_activity");

                            if (notifyFrag != null) {
                                notifyFrag.setPageAndRefresh("pn_type_activity");
                            }
                        } else if (newsNotifyIndex > 0) {
                            mTabLayout.hideNotificationBadge("pn_type_news");

                            if (notifyFrag != null) {
                                notifyFrag.setPageAndRefresh("pn_type_news");
                            }
                        } else {
                            mTabLayout.hideNotificationBadge("pn_type_activity");
                            if (notifyFrag != null) {
                                notifyFrag.setPageAndRefresh("pn_type_activity");
                            }
                        }
                        // After the notifications page is switched, the adapter is refreshed and
                        // tab 3 is selected again.
                        mMainPagerAdapter.notifyDataSetChanged();
                        mTabLayout.setSelectedTabPosition(3);
                    }

                    if (tabPos == 4) {
                        mTabLayout.hideNotifyBadge("Me");
                    }

                    // Shows the add menu only for tab 2 and hides it for every other tab.
                    setAddMenuVisible(tabPos == 2 ? true : false);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Records the tab being left, so the field ends up holding the tab that was
                    // selected just before the current one.
                    mPreviousTabPosition = tab.getPosition();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    int tabPos = tab.getPosition();
                    if (tabPos == 0) {
                        if (Objects.requireNonNull(getHomeFragment()).getView() != null) {
                            RecyclerView recyclerView =
                                    Objects.requireNonNull((Objects.requireNonNull(getHomeFragment()).getView())).findViewById(R.id.shop_recycler_view);
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }
                    // A second tap on the add tab hides the menu and reselects the tab left before
                    // it. Inside this branch the expression is always false.
                    if (tab.getPosition() == 2) {
                        setAddMenuVisible(tab.getPosition() == 2 ? false : true);

                        TabLayout.Tab previousSelectTab = mTabLayout.getTabAt(mPreviousTabPosition);
                        if (previousSelectTab != null) {
                            previousSelectTab.select();
                        }
                    }

                    // Re-tapping notifications acts like selecting it, except that with no unseen
                    // items of either type nothing changes.
                    if (tab.getPosition() == 3) {
                        int activityNotifyIndex = UserSettings.getUnseenPNCount("pn_type_activity");
                        int newsNotifyIndex = UserSettings.getUnseenPNCount("pn_type_news");

                        NotificationsFragment notifyFrag = getNotificationsFragment();
                        if (activityNotifyIndex > 0) {
                            mTabLayout.hideNotificationBadge("pn_type_activity");

                            if (notifyFrag != null) {
                                notifyFrag.setPageAndRefresh("pn_type_activity");
                            }

                        } else if (newsNotifyIndex > 0) {
                            mTabLayout.hideNotificationBadge("pn_type_news");

                            if (notifyFrag != null) {
                                notifyFrag.setPageAndRefresh("pn_type_news");
                            }
                        }
                    }
                }
            });

        }

        // Tapping the dimmed overlay closes the menu and returns to the previous tab.
        mAddMenuLayout = findViewById(R.id.layout_add_menu);
        mAddMenuLayout.setOnClickListener(v -> hideAddMenuLayout());

        // Each button clears the finish state, runs its handler (which may open another screen)
        // and then closes the menu; the handlers clear the flag again only for signed-in users.
        FloatingActionButton reviewBtn = findViewById(R.id.fab_write_review);
        reviewBtn.setExpanded(false);
        reviewBtn.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            pushWriteReviewButton();
            hideAddMenuLayout();
        });

        FloatingActionButton checkInBtn = findViewById(R.id.fab_check_in);
        checkInBtn.setExpanded(false);
        checkInBtn.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            pushCheckInButton();
            hideAddMenuLayout();
        });

        FloatingActionButton addPhotoBtn = findViewById(R.id.fab_add_photo);
        addPhotoBtn.setExpanded(false);
        addPhotoBtn.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            pushAddPhotoButton();
            hideAddMenuLayout();
        });

        mWriteReviewLayout = findViewById(R.id.layout_write_review);
        mCheckInLayout = findViewById(R.id.layout_check_in);
        mAddPhotoLayout = findViewById(R.id.layout_add_photo);

        checkUserData();
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below run only
        // while this activity exists.
        EventBus.getDefault().register(this);

        // Starts the device, ads, badge, country, update and pending-upload checks. Each one is
        // asynchronous and returns before its response arrives.
        startAfterLaunchProcess();

        // Anonymous users get the welcome screen opened on top of this one.
        if (UserSettings.isAnonymousUser()) {
            UserSettings.setFinishState(false);
            WelcomeActivity.Companion.openActivity(this);
        }

        // Hands this activity to the Facebook notifications library so it can present a card
        // carried by the launch intent, if there is one.
        NotificationsManager.presentCardFromNotification(this);

        Intent intent = getIntent();
        // A bundle under the push extra is logged as a push-open event, together with the intent's
        // action.
        Bundle pushBundle = intent.getBundleExtra("push");
        if (pushBundle != null) {
            AppEventsLogger.newLogger(this).logPushNotificationOpen(pushBundle, intent.getAction());
        }

        // The country is derived from the device time zone; a null result skips the analytics
        // event.
        String countryCode = TimeZoneUtils.getCountryCode(DeviceUtils.getTimeZone());
        if (countryCode != null) {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putCustomAttribute("Detected Location", countryCode));
        }

        // The sheet must exist before the HomeFragment listener can show it. If no HomeFragment is
        // found here, the sheet has no trigger until resetFragments sets one.
        setupLocationDialog();
        if (getHomeFragment() != null) {
            getHomeFragment().setListener(new HomeFragment.Listener() {
                @Override
                public void onViewLocations() {
                    dialog.show();

                }
            });
        }

        // Push extras are read only from the launching intent; onNewIntent does not route them.
        handleNotification();
        // Passing false builds the start popup without showing it.
        handlePopup(false);
    }

    /**
     * Builds a centred, transparent start popup that cannot be dismissed by tapping outside it.
     * Both the close button and the image dismiss it, and the image also logs a tap. The popup is
     * shown only when isStart is true.
     */
    public void handlePopup(boolean isStart) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_start_popup);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout button_close = dialog.findViewById(R.id.button_close);
        LinearLayout viewMore = dialog.findViewById(R.id.view_more);
        ImageView popupBtn = dialog.findViewById(R.id.popup_image);

        // The view-more row is hidden but still takes up its space in the layout.
        viewMore.setVisibility(View.INVISIBLE);

        button_close.setOnClickListener(
                v -> {
                    dialog.dismiss();
                });

        popupBtn.setOnClickListener(
                v -> {
                    AnalyticsUtils.logFrontPopupTapped();
                    dialog.dismiss();
                });

        if (isStart) {
            dialog.show();
        }

    }

    /**
     * Builds the bottom location filter sheet once. States load asynchronously into listArray and
     * the adapter. The All row toggles every item, Clear empties the selection, and Apply hands
     * the selection and total count to HomeFragment and refetches tours.
     */
    public void setupLocationDialog() {

        // Shared by the adapter, the All row and Apply; it only grows, as the state list response
        // is read.
        ArrayList<String> listArray = new ArrayList<>();
        DialogListAdapter dialogListAdapter = new DialogListAdapter(
                this,
                listArray);

        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.filter_location);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageView backBtn = dialog.findViewById(R.id.btn_dismiss);
        LinearLayout clearBtn = dialog.findViewById(R.id.btn_clear);
        LinearLayout applyBtn = dialog.findViewById(R.id.btn_apply);
        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        RelativeLayout allBtn = dialog.findViewById(R.id.all_section);
        ImageView allCheckBox = dialog.findViewById(R.id.all_check);

        NestedScrollView nestedScrollView = dialog.findViewById(R.id.nested_scroll_view);
        LinearLayout.LayoutParams nestedScrollViewParams = (LinearLayout.LayoutParams) nestedScrollView.getLayoutParams();


        // Starts with a 150 dp scroll area, which the response handler enlarges when the list is
        // long.
        nestedScrollViewParams.height = DisplayUtils.dpToPx(context, 150);

        nestedScrollView.setLayoutParams(nestedScrollViewParams);

        dialogListAdapter.setAllButton(allCheckBox);
        dialogListAdapter.removeAllListItems();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(dialogListAdapter);

        new TourAPI.StateInTour(response -> {

            // The response holds the state names under the array key; each name is added to both
            // listArray and the adapter.
            JSONArray listStates = response.optJSONArray("array");

            for (int i = 0; i < listStates.length(); i++) {
                String value = listStates.optString(i);

                listArray.add(value);
                dialogListAdapter.addList(value);
                dialogListAdapter.notifyDataSetChanged();
            }

            // Four or more states raise the height to 200 dp. For example, 5 states give 200 dp
            // and 3 states keep 150 dp.
            if (listArray.size() > 3) {
                nestedScrollViewParams.height = DisplayUtils.dpToPx(context, 200);
                nestedScrollView.setLayoutParams(nestedScrollViewParams);
            }

            }, error -> {
        }).start();

        allBtn.setOnClickListener(view -> {
            // The visibility of the All check mark is the toggle state. Visible means everything
            // is picked, so a tap then unpicks all and clears the selection.
            if (allCheckBox.getVisibility() == View.VISIBLE) {
                allCheckBox.setVisibility(View.INVISIBLE);
                dialogListAdapter.setAllPick(false);
                dialogListAdapter.deleteAllListItems();

                dialogListAdapter.notifyDataSetChanged();

            } else {
                allCheckBox.setVisibility(View.VISIBLE);
                dialogListAdapter.setAllPick(true);
                dialogListAdapter.setAllListItems(listArray);

                dialogListAdapter.notifyDataSetChanged();
            }
        });

        backBtn.setOnClickListener(
                view -> {
                    this.dialog.dismiss();
                }
        );

        clearBtn.setOnClickListener(
                view -> {
                    allCheckBox.setVisibility(View.INVISIBLE);
                    dialogListAdapter.setAllPick(false);
                    dialogListAdapter.deleteAllListItems();
                    dialogListAdapter.notifyDataSetChanged();
                }
        );

        if (dialogListAdapter.itemSelected().isEmpty()) {
            applyBtn.setClickable(false);
        } else {
            applyBtn.setClickable(true);
        }

        applyBtn.setOnClickListener(
                view -> {
                    if (getHomeFragment() != null) {
                        // HomeFragment receives the picked states and the number of states loaded,
                        // then reloads its tours.
                        getHomeFragment().getListener(dialogListAdapter.itemSelected(), listArray.size());
                        getHomeFragment().fetchTour();
                    }
                    this.dialog.dismiss();
                }
        );

    }

    @Override
    protected void onResume() {
        super.onResume();

        UserSettings.setFinishState(true);

        if (UserSettings.getDisplayName().equals("") || UserSettings.getDisplayName().equals("Halal Navi")
                || UserSettings.getUserId().equals("1")) {
            UXCam.setUserIdentity("Guest User");
        } else {
            UXCam.setUserIdentity(UserSettings.getDisplayName());
        }

        // The server property is set to main here unconditionally, even when onCreate set test.
        UXCam.setUserProperty("Server", "main");
        UXCam.startNewSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            boolean isOpenRanking = intent.getBooleanExtra("snackbar_option", false);

            if (isOpenRanking) {
                if (customBarBackground.getVisibility() == View.INVISIBLE) {
                    customBarBackground.setVisibility(View.VISIBLE);
                    actionBarTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (UserSettings.getFinishState()) {

            // Session details sent along with the UXCam session link; the view value is fixed to
            // location_picker.
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("city", UserSettings.getSelectedCity());
            paramsMap.put("state", UserSettings.getSelectedState());
            paramsMap.put("country", UserSettings.getSelectedCountryCode());
            paramsMap.put("link", "http://" + UXCam.urlForCurrentSession());
            paramsMap.put("user_id", UserSettings.getUserId());
            paramsMap.put("app_version", "3.3.0");
            paramsMap.put("view", "location_picker");

            // For the selected country code JP, the params are posted first and the session is
            // stopped and uploaded only in the success callback. For any other country it is
            // stopped at once.
            if (UserSettings.getSelectedCountryCode().equals("JP")) {
                com.renronix.networking.UXCamAPI.AddCam addUXCam = new com.renronix.networking.UXCamAPI.AddCam(paramsMap,
                        response -> {
                            UXCam.stopSessionAndUploadData();
                            Timber.d("Success Submit UXCAM Params");
                        }, error -> Timber.d("Failed Submit UXCAM Params"));
                addUXCam.start();
            } else {
                UXCam.stopSessionAndUploadData();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("city", UserSettings.getSelectedCity());
            paramsMap.put("state", UserSettings.getSelectedState());
            paramsMap.put("country", UserSettings.getSelectedCountryCode());
            paramsMap.put("link", "http://" + UXCam.urlForCurrentSession());
            paramsMap.put("user_id", UserSettings.getUserId());
            paramsMap.put("app_version", "3.3.0");
            paramsMap.put("view", "location_picker");

            if (UserSettings.getSelectedCountryCode().equals("JP")) {
                com.renronix.networking.UXCamAPI.AddCam addUXCam = new com.renronix.networking.UXCamAPI.AddCam(paramsMap,
                        response -> {
                            UXCam.stopSessionAndUploadData();
                            Timber.d("Success Submit UXCAM");
                        }, error -> Timber.d("Failed Submit UXCAM"));
                addUXCam.start();
            } else {
                UXCam.stopSessionAndUploadData();
            }

        }
        return super.onKeyDown(keyCode, event);

    }

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super so that events stop reaching this activity before it is torn
        // down.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mTabLayout.getSelectedTabPosition() == 0) {
            finish();
        } else {
            mTabLayout.setSelectedTabPosition(0);
        }
    }

//-------------------------------------------------------------------------
// Handle background push notification
//-------------------------------------------------------------------------
    private void handleNotification() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Timber.d("FCM data received background =" + extras.toString());
            // Default used only while the type is unread; when the type extra is absent, the
            // method does nothing further.
            String notificationType = "pn_type_activity";

            String fcmType = extras.getString("type");
            if (fcmType != null) {
                switch (fcmType) {
                    case "news":
                        notificationType = "pn_type_news";
                        break;

                    case "shop_message":
                        notificationType = "pn_type_shop_message";
                        break;

                    case "chat_invitation":
                        notificationType = "pn_type_chat_invitation";
                        break;

                    case "activities":
                        notificationType = "pn_type_activity";
                        break;

                    default:
                        // unknown types are kept as received
                        notificationType = fcmType;
                        break;
                }

                String redirectItemId = extras.getString("redirect_item_id");
                String redirectItemType = extras.getString("redirect_item_type");

                // Both redirect extras must be present; if either is missing, handling falls back
                // to the notification type.
                if (redirectItemId != null && redirectItemType != null) {
                    redirectPushNotification(redirectItemType, redirectItemId);

                } else {
                    if (notificationType.equals("pn_type_activity")) {
                        if (getNotificationsFragment() != null) {
                            NotificationsFragment notifyFrag = getNotificationsFragment();

                            if (notifyFrag != null) {
                                String notificationId = extras.getString("notification_id");
                                // Without a notification id, an activity push opens nothing.
                                if (notificationId != null) {
                                    notifyFrag.setNotificationIdToOpen(notificationId);
                                    notifyFrag.setPageAndRefresh("pn_type_activity");
                                    mMainPagerAdapter.notifyDataSetChanged();
                                    mTabLayout.setSelectedTabPosition(3);

                                    notifyFrag.openNotificationOnLoad();
                                }
                            }
                        }

                    } else if (notificationType.equals("pn_type_chat_invitation") ||
                            notificationType.equals("pn_type_shop_message")) {
                        String conversationId = extras.getString("conversation_id");

                        // With a conversation id, the details are fetched and the chat list opens
                        // from the response. Without one, the notifications tab is shown with the
                        // news type set.
                        if (conversationId != null) {
                            ChatAPI.ConversationDetails conversationRequest = new ChatAPI.ConversationDetails(conversationId,
                                    response -> {
                                        Conversation conversation = new Conversation(response);
                                        UserSettings.setFinishState(false);
                                        ChatListActivity.Companion.open(MainActivity.this, conversation);
                                    }, error -> {
                            }
                            );
                            conversationRequest.start();
                        } else {
                            NotificationsFragment notifyFrag = getNotificationsFragment();
                            if (notifyFrag != null) {
                                notifyFrag.setNotificationType("pn_type_news");
                                mTabLayout.setSelectedTabPosition(3);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Opens the target of a push redirect by item type. user and web_url open at once; the other
     * types fetch the item first and open it from the response. Unknown types and failed requests
     * open nothing.
     */
    private void redirectPushNotification(String type, String id) {
        switch (type) {
            case "user":
                // This case opens the screen directly, without clearing the finish state.
                UserDetailsActivity.Companion.openActivity(MainActivity.this, id);
                break;

            case "shop":
                ShopAPI.Show request = new ShopAPI.Show(id, UserSettings.getUserId(),
                        response -> {
                            UserSettings.setFinishState(false);
                            Shop shop = new Shop(response);
                            ShopDetailsActivity.Companion.open(MainActivity.this, shop);
                        }, error -> {
                });
                request.start();
                break;

            case "review":
                ReviewAPI.Show reviewRequest = new ReviewAPI.Show(id, UserSettings.getUserId(),
                        response -> {
                            UserSettings.setFinishState(false);
                            Review review = new Review(response);
                            ReviewDetailsActivity.openActivity(MainActivity.this, review);
                        }, error -> {
                });
                reviewRequest.start();
                break;

            case "shop_photo":
                PhotoAPI.Show photoRequest = new PhotoAPI.Show(id, UserSettings.getUserId(),
                        response -> {
                            UserSettings.setFinishState(false);
                            Photo photo = new Photo(response);
                            PhotoViewerActivity.openPagerActivity(MainActivity.this, photo, false);
                        }, error -> {
                });
                photoRequest.start();
                break;

            case "coupon":
                CouponAPI.Show couponRequest = new CouponAPI.Show(id, UserSettings.getUserId(),
                        response -> {
                            UserSettings.setFinishState(false);
                            Coupon coupon = new Coupon(response);
                            CouponDetailsActivity.Companion.openActivity(MainActivity.this, coupon, true);
                        }, error -> {
                });
                couponRequest.start();
                break;

            case "news":
                NewsAPI.GetNews newsRequest = new NewsAPI.GetNews(id, UserSettings.getUserId(),
                        response -> {
                            UserSettings.setFinishState(false);
                            News news = new News(response);
                            NewsDetailsActivity.openActivity(MainActivity.this, news);
                        }, error -> {
                });
                newsRequest.start();
                break;

            case "web_url":
                // For this type the id itself is the URL to open.
                CustomTabActivityHelper.openCustomTab(this, id);
                break;
        }
    }

//-------------------------------------------------------------------------
// Handle Startup Process
//-------------------------------------------------------------------------
    private void startAfterLaunchProcess() {
        ensureDeviceRegistered(this);
        updateAdsSettings();
        checkNotifyBadge();
        checkUserCurrentCountryCode();

        checkNewAppUpdate();
        // Pending shop and tour uploads are resumed independently and can run at the same time;
        // each keeps its own success and failure lists.
        checkPending();
        checkTourPending();
    }

//-------------------------------------------------------------------------
// Handle Check In, add review and photo
//-------------------------------------------------------------------------
    private void pushCheckInButton() {
        if (!UserSettings.isAnonymousUser()) {
            UserSettings.setFinishState(false);

            SelectShopActivity.Companion.openActivity(this, SelectShopActivity.CHECKIN);
            UserSettings.setSourceFrom(40);

            AnalyticsUtils.logCheckInButtonTapped();
        } else {
            Utils.INSTANCE.showLoginSnackbar(this);
        }
    }

    /**
     * Same gate as check-in, opening shop selection in review mode with source 10 recorded.
     */
    private void pushWriteReviewButton() {
        if (!UserSettings.isAnonymousUser()) {
            UserSettings.setFinishState(false);

            SelectShopActivity.Companion.openActivity(this, SelectShopActivity.REVIEW);
            UserSettings.setSourceFrom(10);
        } else {
            Utils.INSTANCE.showLoginSnackbar(this);
        }
    }

    /**
     * Same gate, opening the media selector with source 30 recorded.
     */
    private void pushAddPhotoButton() {
        if (!UserSettings.isAnonymousUser()) {
            UserSettings.setFinishState(false);

            MediaSelectorActivity.openActivity(this);
            UserSettings.setSourceFrom(30);
        } else {
            Utils.INSTANCE.showLoginSnackbar(this);
        }
    }

//-------------------------------------------------------------------------
// Handle User & Login
//-------------------------------------------------------------------------
    private void checkUserData() {
        if (!StringUtils.isValid(UserSettings.getUserToken())) {
            UserSettings.clearSettings();
            LoginManager.getInstance().logOut();
        }

        Timber.d("Check user %s", UserSettings.getUserId());
        String userId = UserSettings.getUserId();

        if (userId == null) {
            UserSettings.setUserId("1");
            UserSettings.setDisplayName("");
            UserSettings.setProfilePicture("");
            UserSettings.setOfficial(false);

        } else {
            updateAppUser(userId);
        }
    }

    /**
     * Fetches the user and saves the response through saveUserData; failures are only logged.
     */
    private void updateAppUser(String userId) {
        UserAPI.Show request = new UserAPI.Show(userId,
                response -> {
                    Timber.d("Response %s", response);
                    User user = new User(response);

                    saveUserData(user);
                }, error -> Timber.d("Error update profile"));
        request.start();
    }

    /**
     * Stores the server's id, name, photo and official flag, then has the Me page refresh.
     */
    private void saveUserData(User user) {
        UserSettings.setUserId(String.valueOf(user.getId()));
        UserSettings.setDisplayName(user.getDisplayName());
        UserSettings.setProfilePicture(user.getProfilePhotoUrl());
        UserSettings.setOfficial(user.isOfficial());
        Timber.d("Success update");

        refreshUserProfile();
    }

    private void refreshUserProfile() {
        // Nothing is refreshed while no adapter exists or the Me page cannot be found.
        if (mMainPagerAdapter != null) {
            MeFragment frag = getMeFragment();
            if (frag != null) {
                Timber.d("Refresh profile");
                frag.refreshUserProfile();
            }
        }
    }

//-------------------------------------------------------------------------
// Handle Main Pager and Fragments
//-------------------------------------------------------------------------
    private HomeFragment getHomeFragment() {
        Fragment frag = mMainPagerAdapter.getFragment(0);
        return (frag instanceof HomeFragment) ? (HomeFragment) frag : null;
    }

    private MeFragment getMeFragment() {
        Fragment frag = mMainPagerAdapter.getFragment(3);
        return (frag instanceof MeFragment) ? (MeFragment) frag : null;
    }

    private NotificationsFragment getNotificationsFragment() {
        Fragment frag = mMainPagerAdapter.getFragment(2);
        return (frag instanceof NotificationsFragment) ? (NotificationsFragment) frag : null;
    }

    /**
     * Rebuilds every page by swapping in a new adapter, reattaches the sheet listener, and returns
     * to the page the pager was on if that position still exists.
     */
    private void resetFragments() {
        int currentPos = mViewPager.getCurrentItem();
        mMainPagerAdapter = new MainPagerAdapter(getFragmentManager());
        // The new Home page opens the same tour filter sheet as the first one.
        Objects.requireNonNull(getHomeFragment()).setListener(() -> dialog.show());
        mViewPager.setAdapter(mMainPagerAdapter);

        if (mMainPagerAdapter.isValidPosition(currentPos)) {
            mViewPager.setCurrentItem(currentPos);
        }
    }

//-------------------------------------------------------------------------
// Startup Listener for Popup Menu
//-------------------------------------------------------------------------
    private void setAddMenuVisible(boolean visible) {
        if (visible) {
            AnimUtils.fadeIn(mAddMenuLayout);
            addMoveUpAnimation(mWriteReviewLayout, 150);
            addMoveUpAnimation(mAddPhotoLayout, 250);
            addMoveUpAnimation(mCheckInLayout, 200);
        } else {
            AnimUtils.fadeOut(mAddMenuLayout);
        }
    }

    /**
     * The target fades from alpha 0 to 1 over 250 ms while its translationY goes from 200 to 0
     * over the given duration; both animations start together.
     */
    private void addMoveUpAnimation(Object target, long duration) {
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(250);
        fadeInAnimator.start();

        ObjectAnimator moveUpAnimator = ObjectAnimator.ofFloat(target, "translationY", 200f, 0f);
        moveUpAnimator.setDuration(duration);
        moveUpAnimator.start();
    }

//-------------------------------------------------------------------------
// Handle WorkManager Data
//-------------------------------------------------------------------------
    private void startSendingData(Data data) {
        WorkManager mWorkManager = WorkManager.getInstance(this);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        mWorkManager.enqueue(
                new OneTimeWorkRequest.Builder(SubmitReviewWorker.class)
                        .setInputData(data).setConstraints(constraints).build()
        );
    }

    /**
     * Same as startSendingData, but enqueues TourReviewWorker.
     */
    private void startUploadingData(Data data) {
        WorkManager mWorkManager = WorkManager.getInstance(this);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        mWorkManager.enqueue(
                new OneTimeWorkRequest.Builder(TourReviewWorker.class)
                        .setInputData(data).setConstraints(constraints).build()
        );
    }

    /**
     * Used by the overlay and all three buttons: closes the menu and reselects the tab that was
     * left before the add tab.
     */
    private void hideAddMenuLayout() {
        setAddMenuVisible(false);
        TabLayout.Tab previousSelectTab = mTabLayout.getTabAt(mPreviousTabPosition);
        if (previousSelectTab != null) {
            previousSelectTab.select();
        }
    }

    private void setupRatingAlert() {
        AppRate appRate = new AppRate(this)
                .setMinDaysUntilPrompt(5)       //Min number of days
                .setMinLaunchesUntilPrompt(10);  //Min number of launches

        appRate.init();
    }

//-------------------------------------------------------------------------
// Handle Activity Result
//-------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    // The media URI string is parsed and then turned back into a string before
                    // being passed on.
                    Uri photoUri = Uri.parse(data.getStringExtra("data_media_uri"));

                    String shopId = data.getStringExtra("data_shop_id");
                    String reviewId = data.getStringExtra("data_review_id");

                    UserSettings.setFinishState(false);
                    // Request 100 passes the photo, together with its review and shop ids, to the
                    // add-review-photo screen.
                    AddReviewPhotoActivity.Companion.openActivity(MainActivity.this, photoUri.toString(), reviewId, shopId);
                }
                break;

            case 200:
                if (resultCode == RESULT_OK && data != null) {
                    Uri photoUri = Uri.parse(data.getStringExtra("data_media_uri"));
                    UserSettings.setFinishState(false);
                    // Request 200 passes only the photo, with no shop.
                    PhotoPostActivity.Companion.openActivity(MainActivity.this, photoUri.toString(), null, true);
                }
                break;

            case 1001:
                if (resultCode == RESULT_OK && data != null) {
                    String publicId = data.getStringExtra("public_id");
                    String url = data.getStringExtra("url_data");
                    String type = data.getStringExtra("type");

                    // A public id takes priority over a URL. It is split on slashes and its second
                    // segment is the item id, so x/123 gives 123.
                    if (publicId != null) {

                        // restaurant opens a shop and place opens a market; any other type opens
                        // nothing.
                        if (type.equals("restaurant")) {
                            String[] parts = publicId.split("/");
                            ShopAPI.Show getRequest = new ShopAPI.Show(parts[1], UserSettings.getUserId(),
                                    response -> {
                                        UserSettings.setFinishState(false);
                                        Shop profile = new Shop(response);
                                        ShopDetailsActivity.Companion.open(MainActivity.this, profile);
                                    }, error -> {
                            });
                            getRequest.start();
                        } else if (type.equals("place")) {
                            String[] parts = publicId.split("/");
                            MarketAPI.Show getRequest = new MarketAPI.Show(parts[1], UserSettings.getUserId(),
                                    response -> {
                                        UserSettings.setFinishState(false);
                                        Market profile = new Market(response);
                                        MarketDetailsActivity.open(MainActivity.this, profile);
                                    }, error -> {
                            });
                            getRequest.start();
                        }
                    } else if (url != null) {
                        CustomTabActivityHelper.openCustomTab(this, url);
                    }
                }
                break;
        }
    }

//-------------------------------------------------------------------------
// Event Listener
//-------------------------------------------------------------------------
    @Subscribe
    public void onEventMainThread(AppEvents.UserLoggedOut event) {
        Timber.d("User logged out");

        mTabLayout.setSelectedTabPosition(0);
        WelcomeActivity.Companion.openActivity(this);

        checkUserData();
        resetFragments();
    }

    @Subscribe
    public void onEventMainThread(AppEvents.UserLoggedIn event) {
        Timber.d("User logged in");

        resetFragments();

        ensureDeviceRegistered(this);
        updateAdsSettings();
        checkNotifyBadge();
        checkUserCurrentCountryCode();

        updateAdsSettings();
    }

    @Subscribe
    public void onEventMainThread(AppEvents.UserProfileEdited event) {
        Timber.d("User profile edited");
        checkUserData();
        resetFragments();
    }

    @Subscribe
    public void onEventMainThread(SubmissionEvents.SubmitReview event) {
        if (event.data != null) {
            if (event.optionPhotoType) {
                startSendingData(event.data);

            } else {
                startUploadingData(event.data);
            }

            // An optional status notification is shown while the worker posts.
            if (event.showNotification) {
                WorkerUtils.INSTANCE.makeStatusNotification("Posting Review...",
                        "Killing this app while posting will interfere the process", MainActivity.this);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubmissionEvents.ReviewSubmitted event) {
        mTabLayout.setSelectedTabPosition(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkerEvents.UpdateSnackbar event) {
        if (event.message != null) {
            if (customBarBackground != null) {
                if (customBarBackground.getVisibility() == View.VISIBLE) {
                    customBarTextView.setText(event.message);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkerEvents.DismissSnackbar event) {
        if (customBarBackground.getVisibility() == View.VISIBLE) {
            customBarBackground.setVisibility(View.INVISIBLE);
            customBarTextView.setText("");
            actionBarTextView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkerEvents.ShowSnackbar event) {
        if (customBarBackground.getVisibility() == View.INVISIBLE) {
            customBarBackground.setVisibility(View.VISIBLE);
            actionBarTextView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkerEvents.DismissDuration event) {
        durationSnackbar();
    }

    /**
     * Hides the bar, clears its text and hides the action after 5000 ms, but only if the bar is
     * visible at the moment of the call. The delayed hide runs without checking the bar again.
     */
    private void durationSnackbar() {
        if (customBarBackground.getVisibility() == View.VISIBLE) {

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                customBarBackground.setVisibility(View.INVISIBLE);
                customBarTextView.setText("");
                actionBarTextView.setVisibility(View.GONE);
            }, 5000);
        }
    }

    @Subscribe
    public void onEventMainThread(WorkerEvents.AddAction event) {
        if (actionBarTextView != null) {
            actionBarTextView.setVisibility(View.VISIBLE);

            actionBarTextView.setOnClickListener(view -> {
                WelcomeActivity.Companion.openActivity(MainActivity.this);
                if (customBarBackground.getVisibility() == View.VISIBLE) {
                    customBarBackground.setVisibility(View.INVISIBLE);
                }
            });

            customBarBackground.setOnClickListener(view -> {
            });

        }
    }

    @Subscribe
    public void onEventMainThread(SubmissionEvents.PhotoSubmitted event) {
        mTabLayout.setSelectedTabPosition(0);
    }

    @Subscribe
    public void onEventMainThread(NotificationReceivedEvents event) {
        Timber.d("MainActivity NotificationReceivedEvents");
        checkNotifyBadge();
    }

    @Subscribe
    public void onEventMainThread(AppEvents.InvitationReceived event) {
        Timber.d("MainActivity Invitation Received");

        if (UserSettings.getUnseenInvitationCount() > 0) {
            mTabLayout.showNotifyBadge("Me");
        } else {
            mTabLayout.hideNotifyBadge("Me");
        }
    }

    @Subscribe
    public void onEventMainThread(AppEvents.SignUpShareScreen event) {
        Timber.d("Sign Up Share Screen");
        resetFragments();
        ensureDeviceRegistered(MainActivity.this);

        updateAdsSettings();
        checkNotifyBadge();
        checkUserCurrentCountryCode();

        UserSettings.setFinishState(false);
        WelcomeShareActivity.Companion.openActivity(MainActivity.this);
    }

    @Subscribe
    public void onEventMainThread(AppEvents.UserProfilePhotoUploaded event) {
        checkUserData();
    }

//-------------------------------------------------------------------------
// Check Other data
//-------------------------------------------------------------------------
    private void ensureDeviceRegistered(Context context) {

        final String userId = UserSettings.getUserId();
        final String uuid = DeviceUtils.getUuid();
        final String userAgent = DeviceUtils.getUserAgent();

        // Characters in the second argument are left as they are, and the rest of the user agent
        // is percent-encoded, so a space becomes %20.
        String encodedUserAgent = Uri.encode(userAgent, "@#&=*+-_.,:!?()/~'%");

        // if registered, check the FCM token and log the device in
        DeviceAPI.Info request = new DeviceAPI.Info(context, UserSettings.getUserId(),
                uuid, encodedUserAgent,
                response -> {
                    Timber.d("Device Info: " + response);

                    // check fcm token
                    FcmUtils.handleFcmTokenRegistration(MainActivity.this, uuid);

                    DeviceAPI.Login loginRequest = new DeviceAPI.Login(userId, uuid, context);
                    loginRequest.start();

                }, error -> {
            Timber.d("Registering device..");

            // If not registered, then register device
            registerDevice(userId, uuid);
        }
        );

        RequestManager.start(request);
    }

    /**
     * Stored ads settings are cleared before each response is handled, so a null body or an error
     * both leave no settings saved.
     */
    private void updateAdsSettings() {
        CommonAPI.GetAdsSettings updateAds = new CommonAPI.GetAdsSettings(
                response -> {
                    AdsUtils.clearAdsSettings();

                    if (response == null)
                        return;

                    AdsUtils.saveSettings(response.toString());
                }, error -> AdsUtils.clearAdsSettings()
        );
        updateAds.start();
    }

    /**
     * On success the FCM token is checked for the new device; a failure is only logged.
     */
    private void registerDevice(String userId, String uuid) {
        DeviceAPI.Register request = new DeviceAPI.Register(userId, uuid,
                response -> {
                    Timber.d("Device registered. uuid: " + uuid);

                    // check fcm token
                    FcmUtils.handleFcmTokenRegistration(MainActivity.this, uuid);
                }, error -> Timber.d("Failed to register device.")
        );
        RequestManager.start(request);
    }

    /**
     * Fetches the unseen count and stores it for both the activity and news types. It then shows
     * the Notifications badge from the stored counts and opens any saved, unopened chat
     * invitation.
     */
    private void checkNotifyBadge() {
        UserAPI.CountUnReadNotification userRequest = new UserAPI.CountUnReadNotification(
                response -> {
                    // A missing field counts as 0. The one server count is written to both types,
                    // so after this response activity and news read the same number.
                    int unseenNotificationCount = response.optInt("unseen_notification_count", 0);
                    UserSettings.setUnseenPNCount("pn_type_activity", unseenNotificationCount);
                    UserSettings.setUnseenPNCount("pn_type_news", unseenNotificationCount);
                }, error -> {
        }
        );
        userRequest.start();

        // Runs right after start returns, so it reads counts stored earlier rather than this
        // request's. A count of zero leaves the badge as it is instead of hiding it.
        if (UserSettings.getUnseenPNCount("pn_type_activity") > 0) {
            mTabLayout.showNotifyBadge("Notifications");
        }
        if (UserSettings.getUnseenPNCount("pn_type_news") > 0) {
            mTabLayout.showNotifyBadge("Notifications");
        }

        // The saved conversation id is cleared only after its details load, so a failed request
        // leaves it for the next check.
        if (StringUtils.isValid(UserSettings.getUnopenedConversationId())) {
            String conversationId = UserSettings.getUnopenedConversationId();
            ChatAPI.ConversationDetails request = new ChatAPI.ConversationDetails(conversationId, response -> {
                        Conversation conversation = new Conversation(response);
                        openChatInvitationDialog(conversation);
                        UserSettings.setUnopenedConversationId("");
                    }, error -> {
                    }
            );
            request.start();
        }
    }

    /**
     * Shows a non-cancelable invitation dialog in a transparent window. View Chat opens the
     * conversation, and Later dismisses the dialog.
     */
    private void openChatInvitationDialog(Conversation conversation) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View viewChtInvitee = getLayoutInflater().inflate(R.layout.dialog_chat, null);
        TextView tvlatter = viewChtInvitee.findViewById(R.id.textlater);
        alertDialog.setView(viewChtInvitee);
        alertDialog.setCancelable(false);

        final AlertDialog chatDialog = alertDialog.create();
        chatDialog.getWindow().setContentView(viewChtInvitee);
        Button btnViewChat = viewChtInvitee.findViewById(R.id.btn_ViewChat);
        btnViewChat.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            ChatListActivity.Companion.open(MainActivity.this, conversation);
        });
        tvlatter.setOnClickListener(view -> chatDialog.dismiss());
        chatDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        chatDialog.show();
    }

    /**
     * For signed-in users, fetches the profile. No origin country sends the user to sign-up.
     * Otherwise the origin is saved, and then a missing current country is asked for through a
     * non-cancelable alert, while a present one is saved to settings.
     */
    private void checkUserCurrentCountryCode() {
        if (!UserSettings.isAnonymousUser()) {
            UserAPI.Show request = new UserAPI.Show(UserSettings.getUserId(),
                    response -> {
                        if (response != null) {
                            mUser = new User(response);

                            if (!StringUtils.isValid(mUser.getOriginCountryCode())) { //get origin country code
                                UserSettings.setFinishState(false);
                                SignupActivity.Companion.openActivity(MainActivity.this, null);

                            } else {
                                UserSettings.setOriginalCountry(mUser.getOriginCountry());

                                if (!StringUtils.isValid(mUser.getCurrentCountryCode())) { // get detailed country code
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                                    View viewGlobalSupport = getLayoutInflater().inflate(R.layout.global_support_alert, null);
                                    alertDialog.setView(viewGlobalSupport);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton("Where do you live?", (dialog, which) -> CountryDialog.openDialog(MainActivity.this, "Select Country of Residence",
                                            false,
                                            true,
                                            false,
                                            country -> {
                                                // A chosen country is set on mUser. Closing without
                                                // one runs the whole check again, which refetches
                                                // the profile and shows the alert again if the
                                                // country is still unset.
                                                if (country != null) {
                                                    mUser.setCurrentCountryCode(country.getCode());
                                                } else {
                                                    checkUserCurrentCountryCode();
                                                }
                                            }));

                                    final AlertDialog countryAlert = alertDialog.create();
                                    countryAlert.show();

                                } else {
                                    UserSettings.setCurrentCountryCode(mUser.getCurrentCountryCode());
                                    UserSettings.setCurrentCountry(mUser.getCurrentCountry());
                                }
                            }
                        }
                    }, error -> {
            }
            );
            request.start();
        }
    }

    /**
     * The alert appears only when the latest version is newer than the built-in version string and
     * either it has not been shown for that latest version or the update is compulsory. In both of
     * those cases the version is recorded as shown, even when no alert appeared. For example, if A
     * was recorded and A is still the latest and not compulsory, nothing happens; when B becomes
     * the latest, the check runs once and records B.
     */
    private void checkNewAppUpdate() {
        CommonAPI.GetLatestAppVersion request = new CommonAPI.GetLatestAppVersion(response -> {
            final String latestVersion = response.getLatestVersion();

            if (updateDialogNotYetShown(latestVersion) || response.getCompulsory()) {
                if (DeviceUtils.isNewerVersionAvailable(latestVersion, "3.3.0")) {
                    Utils.INSTANCE.showUpdateAlertDialog(MainActivity.this, response);
                }

                UserSettings.setLastUpdateDialogShownVersion(latestVersion);
            }
        });
        request.start();
    }

    /**
     * True when no version has been recorded or the recorded one differs from latestVersion.
     */
    private boolean updateDialogNotYetShown(String latestVersion) {
        final String lastVersionShown = UserSettings.getLastUpdateDialogShownVersion();
        return lastVersionShown == null || !lastVersionShown.equals(latestVersion);
    }

//-------------------------------------------------------------------------
// Check Pending Auto Upload
//-------------------------------------------------------------------------
    private void checkPending() {
        AutoReview pendingReview = AutoReview.get();
        if (pendingReview != null) {
            autoPendingReview = pendingReview;
            post();
        }
    }

    /**
     * Same as checkPending, for the saved pending tour review, resumed through tourPost.
     */
    private void checkTourPending() {
        TourAutoReview pendingReview = TourAutoReview.get();
        if (pendingReview != null) {
            tourAutoPendingReview = pendingReview;
            tourPost();
        }
    }

    /**
     * Resets the gained points. Then, when the status bar exists and the pending review id is zero
     * or more, it fetches that review and starts uploading photos from index 0. A negative id
     * resumes nothing.
     */
    private void post() {
        UserSettings.resetPointsGained();

        if (customBarBackground != null) {

            if (autoPendingReview.reviewId >= 0) {
                new ReviewAPI.Show(String.valueOf(autoPendingReview.reviewId),
                        UserSettings.getUserId(),
                        response -> {
                            Review review = new Review(response);

                            //clear old photos
                            String image = autoPendingReview.getPhotosArray().get(0).get("data_media_uri");

                            autoPendingReview.deletePendingReviewPhoto(image);

                            uploadPhotos(review, 0);

                        }, error -> {
                }).start();
            }
        }
    }

    /**
     * Fetches the reviews of the pending tour for this user and resumes uploads for the one whose
     * id matches. The stored user id must parse as an int.
     */
    private void tourPost() {
        if (customBarBackground != null) {

            if (tourAutoPendingReview.reviewId >= 0) {
                new TourAPI.ReviewShow(tourAutoPendingReview.tourId,
                        Integer.parseInt(UserSettings.getUserId()),
                        response -> {

                            JSONArray reviewTour = response.optJSONArray("review_tour");

                            for (int i = 0; i < reviewTour.length(); i++) {
                                JSONObject fetchTourJson = reviewTour.optJSONObject(i);
                                TourReview reviewTourItem = new TourReview(fetchTourJson);

                                // Only the entry with the pending id starts an upload chain.
                                if (reviewTourItem.id == tourAutoPendingReview.reviewId) {

                                    String image = tourAutoPendingReview.getPhotosArray().get(0).get("data_media_uri");

                                    tourAutoPendingReview.deletePendingReviewPhoto(image);

                                    uploadTourPhotos(reviewTourItem, 0);
                                }
                            }

                        }, error -> {
                }).start();
            }
        }
    }

    /**
     * Uploads pending shop review photos one at a time. Each call handles one index and recurses
     * from its response or error callback, so uploads never overlap. When index reaches the list
     * size the chain ends: with no failures the submission finishes; otherwise the succeeded
     * photos are removed from the pending record and the bar reports the failed count. Example:
     * with 3 photos where photo 1 fails, the lists end as two URIs and [1], those two are deleted,
     * and the message uses a count of 1.
     */
    private void uploadPhotos(Review review, final int index) {
        // Index 0 starts a new chain, so results from an earlier run are dropped.
        if (index == 0) {
            mSucceededPhotoUris.clear();
            mFailedPhotosIndex.clear();
        }
        if (customBarBackground.getVisibility() == View.INVISIBLE) {
            customBarBackground.setVisibility(View.VISIBLE);
        }
        // check if all photos has been processed
        if (index == autoPendingReview.getPhotosArray().size()) {
            if (mFailedPhotosIndex.isEmpty()) {
                finishSubmitProcess(true, review);
            } else {
                for (String mediaUri : mSucceededPhotoUris)
                    autoPendingReview.deletePendingReviewPhoto(mediaUri);

                customBarTextView.setText("Failed to upload " + StringUtils.pluralFromCount("photo", mFailedPhotosIndex.size()) + ". Continue later");
            }
            return;
        }

        // The count shown is one-based, so index 0 of 3 reads Uploading photo 1 of 3.
        customBarTextView.setText("Uploading photo " + (index + 1) + " of " + autoPendingReview.getPhotosArray().size());
        Map<String, String> photo = autoPendingReview.getPhotosArray().get(index);
        String image = photo.get("data_media_uri");
        // The stored string is turned into a bitmap, scaled within a 960 by 960 bound with FIT
        // logic, and the original is recycled before the scaled copy is encoded to bytes.
        Bitmap bitmap = ImageUtils.StringToBitMap(image);
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, 960, 960, ScalingUtilities.ScalingLogic.FIT);
        bitmap.recycle();
        byte[] imageData = ImageUtils.getByteFromBitmap(scaledBitmap);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", UserSettings.getUserId());
        params.put("shop_id", String.valueOf(autoPendingReview.shopId));
        // The review id comes from the fetched review, not from the pending record.
        params.put("review_id", String.valueOf(review.id));

        String caption = photo.get("data_photo_caption");
        // Captions are trimmed and sent only when they are non-empty after trimming.
        if (caption != null && StringUtils.isValid(caption.trim()))
            params.put("caption", caption.trim());

        params.put("type", photo.get("data_photo_type"));

        PhotoAPI.AddPhotoMultipart request = new PhotoAPI.AddPhotoMultipart(params, imageData,
                response -> {
                    Timber.d("Response %s", response);
                    userPoint = new UserPoint(response.optJSONObject("user_points"));

                    // Once true it is not changed here, so a single level-up among several photos
                    // is enough.
                    if (!showCelebration) {
                        showCelebration = userPoint.isLevelUp();
                    }

                    mSucceededPhotoUris.add(image);

                    uploadPhotos(review, index + 1); // process with next one
                }, error -> {
            // The error body is parsed only for logging. A parse failure is ignored, and the chain
            // still moves on.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    JSONObject errorBody = new JSONObject(new String(error.networkResponse.data));
                    Timber.d("Error %s", errorBody);
                } catch (Exception e) {
                }
            }
            // A failed photo is recorded and skipped rather than retried, so one failure does not
            // stop the photos after it.
            mFailedPhotosIndex.add(index);
            uploadPhotos(review, index + 1);
        });
        request.start();
    }

    /**
     * Same one-at-a-time chain as uploadPhotos, for tour review photos. It uses the tour lists,
     * sends tour_id with a fixed activity type, and reads no user points from the response.
     */
    private void uploadTourPhotos(TourReview review, final int index) {
        if (index == 0) {
            mTourSucceededPhotoUris.clear();
            mTourFailedPhotosIndex.clear();
        }
        if (customBarBackground.getVisibility() == View.INVISIBLE) {
            customBarBackground.setVisibility(View.VISIBLE);
        }
        // check if all photos has been processed
        if (index == tourAutoPendingReview.getPhotosArray().size()) {
            if (mTourFailedPhotosIndex.isEmpty()) {
                // Every photo succeeded, so the submission finishes with the pending tour id.
                finishSubmitTourProcess(true, review, tourAutoPendingReview.tourId);
            } else {
                for (String mediaUri : mTourSucceededPhotoUris)
                    tourAutoPendingReview.deletePendingReviewPhoto(mediaUri);

                customBarTextView.setText("Failed to upload " + StringUtils.pluralFromCount("photo", mTourFailedPhotosIndex.size()) + ". Continue later");
            }
            return;
        }

        customBarTextView.setText("Uploading photo " + (index + 1) + " of " + tourAutoPendingReview.getPhotosArray().size());
        Map<String, String> photo = tourAutoPendingReview.getPhotosArray().get(index);
        String image = photo.get("data_media_uri");
        Bitmap bitmap = ImageUtils.StringToBitMap(image);
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, 960, 960, ScalingUtilities.ScalingLogic.FIT);
        bitmap.recycle();
        byte[] imageData = ImageUtils.getByteFromBitmap(scaledBitmap);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", UserSettings.getUserId());
        params.put("tour_id", String.valueOf(tourAutoPendingReview.tourId));
        params.put("review_id", String.valueOf(review.id));

        String caption = photo.get("data_photo_caption");
        if (caption != null && StringUtils.isValid(caption.trim()))
            params.put("caption", caption.trim());

        params.put("type", "activity");

        TourAPI.AddMultiplePhotos request = new TourAPI.AddMultiplePhotos(params, imageData,
                response -> {
                    Timber.d("Response %s", response);

                    mTourSucceededPhotoUris.add(image);

                    uploadTourPhotos(review, index + 1); // process with next one
                }, error -> {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    JSONObject errorBody = new JSONObject(new String(error.networkResponse.data));
                    Timber.d("Error %s", errorBody);
                } catch (Exception e) {
                }
            }
            mTourFailedPhotosIndex.add(index);
            uploadTourPhotos(review, index + 1);
        });
        request.start();
    }

    /**
     * On success: optionally shares to Facebook, deletes the saved pending review, shows the
     * points gained, logs a JP event, posts the pending-review and submitted events, opens the tip
     * list with the celebration flags, and hides the bar. On failure it shows an error that hides
     * after a delay; the only caller here passes true.
     */
    private void finishSubmitProcess(boolean result, Review review) {
        if (result) {
            // Computed before AutoReview.delete runs.
            boolean hasPhoto = this.autoPendingReview.getPhotosArray().size() > 0;

            if (this.autoPendingReview.shareToFacebook) {
                ShareUtils.postToFacebook("post_type_review", review, hasPhoto);
            }

            AutoReview.delete();

            customBarTextView.setText("Success! " + UserSettings.getPointsGained() + " points earned.");

            if (review.shop.getCountry().equals("JP")) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Posted");
            }

            EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
            // ReviewSubmitted also reaches this activity's own handler, which selects the home
            // tab.
            EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());

            // Check if should show star animation
            if (!showCelebration) {
                pointsEarned = true;
            }
            UserDetailsActivity.openHalalTipListActivity(MainActivity.this, UserSettings.getUserId(),
                    true,
                    showCelebration,
                    pointsEarned,
                    String.valueOf(review.shop.getId()),
                    review.shop.getName(),
                    review.shop.getCountry(),
                    String.valueOf(review.id), "review");

            if (customBarBackground.getVisibility() == View.VISIBLE) {
                customBarBackground.setVisibility(View.INVISIBLE);
            }

        } else {
            customBarTextView.setText("Error submitting review, please try again.");
            durationSnackbar();
        }
    }

    /**
     * On success, deletes the saved pending tour review, shows the points gained, opens the tour
     * review screen with the review and tour ids, and hides the bar.
     */
    private void finishSubmitTourProcess(boolean result, TourReview review, int tourid) {

        if (result) {
            TourAutoReview.delete();
            customBarTextView.setText("Success! " + UserSettings.getPointsGained() + " points earned.");

            // getContext returns the static context, which is this activity once onCreate has run.
            TourReviewActivity.Companion.open(getContext(), String.valueOf(review.id), String.valueOf(tourid));

            if (customBarBackground.getVisibility() == View.VISIBLE) {
                customBarBackground.setVisibility(View.INVISIBLE);
            }
        } else {
            customBarTextView.setText("Error submitting review, please try again.");
            durationSnackbar();
        }

    }

    public class InstallReferrerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

}
