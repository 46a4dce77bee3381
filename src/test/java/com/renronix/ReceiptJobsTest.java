/*
 * Exercises the receipt diary of the signed-in user, opened from the Me tab. The tests check
 * ReceiptActivity's calendar page and list page and, through stored(), the receipts kept on the
 * server. receipts signs in and opens the screen, and page picks a pager page by the kind of view
 * it is. tapDay reaches the calendar's private listener by reflection to act as a day tap, and
 * rowMenu opens a row's popup and picks an item. The tests add, edit, remove and show receipts,
 * and several of them wait for both pages to reflect a change.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.renronix.models.Shop;
import com.renronix.screens.me.AddReceiptActivity;
import com.renronix.screens.me.EditReceiptActivity;
import com.renronix.screens.me.ReceiptActivity;
import com.renronix.screens.post.SelectShopActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The receipt diary: Me -> Receipts, the calendar and list tabs, add, edit, remove, details. */
public class ReceiptJobsTest extends AppTest {

    /** Me -> Receipts, for the signed-in user (Aisha: 1850 JPY on 10 May 2024, 32.50 MYR on 2 April 2024). */
    private ReceiptActivity receipts() {
        // Signs in before the Me tab is opened.
        signIn();
        click(onTab(4), "Receipts");
        ReceiptActivity receipts = next(main, ReceiptActivity.class);
        // Laid out so the pager's page views exist before page searches them.
        layout(receipts);
        return receipts;
    }

    /** The calendar page (0) or the list page (1). */
    private static View page(ReceiptActivity receipts, int index) {
        ViewPager pager = receipts.findViewById(R.id.mViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            // Pages are told apart by type, not child order. Index 0 returns the first child that
            // is a RecyclerView, and index 1 returns the first that is not.
            if ((index == 0) == (p instanceof RecyclerView)) return p;
        }
        // Any other index, or a missing page, fails the test here.
        throw new AssertionError("no page " + index);
    }

    private JSONArray stored() throws Exception {
        // user_id=2 is the signed-in user, and the receipts sit under "items".
        return get("/receipt/list?user_id=2").getJSONArray("items");
    }

    /** The calendar reports a tap on the day, as its gesture would. */
    private static void tapDay(View calendarPage, String day) throws Exception {
        CompactCalendarView calendar = calendarPage.findViewById(R.id.compactcalendar_view);
        // The calendar keeps its listener on a private controller, so both private fields are
        // opened by reflection to reach it.
        Field c = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        c.setAccessible(true);
        Object controller = c.get(calendar);
        Field l = controller.getClass().getDeclaredField("listener");
        l.setAccessible(true);
        ((CompactCalendarView.CompactCalendarViewListener) l.get(controller)).onDayClick(new SimpleDateFormat("yyyy-MM-dd").parse(day));
        // Runs the work the click queued before the caller checks the page.
        idle();
    }

    /** The row's edit button, then the popup's item. */
    private static void rowMenu(View page, String rowText, int item) {
        // Taps the row's edit button, then picks the item from the popup that opens.
        tap(page, rowText, R.id.image_edit);
        popup(item);
    }

