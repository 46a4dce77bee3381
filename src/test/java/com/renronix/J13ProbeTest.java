package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renronix.screens.MainActivity;
import com.renronix.screens.home.experience.*;
import com.renronix.utils.UserSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@org.robolectric.annotation.Config(qualifiers = "h3000dp")
public class J13ProbeTest extends TripTestBase {
    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 ? " #" + safeName(v) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + t + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
    static String safeName(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "?"; } }

    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); } }
    @Test
    public void probe4() throws Exception {
        workOnline();
        signIn();
        MainActivity main = start(MainActivity.class);
        androidx.recyclerview.widget.RecyclerView rv = main.findViewById(R.id.recycleView);
        scrollTo(main, rv, "Tokyo Halal Food Walk");
        click(main, "Show all");
        TourListActivity tl = next(main, TourListActivity.class);
        idle(20); layout(root(tl));

        tl.findViewById(R.id.btnLocation).performClick();
        Dialog ld = ShadowDialog.getLatestDialog();
        layout(root(ld));
        System.out.println("=== LOCDIALOG"); dump(root(ld), "");
        click(ld, "All");
        click(ld, "Kyoto");
        ld.findViewById(R.id.btn_apply).performClick();
        idle(20); layout(root(tl));
        System.out.println("=== TOURLIST KYOTO"); dump(root(tl), "");
        shadowOf(tl).clickMenuItem(R.id.item_filter);
        Dialog fd = ShadowDialog.getLatestDialog();
        layout(root(fd));
        System.out.println("=== FILTERDIALOG"); dump(root(fd), "");
        click(fd, "All");
        click(fd, "Rental");
        fd.findViewById(R.id.btn_apply).performClick();
        idle(20); layout(root(tl));
        System.out.println("=== TOURLIST RENTAL"); dump(root(tl), "");

        main.mTabLayout.getTabAt(4).select();
        click(main, "Bookings");
        com.renronix.screens.me.BookingActivity ba = next(main, com.renronix.screens.me.BookingActivity.class);
        idle(20);
        click(ba, "Osaka Street Food Night");
        com.renronix.screens.home.concierge.OrderDetailActivity od = next(ba, com.renronix.screens.home.concierge.OrderDetailActivity.class);
        layout(root(od));
        System.out.println("=== ORDER"); dump(root(od), "");
        click(od, "Write Review");
        com.renronix.screens.home.experience.review.WriteTourReviewActivity w = next(od, com.renronix.screens.home.experience.review.WriteTourReviewActivity.class);
        ((android.widget.EditText) w.findViewById(R.id.reviewEditText)).setText("Takoyaki heaven");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.File f = new java.io.File(app.getCacheDir(), "tako.png");
        javax.imageio.ImageIO.write(img, "png", f);
        android.content.Intent res = new android.content.Intent();
        res.putStringArrayListExtra("data_media_uris", new java.util.ArrayList<>(java.util.Arrays.asList(android.net.Uri.fromFile(f).toString())));
        res.putStringArrayListExtra("data_photo_captions", new java.util.ArrayList<>(java.util.Arrays.asList("Stall")));
        w.findViewById(R.id.addPhotoButton).performClick();
        android.content.Intent picker = shadowOf(w).getNextStartedActivity();
        System.out.println("PICKER " + picker);
        shadowOf(w).receiveResult(picker, android.app.Activity.RESULT_OK, res);
        android.content.Intent edit = shadowOf(w).getNextStartedActivity();
        System.out.println("EDIT " + edit);
        shadowOf(w).receiveResult(edit, android.app.Activity.RESULT_OK, res);
        System.out.println("PHOTOS " + ((android.view.ViewGroup) w.findViewById(R.id.photosLayout)).getChildCount());
        w.findViewById(R.id.submitButton).performClick();
        System.out.println("W finishing " + w.isFinishing());
        for (int i = 0; i < 50; i++) { idle(1); if (get("/api/reviewtour?tour_id=3").optJSONArray("review_tour").length() > 0) break; }
        System.out.println("REVIEWS " + get("/api/reviewtour?tour_id=3"));
        for (int i = 0; i < 50; i++) { idle(1); if (get("/api/reviewtour?tour_id=3").optJSONArray("review_tour").optJSONObject(0) != null && get("/api/reviewtour?tour_id=3").optJSONArray("review_tour").optJSONObject(0).optJSONArray("photos").length() > 0) break; }
        System.out.println("REVIEWS2 " + get("/api/reviewtour?tour_id=3"));
        idle(20);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("NEXT " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public void probe3() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        if (false) {
        click(main, "Concierge");
        com.renronix.screens.home.concierge.ConciergeActivity ca = next(main, com.renronix.screens.home.concierge.ConciergeActivity.class);
        idle(20); layout(root(ca));
        System.out.println("=== CONCIERGE"); dump(root(ca), "");
        click(ca, "Airport pickup");
        com.renronix.screens.home.concierge.ConciergeOrderActivity co = next(ca, com.renronix.screens.home.concierge.ConciergeOrderActivity.class);
        idle(20); layout(root(co));
        System.out.println("=== ORDER"); dump(root(co), "");
        co.findViewById(R.id.locationText).performClick();
        try {
            com.renronix.screens.search.SearchLocationsActivity sl = next(co, com.renronix.screens.search.SearchLocationsActivity.class);
            idle(10); layout(root(sl));
            System.out.println("=== SEARCHLOC"); dump(root(sl), "");
            sl.findViewById(R.id.mCountryLayout).performClick();
            System.out.println("SL finishing " + sl.isFinishing() + " name=" + com.renronix.utils.SearchUtils.getSearchLocationName());
        } catch (Throwable t) { t.printStackTrace(); }
        }
        click(main, "Food");
        com.renronix.screens.home.food.FoodCategoriesActivity fa = next(main, com.renronix.screens.home.food.FoodCategoriesActivity.class);
        idle(20); layout(root(fa));
        System.out.println("=== FOOD"); dump(root(fa), "");
        paceFrames();
        click(fa, "Halal ramen");
        com.renronix.screens.explore.CurationListActivity cl = next(fa, com.renronix.screens.explore.CurationListActivity.class);
        for (int i = 0; i < 60; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); } layout(root(cl));
        System.out.println("=== CURATION"); dump(root(cl), "");
        if (true) return;
        click(main, "History");
        com.renronix.screens.home.history.HistoryActivity ha = next(main, com.renronix.screens.home.history.HistoryActivity.class);
        idle(20); layout(root(ha));
        System.out.println("=== HISTORY"); dump(root(ha), "");
        click(main, "Landmarks");
        com.renronix.screens.home.landmark.LandmarkActivity la = next(main, com.renronix.screens.home.landmark.LandmarkActivity.class);
        idle(20); layout(root(la));
        System.out.println("=== LANDMARK"); dump(root(la), "");
        paceFrames();
        click(la, "Tokyo Tower");
        com.renronix.screens.home.landmark.LandmarkListActivity ll = next(la, com.renronix.screens.home.landmark.LandmarkListActivity.class);
        for (int i = 0; i < 60; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); } layout(root(ll));
        System.out.println("=== LANDMARKLIST"); dump(root(ll), "");
    }

    public void probe2() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        main.mTabLayout.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, "Bookings");
        com.renronix.screens.me.BookingActivity ba = next(main, com.renronix.screens.me.BookingActivity.class);
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        layout(root(ba));
        System.out.println("=== BOOKINGS");
        dump(root(ba), "");
        click(ba, "Tokyo Halal Food Walk");
        com.renronix.screens.home.concierge.OrderDetailActivity od = next(ba, com.renronix.screens.home.concierge.OrderDetailActivity.class);
        layout(root(od));
        System.out.println("=== ORDER");
        dump(root(od), "");
        click(od, "Cancel Booking");
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("FINISHING " + od.isFinishing());
        System.out.println("SHOW " + get("/api/show?user_id=2"));
    }

    public void probe() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        androidx.recyclerview.widget.RecyclerView rv = main.findViewById(R.id.recycleView);
        layout(root(main));
        System.out.println("RV can=" + rv.canScrollVertically(1) + " supp=" + rv.isLayoutSuppressed() + " lm=" + rv.getLayoutManager() + " range=" + rv.computeVerticalScrollRange() + " attached=" + rv.isAttachedToWindow() + " scrollstate=" + rv.getScrollState() + " lf=" + rv.isLayoutFrozen() + " isLaidOut=" + rv.isLaidOut() + " lr=" + rv.isLayoutRequested());
        rv.scrollBy(0, 300);
        System.out.println("after scroll first=" + ((androidx.recyclerview.widget.LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() + " lr=" + rv.isLayoutRequested());
        System.out.println("RV h=" + rv.getHeight() + " count=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount());
        com.airbnb.epoxy.EpoxyAdapter ea = (com.airbnb.epoxy.EpoxyAdapter) rv.getAdapter();
        for (int i = 0; i < ea.getItemCount(); i++) {
            rv.scrollBy(0, 150);
            layout(root(main));
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < rv.getChildCount(); c++) sb.append(rv.getChildAdapterPosition(rv.getChildAt(c))).append(":").append(rv.getChildAt(c).getHeight()).append(" ");
            System.out.println("POS " + i + " children " + sb);
        }
        try { scrollTo(main, main.findViewById(R.id.recycleView), "Tokyo Halal Food Walk"); click(main, "Tokyo Halal Food Walk"); } catch (AssertionError e) { dump(root(main), ""); throw e; }
        TourDetailsActivity d = next(main, TourDetailsActivity.class);
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("=== DETAILS");
        layout(root(d));
        dump(root(d), "");
        d.findViewById(R.id.btnBook).performClick();
        BookTourActivity b = next(d, BookTourActivity.class);
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        b.findViewById(R.id.dateTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dd = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DATE DIALOG " + dd);
        dd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        b.findViewById(R.id.timeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog td = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("TIME DIALOG " + td);
        ((android.widget.NumberPicker) td.findViewById(R.id.number_picker)).setValue(2);
        td.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        b.findViewById(R.id.packageLayout).performClick();
        Dialog pd = ShadowDialog.getLatestDialog();
        layout(root(pd));
        System.out.println("=== PACKAGE");
        dump(root(pd), "");
        pd.findViewById(R.id.add_number).performClick();
        pd.findViewById(R.id.btn_apply).performClick();
        b.findViewById(R.id.childrenLayout).performClick();
        Dialog cd = ShadowDialog.getLatestDialog();
        layout(root(cd));
        System.out.println("=== CHILD");
        dump(root(cd), "");
        cd.findViewById(R.id.add_number).performClick();
        cd.findViewById(R.id.btn_apply).performClick();
        ((android.widget.EditText) b.findViewById(R.id.mPhoneEditText)).setText("0123");
        b.findViewById(R.id.btnSubmit).performClick();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Dialog sd = ShadowDialog.getLatestDialog();
        layout(root(sd));
        System.out.println("=== SUCCESS");
        dump(root(sd), "");
        System.out.println("SHOW " + get("/api/show?user_id=2"));
        System.out.println("=== BOOK");
        layout(root(b));
        dump(root(b), "");
    }
}
