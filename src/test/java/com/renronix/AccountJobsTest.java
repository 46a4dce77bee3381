/*
 * Drives the account screens end to end against the backend that AppTest resets before each test.
 * Screens are started and chained with next, inputs are typed and tapped, and each test checks
 * both what the app stored in UserSettings and what the backend holds, read over its API or from
 * its record store. Replies are delivered on the main looper, so every check that depends on one
 * is wrapped in waitFor. Facebook login is driven by making a token current with facebookToken and
 * handing the screen's registered callback a result through facebookCallback.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.location.CityPickerActivity;
import com.renronix.screens.home.location.LocationPickerActivity;
import com.renronix.screens.home.location.StatePickerActivity;
import com.renronix.screens.me.AccountSettingsActivity;
import com.renronix.screens.start.FindSuggestedUserActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.screens.start.SignupActivity;
import com.renronix.screens.start.WelcomeActivity;
import com.renronix.screens.start.WelcomeShareActivity;
import com.renronix.utils.DeviceUtils;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account jobs: log in by e-mail and Facebook, reset password, sign up, follow suggestions, location, log out. */
public class AccountJobsTest extends AppTest {


    @Test
    public void emailLoginFromWelcomeStoresTokenAndRebuildsTheTabs() {
        // With no one signed in, MainActivity opens the welcome screen; next waits for that start
        // and brings the screen up.
        MainActivity main = start(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        tap(welcome, R.id.loginButton);
        LoginActivity login = next(welcome, LoginActivity.class);
        type(login, R.id.mEmailEditText, "aisha@example.com");
        type(login, R.id.mPasswordEditText, "password123");
        tap(login, R.id.mLoginButton);
        // The login reply is handled on the main looper, and the screen finishes only after that,
        // so the checks below see its effects.
        waitFor("login", login::isFinishing);

        // me() asks the backend with the stored token, so this proves the app kept a working token
        // for user 2, not just a local id.
        assertEquals(2, me().optInt("id"));
        assertEquals("2", UserSettings.getUserId());
        // The country code comes with a later profile reply than the login's, so it is awaited on
        // its own.
        waitFor("the profile", () -> "JP".equals(UserSettings.getCurrentCountryCode()));
        layout(main);
        // Tab 4 is Me; shows lays the screen out again before searching, so the name bound after
        // the switch is found.
        main.mTabLayout.setSelectedTabPosition(4);
        assertTrue(shows(main, "Aisha Rahman"));
    }

    @Test
    public void wrongPasswordOrInvalidInputLeavesTheUserOut() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.mEmailEditText, "aisha@example.com");
        type(login, R.id.mPasswordEditText, "password124");
        tap(login, R.id.mLoginButton);
        // The backend refuses password124, and the app shows its message as a toast; the button is
        // enabled again and the screen stays open.
        waitFor("the error", () -> "Either e-mail or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.mLoginButton).isEnabled());
        assertFalse(login.isFinishing());
        // The id stays "1", the same value the log-out test expects once no one is signed in.
        assertEquals("1", UserSettings.getUserId());

        // too short a password is refused before any request
        type(login, R.id.mPasswordEditText, "short");
        // No waitFor is needed: the length check is local, so the field's error is set during the
        // tap itself.
        tap(login, R.id.mLoginButton);
        assertEquals("Password must be more than 8 characters", ((EditText) login.findViewById(R.id.mPasswordEditText)).getError().toString());
        assertTrue(login.findViewById(R.id.mLoginButton).isEnabled());
    }


