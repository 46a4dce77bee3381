/*
 * Exercises the Me tab (tab index 4), the account settings screen and the profile editor against
 * the app's backend. Tests drive views by id or by visible label, then check toasts, started
 * intents and stored user rows. The account-settings tests share helpers. settings waits until the
 * login method is shown, openDialog opens a labelled row's dialog, submit fills (id, text) pairs
 * and taps submit, and confirm checks an alert's message before accepting it.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.renronix.screens.AddNewPlaceActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.SavedPlacesActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.me.AccountSettingsActivity;
import com.renronix.screens.me.BookingActivity;
import com.renronix.screens.me.CheckInListActivity;
import com.renronix.screens.me.EditProfileActivity;
import com.renronix.screens.me.ReceiptActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.utils.SearchType;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;
import com.yalantis.ucrop.UCrop;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab, account settings and the profile editor. */
public class MeJobsTest extends AppTest {


    @Test
    public void meTabLinksOpenTheirScreens() {
        signIn();
        // The Me tab is index 4 of the five tabs.
        MainActivity main = onTab(4);
        assertEquals("Aisha Rahman", textOf(main, R.id.mUserNameTextView));
        assertEquals("Ver 3.3.0 Build 110", textOf(main, R.id.mVersionTextView));

        // Each pair maps a clickable view id to the activity it must start, and the loop clicks
        // and checks them in order.
        Object[][] links = {
                {R.id.mBookingLayout, BookingActivity.class}, {R.id.mBookmarkLayout, SavedPlacesActivity.class},
                {R.id.mCheckInButton, CheckInListActivity.class}, {R.id.mReceiptLayout, ReceiptActivity.class},
                {R.id.mAccountSettingLayout, AccountSettingsActivity.class},
                {R.id.mMuslimDietaryLayout, PhotoViewerActivity.class}};
        for (Object[] link : links) {
            main.findViewById((Integer) link[0]).performClick();
            // The raw Class cast is needed because the pairs are stored as Object.
            started(main, (Class) link[1]);
        }
        main.findViewById(R.id.mProfileLayout).performClick();
        // The profile row opens the signed-in user's own details, with id "2".
        assertEquals("2", waitForStarted(main, UserDetailsActivity.class).getStringExtra("user_id"));

        main.findViewById(R.id.mAddPlaceLayout).performClick();
        // Add Place opens a picker dialog; it is found as the shown dialog that contains the
        // mosque option.
        Dialog picker = dialogWith(R.id.add_selection_mosque_layout);
        picker.findViewById(R.id.add_selection_mosque_layout).performClick();
        // Choosing the mosque option passes SearchType.MOSQUE.type as "search_type" and closes the
        // picker.
        assertEquals(SearchType.MOSQUE.type, started(main, AddNewPlaceActivity.class).getStringExtra("search_type"));
        assertFalse(picker.isShowing());

        main.findViewById(R.id.mRateLayout).performClick();
        // The rate row starts a VIEW intent whose data is the store listing built from this app's
        // package name.
        Intent rate = started(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + main.getPackageName(), rate.getDataString());
        // Terms and conditions opens a fixed web page in the same way.
        main.findViewById(R.id.mTermConditionsLayout).performClick();
        assertEquals("https://www.app-site.example/terms", started(main).getDataString());
    }


