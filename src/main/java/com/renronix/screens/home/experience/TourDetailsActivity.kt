/*
 * Shows one tour that arrives as a serialized intent extra. It fills the header media, the
 * descriptive text, a price list of variations and a floating contact menu, then asks the server
 * for the tour's first review and fills the review card when the answer arrives. onCreate does all
 * the setup, and everything in it depends on mTour being parsed; when it is not, the activity
 * finishes at once. The review views and their listeners are wired only inside the ReviewShow
 * success callback, after mReview is set. The contact menu is driven by hideMenuLayout toggling
 * between the two setMenuVisible states, and open() writes the extras that onCreate reads.
 */
package com.renronix.screens.home.experience

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renronix.R
import com.renronix.adapters.TourPriceAdapter
import com.renronix.models.Tour
import com.renronix.models.TourReview
import com.renronix.networking.CommonAPI
import com.renronix.networking.TourAPI
import com.renronix.networking.UXCamAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.MainActivity
import com.renronix.screens.UserDetailsActivity
import com.renronix.screens.home.experience.review.TourReviewActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.AnimUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.ExpandableTextView
import com.renronix.widgets.photoviewer.PhotoViewerActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.uxcam.UXCam
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds the contact-menu and price-list views plus the tour and review that onCreate and its
 * callbacks share. Each is filled during onCreate or its network callbacks and read later by click
 * handlers.
 */