    @Test
    public void receiptsListTheDiaryAndAddOneForTheDayChosenInTheCalendar() throws Exception {
        ReceiptActivity receipts = receipts();
        // The calendar starts on today, which has no receipts.
        waitForText(page(receipts, 0), "No receipt available");
        click(receipts, "List");
        assertEquals(1, ((ViewPager) receipts.findViewById(R.id.mViewPager)).getCurrentItem());
        waitForText(page(receipts, 1), "Total amount : MYR 32.50");
        assertTrue(shows(page(receipts, 1), "Date : 10 May 2024"));

        // "Add": a photo from the media selector, for the calendar's day (today)
        shadowOf(receipts).clickMenuItem(R.id.item_add_receipt);
        ShadowActivity.IntentForResult pick = shadowOf(receipts).getNextStartedActivityForResult();
        assertEquals(MediaSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(receipts).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data_media_uri", png("till").toString()));
        AddReceiptActivity add = next(receipts, AddReceiptActivity.class);
        // Formatted with the same pattern as the date input, so it equals the prefilled date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, textOf(add, R.id.mDateInput));
        add.findViewById(R.id.selectShopButton).performClick();
        SelectShopActivity select = next(add, SelectShopActivity.class);
        // Calls didSelectShop directly with a Shop built from the server's JSON, bypassing the
        // shop list.
        select.didSelectShop(new Shop(get("/shop/103/show?user_id=2")));
        assertEquals("Shibuya Kebab House", textOf(add, R.id.shopNameTextView));
        type(add, R.id.mInputAmount, "1200");
        add.findViewById(R.id.submitButton).performClick();
        waitFor("the upload", add::isFinishing);

        // Index 0 is expected to be the new receipt. Its currency is JPY and its shop is 103.
        JSONObject added = stored().getJSONObject(0);
        assertEquals(today, added.getString("receipt_date"));
        assertEquals(1200, added.getDouble("amount"), 0);
        assertEquals("JPY", added.getString("currency"));
        assertEquals(103, added.getJSONObject("shop").getInt("id"));
        assertFalse(added.getJSONObject("image").getString("ssl_url").isEmpty());
        waitForText(page(receipts, 0), "Total amount : JPY 1200.00");
        // The main looper is advanced a second before the list page is expected to show the new
        // total.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitForText(page(receipts, 1), "Total amount : JPY 1200.00");
    }

    @Test
    public void aCalendarDayListsItsReceiptsAndAnEmptyDayAsksNothing() throws Exception {
        ReceiptActivity receipts = receipts();
        View calendar = page(receipts, 0);
        waitForText(calendar, "No receipt available");
        // The tapped day shows its JPY receipt and no MYR one. The next day shows the empty
        // message.
        tapDay(calendar, "2024-05-10");
        waitForText(calendar, "Total amount : JPY 1850.00");
        assertFalse(shows(calendar, "MYR"));
        tapDay(calendar, "2024-05-11");
        assertFalse(shows(calendar, "JPY 1850.00"));
        assertTrue(shows(calendar, "No receipt available"));
    }

    @Test
    public void aRowShowsItsDetailsAndItsShopOpens() {
        ReceiptActivity receipts = receipts();
        click(receipts, "List");
        click(page(receipts, 1), "Total amount : JPY 1850.00");
        // The details dialog is found by its shop section, and tapping that section opens the
        // shop.
        android.app.Dialog details = dialogWith(R.id.layout_section_shop);
        details.findViewById(R.id.layout_section_shop).performClick();
        assertTrue(next(receipts, ShopDetailsActivity.class).getIntent().getStringExtra("obj_shop").contains("Sakura Halal Ramen"));
    }

    @Test
    public void editNeedsAnAmountAndChangesTheRow() throws Exception {
        ReceiptActivity receipts = receipts();
        click(receipts, "List");
        rowMenu(page(receipts, 1), "Total amount : JPY 1850.00", R.id.item_edit);
        EditReceiptActivity edit = next(receipts, EditReceiptActivity.class);
        // The edit screen is prefilled with the amount in two-decimal form.
        assertEquals("1850.00", textOf(edit, R.id.mInputAmount));

        type(edit, R.id.mInputAmount, "");
        // With an empty amount, save shows a toast and the screen stays open.
        edit.findViewById(R.id.saveEditReceiptButton).performClick();
        assertEquals("Amount can not be empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.mInputAmount, "2100");
        edit.findViewById(R.id.saveEditReceiptButton).performClick();
        waitFor("the edit", edit::isFinishing);
        // The stored amount becomes 2100, and the list row then shows it as 2100.00.
        assertEquals(2100, stored().getJSONObject(0).getDouble("amount"), 0);
        waitForText(page(receipts, 1), "Total amount : JPY 2100.00");
    }

    @Test
    public void removeAsksFirstThenDropsTheReceipt() throws Exception {
        ReceiptActivity receipts = receipts();
        click(receipts, "List");
        View list = page(receipts, 1);
        rowMenu(list, "Total amount : MYR 32.50", R.id.item_delete);
        // The negative button dismisses the dialog, and both receipts remain stored.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored().length());

        rowMenu(list, "Total amount : MYR 32.50", R.id.item_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button sends the delete for the MYR receipt.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // another row's menu opened before the reply comes leaves that row in the list
        inRow(list, "Total amount : JPY 1850.00", R.id.image_edit).performClick();
        // Waits for the MYR row to go, then checks that the JPY row is still listed.
        waitFor("the row gone", () -> !shows(list, "MYR 32.50"));
        assertTrue(shows(list, "Total amount : JPY 1850.00"));
        assertEquals(1, stored().length());
        // The one receipt left on the server is the JPY one.
        assertEquals("2024-05-10", stored().getJSONObject(0).getString("receipt_date"));
    }
}