    @Test
    public void accountSettingsChangePasswordAndEditProfile() throws Exception {
        signIn();
        MainActivity main = onTab(4);
        main.findViewById(R.id.mAccountSettingLayout).performClick();
        AccountSettingsActivity settings = next(main, AccountSettingsActivity.class);
        // Wait until the user has loaded, shown by the login method reading "Email", before
        // opening any dialog.
        waitFor("the user", () -> "Email".equals(textOf(settings, R.id.loginMethodTextView)));

        Dialog d = openDialog(settings, "Change Login Password", R.id.current_password);
        // The current password is the seeded one, and the new password and its confirmation match,
        // so the server accepts the change.
        submit(d, R.id.current_password, "password123", R.id.new_password, "sesame4567", R.id.confirm_password, "sesame4567");
        waitFor("changed", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isShowing());
        // the new password logs in (the login sends its SHA-256)
        String hash = String.format("%064x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-256").digest("sesame4567".getBytes("UTF-8"))));
        // The %064x format keeps leading zero digits that BigInteger would drop, so any digest
        // gives 64 hex characters. Getting a token back proves the new password is stored.
        assertTrue(api("POST", "/user/accesstoken", "email=aisha@example.com&password=" + hash).has("token"));

        click(settings, "Edit Profile Details");
        EditProfileActivity edit = next(settings, EditProfileActivity.class);
        waitFor("the profile", () -> "Aisha Rahman".equals(textOf(edit, R.id.mDisplayNameInput)));
        // Both the display name and the description are changed, then saved through the menu's
        // save item; a successful save finishes the editor.
        type(edit, R.id.mDisplayNameInput, "Aisha R");
        type(edit, R.id.mDescriptionInput, "Ramen first.");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.item_save));
        waitFor("saved", edit::isFinishing);
        assertEquals("Aisha R", user(2).optString("display_name"));
        assertEquals("Ramen first.", user(2).optString("self_introduction"));
        // The birthday was not edited, and it is asserted unchanged, so saving sends the existing
        // fields back rather than clearing them.
        assertEquals("1994/03/12", user(2).optString("birthday"));
        // The Me tab picks up the new name after the editor closes.
        waitFor("the Me tab", () -> "Aisha R".equals(textOf(main, R.id.mUserNameTextView)));
    }

    @Test
    public void guestMeTabOffersOnlyTheLogin() {
        // No signIn, so the tab shows the guest layout.
        MainActivity main = onTab(4);
        assertTrue(main.findViewById(R.id.mLoginLayout).isShown());
        assertFalse(main.findViewById(R.id.mProfileLayout).isShown());
        main.findViewById(R.id.mAddPlaceLayout).performClick();
        waitForText(main, "You need to login to proceed");
        // The login prompt replaces the place picker: no shown dialog contains the shop option.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.add_selection_shop_layout) != null));
        main.findViewById(R.id.mLoginButton).performClick();
        started(main, LoginActivity.class);
        // Started by a guest, the profile editor finishes at once.
        assertTrue(start(EditProfileActivity.class).isFinishing());
    }

    @Test
    public void versionLabelTakesTheAdminPasscodeAsWritten() {
        signIn();
        MainActivity main = onTab(4);
        // A wrong code gives the "Data resetted" toast and leaves the user a non-admin.
        passcode(main, "letmein");
        assertEquals("Data resetted", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSettings.isAdmin());
        // Entered exactly as written, this code is accepted: the toast reads Success and the admin
        // flag is set.
        passcode(main, "<ADMIN_PASSCODE>");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(UserSettings.isAdmin());
    }

    private static void passcode(MainActivity main, String code) {
        // The asserted return value is true only if a long-click listener handled the press, so
        // the dialog read next belongs to it.
        assertTrue(main.findViewById(R.id.mVersionTextView).performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passwordAndEmailMistakesAreRefusedAndMailsAreSent() {
        signIn();
        AccountSettingsActivity settings = settings("Email");
        Dialog d = openDialog(settings, "Change Login Password", R.id.current_password);
        // An empty current password is refused before any request, which is why the toast is
        // checked without waiting.
        submit(d, R.id.current_password, "", R.id.new_password, "sesame4567", R.id.confirm_password, "sesame4567");
        assertEquals("Please enter your current password", ShadowToast.getTextOfLatestToast());
        // A wrong current password is refused by the server, so the test waits for the toast, and
        // the dialog stays open for another try.
        submit(d, R.id.current_password, "password124", R.id.new_password, "sesame4567", R.id.confirm_password, "sesame4567");
        waitFor("the refusal", () -> "Invalid current password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        // A confirmation that differs from the new password is caught locally and reported at
        // once.
        submit(d, R.id.current_password, "password123", R.id.new_password, "sesame4567", R.id.confirm_password, "sesame4568");
        assertEquals("Password are not match", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.button_close).performClick();

        d = openDialog(settings, "Change Login Email", R.id.new_email);
        // This address already belongs to another account, so the server refuses it and the stored
        // email of user 2 stays as it was.
        submit(d, R.id.new_email, "yuki@example.com", R.id.confirm_email, "yuki@example.com");
        waitFor("the refusal", () -> "E-mail yuki@example.com is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("aisha@example.com", row("users", 2).optString("email"));
        d.findViewById(R.id.button_close).performClick();

        // Each mail row asks for confirmation first. The mails table must then hold a verification
        // and then a password_reset, in that order, both sent to the current address.
        confirm(settings, "Verify Email", "Verification email will be sent to aisha@example.com.");
        waitFor("sent", () -> "Verification email sent".equals(ShadowToast.getTextOfLatestToast()));
        confirm(settings, "Reset Login Password", "Link for reset password will be sent to aisha@example.com.");
        waitFor("sent", () -> "Link for reset password sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[verification, password_reset]", rows("mails").stream().map(m -> m.optString("kind")).collect(Collectors.toList()).toString());
        assertTrue(rows("mails").stream().allMatch(m -> m.optString("to").equals("aisha@example.com")));
    }

    @Test
    public void verifiedAccountNeedsNoMailAndChangesItsLoginEmail() {
        // The account used here is user 4, which is already verified.
        signIn("yuki@example.com", "password123");
        AccountSettingsActivity settings = settings("Email");
        // A verified account gets an alert instead of a mail.
        click(settings, "Verify Email");
        assertEquals("This account is already verified.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Dialog d = openDialog(settings, "Change Login Email", R.id.new_email);
        submit(d, R.id.new_email, "yuki.sato@example.com", R.id.confirm_email, "yuki.sato@example.com");
        waitFor("changed", () -> "Email changed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isShowing());
        // The change is stored on users row 4.
        assertEquals("yuki.sato@example.com", row("users", 4).optString("email"));
        d = openDialog(settings, "Change Login Email", R.id.new_email);
        // Reopening the dialog shows the changed address as the current one.
        assertEquals("yuki.sato@example.com", textOf(d, R.id.current_email));
    }

    @Test
    public void facebookAccountSetsItsFirstPassword() throws Exception {
        // signed in through Facebook (its host can't be had here): the app keeps the backend's token
        JSONObject login = api("POST", "/user/accesstoken", "facebook_token=fb-token-siti");
        // The stored id and the backend token stand in for a completed Facebook sign-in, since
        // signIn is not used.
        UserSettings.setUserId("6");
        UserSettings.setUserToken(login.getString("token"));
        AccountSettingsActivity settings = settings("Facebook");
        // An account with no password gets "Set Login Password" and no reset-password row.
        assertEquals("Set Login Password", textOf(settings, R.id.editPasswordTextView));
        assertFalse(settings.findViewById(R.id.resetLoginPasswordLayout).isShown());
        click(settings, "Link to Facebook Account");
        assertEquals("This account is already connected to facebook.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Dialog d = openDialog(settings, "Set Login Password", R.id.password);
        // Empty fields are refused locally with a toast.
        submit(d, R.id.password, "", R.id.confirm_password, "");
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
        submit(d, R.id.password, "bukittinggi", R.id.confirm_password, "bukittinggi");
        waitFor("set", () -> "Password set".equals(ShadowToast.getTextOfLatestToast()));
        // Once the password is set, the login method becomes "Facebook & Email", the reset row
        // appears and the user's password_set flag is true.
        assertEquals("Facebook & Email", textOf(settings, R.id.loginMethodTextView));
        assertTrue(settings.findViewById(R.id.resetLoginPasswordLayout).isShown());
        assertTrue(user(6).getBoolean("password_set"));
    }

    @Test
    public void profileEditorSavesACroppedPhotoButNotAnInvalidName() throws Exception {
        signIn();
        EditProfileActivity edit = start(EditProfileActivity.class);
        EditText name = edit.findViewById(R.id.mDisplayNameInput);
        // Wait until the profile has loaded into the name field before editing it.
        waitFor("the profile", () -> name.length() > 0);
        // The period makes the invalid-character toast appear as the text is set. Save then
        // returns true but does not finish the editor.
        name.setText("Aisha R.");
        assertEquals("Your display name includes an invalid character.", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.onOptionsItemSelected(new RoboMenuItem(R.id.item_save)));
        assertFalse(edit.isFinishing());
        name.setText("Aisha");

        // Change photo starts MediaSelectorActivity for a result, which returns the picture's URI
        // under "data_media_uri" and leads to the crop screen.
        edit.findViewById(R.id.changePhotoText).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaSelectorActivity.class.getName(), pick.getComponent().getClassName());
        String picture = png("picture").toString();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data_media_uri", picture));
        // the crop screen's result (UCrop), with the cropped file
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.parse(picture)));
        // The stored photo is recorded before saving, so the assertion below shows that the save
        // replaced it.
        String before = row("users", 2).optString("photo");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.item_save));
        waitFor("saved", edit::isFinishing);
        assertEquals("Aisha", row("users", 2).optString("display_name"));
        assertNotEquals(before, row("users", 2).optString("photo"));
    }

    /** Me -> Account Settings, once the user's login method is shown. */
    private static AccountSettingsActivity settings(String loginMethod) {
        AccountSettingsActivity s = start(AccountSettingsActivity.class);
        // Waiting for the expected login method makes sure the user's data has loaded before
        // callers click any row.
        waitFor("the user", () -> loginMethod.equals(textOf(s, R.id.loginMethodTextView)));
        return s;
    }

    private static Dialog openDialog(AccountSettingsActivity settings, String row, int field) {
        // The row is clicked by its visible label, and the dialog returned is the one that
        // contains the given field id.
        click(settings, row);
        return dialogWith(field);
    }

    /** Fills the dialog's fields (id, text, ...) and submits it. */
    private static void submit(Dialog d, Object... fields) {
        // fields must alternate an Integer id and a String text. For example, (R.id.new_email,
        // "a", R.id.confirm_email, "a") types twice and then taps submit. An odd count or a
        // swapped type throws.
        for (int i = 0; i < fields.length; i += 2) type(d, (Integer) fields[i], (String) fields[i + 1]);
        tap(d, R.id.button_submit);
    }

    private static void confirm(AccountSettingsActivity settings, String row, String message) {
        click(settings, row);
        // The message is checked before the positive button is pressed, so a wrong dialog fails
        // instead of being accepted.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