    @Test
    public void facebookLoginGetsTheBackendTokenAndAKnownFacebookIdLogsIn() {
        LoginActivity login = start(LoginActivity.class);
        // Grants email and public_profile and declines none, so the screen has what it needs to go
        // on without asking.
        AccessToken token = facebookToken("fb-token-siti", "10001", "email", "public_profile");
        List<Runnable> graphRequests = new ArrayList<>();
        Executor executor = FacebookSdk.getExecutor();
        // Graph requests pile up in the list instead of running; the finally block puts the SDK's
        // executor back so later tests get the usual one.
        FacebookSdk.setExecutor(graphRequests::add); // Facebook's Graph host can't be had here
        try {
            // Feeds the screen's own callback as a finished Facebook login would; the app trades
            // the Facebook token for a backend token, which belongs to user 6.
            facebookCallback(login).onSuccess(new LoginResult(token, token.getPermissions(), Collections.emptySet()));
            waitFor("the backend token", () -> !UserSettings.getUserToken().isEmpty());
            assertEquals(6, me().optInt("id"));
            // A queued runnable shows that the app asked Graph for the profile, even though the
            // request never runs.
            assertFalse("the Graph /me request is sent", graphRequests.isEmpty());

            // its reply (no account for the e-mail) leads to the look-up by Facebook id
            login.registerOrLogin("10001");
            waitFor("login", login::isFinishing);
            assertEquals("6", UserSettings.getUserId());
            assertEquals("Siti Nurhaliza", UserSettings.getDisplayName());
        } finally {
            FacebookSdk.setExecutor(executor);
        }
    }

    @Test
    public void facebookLoginWithoutEmailPermissionAsksForIt() {
        LoginActivity login = start(LoginActivity.class);
        AccessToken token = facebookToken("fb-token-siti", "10001", "public_profile");
        // The result lists email as declined, which makes the screen ask for it in a dialog; the
        // negative button refuses again.
        facebookCallback(login).onSuccess(new LoginResult(token, token.getPermissions(), Collections.singleton("email")));
        press(dialog("Email information needed"), DialogInterface.BUTTON_NEGATIVE);
        // Refusing leaves neither a current Facebook token nor a backend token behind.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", UserSettings.getUserToken());
    }

    @Test
    public void linkingFacebookFromAccountSettingsKeepsTheUserSignedIn() {
        signIn();
        AccountSettingsActivity settings = start(AccountSettingsActivity.class);
        // The login-method label reads Email only once the user's profile has loaded, so the link
        // starts from a loaded screen.
        waitFor("the user", () -> "Email".equals(textOf(settings, R.id.loginMethodTextView)));
        AccessToken token = facebookToken("fb-token-aisha", "fb-aisha");
        // A token with no permissions, handed to the settings screen's callback; the signed-in
        // user id must stay 2 afterwards.
        facebookCallback(settings).onSuccess(new LoginResult(token, token.getPermissions(), Collections.emptySet()));
        assertEquals("2", UserSettings.getUserId());
    }

    @Test
    public void unknownFacebookIdSignsUpWithFacebook() {
        LoginActivity login = start(LoginActivity.class);
        // Only makes the token current; the returned token is not needed, because registerOrLogin
        // takes the Facebook id directly.
        facebookToken("fb-token-new", "20002", "email", "public_profile");
        // The backend has no user with Facebook id 20002, so the screen goes on to sign-up.
        login.registerOrLogin("20002");
        SignupActivity signup = next(login, SignupActivity.class);
        // Facebook sign-up starts at the countries step
        pickCountry(signup, R.id.mOriginCountryEditText, "Indonesia");
        pickCountry(signup, R.id.mCurrentCountryEditText, "Japan");
        tap(signup, R.id.mNextButton);
        tap(signup, R.id.mDoneButton);
        waitFor("signed up", signup::isFinishing);

        JSONObject user = get("/user/getid?facebook_id=20002");
        // The backend now finds the new user by Facebook id; Indonesia as the origin gives country
        // code ID.
        assertEquals("facebook", user.optString("registered_by"));
        assertEquals("ID", user.optString("country_code"));
        assertEquals(String.valueOf(user.optInt("id")), UserSettings.getUserId());
        // The app's stored token must come to belong to the new user once the login after sign-up
        // has been answered.
        waitFor("the backend token", () -> me().optInt("id") == user.optInt("id"));
    }