class TourDetailsActivity : AppCompatActivity() {
    private var mWSButton: FloatingActionButton? = null
    private var mMessengerButton: FloatingActionButton? = null
    /**
     * Overlay behind the contact buttons. Whether its visibility is GONE is what hideMenuLayout
     * reads to decide between opening and closing the menu.
     */
    private var mContactMenuLayout: View? = null
    /**
     * Receives the filtered variations and then the child variations in onCreate. Each
     * addVariations call is followed by notifyDataSetChanged.
     */
    private var mAdapter: TourPriceAdapter? = null
    private var openChatFab: FloatingActionButton? = null
    /**
     * Parsed from the "tour" extra. When it is null, onCreate finishes the activity, so every
     * later use assumes it is set.
     */
    var mTour: Tour? = null
    /**
     * Set only in the ReviewShow success callback, from the first entry of review_tour. The
     * review-card listeners are attached after this assignment.
     */
    var mReview: TourReview? = null
    /**
     * Copied from the "prev_page" extra, which is false when absent. The Up handler reads it to
     * pick the screen to launch when this activity is the task root.
     */
    private var page:  Boolean?=null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_details)
        if (intent != null) {
            // The extra holds the string produced by Tour.toString in open(), and toObject turns
            // it back into a Tour. A null result sends control to the finish branch at the end of
            // onCreate.
            mTour = Tour.toObject(intent.getStringExtra("tour"))
            page = intent.getBooleanExtra("prev_page",false)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (null != mTour) {

            // Reads city, state and country from mTour, so it can only run inside this non-null
            // branch.
            uploadUXCam()
            AnalyticsUtils.logTourViewed(mTour!!)
            setTitle(mTour?.name)
            val textView = findViewById<View>(R.id.titleText) as TextView
            textView.text = mTour?.name
            // isCoverVideo is force-unwrapped, so a null flag throws. True hides the image and
            // shows the YouTube player; false does the reverse.
            if (mTour!!.isCoverVideo!!) {
                val simpleDraweeView = findViewById<View>(R.id.imageView) as SimpleDraweeView
                simpleDraweeView.visibility = View.GONE
                val videoView = findViewById<View>(R.id.videoView) as YouTubePlayerView
                videoView.visibility = View.VISIBLE
                // Registering the player view as a lifecycle observer lets the player library
                // follow the activity's lifecycle events.
                lifecycle.addObserver(findViewById<YouTubePlayerView>(R.id.videoView))
                (findViewById<YouTubePlayerView>(R.id.videoView)).addYouTubePlayerListener(
                    object : AbstractYouTubePlayerListener() {
                        override fun onReady(youTubePlayer: YouTubePlayer) {
                            super.onReady(youTubePlayer)
                            // The video is loaded only once the player reports ready, starting at
                            // 0 seconds. coverVideoId must be non-null by then.
                            val videoId = mTour!!.coverVideoId!!
                            youTubePlayer.loadVideo(videoId, 0f)
                        }
                    })
            } else {
                val simpleDraweeView = findViewById<View>(R.id.imageView) as SimpleDraweeView
                simpleDraweeView.visibility = View.VISIBLE
                val videoView = findViewById<View>(R.id.videoView) as YouTubePlayerView
                videoView.visibility = View.GONE
                val imageView = findViewById<View>(R.id.imageView) as SimpleDraweeView
                imageView.setImageURI(Uri.parse(mTour?.coverPhotoUrl), null)
            }
            val detailText = findViewById<View>(R.id.detailText) as TextView
            detailText.text = mTour?.details
            val tv = findViewById<View>(R.id.detailText) as TextView
            // Called after the details text is assigned, with a 3-line limit and the ".. See More"
            // label.
            ExpandableTextView.makeTextViewResizable(tv, 3, ".. See More", true)
            val locationText = findViewById<View>(R.id.locationText) as TextView
            // Builds "city, state, country name", with the country code turned into a readable
            // name by LocationUtils.
            locationText.text =
                mTour?.city + ", " + mTour?.state + ", " + LocationUtils.getCountryNameByCode(
                    this,
                    mTour?.country
                )
            // meetingPoint is force-unwrapped. A non-empty value is rendered from HTML; an empty
            // one hides the pickup row.
            if (mTour!!.meetingPoint!!.isNotEmpty()) {
                val pickupText = findViewById<View>(R.id.pickupText) as TextView
                pickupText.text = Html.fromHtml(mTour?.meetingPoint)
                pickupText.visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.pickupText).visibility = View.GONE
            }
            val durationText = findViewById<View>(R.id.durationText) as TextView
            // For example, a duration of 3 and business hours "9am-5pm" give "3 hrs duration ·
            // 9am-5pm". The number is printed with its own toString.
            durationText.text =
                mTour?.duration.toString() + " hrs duration" + " · " + mTour?.businessHours
            if (mTour!!.inclusions!!.isNotEmpty()) {
                val inclusionsText = findViewById<View>(R.id.inclusionsText) as TextView
                // Adding the Spanned from fromHtml to a String keeps only its plain text. Tags are
                // stripped and no styling survives; the exclusions line below works the same way.
                inclusionsText.text = "Included : " + Html.fromHtml(mTour?.inclusions)
            } else {
                findViewById<TextView>(R.id.inclusionsText).visibility = View.GONE
            }
            if (mTour!!.exclusions!!.isNotEmpty()) {
                val exclusionsText = findViewById<View>(R.id.exclusionsText) as TextView
                exclusionsText.text = "Not included : " + Html.fromHtml(mTour?.exclusions)
            } else {
                findViewById<TextView>(R.id.exclusionsText).visibility = View.GONE
            }
            // When min and max prices differ, the tour's price text is shown. When they are equal,
            // the single price is shown with a ¥ prefix; for example, minPriceText "5000" gives
            // "¥5000".
            if (mTour?.minPrice != mTour?.maxPrice) {
                val priceText = findViewById<View>(R.id.priceText) as TextView
                priceText.text = mTour?.price
            } else {
                val priceText = findViewById<View>(R.id.priceText) as TextView
                priceText.text = "¥" + mTour?.minPriceText
            }

            mAdapter = TourPriceAdapter(this)

            val mLayoutManager: RecyclerView.LayoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            val variationView = findViewById<View>(R.id.variationView) as RecyclerView
            // setHasFixedSize tells the RecyclerView that changes to the adapter's content do not
            // change its own size.
            variationView.setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.variationView).layoutManager = mLayoutManager

            findViewById<RecyclerView>(R.id.variationView).adapter = mAdapter

            // Today's date in the default time zone. It is rebuilt below as a dd-MM-yyyy string,
            // so the parsed value has no time-of-day part.
            val calendar = Calendar.getInstance(TimeZone.getDefault())


            val date = calendar[Calendar.DAY_OF_MONTH]
            val month = calendar[Calendar.MONTH] + 1
            val year = calendar[Calendar.YEAR]

            // With the dd-MM-yyyy pattern these strings parse as 10 November and 10 December of
            // the current year.
            val windowStart = "10-11-$year"
            val windowEnd = "10-12-$year"
            // Day and month are not zero-padded, for example "5-3-2024". SimpleDateFormat still
            // parses this because the dashes separate the fields.
            val currentDate = "$date-$month-$year"

            val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
            // Position within mTour.variations. It is incremented for every variation, including
            // the ones that are skipped.
            var variationIndex = 0
            for (t: Tour.Variation in mTour!!.variations) {
                // A "Premium Plan" variation is kept only at one position: index 1 while today
                // lies strictly inside the window, index 2 otherwise; any other Premium Plan entry
                // is dropped. Non-premium variations are always kept. Example: for [Basic, Premium
                // Plan, Premium Plan], 20 November shows Basic and index 1, while 1 January shows
                // Basic and index 2.
                if (t.priceDetails == "Premium Plan") {
                    val date1: Date = simpleDateFormat.parse(currentDate)
                    val date2: Date = simpleDateFormat.parse(windowStart)
                    val date3: Date = simpleDateFormat.parse(windowEnd)
                    if (isWithinRange(date1, date2, date3)) {
                        if (variationIndex == 1) {
                            mAdapter!!.addVariations(t)
                            mAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        if (variationIndex == 2) {
                            mAdapter!!.addVariations(t)
                            mAdapter!!.notifyDataSetChanged()
                        }
                    }
                } else {
                    mAdapter!!.addVariations(t)
                    mAdapter!!.notifyDataSetChanged()
                }
                variationIndex++
            }
            // Child variations are appended after the filtered ones, all of them and without any
            // filtering.
            for (ct: Tour.Variation in mTour!!.childVariations) {
                mAdapter!!.addVariations(ct)
                mAdapter!!.notifyDataSetChanged()
            }

            // Booking needs a signed-in user. Anonymous users get the login snackbar instead.
            findViewById<View>(R.id.btnBook).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!UserSettings.isAnonymousUser()) {
                        BookTourActivity.open(this@TourDetailsActivity, mTour!!)
                    } else {
                        Utils.showLoginSnackbar(this@TourDetailsActivity)
                    }
                }
            })

            // Tapping the overlay, like tapping chatFab, goes through hideMenuLayout. That method
            // toggles the menu rather than only hiding it.
            mContactMenuLayout = findViewById(R.id.layout_contact_menu)
            mContactMenuLayout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    hideMenuLayout()
                }
            })
            openChatFab = findViewById<View>(R.id.chatFab) as FloatingActionButton
            // setExpanded(false) puts each of the three floating buttons in its collapsed state
            // before its listener is attached.
            openChatFab!!.setExpanded(false)
            openChatFab?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    hideMenuLayout()
                }
            })
            mMessengerButton = findViewById<View>(R.id.fab_messenger) as FloatingActionButton
            mMessengerButton!!.setExpanded(false)
            mMessengerButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens a fixed Messenger page with an ACTION_VIEW intent for whatever app
                    // handles the URI, then toggles the menu.
                    val uri =
                        Uri.parse("http://m.me/exampletours/")
                    val messengerIntent = Intent(Intent.ACTION_VIEW, uri)
                    messengerIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    messengerIntent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    startActivity(messengerIntent)
                    hideMenuLayout()
                }
            })
            mWSButton = findViewById<View>(R.id.fab_whatsapp) as FloatingActionButton
            mWSButton!!.setExpanded(false)
            mWSButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The WhatsApp link is fetched for this tour's id. Only the success path opens
                    // it and toggles the menu; a failure just shows a toast and leaves the menu as
                    // it is.
                    CommonAPI.GetWhatsappLink(mTour!!.id, { response ->
                        val wsLink: String = response.optString("whatsapp_link")
                        val whatsappIntent = Intent(Intent.ACTION_VIEW, Uri.parse(wsLink))
                        whatsappIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        whatsappIntent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                        startActivity(whatsappIntent)
                        hideMenuLayout()
                    }, { error ->
                        Toast.makeText(
                            this@TourDetailsActivity, "Unable to proceed", Toast.LENGTH_SHORT
                        ).show()
                    }).start()
                }
            })
            // UserSettings.getUserId must hold a decimal integer string, or parseInt throws before
            // the request is built. The reply arrives asynchronously, so the review area keeps its
            // layout state until one of the callbacks runs.
            TourAPI.ReviewShow(mTour!!.id, Integer.parseInt(UserSettings.getUserId()),
                Response.Listener { response ->
                    val reviews: JSONArray? = response.optJSONArray("review_tour")
                    if (reviews != null) {
                        val review: JSONObject? = reviews.optJSONObject(0)
                        if (review != null) {
                            mReview = TourReview(review)
                            findViewById<LinearLayout>(R.id.sectionUser).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.reviewLayout).visibility = View.VISIBLE
                            // A review without a user hides the user row. The date and follow
                            // handling below check for this case as well.
                            if (mReview!!.user != null) {
                                val user = mReview!!.user
                                val name = user.displayName

                                // Add official icon near user name
                                if (mReview!!.user.isOfficial) {
                                    findViewById<TextView>(R.id.textUsername).text = "$name "
                                    findViewById<TextView>(R.id.textUsername)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            0, 0, R.drawable.ic_official, 0
                                        )
                                } else if (mReview!!.user.isTopUser) {
                                    findViewById<TextView>(R.id.textUsername).text = "$name "
                                    findViewById<TextView>(R.id.textUsername)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            0, 0, R.drawable.ic_top_user, 0
                                        )
                                } else {
                                    findViewById<TextView>(R.id.textUsername).text = name
                                    findViewById<TextView>(R.id.textUsername)
                                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                                }

                                // Loads the profile photo at size 80. A letter image built from
                                // the display name is set as the placeholder shown until the photo
                                // loads.
                                ImageUtils.setDraweeImage(
                                    findViewById(R.id.imageUser), mReview!!.user.profilePhotoUrl, 80
                                )
                                findViewById<SimpleDraweeView>(R.id.imageUser).hierarchy.
                                setPlaceholderImage(
                                    ImageUtils.createLetterImage(
                                        this@TourDetailsActivity, mReview!!.user.displayName
                                    )
                                )

                                findViewById<LinearLayout>(R.id.sectionUser).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            // Opening the profile needs a signed-in user.
                                            // setFinishState(false) is called before opening it,
                                            // as it also is before each photo-viewer launch below.
                                            if (!UserSettings.isAnonymousUser()) {
                                                UserSettings.setFinishState(false)
                                                UserDetailsActivity.openActivity(
                                                    this@TourDetailsActivity,
                                                    mReview!!.user.id.toString()
                                                )
                                            } else {
                                                Utils.showLoginSnackbar(this@TourDetailsActivity)
                                            }
                                        }
                                    })
                            } else {
                                findViewById<LinearLayout>(R.id.sectionUser).visibility = View.GONE
                            }
                            findViewById<TextView>(R.id.textDate)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        // Guards against a review with no user, since this
                                        // listener is attached even when the user row is hidden.
                                        if (mReview!!.user == null) return
                                        if (!UserSettings.isAnonymousUser()) {
                                            UserDetailsActivity.openActivity(
                                                this@TourDetailsActivity,
                                                mReview!!.user.id.toString()
                                            )
                                        } else {
                                            Utils.showLoginSnackbar(this@TourDetailsActivity)
                                        }
                                    }
                                })

                            // Show/hide Follow button.
                            if (mReview!!.user != null) {
                                val user = mReview!!.user
                                // The follow toggle is shown only when the reviewer is not the
                                // current user, the viewer is signed in and the reviewer id is not
                                // 1. Otherwise the toggle is hidden and the user row gets 8-pixel
                                // top and bottom padding instead of none.
                                if (!(user.id.toString() == UserSettings.getUserId())
                                    && !UserSettings.isAnonymousUser()
                                    && user.id != 1
                                ) {
                                    findViewById<ImageView>(R.id.imageFollow).visibility =
                                        View.VISIBLE
                                    val id: Int
                                    // The icon reflects the follow state that came with the review
                                    // payload.
                                    if (user.isFollowing) {
                                        id = R.drawable.card_followed
                                    } else {
                                        id = R.drawable.card_follow
                                    }
                                    findViewById<ImageView>(R.id.imageFollow).setImageResource(id)
                                    findViewById<LinearLayout>(R.id.sectionUser).setPadding(
                                        0, 0, 0, 0
                                    )
                                    findViewById<ImageView>(R.id.imageFollow).setOnClickListener(
                                        object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                // Unfollowing asks for confirmation first; following
                                                // happens immediately.
                                                if (user.isFollowing) {
                                                    // Alert Dialog
                                                    val builder =
                                                        AlertDialog.Builder(this@TourDetailsActivity)
                                                    builder.setMessage("Are you sure you want to unfollow user?")
                                                    builder.setPositiveButton(
                                                        "Unfollow",
                                                        object : DialogInterface.OnClickListener {
                                                            override fun onClick(
                                                                d: DialogInterface, which: Int
                                                            ) {
                                                                // The request is started, and the local flag and
                                                                // icon are flipped without waiting for the server's
                                                                // result.
                                                                UserAPI.Unfollow(user).start()
                                                                user.isFollowing = false
                                                                findViewById<ImageView>(R.id.imageFollow).setImageResource(
                                                                    R.drawable.card_follow
                                                                )
                                                                if (mReview!!.user.isFollowing) {
                                                                    if (mReview!!.user != null &&
                                                                        mReview!!.user.id == user.id
                                                                    ) {
                                                                        mReview!!.user.isFollowing =
                                                                            true
                                                                    }
                                                                } else {
                                                                    if (mReview!!.user != null &&
                                                                        mReview!!.user.id == user.id
                                                                    ) {
                                                                        mReview!!.user.isFollowing =
                                                                            false
                                                                    }
                                                                }
                                                            }
                                                        })
                                                    builder.setNegativeButton("Cancel", null)
                                                    builder.show()
                                                } else {
                                                    // As with unfollow, the local state and icon change
                                                    // as soon as the request is started.
                                                    UserAPI.Follow(user).start()
                                                    user.isFollowing = true
                                                    findViewById<ImageView>(R.id.imageFollow).setImageResource(
                                                        R.drawable.card_followed
                                                    )
                                                    if (mReview!!.user.isFollowing) {
                                                        if (mReview!!.user != null &&
                                                            mReview!!.user.id == user.id
                                                        ) {
                                                            mReview!!.user.isFollowing = true
                                                        }
                                                    } else {
                                                        if (mReview!!.user != null &&
                                                            mReview!!.user.id == user.id
                                                        ) {
                                                            mReview!!.user.isFollowing = false
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                } else {
                                    findViewById<ImageView>(R.id.imageFollow).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.sectionUser).setPadding(
                                        0, 8, 0, 8
                                    )
                                }
                            } else {
                                findViewById<ImageView>(R.id.imageFollow).visibility = View.GONE
                            }
                            // Date and text are filled for every shown review, whether or not it
                            // has a user.
                            findViewById<TextView>(R.id.textDate).text = mReview!!.postedDate
                            findViewById<TextView>(R.id.reviewText).text = mReview!!.text
                            // Up to four thumbnails are filled. populateImage hides any slot whose
                            // URL is empty, and the container layouts for slots 2 to 4 appear only
                            // when enough photos exist.
                            if (mReview!!.photos.size > 0) {
                                findViewById<LinearLayout>(R.id.reviewImagesContainer).visibility =
                                    View.VISIBLE
                                val photoCount = mReview!!.photos.size

                                val photoUrl1 = mReview!!.photoUrl1
                                populateImage(photoUrl1, findViewById(R.id.reviewImageView1), 0)
                                val photoUrl2 = mReview!!.photoUrl2
                                populateImage(photoUrl2, findViewById(R.id.reviewImageView2), 1)
                                findViewById<LinearLayout>(R.id.reviewImageView2Layout).visibility =
                                    if (photoCount >= 2) View.VISIBLE else View.GONE
                                findViewById<FrameLayout>(R.id.reviewImageView3Layout).visibility =
                                    if (photoCount >= 3) View.VISIBLE else View.GONE
                                findViewById<FrameLayout>(R.id.reviewImageView4Layout).visibility =
                                    if (photoCount >= 4) View.VISIBLE else View.GONE

                                // With five or more photos, the third slot shows a "+N" overlay
                                // counting the photos past the fourth; for example, 7 photos give
                                // "+3". Photos 3 and 4 also swap slots, so the fourth photo sits
                                // under the overlay. The click handlers below use the same swap
                                // when choosing the start index.
                                if (photoCount >= 5) {
                                    findViewById<TextView>(R.id.reviewImageView3Text).text =
                                        ("+" + (photoCount - 4))
                                    findViewById<TextView>(R.id.reviewImageView3Text).visibility =
                                        View.VISIBLE
                                    findViewById<View>(R.id.reviewImageView3OverLay).visibility =
                                        View.VISIBLE

                                    val photoUrl3 = mReview!!.photoUrl3
                                    populateImage(photoUrl3, findViewById(R.id.reviewImageView4), 2)
                                    val photoUrl4 = mReview!!.photoUrl4
                                    populateImage(photoUrl4, findViewById(R.id.reviewImageView3), 3)
                                } else {
                                    findViewById<TextView>(R.id.reviewImageView3Text).visibility =
                                        View.GONE
                                    findViewById<View>(R.id.reviewImageView3OverLay).visibility =
                                        View.GONE

                                    val photoUrl3 = mReview!!.photoUrl3
                                    populateImage(photoUrl3, findViewById(R.id.reviewImageView3), 2)
                                    val photoUrl4 = mReview!!.photoUrl4
                                    populateImage(photoUrl4, findViewById(R.id.reviewImageView4), 3)
                                }

                                // add click listeners
                                findViewById<SimpleDraweeView>(R.id.reviewImageView1).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            // Each thumbnail opens the photo pager at the index of
                                            // the photo it displays.
                                            UserSettings.setFinishState(false)
                                            PhotoViewerActivity.openPagerActivity(
                                                this@TourDetailsActivity,
                                                mReview!!.photos, 0
                                            )
                                        }
                                    })
                                findViewById<SimpleDraweeView>(R.id.reviewImageView2).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            UserSettings.setFinishState(false)
                                            PhotoViewerActivity.openPagerActivity(
                                                this@TourDetailsActivity, mReview!!.photos, 1
                                            )
                                        }
                                    })
                                findViewById<SimpleDraweeView>(R.id.reviewImageView3).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            // Under the five-photo swap, this slot holds the
                                            // fourth photo (index 3); otherwise it holds the third
                                            // (index 2).
                                            if (photoCount >= 5) {
                                                UserSettings.setFinishState(false)
                                                PhotoViewerActivity.openPagerActivity(
                                                    this@TourDetailsActivity, mReview!!.photos, 3
                                                )
                                            } else {
                                                UserSettings.setFinishState(false)
                                                PhotoViewerActivity.openPagerActivity(
                                                    this@TourDetailsActivity, mReview!!.photos, 2
                                                )
                                            }
                                        }
                                    })
                                findViewById<SimpleDraweeView>(R.id.reviewImageView4).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            if (photoCount >= 5) {
                                                UserSettings.setFinishState(false)
                                                PhotoViewerActivity.openPagerActivity(
                                                    this@TourDetailsActivity, mReview!!.photos, 2
                                                )
                                            } else {
                                                UserSettings.setFinishState(false)
                                                PhotoViewerActivity.openPagerActivity(
                                                    this@TourDetailsActivity, mReview!!.photos, 3
                                                )
                                            }
                                        }
                                    })
                            } else {
                                findViewById<LinearLayout>(R.id.reviewImagesContainer).visibility =
                                    View.GONE
                            }
                            // Shows the review section and its separators, and makes the button
                            // open the full review list for this tour.
                            findViewById<LinearLayout>(R.id.sectionReview).visibility =
                                View.VISIBLE
                            findViewById<Space>(R.id.emptySpace).visibility = View.VISIBLE
                            findViewById<View>(R.id.lineSeparator).visibility = View.VISIBLE
                            findViewById<View>(R.id.lineSeparator2).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.btnReview).setOnClickListener(
                                object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        TourReviewActivity.open(this@TourDetailsActivity, mTour!!)
                                    }
                                })
                            findViewById<TextView>(R.id.reviewBtnText).setText("Read all reviews")
                        } else {
                            // A first entry that is not an object hides the same review views as a
                            // missing array, so no blank card is left.
                            findViewById<LinearLayout>(R.id.sectionReview).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.sectionUser).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.reviewLayout).visibility = View.GONE
                            findViewById<Space>(R.id.emptySpace).visibility = View.GONE
                            findViewById<View>(R.id.lineSeparator).visibility = View.GONE
                            findViewById<View>(R.id.lineSeparator2).visibility = View.GONE
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.sectionReview).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.sectionUser).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.reviewLayout).visibility = View.GONE
                        findViewById<Space>(R.id.emptySpace).visibility = View.GONE
                        findViewById<View>(R.id.lineSeparator).visibility = View.GONE
                        findViewById<View>(R.id.lineSeparator2).visibility = View.GONE
                    }
                },
                Response.ErrorListener { findViewById<LinearLayout>(R.id.sectionReview).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.sectionUser).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.reviewLayout).visibility = View.GONE
                    findViewById<Space>(R.id.emptySpace).visibility = View.GONE
                    findViewById<View>(R.id.lineSeparator2).visibility = View.GONE
                }).start()
        } else {
            // Without a parsable tour nothing else can be shown, so the activity closes
            // immediately.
            Timber.d("Error opening tour details")
            finish()
        }
    }
    /**
     * Sends city, state, country, user id, the screen name and a link to the current UXCam session
     * to the backend, then starts a new recording session.
     */
    private fun uploadUXCam() {
        val params: MutableMap<String, String> = HashMap()
        params["city"] = mTour!!.city
        params["state"] = mTour!!.state
        params["country"] = mTour!!.country
        var link = "http://"
        val urlString = UXCam.urlForCurrentSession()
        link += urlString
        params["link"] = link
        val userId = UserSettings.getUserId()
        params["user_id"] = userId
        params["app_version"] = "3.3.0"
        params["view"] = "tour_details"
        // Success and failure are only logged; nothing on screen depends on this call.
        UXCamAPI.AddCam(params, { response ->
            Timber.d("Success Submit UXCAM Params")
        }, { error ->
            Timber.d("Failed Submit UXCAM Params")
        }).start()
        // Runs after urlForCurrentSession has been read. The submitted link therefore points to
        // the session that was active before this call, and recording continues in a fresh
        // session.
        UXCam.startNewSession()
    }
    companion object {
        /**
         * Serializes the tour into the "tour" extra with Tour.toString, which matches
         * Tour.toObject in onCreate. page becomes the "prev_page" extra that picks the Up
         * destination.
         */
        fun open(activity: Activity, tour: Tour, page: Boolean) {
            val intent = Intent(activity, TourDetailsActivity::class.java)
            intent.putExtra("tour", Tour.toString(tour))
            intent.putExtra("prev_page",page)
            activity.startActivity(intent)
        }
    }



    /**
     * Toggles the contact menu. An overlay that is GONE gets opened; any other state, including a
     * missing overlay, leads to closing.
     */
    internal fun hideMenuLayout() {
        if (mContactMenuLayout != null && mContactMenuLayout!!.visibility == View.GONE) {
            setMenuVisible(true)
        } else {
            setMenuVisible(false)
        }
    }

    /**
     * Opening swaps the chat icon for a close icon, fades the overlay in and slides the two
     * contact buttons up with staggered durations. Closing only swaps the icon back and fades the
     * overlay out; the buttons' animated properties stay as they are.
     */
    private fun setMenuVisible(visible: Boolean) {
        if (visible) {
            openChatFab?.setImageResource(R.drawable.ic_close_white)
            AnimUtils.fadeIn(mContactMenuLayout)
            addMoveUpAnimation(mMessengerButton!!, 150)
            addMoveUpAnimation(mWSButton!!, 250)
        } else {
            openChatFab?.setImageResource(R.drawable.ic_message)
            AnimUtils.fadeOut(mContactMenuLayout)
        }
    }

    /**
     * Shows the photo at url and applies the rotation stored for photos[index]. An empty URL hides
     * the view without touching the photo list, so index only has to be valid when url is
     * non-empty.
     */
    internal fun populateImage(url: String, imageView: SimpleDraweeView, index: Int) {
        if (url.length > 0) {
            imageView.visibility = View.VISIBLE
            imageView.setImageURI(Uri.parse(url))
            imageView.rotation = mReview!!.photos!!.get(index)!!.rotationAngle.toFloat()
        } else {
            imageView.visibility = View.GONE
        }
    }


    /**
     * The PropertyValuesHolders only supply property names. Two animators run together: alpha goes
     * from 0 to 1 over 250 ms, and translationY goes from 200 to 0 over duration. Example: the
     * messenger button lands after 150 ms and the WhatsApp one after 250 ms, and both are fully
     * opaque at 250 ms.
     */
    private fun addMoveUpAnimation(view: Any, duration: Long) {
        val alphaProperty = PropertyValuesHolder.ofFloat("alpha", 0f)
        val translationYProperty = PropertyValuesHolder.ofFloat("translationY", 0f)
        var anim = ObjectAnimator.ofFloat(view, alphaProperty.propertyName, 0f, 1F)
        anim.duration = 250
        anim.start()
        anim = ObjectAnimator.ofFloat(view, translationYProperty.propertyName, 200F, 0F)
        anim.duration = duration
        anim.start()
    }

    /**
     * Both bounds are exclusive. Because the dates are at midnight, a today equal to the start or
     * end date counts as outside the range.
     */
    private fun isWithinRange(testDate: Date, start: Date, end: Date): Boolean {
        return testDate.after(start) && testDate.before(end)
    }


    /**
     * Adds the book and share items defined in menu_book.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_book, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // When this activity is the task root, there is no screen below it to return to, so Up
            // launches one. It starts MainActivity when prev_page was true and TourListActivity
            // otherwise, each with CLEAR_TOP, and then this activity finishes.
            if (isTaskRoot) {
                if(page!!){
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                else{
                    val intent = Intent(this, TourListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()

                }
            } else {
                // When there is a back stack, Up just finishes and returns to the previous
                // activity.
                finish()
            }
            return true
        } else if (id == R.id.item_book) {
            BookTourActivity.open(this, mTour!!)
            return true
        } else if (id == R.id.share) {
            // Sharing needs a signed-in user. If the share URL is null, the tap does nothing but
            // the event is still consumed.
            if (!UserSettings.isAnonymousUser()) {
                val postURL = ShareUtils.buildShareTourURL(mTour!!.publicId)
                if (postURL != null) {
                    val name = mTour!!.name
                    // The message puts the tour name and "city, state, country name" on separate
                    // lines; the URL is passed to shareReview separately.
                    var inviteMsg = ("Experience Tour : " + mTour!!.name
                            + "\nLocation : " + mTour!!.city + ", " + mTour!!.state + ", "
                            + LocationUtils.getCountryNameByCode(this, mTour!!.country))
                    ShareUtils.shareReview(this, name, inviteMsg, postURL)
                }
            } else {
                Utils.showLoginSnackbar(this)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
