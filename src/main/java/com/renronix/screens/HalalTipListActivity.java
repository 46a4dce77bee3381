/*
 * Lets the user mark halal tips for one shop and submit the result. onCreate reads the shop, user
 * and origin extras, sets up the toolbar (a "Review Posted" variant with a skip item when launched
 * after a review), and loads the tips through DataCollectionAPI.HalalTips, recording each tip's
 * initial submitted flag by title. Submitting sorts every tip into an add list or a remove list by
 * its current flag and sends both with ShopAPI.SubmitHalalTips. On success the screen finishes,
 * posts a HalalTipSubmitted event on the default EventBus, and logs analytics that compare the
 * final flags with the initial ones. Close and skip finish without submitting or logging.
 */
package com.renronix.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renronix.R;
import com.renronix.adapters.GeneralListAdapter;
import com.renronix.events.SubmissionEvents;
import com.renronix.models.HalalTip;
import com.renronix.networking.DataCollectionAPI;
import com.renronix.networking.ShopAPI;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import timber.log.Timber;

public class HalalTipListActivity extends AppCompatActivity
    implements Toolbar.OnMenuItemClickListener {

  private static final String OPEN_FROM = "open_from";
  /**
   * This value and the next one are the origins sendAnalytics maps to a readable label; any other
   * value yields an empty label.
   */
  public static final String OPEN_FROM_SHOP_DETAILS = "open_from_shop_details";
  public static final String OPEN_FROM_POSTED_REVIEW = "open_from_posted_review";

  private ProgressBar mFooterProgressBar;

  private ArrayList<Object> mHalalTipChoices = new ArrayList<>();
  private GeneralListAdapter mAdapter;
  private ProgressDialog mProgressDialog;

  private String shopId;
  private String shopName;
  private String shopCountry;
  private String appUserId;
  private String openFrom;

  /**
   * Set from the "mReviewHalalAdapter" extra; when true, the toolbar switches to its post-review
   * variant.
   */
  public boolean ReviewHalalAdapter = false;

  /**
   * Keyed by tip title, so two tips with the same title share one entry and the later one wins.
   */
  private Map<String, Boolean> initialHalalTipsSubmittedState = new HashMap<>();

  /**
   * This list and the next are filled in submitHalalTips and emptied when a submission fails, so a
   * retry starts from empty lists.
   */
  private ArrayList<String> addedHalalTips = new ArrayList<>();
  private ArrayList<String> removedHalalTips = new ArrayList<>();

  public static void openActivity(Activity activity, String shopId, String shopName,
                                  String shopCountry, String openFrom,
                                  boolean reviewPosted) {
    Intent intent = new Intent(activity, HalalTipListActivity.class);
    // The user id is taken from UserSettings at launch time and travels in the intent.
    intent.putExtra("appUserId", UserSettings.getUserId());
    intent.putExtra("shopId", shopId);
    intent.putExtra("shopName", shopName);
    intent.putExtra("shopCountry", shopCountry);
    intent.putExtra("mReviewHalalAdapter", reviewPosted);
    intent.putExtra(OPEN_FROM, openFrom);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_halal_tip_list);

    ListView listView = findViewById(R.id.list_view);
    Toolbar toolbar = findViewById(R.id.toolbar);
    TextView halalTipsTextView = findViewById(R.id.HalalTips);
    Button submitButton = findViewById(R.id.button_submit);

    appUserId = getIntent().getStringExtra("appUserId");
    shopId = getIntent().getStringExtra("shopId");
    shopName = getIntent().getStringExtra("shopName");
    shopCountry = getIntent().getStringExtra("shopCountry");
    ReviewHalalAdapter = getIntent().getBooleanExtra("mReviewHalalAdapter",false);
    openFrom = getIntent().getStringExtra(OPEN_FROM);

    toolbar.setTitle("Halal Tips");
    toolbar.inflateMenu(R.menu.menu_halal_tip_list);
    // Skip is hidden by default and shown only in the post-review variant, where close is hidden
    // instead.
    toolbar.findViewById(R.id.item_skip).setVisibility(View.GONE);
    toolbar.setOnMenuItemClickListener(this);

    halalTipsTextView.setVisibility(View.GONE);

    if(ReviewHalalAdapter){
      toolbar.setTitle("Review Posted");
      toolbar.findViewById(R.id.item_skip).setVisibility(View.VISIBLE);
      toolbar.findViewById(R.id.item_close).setVisibility(View.GONE);
      halalTipsTextView.setVisibility(View.VISIBLE);
    }

    // The footer spinner stays visible until fetchData either succeeds or fails.
    View footerProgressBar =
        getLayoutInflater().inflate(R.layout.footer_progress_bar, null);

    mFooterProgressBar = footerProgressBar.findViewById(R.id.progress_bar);
    mFooterProgressBar.setVisibility(View.VISIBLE);
    listView.addFooterView(footerProgressBar);

    mAdapter = new GeneralListAdapter(this, mHalalTipChoices);
    listView.setAdapter(mAdapter);

    submitButton.setOnClickListener(v -> {
      submitHalalTips();
    });

    // Not cancelable, so the user waits for a reply; both submit callbacks dismiss it.
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCancelable(false);
    mProgressDialog.setMessage("Submitting halal tips...");

    fetchData();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.item_close:
      case R.id.item_skip:
        // Both items end the screen with false, which skips the event and the analytics.
        submissionDone(false);
        return true;

      default:
        return false;
    }
  }

  private void fetchData() {
    Timber.d("Start fetching halal tips");
    new DataCollectionAPI.HalalTips(shopId,appUserId,json -> {
      JSONArray jsonArray = json.optJSONArray("array");

      // A missing or empty array leaves the list empty, but the spinner is still hidden.
      if (jsonArray != null && jsonArray.length() > 0) {
        for (int i = 0; i < jsonArray.length(); i++) {
          HalalTip halalTip = new HalalTip(jsonArray.optJSONObject(i));
          mHalalTipChoices.add(halalTip);
          initialHalalTipsSubmittedState.put(halalTip.title, halalTip.submitted);
        }
      }

      mAdapter.notifyDataSetChanged();

      mFooterProgressBar.setVisibility(View.GONE);

    }, error -> {
      Utils.INSTANCE.showToastWithStatus("Error loading halal tips");
      // Submitting is blocked after a failed load, since there are no tips to send.
      findViewById(R.id.button_submit).setEnabled(false);
      mFooterProgressBar.setVisibility(View.GONE);
    }).start();
  }

  private void submitHalalTips() {
    mProgressDialog.show();

    // Each id is followed by a comma, for example tips 3 and 7 marked and 5 unmarked give add_ids
    // "3,7," and remove_ids "5,"; unchanged tips are sent as well.
    StringBuilder addIds = new StringBuilder();
    StringBuilder removeIds = new StringBuilder();

    for (Object choice : mHalalTipChoices) {
      // The cast holds because fetchData is the only code that adds to this list, and it adds only
      // HalalTip objects.
      HalalTip halalTip = (HalalTip) choice;
      if (halalTip.submitted) {
        addIds.append(halalTip.id);
        addIds.append(",");

        addedHalalTips.add(halalTip.title);
      } else {
        removeIds.append(halalTip.id);
        removeIds.append(",");

        removedHalalTips.add(halalTip.title);
      }
    }

    HashMap<String, String> params = new HashMap<>();
    params.put("shop_id", shopId);
    params.put("user_id", appUserId);
    params.put("add_ids", addIds.toString());
    params.put("remove_ids", removeIds.toString());

    new ShopAPI.SubmitHalalTips(params, obj -> {
      Utils.INSTANCE.showToastWithStatus("Halal tips submitted");
      mProgressDialog.dismiss();
      submissionDone(true);
    }, error -> {
      Utils.INSTANCE.showToastWithStatus("Error submitting halal tips, please try again.");
      mProgressDialog.dismiss();
      addedHalalTips.clear();
      removedHalalTips.clear();
    }).start();
  }

  private void submissionDone(boolean isHalalTipSubmitted) {
    // finish() does not stop this method, so the event and the analytics below still run.
    finish();

    if (isHalalTipSubmitted) {
      EventBus.getDefault().post(new SubmissionEvents.HalalTipSubmitted());

      sendAnalytics();
    }
  }

  private void sendAnalytics() {
    String from = "";
    if (openFrom.equals(OPEN_FROM_SHOP_DETAILS)) {
      from = "Restaurant Details";
    } else if (openFrom.equals(OPEN_FROM_POSTED_REVIEW)) {
      from = "After Review Post";
    }

    // The summary event gets the readable label, while the per-tip events below get the raw
    // openFrom value.
    AnalyticsUtils.logHalalTipsSubmitted(shopName, shopCountry, from);

    for (String addedHalalTip : addedHalalTips) {
      // Logged only for tips that were initially unmarked, so tips that were already marked and
      // stayed marked are not counted as added.
      if (!initialHalalTipsSubmittedState.get(addedHalalTip)) {
        AnalyticsUtils.logHalalTipAdded(shopName, shopCountry, addedHalalTip, openFrom);
      }
    }

    for (String removedHalalTip : removedHalalTips) {
      // Logged only for tips that were initially marked, so tips that were never marked are not
      // counted as removed.
      if (initialHalalTipsSubmittedState.get(removedHalalTip)) {
        AnalyticsUtils
            .logHalalTipRemoved(shopName, shopCountry, removedHalalTip, openFrom);
      }
    }
  }
}