    @Test
    public void forgotPasswordSendsTheResetMail() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.mEmailEditText, "daniel@example.com");
        // The reset form starts with the e-mail already typed on the login screen.
        tap(login, R.id.forgotPasswordTextView);
        AlertDialog form = dialog("Reset");
        assertEquals("daniel@example.com", textOf(form, R.id.input_email));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the confirmation, which follows the backend's reply; by then the form has
        // closed.
        dialog("Please check your e-mail and click on the link to reset your password.");
        assertFalse(form.isShowing());
    }

    @Test
    public void resetPasswordRefusesAnInvalidOrUnknownEmail() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.mEmailEditText, "nobody@");
        tap(login, R.id.forgotPasswordTextView);
        AlertDialog form = dialog("Reset");
        EditText email = form.findViewById(R.id.input_email);
        // "nobody@" fails the local check, so the field shows an error and the form stays open
        // without a request.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Plese enter valid email address.", email.getError().toString());
        assertTrue(form.isShowing());

        email.setText("nobody@example.com");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid but unknown address reaches the backend, whose refusal shows as a toast while
        // the form stays open for another try.
        waitFor("the error", () -> "User not exists for given e-mail.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
    }


    @Test
    public void signUpWizardCreatesTheAccountLogsInAndOpensTheShareScreen() throws Exception {
        MainActivity main = start(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        tap(welcome, R.id.loginButton);
        LoginActivity login = next(welcome, LoginActivity.class);
        tap(login, R.id.signUpButton);
        SignupActivity signup = next(login, SignupActivity.class);

        type(signup, R.id.emailInput, "noor@example.com");
        type(signup, R.id.displayNameInput, "Noor");
        type(signup, R.id.passwordInput, "secret123");
        tap(signup, R.id.mAddPhotoButton);
        // The photo button starts a picker for a result; the test answers it with a generated
        // PNG's uri under data_media_uri.
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data_media_uri", png("me").toString()));
        tap(signup, R.id.nextButton);
        // Step 2 appears only after the backend accepts the e-mail (the taken-address case below
        // shows the refusal), hence the wait.
        waitFor("step 2", () -> signup.findViewById(R.id.mOriginCountryEditText) != null);

        pickCountry(signup, R.id.mOriginCountryEditText, "Malaysia");
        pickCountry(signup, R.id.mCurrentCountryEditText, "Japan");
        tap(signup, R.id.mNextButton);

        // Gender position 2 is saved as Female and source position 1 as friends, as the checks
        // below show.
        select(signup, R.id.genderSpinner, 2);
        select(signup, R.id.sourceSpinner, 1);
        tap(signup, R.id.mDoneButton);
        waitFor("signed up", signup::isFinishing);

        // Read back from the backend by e-mail: Malaysia as origin gives MY, and Japan as
        // residence gives JP.
        JSONObject user = get("/user/getid?email=noor@example.com");
        assertEquals("Noor", user.optString("display_name"));
        assertEquals("MY", user.optString("country_code"));
        assertEquals("JP", user.optString("current_country_code"));
        assertEquals("Female", user.optString("gender"));
        // Surveys have no read route, so they come from the record store; the survey and the photo
        // upload may land after the sign-up screen has closed.
        waitFor("the survey", () -> rows("surveys").size() == 1);
        assertEquals("friends", rows("surveys").get(0).optString("source"));
        assertEquals(user.optInt("id"), rows("surveys").get(0).optInt("user_id"));
        waitFor("the photo", () -> !user(user.optInt("id")).optString("profile_picture").isEmpty());
        // (the photo's reply may come before the login's; MainActivity then drops the stored user
        // until the login's reply stores it again, so the token is what is checked here)
        assertEquals(user.optInt("id"), me().optInt("id"));
        // The earlier welcome screen was already taken by next, so this waits for MainActivity to
        // start the share screen for the new user.
        next(main, WelcomeShareActivity.class);
    }

    @Test
    public void signUpStepsRefuseEmptyTakenOrMissingValues() {
        SignupActivity signup = start(SignupActivity.class);
        type(signup, R.id.displayNameInput, "Noor");
        type(signup, R.id.passwordInput, "secret123");
        tap(signup, R.id.nextButton);
        // An empty e-mail is refused on the spot by a toast, before any request.
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());

        type(signup, R.id.emailInput, "aisha@example.com");
        tap(signup, R.id.nextButton);
        // The taken address is refused by the backend, so the step fails only after the reply, and
        // step 2 is never built.
        waitFor("the backend's error", () -> "E-mail aisha@example.com is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(signup.findViewById(R.id.mOriginCountryEditText));

        type(signup, R.id.emailInput, "noor@example.com");
        tap(signup, R.id.nextButton);
        waitFor("step 2", () -> signup.findViewById(R.id.mOriginCountryEditText) != null);
        pickCountry(signup, R.id.mOriginCountryEditText, "Malaysia");
        tap(signup, R.id.mNextButton);
        // With only the origin chosen, the countries step refuses to move on, and the last step
        // with the done button never appears.
        assertEquals("Please select country", ShadowToast.getTextOfLatestToast());
        assertNull(signup.findViewById(R.id.mDoneButton));
    }

    @Test
    public void profileWithoutOriginCountryIsCompletedBeforeUse() {
        // Registers through the API with no country at all, as another client could.
        JSONObject reg = api("POST", "/user/register",
                "register_method=email&email=lina%40example.com&password=secret123&display_name=Lina");
        // Uses the local logIn rather than AppTest.signIn, which would time out waiting for a
        // current country this profile does not have.
        logIn("lina@example.com", "secret123");
        MainActivity main = start(MainActivity.class);
        // Finding no origin country, MainActivity sends the user to the sign-up screen titled
        // "Update Profile".
        SignupActivity update = next(main, SignupActivity.class);
        assertEquals("Update Profile", update.getSupportActionBar().getTitle().toString());
        pickCountry(update, R.id.mOriginCountryEditText, "Malaysia");
        pickCountry(update, R.id.mCurrentCountryEditText, "Singapore");
        tap(update, R.id.mNextButton);
        tap(update, R.id.mDoneButton);
        waitFor("profile saved", update::isFinishing);
        // The user id is the one the backend returned at registration.
        JSONObject user = user(reg.optJSONObject("user").optInt("id"));
        assertEquals("MY", user.optString("country_code"));
        assertEquals("SG", user.optString("current_country_code"));
    }


    @Test
    public void shareScreenLeadsToFollowSuggestionsAndSkipCloses() {
        signIn();
        WelcomeShareActivity share = start(WelcomeShareActivity.class);
        // The next item starts the suggestions for a result; the test starts that screen itself
        // from the same intent, so it can hand the result back later.
        shadowOf(share).clickMenuItem(R.id.next);
        Intent suggested = shadowOf(share).getNextStartedActivityForResult().intent;
        FindSuggestedUserActivity find = start(FindSuggestedUserActivity.class, suggested);
        // The follow-all button becomes visible once the suggestions have loaded.
        waitFor("suggestions", () -> find.findViewById(R.id.mFollowAllButton).getVisibility() == View.VISIBLE);
        layout(find);
        ListView list = find.findViewById(R.id.mListView);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.text_user_name)).getText().toString().trim();
        // following(2) is the backend's friend list of user 2, the signed-in user; its size before
        // any follow is the baseline.
        int before = following(2).size();
        list.getChildAt(0).findViewById(R.id.image_follow).performClick();
        waitFor("followed", () -> following(2).contains(first));

        tap(find, R.id.mFollowAllButton);
        // Follow-all adds every listed user without counting the one already followed twice: with
        // before 0 and 3 rows, the count goes 0, 1, then 3.
        waitFor("all followed", () -> following(2).size() == before + list.getCount());

        // Skip finishes the suggestions screen; handing its result back makes the share screen
        // finish too.
        shadowOf(find).clickMenuItem(R.id.skip);
        assertTrue(find.isFinishing());
        returnResult(share, find);
        assertTrue(share.isFinishing());
    }


    @Test
    public void homeLocationLabelPicksCountryStateAndCity() {
        signIn();
        // Kept as a controller so Home can be paused and resumed, as when the user leaves it and
        // comes back.
        ActivityController<MainActivity> home = startController(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity main = home.get();
        layout(main);
        tap(main, R.id.countryLayout);
        LocationPickerActivity countries = next(main, LocationPickerActivity.class);
        tapRow(countries, R.id.mListView, "Malaysia");
        // Picking a country updates the stored code and Home's label at once, before any state or
        // city is chosen.
        assertEquals("MY", UserSettings.getSelectedCountryCode());
        assertEquals("Malaysia", textOf(main, R.id.countryText));
        StatePickerActivity states = next(countries, StatePickerActivity.class);
        tapRow(states, R.id.listView, "Selangor");
        CityPickerActivity cities = next(states, CityPickerActivity.class);
        tapRow(cities, R.id.listView, "Shah Alam");
        // Picking a city ends the chain; the state and city are stored by the time it finishes.
        assertTrue(cities.isFinishing());
        assertEquals("Selangor", UserSettings.getSelectedState());
        assertEquals("Shah Alam", UserSettings.getSelectedCity());
        // back on Home, the label shows the city
        home.pause().stop().restart().start().resume();
        assertEquals("Shah Alam", textOf(main, R.id.countryText));

        // a whole state, then a city of another state: Home asks for the new pair
        pickArea(home, "Kuala Lumpur", "All in Kuala Lumpur");
        // Places of the whole state appear, which shows that Home asked the backend for the new
        // choice.
        waitForText(main, "Bukit Bintang Satay");
        pickArea(home, "Selangor", "Shah Alam");
        assertEquals("Shah Alam", textOf(main, R.id.countryText));
        // A Shah Alam place shows that Home reloaded for the new state and city pair.
        waitForText(main, "Masjid Sultan Salahuddin Abdul Aziz");
    }

    private void pickArea(ActivityController<MainActivity> home, String state, String city) {
        // The tap starts the country list, which the test does not use; it leaves Home and opens
        // the state list for Malaysia directly.
        tap(home.get(), R.id.countryLayout);
        home.pause().stop();
        StatePickerActivity states = start(StatePickerActivity.class, new Intent(app, StatePickerActivity.class)
                .putExtra("country_name", "Malaysia").putExtra("country_code", "MY"));
        tapRow(states, R.id.listView, state);
        tapRow(next(states, CityPickerActivity.class), R.id.listView, city);
        // Coming back to Home is what makes it reload for the newly stored pair.
        home.restart().start().resume();
    }

    @Test
    public void japanKeepsAreaIdsAndAllInClearsTheNarrowerChoice() {
        // The stored country is set first, as the country picker would leave it, since the state
        // list here is started directly.
        UserSettings.setSelectedCountryCode("JP");
        StatePickerActivity states = start(StatePickerActivity.class, new Intent(app, StatePickerActivity.class)
                .putExtra("country_name", "Japan").putExtra("country_code", "JP"));
        tapRow(states, R.id.listView, "Tokyo");
        // Japan's rows carry numeric ids that are stored with the names: Tokyo gives state id 11
        // and Shinjuku city id 111.
        assertEquals(11, UserSettings.getSelectedStateId());
        CityPickerActivity cities = next(states, CityPickerActivity.class);
        tapRow(cities, R.id.listView, "Shinjuku");
        assertEquals(111, UserSettings.getSelectedCityId());
        assertEquals("Shinjuku", UserSettings.getSelectedCity());

        UserSettings.setSelectedCountryCode("MY");
        states = start(StatePickerActivity.class, new Intent(app, StatePickerActivity.class)
                .putExtra("country_name", "Malaysia").putExtra("country_code", "MY"));
        // The whole-country row ends the picking at once, with no city step.
        tapRow(states, R.id.listView, "All in Malaysia");
        assertTrue(states.isFinishing());
        // Both narrower choices are reset to the value "none".
        assertEquals("none", UserSettings.getSelectedState());
        assertEquals("none", UserSettings.getSelectedCity());
    }

    @Test
    public void profileWithoutCurrentCountryAsksWhereTheUserLives() {
        // Registered with an origin country, MY, but no current country.
        api("POST", "/user/register",
                "register_method=email&email=lina%40example.com&password=secret123&country_code=MY");
        logIn("lina@example.com", "secret123");
        start(MainActivity.class);
        androidx.appcompat.app.AlertDialog ask = dialog("Where do you live?");
        // The question cannot be dismissed; its positive button is the way on, and it opens the
        // residence country list.
        assertFalse(shadowOf(ask).isCancelable());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickInDialog("Select Country of Residence", "Japan");
        // The choice reaches the backend as the signed-in user's current country code.
        waitFor("saved", () -> "JP".equals(user(Integer.parseInt(UserSettings.getUserId())).optString("current_country_code")));
    }


    @Test
    public void logOutFromMeClearsTheUserAndShowsWelcome() {
        signIn();
        // The device's id, under which the backend records which user the device is on.
        String uuid = DeviceUtils.getUuid();
        MainActivity main = start(MainActivity.class);
        // Starting Home registers the device to user 2 on the backend; deviceUser gives 0 while
        // the backend does not know the device.
        waitFor("device logged in", () -> deviceUser(uuid) == 2);
        main.mTabLayout.setSelectedTabPosition(4);
        // Laid out after the switch to Me so that the logout row has been laid out before it is
        // tapped.
        layout(main);
        tap(main, R.id.mLogoutLayout);
        press(dialog("Log out now?"), DialogInterface.BUTTON_POSITIVE);

        // Logging out clears the token, puts the id back to "1" and returns to the first tab
        // before the welcome screen opens.
        assertEquals("", UserSettings.getUserToken());
        assertEquals("1", UserSettings.getUserId());
        assertEquals(0, main.mTabLayout.getSelectedTabPosition());
        next(main, WelcomeActivity.class);
        // The backend's record for the device then points at user 1.
        waitFor("device logged out", () -> deviceUser(uuid) == 1);
    }

    // ---------------------------------------------------------------- helpers

    /** Selects a spinner item; the real selection reports it after layout, with its row view. */
    private static void select(Activity a, int id, int position) {
        // The property turns on Robolectric's real selection path only for this call; finally
        // clears it even when a check fails.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) a.findViewById(id)).setSelection(position);
            layout(a);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Taps a country field of the sign-up and picks the country in the dialog it opens. */
    private static void pickCountry(Activity a, int field, String country) {
        // Runs posted work and lays the step out first, so a step that was just built takes the
        // tap.
        layout(a);
        tap(a, field);
        pickInDialog("Select Country", country);
    }

    /** Searches the country dialog for the country, as the user types it, and taps its row. */
    private static void pickInDialog(String title, String country) {
        // Waits for the dialog by its title; the query is set without submitting, which filters
        // the list as typing would before the row is tapped.
        Dialog dialog = dialog(title);
        ((androidx.appcompat.widget.SearchView) dialog.findViewById(R.id.search_view)).setQuery(country, false);
        tapRow(dialog, R.id.list_view, country);
    }

    /** Logs in through the login screen, for a profile that may lack countries. */
    private static void logIn(String email, String password) {
        // Unlike AppTest.signIn, this waits only for the login screen to finish, not for a current
        // country code.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.mEmailEditText, email);
        type(login, R.id.mPasswordEditText, password);
        tap(login, R.id.mLoginButton);
        waitFor("login", login::isFinishing);
    }

    /** An access token as the SDK's login hands it over, made the current one. */
    private static AccessToken facebookToken(String token, String userId, String... permissions) {
        // No declined or expired permissions, and all three dates are null.
        AccessToken t = new AccessToken(token, FacebookSdk.getApplicationId(), userId, Arrays.asList(permissions),
                new ArrayList<>(), new ArrayList<>(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Made current so that tests can see whether a screen clears it, as on refusing the e-mail
        // permission.
        AccessToken.setCurrentAccessToken(t);
        return t;
    }

    /** The backend's user of the stored token. */
    private JSONObject me() {
        // Sends the token the app stored, so the reply is whichever backend user that token
        // belongs to.
        return apiAs(UserSettings.getUserToken(), "GET", "/user/me", null);
    }

    /** The names of the users the user follows, from the backend. */
    private List<String> following(int userId) {
        return userNames("/user/" + userId + "/friends");
    }

    /** The FacebookCallback the screen registered with the SDK's LoginManager. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> facebookCallback(Activity screen) {
        // Reads the screen's callbackManager field; the screen must already have registered its
        // login callback, or the map lookup gives null.
        Object callbackManager = ReflectionHelpers.getField(screen, "callbackManager");
        Object wrapper = ((Map<Integer, Object>) ReflectionHelpers.getField(callbackManager, "callbacks"))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        // The registered wrapper keeps the screen's callback in its captured field val$callback,
        // which is returned as it is.
        return ReflectionHelpers.getField(wrapper, "val$callback");
    }
}
