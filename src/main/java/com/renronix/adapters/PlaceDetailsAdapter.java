/*
 * Builds the scrolling list for a place's detail screen as an Epoxy adapter. The constructor first
 * reads a Hotel, Mosque or Market through processObject, then appends a fixed-order details
 * section, a hidden nearby-shops header and one section title. Callers then append or insert
 * comment and post models, which this adapter tracks in two lists so it can refresh the count in
 * the title, clear them, or show a "No post yet" placeholder once the last one is deleted. The
 * adapter is also the listener for those models: their edit callbacks load the item's text and
 * mentions into shared editing views, which setRequiredLayoutForCommentSection must supply first.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.epoxy.EpoxyAdapter;
import com.airbnb.epoxy.EpoxyModel;
import com.renronix.R;
import com.renronix.listeners.CommentViewListener;
import com.renronix.listeners.LoadMoreTextViewListener;
import com.renronix.listeners.PostViewListener;
import com.renronix.models.Comment;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.Post;
import com.renronix.models.Shop;
import com.renronix.models.UserMention;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.PlaceType;
import com.renronix.utils.StringUtils;
import com.renronix.utils.Utils;
import com.renronix.viewmodels.AddressViewModel;
import com.renronix.viewmodels.CarouselViewModel;
import com.renronix.viewmodels.ClickableViewModel;
import com.renronix.viewmodels.CommentViewModel;
import com.renronix.viewmodels.CoordinateViewModel;
import com.renronix.viewmodels.EmptyCommentViewModel;
import com.renronix.viewmodels.ExtraInfoViewModel;
import com.renronix.viewmodels.HeaderTitleViewModel;
import com.renronix.viewmodels.LoadMoreTextViewModel;
import com.renronix.viewmodels.PhoneNumberViewModel;
import com.renronix.viewmodels.PostViewModel;
import com.renronix.viewmodels.SpaceViewModel;
import com.renronix.viewmodels.SummaryViewModel;
import com.renronix.widgets.RecycleEditText;

import java.util.ArrayList;

public class PlaceDetailsAdapter extends EpoxyAdapter implements CommentViewListener, PostViewListener {
   /**
    * Comment models this adapter added, kept in list order; its size drives the title count, and
    * deleting the last one brings the empty placeholder back.
    */
   private ArrayList<CommentViewModel> viewComments = new ArrayList<>();
   /**
    * Set by editCommentViewModel and read back through getEditingCommentViewModel; nothing in this
    * class clears it after the edit.
    */
   private CommentViewModel editingCommentViewModel;

   private ArrayList<PostViewModel> viewPosts = new ArrayList<>();
   private PostViewModel editingPostViewModel;
   /**
    * Shared by comment and post editing: each edit call replaces its contents with the edited
    * item's mentions, and callers read it through getEditingMentionedUsers.
    */
   private ArrayList<UserMention> editingMentionedUsers = new ArrayList<>();

   /**
    * Both titles start with the same text. The constructor appends only one of them,
    * commentsSectionTitle for a Mosque and postsSectionTitle otherwise, so the other one never
    * enters the model list.
    */
   private HeaderTitleViewModel commentsSectionTitle = new HeaderTitleViewModel("Posts");
   private HeaderTitleViewModel postsSectionTitle = new HeaderTitleViewModel("Posts");
   /**
    * Appended in the constructor but hidden until updateNearbyShops receives a non-empty list.
    */
   private HeaderTitleViewModel nearbyRestaurantsSectionTitle = new HeaderTitleViewModel("NEARBY RESTAURANTS");
   private EmptyCommentViewModel emptyCommentViewModel;

   // keep reference objects
   private Object mObject;
   private Activity mActivity;
   private Context mContext;

   /**
    * Both point at this adapter itself, so every comment and post model it creates reports delete
    * and edit requests back here.
    */
   private CommentViewListener mCommentViewListener;
   private PostViewListener mPostViewListener;
   private LoadMoreTextViewListener mLoadMoreListener;
   private LoadMoreTextViewModel loadMoreTextViewModel;

   /**
    * Views supplied by setRequiredLayoutForCommentSection; the edit callbacks dereference them, so
    * that setter has to run before any edit.
    */
   private RelativeLayout mEditingCommentLayout;
   private ImageView mAddPhotoImageView;
   private ImageView mPostButton;
   private RecycleEditText mCommentEditText;

   /**
    * Filled by processObject from the place's concrete type; the constructor compares it with
    * PlaceType.AIRBNB.
    */
   private PlaceType placeType;
   private String mDisplayCoordinate;
   private String mFormattedAddress;
   private Double mLatitude;
   private Double mLongitude;

   /**
    * Optional detail values copied from the place object; each one that StringUtils.isValid
    * accepts gets its own row. Hotels and markets fill phone, website, email and the halal-related
    * fields, while mosques fill phone, website, email, capacity, parking and Friday prayer. Fields
    * a type doesn't fill stay null.
    */
   private String phoneNumber;
   private String website;
   private String email;
   private String qiblaDirection;
   private String prayingRoom;
   private String vegetarianSeafood;
   private String noAlcoholInRoom;
   private String prayingMat;
   private String halalMeat;
   private String halalBeverageInRoom;
   private String noPorkAlcohol;
   private String fridayPrayer;
   private String capacity;
   private String parking;

   /**
    * Filled only for a Hotel; a valid URL adds a clickable row labelled with the affiliate name.
    */
   private String affiliateUrl;
   private String affiliateName;

   public PlaceDetailsAdapter(Activity activity, Object object, Bundle savedInstanceState, LoadMoreTextViewListener listener) {
      super();
      // Runs first because every model built below reads the fields it fills.
      processObject(object);

      mActivity = activity;
      mContext = activity;
      mCommentViewListener = this;
      mPostViewListener = this;
      mLoadMoreListener = listener;

      // Built for every place, but the summary, property-type and about models are appended only
      // when placeType is AIRBNB.
      SummaryViewModel summaryModel = new SummaryViewModel("1", "3", "5", "9");
      Location location = new Location("");
      // Both coordinates come from the place's coordinate object, and this one Location is shared
      // by the address and coordinate rows.
      location.setLatitude(mLatitude);
      location.setLongitude(mLongitude);
      AddressViewModel addressModel = new AddressViewModel(mActivity, savedInstanceState, mObject, mFormattedAddress, location);
      CoordinateViewModel coordinateModel = new CoordinateViewModel(mDisplayCoordinate, location);
      SpaceViewModel spaceModel = new SpaceViewModel(mActivity);
      ExtraInfoViewModel propertyTypeModel = new ExtraInfoViewModel("Property Type", "Apartment");
      ExtraInfoViewModel aboutModel = new ExtraInfoViewModel("About", "I am making a compound ui element that takes an Object (a player) and I want to pick the corresponding image for the team this player plays for(the player object has a string value for its image number. I have the images in the resources folder of my project.");

      // Call order here is display order: details header, phone, address, coordinate, the optional
      // extras, the affiliate link, the AIRBNB block, a spacer, the nearby header and finally the
      // section title. Comments and posts are appended under that title later.
      addModel(new HeaderTitleViewModel("DETAILS", false, true));

      if (StringUtils.isValid(phoneNumber)) {
         addModel(new PhoneNumberViewModel(mActivity, mObject, "Phone", phoneNumber));
      }
      // The address row is added unconditionally, unlike the other detail rows.
      addModel(addressModel);
      if (StringUtils.isValid(mDisplayCoordinate)) {
         addModel(coordinateModel);
      }
      if (StringUtils.isValid(website)) {
         addModel(new ExtraInfoViewModel("Website", website));
      }
      if (StringUtils.isValid(email)) {
         addModel(new ExtraInfoViewModel("Email", email));
      }
      if (StringUtils.isValid(capacity)) {
         addModel(new ExtraInfoViewModel("Capacity", capacity));
      }
      if (StringUtils.isValid(parking)) {
         addModel(new ExtraInfoViewModel("Parking", parking));
      }
      if (StringUtils.isValid(fridayPrayer)) {
         addModel(new ExtraInfoViewModel("Friday Prayer", fridayPrayer));
      }

      if (StringUtils.isValid(qiblaDirection)) {
         addModel(new ExtraInfoViewModel("Qiblat Arrow", qiblaDirection));
      }
      if (StringUtils.isValid(prayingRoom)) {
         addModel(new ExtraInfoViewModel("Praying Room", prayingRoom));
      }
      if (StringUtils.isValid(vegetarianSeafood)) {
         addModel(new ExtraInfoViewModel("Vegetarian/Seafood Menu Available", vegetarianSeafood));
      }
      if (StringUtils.isValid(noAlcoholInRoom)) {
         addModel(new ExtraInfoViewModel("No alcohol in Guest Room", noAlcoholInRoom));
      }
      if (StringUtils.isValid(prayingMat)) {
         addModel(new ExtraInfoViewModel("Praying Mat", prayingMat));
      }
      if (StringUtils.isValid(halalMeat)) {
         addModel(new ExtraInfoViewModel("Halal Meat Available", halalMeat));
      }
      if (StringUtils.isValid(halalBeverageInRoom)) {
         addModel(new ExtraInfoViewModel("Halal Beverage in Guest Room", halalBeverageInRoom));
      }
      if (StringUtils.isValid(noPorkAlcohol)) {
         addModel(new ExtraInfoViewModel("Non-Pork Non-Alcohol menu available", noPorkAlcohol));
      }
      if (StringUtils.isValid(affiliateUrl)) {
         addModel(new ClickableViewModel(mActivity, "View in " + affiliateName, R.drawable.ic_agoda, affiliateUrl));
      }

      if (placeType.equals(PlaceType.AIRBNB)) {
         addModel(summaryModel);
         addModel(propertyTypeModel);
         addModel(aboutModel);
      }
      addModel(spaceModel);
      addModel(nearbyRestaurantsSectionTitle);

      // Kept in the list but hidden, so updateNearbyShops can insert its carousel right after it
      // and reveal it later.
      showModel(nearbyRestaurantsSectionTitle, false);

      // The section title goes last, so models added later with addModel land below it.
      if (object instanceof Mosque) {
         addModel(commentsSectionTitle);
      } else {
         addModel(postsSectionTitle);
      }
   }

   /**
    * Copies display data out of a Hotel, Mosque or Market into fields; for any other object type
    * no field is set, placeType included.
    */
   private void processObject(Object object) {
      mObject = object;
      if (mObject instanceof Hotel) {
         Hotel hotel = (Hotel) object;
         placeType = PlaceType.HOTEL;
         mDisplayCoordinate = hotel.getCoordinate().getDisplayString();
         mFormattedAddress = hotel.getFormattedAddress();
         mLatitude = hotel.getCoordinate().getLatitude();
         mLongitude = hotel.getCoordinate().getLongitude();

         phoneNumber = hotel.getPhone();
         website = hotel.getWebsite();
         email = hotel.getEmail();
         qiblaDirection = hotel.getQiblaDirection();
         prayingRoom = hotel.getPrayingRoom();
         vegetarianSeafood = hotel.getVegetarianSeafood();
         noAlcoholInRoom = hotel.getNoAlcoholInRoom();
         prayingMat = hotel.getPrayingMat();
         halalMeat = hotel.getHalalMeat();
         halalBeverageInRoom = hotel.getHalalBeverageInRoom();
         noPorkAlcohol = hotel.getNoPorkAlcohol();

         affiliateUrl = hotel.getAffiliateUrl();
         affiliateName = hotel.getAffiliateName();
      } else if (mObject instanceof Mosque) {
         Mosque mosque = (Mosque) object;
         placeType = PlaceType.MOSQUE;
         mDisplayCoordinate = mosque.getCoordinate().getDisplayString();
         mFormattedAddress = mosque.getFormattedAddress();
         mLatitude = mosque.getCoordinate().getLatitude();
         mLongitude = mosque.getCoordinate().getLongitude();

         phoneNumber = mosque.getPhoneNumber();
         website = mosque.getWebsite();
         email = mosque.getEmail();
         capacity = mosque.getCapacity();
         parking = mosque.getParking();
         fridayPrayer = mosque.getFridayPrayer();
      }
      else if (mObject instanceof Market) {
         Market market = (Market) object;
         placeType = PlaceType.MARKET;
         mDisplayCoordinate = market.getCoordinate().getDisplayString();
         mFormattedAddress = market.getFormattedAddress();
         mLatitude = market.getCoordinate().getLatitude();
         mLongitude = market.getCoordinate().getLongitude();

         phoneNumber = market.getPhone();
         website = market.getWebsite();
         email = market.getEmail();
         qiblaDirection = market.getQiblaDirection();
         prayingRoom = market.getPrayingRoom();
         vegetarianSeafood = market.getVegetarianSeafood();
         noAlcoholInRoom = market.getNoAlcoholInRoom();
         prayingMat = market.getPrayingMat();
         halalMeat = market.getHalalMeat();
         halalBeverageInRoom = market.getHalalBeverageInRoom();
         noPorkAlcohol = market.getNoPorkAlcohol();
      }
   }

   public void setRequiredLayoutForCommentSection(RecycleEditText editText, RelativeLayout editingCommentLayout, ImageView addPhotoImageView, ImageView postButton) {
      mEditingCommentLayout = editingCommentLayout;
      mAddPhotoImageView = addPhotoImageView;
      mPostButton = postButton;
      mCommentEditText = editText;
   }

   /**
    * Each non-empty call inserts a new carousel directly under the header. An empty list only
    * hides the header and leaves any carousel inserted earlier in place.
    */
   public void updateNearbyShops(ArrayList<Shop> items, String subTitle, boolean isRandom) {
      if (items.size() != 0) {
         showModel(nearbyRestaurantsSectionTitle, true);
         insertModelAfter(new CarouselViewModel(mContext, items, mObject, subTitle, isRandom), nearbyRestaurantsSectionTitle);
      } else {
         showModel(nearbyRestaurantsSectionTitle, false);
      }
   }

   /**
    * Builds a fresh placeholder on each call and appends it at the end of the list; the field
    * keeps only the latest one, which is the one hideEmptyCommentViewModel removes.
    */
   public void showEmptyCommentViewModel() {
      emptyCommentViewModel = new EmptyCommentViewModel("No post yet");
      addModel(emptyCommentViewModel);
   }

   public void hideEmptyCommentViewModel() {
      removeModel(emptyCommentViewModel);
   }

   public void showCommentsSectionTitle() {
      if (mObject instanceof Mosque) {
         showModel(commentsSectionTitle, true);
      } else {
         showModel(postsSectionTitle, true);
      }
   }

   public void hideCommentsSectionTitle() {
      if (mObject instanceof Mosque) {
         showModel(commentsSectionTitle, false);
      } else {
         showModel(postsSectionTitle, false);
      }
   }

   /**
    * Uses the same Mosque test as the constructor, so it returns the title that is actually in the
    * list; a caller can pass the result to showLoadMoreTextViewModel.
    */
   public HeaderTitleViewModel getHeaderTitleViewModel() {
      if (mObject instanceof Mosque) {
         if (commentsSectionTitle != null) {
            return commentsSectionTitle;
         }
      } else {
         if (postsSectionTitle != null) {
            return postsSectionTitle;
         }
      }
      return null;
   }

   /**
    * Inserts the load-more row right after the given header, above any existing comments or posts;
    * the field keeps the latest row for hideLoadMoreTextViewModel.
    */
   public void showLoadMoreTextViewModel(HeaderTitleViewModel headerTitleViewModel) {
      loadMoreTextViewModel = new LoadMoreTextViewModel(mLoadMoreListener);
      insertModelAfter(loadMoreTextViewModel, headerTitleViewModel);
   }

   public void hideLoadMoreTextViewModel() {
      removeModel(loadMoreTextViewModel);
   }

   /**
    * Public pass-through so code outside the adapter can have Epoxy rebind one model after
    * changing it.
    */
   public void notifyModelChange(EpoxyModel<?> model) {
      notifyModelChanged(model);
   }

   public ArrayList<UserMention> getEditingMentionedUsers() {
      return editingMentionedUsers;
   }

   // ************** For Comments ****************** //
   public int addViewComment(Comment comment) {
      // Appends the comment at the bottom of the list and returns its adapter position.
      CommentViewModel commentViewModel = new CommentViewModel(mContext, comment, mObject, mCommentViewListener);
      addModel(commentViewModel);
      viewComments.add(commentViewModel);

      // getModelPosition gives -1 when the title was never added, as for non-Mosque places, so the
      // count is refreshed only on the comments title that is in the list.
      if (getModelPosition(commentsSectionTitle) != -1) {
         commentsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewComments.size(), true));
         notifyModelChanged(commentsSectionTitle);
      }
      // With at least one comment present, the placeholder is removed.
      hideEmptyCommentViewModel();

      return getModelPosition(commentViewModel);
   }

   /**
    * Places the new comment directly above the anchor and records it at index 0 of viewComments.
    * When the anchor is the current first comment, the tracked order still matches the screen and
    * getFirstViewCommentModel returns the new one. Unlike addViewComment, this leaves the empty
    * placeholder alone.
    */
   public int insertViewCommentAbove(Comment comment, CommentViewModel belowCommentViewModel) {
      CommentViewModel commentViewModel = new CommentViewModel(mContext, comment, mObject, mCommentViewListener);
      insertModelBefore(commentViewModel, belowCommentViewModel);
      viewComments.add(0, commentViewModel);

      if (getModelPosition(commentsSectionTitle) != -1) {
         commentsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewComments.size(), true));
         notifyModelChanged(commentsSectionTitle);
      }
      return getModelPosition(commentViewModel);
   }

   /**
    * Removes only the models this adapter tracked; the title text and the empty placeholder are
    * left as they are.
    */
   public void clearViewComments() {
      if (viewComments.size() != 0) {
         for (CommentViewModel model : viewComments) {
            removeModel(model);
         }
         viewComments.clear();
      }
   }

   public CommentViewModel getEditingCommentViewModel() {
      return editingCommentViewModel;
   }

   public CommentViewModel getFirstViewCommentModel() {
      if (viewComments.size() != 0) {
         return viewComments.get(0);
      }
      return null;
   }

   /**
    * Called by a CommentViewModel through the listener set in the constructor. Unlike the add
    * methods, it updates the title without first checking that the title is in the list. For
    * example, deleting the only comment drops the count to 0 and brings back the placeholder.
    */
   @Override
   public void deleteCommentViewModel(CommentViewModel commentViewModel) {
      removeModel(commentViewModel);
      viewComments.remove(commentViewModel);
      commentsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewComments.size(), true));
      notifyModelChanged(commentsSectionTitle);
      if (viewComments.size() == 0) {
         showEmptyCommentViewModel();
      }

      if (mObject instanceof Mosque) {
         // Analytics receive the deleted comment's text, and only for mosques.
         AnalyticsUtils.logMosquePostDeleted((Mosque) mObject, commentViewModel.getComment().commentText);
      }
   }

   /**
    * Loads the comment into the shared edit field and switches the input bar into editing mode.
    */
   @Override
   public void editCommentViewModel(CommentViewModel editCommentViewModel) {
      mCommentEditText.clearFocus();
      editingCommentViewModel = editCommentViewModel;

      Comment comment = editingCommentViewModel.getComment();
      mCommentEditText.requestFocus();

      // update editing mentioned users
      editingMentionedUsers.clear();
      // Cleared first so mentions from an earlier edit do not carry into this one.
      editingMentionedUsers.addAll(comment.mentionedUsers);

      // Text with mentions goes through the mention-aware insert so the mentioned names are set up
      // along with it; plain text uses setText.
      if (comment.mentionedUsers.size() != 0) {
         mCommentEditText.insertMentionedTextToMentionsEditText(comment.commentText, comment.mentionedUsers);
         mCommentEditText.updateCurrentlyMentionUser(comment.mentionedUsers, 0);
      } else {
         mCommentEditText.setText(comment.commentText);
      }
      // Moves the cursor to the end of the loaded text.
      mCommentEditText.setSelection(mCommentEditText.getText().length());

      Utils.INSTANCE.showKeyboard(mActivity);
      // Hides the post button and the add-photo icon and shows the editing layout; nothing in this
      // class restores them.
      mPostButton.setVisibility(View.GONE);
      mEditingCommentLayout.setVisibility(View.VISIBLE);
      mAddPhotoImageView.setVisibility(View.GONE);
   }


   // ************** For Posts ****************** //
   public AddedViewPost addViewPost(Post post) {
      // Follows the same flow as addViewComment for posts, but updates postsSectionTitle, the
      // title used for non-Mosque places, and pairs the resulting position with the model.
      PostViewModel postViewModel = new PostViewModel(mContext, post, mObject, mPostViewListener);
      addModel(postViewModel);
      viewPosts.add(postViewModel);

      if (getModelPosition(postsSectionTitle) != -1) {
         postsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewPosts.size(), true));
         notifyModelChanged(postsSectionTitle);
      }
      hideEmptyCommentViewModel();

      return new AddedViewPost(getModelPosition(postViewModel), postViewModel);
   }

   /**
    * Post counterpart of insertViewCommentAbove; the new model is tracked at index 0 of viewPosts.
    */
   public int insertViewPostAbove(Post post, PostViewModel belowPostViewModel) {
      PostViewModel postViewModel = new PostViewModel(mContext, post, mObject, mPostViewListener);
      insertModelBefore(postViewModel, belowPostViewModel);
      viewPosts.add(0, postViewModel);

      if (getModelPosition(postsSectionTitle) != -1) {
         postsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewPosts.size(), true));
         notifyModelChanged(postsSectionTitle);
      }
      return getModelPosition(postViewModel);
   }

   public void clearViewPosts() {
      if (viewPosts.size() != 0) {
         for (PostViewModel model : viewPosts) {
            removeModel(model);
         }
         viewPosts.clear();
      }
   }

   public PostViewModel getEditingPostViewModel() {
      return editingPostViewModel;
   }

   public PostViewModel getFirstViewPostModel() {
      if (viewPosts.size() != 0) {
         return viewPosts.get(0);
      }
      return null;
   }

   @Override
   public void deletePostViewModel(PostViewModel postViewModel) {
      removeModel(postViewModel);
      viewPosts.remove(postViewModel);
      postsSectionTitle.updateTitleText(StringUtils.pluralFromCount("Post", viewPosts.size(), true));
      notifyModelChanged(postsSectionTitle);
      if (viewPosts.size() == 0) {
         showEmptyCommentViewModel();
      }

      if (mObject instanceof Mosque) {
         AnalyticsUtils.logMosquePostDeleted((Mosque) mObject, postViewModel.getPost().text);
      }
   }

   @Override
   public void editPostViewModel(PostViewModel editPostViewModel) {
      mCommentEditText.clearFocus();
      editingPostViewModel = editPostViewModel;

      Post post = editingPostViewModel.getPost();
      mCommentEditText.requestFocus();

      // update editing mentioned users
      editingMentionedUsers.clear();
      editingMentionedUsers.addAll(post.mentionedUsers);

      if (post.mentionedUsers.size() != 0) {
         mCommentEditText.insertMentionedTextToMentionsEditText(post.text, post.mentionedUsers);
         mCommentEditText.updateCurrentlyMentionUser(post.mentionedUsers, 0);
      } else {
         mCommentEditText.setText(post.text);
      }
      mCommentEditText.setSelection(mCommentEditText.getText().length());

      Utils.INSTANCE.showKeyboard(mActivity);
      mPostButton.setVisibility(View.GONE);
      mEditingCommentLayout.setVisibility(View.VISIBLE);
      mAddPhotoImageView.setVisibility(View.GONE);
   }

   /**
    * Result of addViewPost: the adapter position right after the add, plus the model itself, which
    * callers can keep as an anchor for insertViewPostAbove or for deletion.
    */
   public final class AddedViewPost {
      private final int index;
      private final PostViewModel postViewModel;

      public AddedViewPost(int index, PostViewModel postViewModel) {
         this.index = index;
         this.postViewModel = postViewModel;
      }

      public int getIndex() {
         return index;
      }

      public PostViewModel getViewPost() {
         return postViewModel;
      }
   }
}
