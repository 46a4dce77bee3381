/*
 * Drives the chat screens through their views under Robolectric and then checks each outcome
 * against the backend's chat API, which the tests call directly with a user's token. Several tests
 * begin with openInbox, which signs in and opens the inbox, and then go on through
 * openConversation. The private chat helper adds the "/chat" prefix and an "HN-Token" header, and
 * returns the parsed JSON reply; conversation and messages build on it. Loading, sending and live
 * updates all happen asynchronously, so assertions wait on the waitFor and waitForText polls
 * rather than reading views straight away. The last two tests seed UserSettings with an unopened
 * conversation id before MainActivity starts, and MainActivity reads it when it launches.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renronix.screens.MainActivity;
import com.renronix.screens.chat.ChatDetailsActivity;
import com.squareup.picasso.PicassoProvider;
import com.renronix.screens.chat.ChatListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.UserSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Chat: the inbox, a conversation, chat from a shop's page, the invitation prompt. */
public class ChatJobsTest extends AppTest {


    @Test
    public void inboxListsConversationsAndRefreshesWhenTheShopWrites() throws Exception {
        // The seeded inbox is the starting point: the shop's reply is the row's latest text, and
        // the row's count view shows 1.
        ChatListActivity inbox = openInbox();
        waitForText(inbox, "Waalaikumsalam, yes after Friday prayers from 2pm.");
        assertEquals("1", ((TextView) inRow(inbox, "Warung Pak Ali", R.id.text_chat_count)).getText().toString());

        // the shop answers while the inbox is open: the WAMP router tells the app, which reloads
        waitFor("the live updates", () -> ReflectionHelpers.getField(inbox, "subscription") != null);
        // The test posts as the shop only after the inbox's subscription field is set, so the
        // inbox is already listening when the message arrives; the new text then appears with no
        // manual refresh.
        chat("POST", "/messages/", "conversation=1&content_type=text&content_text=See+you+on+Friday", "ali-token");
        waitForText(inbox, "See you on Friday");
    }

    @Test
    public void aSwipedConversationGoesOnlyOnceTheRemovalIsConfirmed() throws Exception {
        ChatListActivity inbox = openInbox();
        // The first swipe is answered with the negative button, so the row must come back.
        press(swipe(inbox), DialogInterface.BUTTON_NEGATIVE);
        waitForText(inbox, "Warung Pak Ali");
        // The backend still reports one conversation for this user, so cancelling the dialog
        // removed nothing.
        assertEquals(1, chat("GET", "/conversations/?hide_empty=true", null, "aisha-token").getInt("total_items"));

        // The same swipe, confirmed this time, deletes the conversation both on screen and on the
        // backend.
        press(swipe(inbox), DialogInterface.BUTTON_POSITIVE);
        waitFor("the conversation removed", () -> !shows(inbox, "Warung Pak Ali"));
        assertEquals(0, chat("GET", "/conversations/?hide_empty=true", null, "aisha-token").getInt("total_items"));
        // Calling onRefresh directly reloads the list from the backend, so the empty-state text
        // shows that the removal persisted and that the adapter did not just drop a row.
        inbox.onRefresh();
        waitForText(inbox, "No chats available");
    }


    @Test
    public void conversationShowsItsMessagesMarksThemReadAndSendsAReply() throws Exception {
        ChatDetailsActivity talk = openConversation(openInbox(), "Warung Pak Ali");
        waitForText(talk, "Assalamualaikum, are you open on Friday afternoon?");
        waitForText(talk, "Waalaikumsalam, yes after Friday prayers from 2pm.");
        // Opening the conversation marks the shop's message read; the backend shows this as
        // unread_count falling to 0.
        waitFor("the shop's message read", () -> conversation(1).getInt("unread_count") == 0);

        // a blank message is not sent
        type(talk, R.id.messageEditText, "   ");
        // A message of only spaces must not be sent; the count of 3 below is what proves it.
        talk.findViewById(R.id.sendButton).performClick();
        type(talk, R.id.messageEditText, "Jazakallah, see you then");
        talk.findViewById(R.id.sendButton).performClick();
        waitForText(talk, "Jazakallah, see you then");
        // The test lets any pending send finish before it counts messages on the backend.
        settle();
        // The count is 3: the two seeded messages plus the one reply. A blank message that had
        // been sent would make it 4.
        assertEquals(3, messages(1).length());
        // Index 0 holds the newest message, because messages returns them newest first.
        assertEquals("Jazakallah, see you then", messages(1).getJSONObject(0).getString("content_text"));
        // The input box is cleared after a successful send.
        assertEquals("", textOf(talk, R.id.messageEditText));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedFromTheGalleryIsSent() throws Exception {
        // Picasso (the picture rows) starts from its manifest provider, which Robolectric does not start
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        ChatDetailsActivity talk = openConversation(openInbox(), "Warung Pak Ali");
        talk.findViewById(R.id.photoButton).performClick();
        // The photo button starts an ACTION_PICK intent for a result, and the shadow hands back
        // that intent.
        Intent pick = shadowOf(talk).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery (another app) hands back the picture it was asked for
        shadowOf(talk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("dish")));
        // Once the result is handled, the picture is uploaded and stored as the third message.
        waitFor("the photo stored", () -> messages(1).length() == 3);
        JSONObject sent = messages(1).getJSONObject(0);
        assertEquals("image", sent.getString("content_type"));
        // The stored image message carries a URL under "/img/".
        assertTrue(sent.getJSONObject("content_image").getString("url").contains("/img/"));
    }

    @Test
    public void replyingToAPendingChatAcceptsIt() throws Exception {
        // The conversation starts out pending, with the shop's welcome as its only message, so the
        // screen shows the acceptance prompt.
        String id = pendingChatFromSakura();
        ChatDetailsActivity talk = openConversation(openInbox(), "Sakura Halal Ramen");
        waitForText(talk, "Reply to accept this chat");
        type(talk, R.id.messageEditText, "Yes please");
        talk.findViewById(R.id.sendButton).performClick();
        // Sending any reply flips the backend status to "accepted", and after that the prompt
        // leaves the screen.
        waitFor("the chat accepted", () -> "accepted".equals(conversation(Integer.parseInt(id)).getString("status")));
        waitFor("the prompt gone", () -> !shows(talk, "Reply to accept this chat"));
    }

    @Test
    public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
        // Twenty-two extra notes push the two seeded messages out of the first page, so "Note 22"
        // shows while the oldest message does not.
        for (int i = 1; i <= 22; i++) {
            chat("POST", "/messages/", "conversation=1&content_type=text&content_text=Note+" + i, "aisha-token");
        }
        ChatDetailsActivity talk = openConversation(openInbox(), "Warung Pak Ali");
        waitForText(talk, "Note 22");
        assertFalse(shows(talk, "Assalamualaikum"));
        RecyclerView list = talk.findViewById(R.id.recyclerView);
        // The scroll is repeated until the older page has loaded and the oldest seeded message is
        // shown.
        waitFor("the older page", () -> {
            // on a phone-sized screen, from the newest message up to the first row
            View root = talk.getWindow().getDecorView();
            // Measure, layout and scroll run twice, because scrollToPosition only takes effect on
            // the layout pass that follows it.
            for (int i = 0; i < 2; i++) {
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 600);
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            // The 5000-pixel upward scroll reaches the top row, and reaching it is what asks for
            // the older page.
            list.scrollBy(0, -5000);
            idle();
            return shows(talk, "Assalamualaikum, are you open on Friday afternoon?");
        });
        // The older page brings back the earliest of the added notes as well.
        waitForText(talk, "Note 1");
    }


    @Test
    public void chatFromAShopPageStartsTheConversationOnceAndReopensIt() throws Exception {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        waitFor("the chat button", () -> shop.findViewById(R.id.startChatLayout).getVisibility() == View.VISIBLE);
        shop.findViewById(R.id.startChatLayout).performClick();
        // The chat button starts ChatDetailsActivity; the test takes the intent it started and
        // launches that activity.
        ChatDetailsActivity talk = start(ChatDetailsActivity.class, waitForStarted(shop, ChatDetailsActivity.class));
        assertEquals("Sakura Halal Ramen", talk.getSupportActionBar().getTitle());
        type(talk, R.id.messageEditText, "Do you have vegetarian ramen?");
        talk.findViewById(R.id.sendButton).performClick();
        // A chat started from the shop page is created already "accepted", unlike the pending chat
        // a shop invitation leaves.
        JSONArray mine = chat("GET", "/conversations/?shop=101", null, "aisha-token").getJSONArray("items");
        assertEquals(1, mine.length());
        assertEquals("accepted", mine.getJSONObject(0).getString("status"));
        String id = mine.getJSONObject(0).getString("id");
        // The send happens asynchronously, so the test waits for the single stored question.
        waitFor("the question stored", () -> messages(Integer.parseInt(id)).length() == 1);

        // the chat icon of the phone row finds the same conversation
        inRow(shop, "+81 3-1234-1101", R.id.image_add_chat).performClick();
        Intent again = waitForStarted(shop, ChatDetailsActivity.class);
        // The phone row's chat icon passes the existing conversation, whose JSON carries the same
        // id, and total_items stays 1, so no second conversation is created.
        assertTrue(again.getStringExtra("obj_conversation").contains("\"id\":\"" + id + "\""));
        assertEquals(1, chat("GET", "/conversations/?shop=101", null, "aisha-token").getInt("total_items"));
    }

    @Test
    public void chatNeedsAShopOnlineAndASignedInUser() throws Exception {
        // This test does not sign in, so pressing the chat button only asks the user to log in and
        // creates no conversation.
        main = start(MainActivity.class);
        click(main, "Sakura Halal Ramen");
        ShopDetailsActivity shop = next(main, ShopDetailsActivity.class);
        waitFor("the chat button", () -> shop.findViewById(R.id.startChatLayout).getVisibility() == View.VISIBLE);
        shop.findViewById(R.id.startChatLayout).performClick();
        waitForText(shop, "You need to login to proceed");
        assertEquals(0, chat("GET", "/conversations/?shop=101", null, "aisha-token").getInt("total_items"));

        // The offline shop hides both chat entry points; the test settles first so the views reach
        // their final visibility.
        ShopDetailsActivity offline = openShopFromHome("Asakusa Wagyu Halal");
        settle();
        assertEquals(View.GONE, offline.findViewById(R.id.startChatLayout).getVisibility());
        assertEquals(View.GONE, inRow(offline, "+81 3-1234-1102", R.id.image_add_chat).getVisibility());
    }


    @Test
    public void invitationKeptFromAPushIsOfferedAtLaunchAndOpensTheConversation() {
        signIn();
        // the chat-invitation push left the conversation's id
        UserSettings.setUnopenedConversationId("1");
        main = start(MainActivity.class);
        // At launch, MainActivity finds the stored id and shows the prompt that holds
        // btn_ViewChat.
        Dialog prompt = dialogWith(R.id.btn_ViewChat);
        prompt.findViewById(R.id.btn_ViewChat).performClick();
        // Accepting the prompt clears the stored id to "" and then opens the inbox followed by the
        // conversation.
        assertEquals("", UserSettings.getUnopenedConversationId());
        ChatListActivity inbox = next(main, ChatListActivity.class);
        ChatDetailsActivity talk = next(inbox, ChatDetailsActivity.class);
        waitForText(talk, "Waalaikumsalam, yes after Friday prayers from 2pm.");
    }

    @Test
    public void laterClosesThePromptAndAnUnknownConversationIsKeptForTheNextCheck() {
        signIn();
        UserSettings.setUnopenedConversationId("1");
        main = start(MainActivity.class);
        Dialog prompt = dialogWith(R.id.btn_ViewChat);
        prompt.findViewById(R.id.textlater).performClick();
        // "Later" closes the prompt and starts no activity.
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        UserSettings.setUnopenedConversationId("999");
        start(MainActivity.class);
        settle();
        // With an id the backend does not know, the id stays stored and no new prompt appears.
        assertEquals("999", UserSettings.getUnopenedConversationId());
        // Any dialog shown after this point must be the earlier prompt or one without the
        // view-chat button.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d == prompt || d.findViewById(R.id.btn_ViewChat) == null);
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in, starts the app and opens Me -> the chat icon. */
    private ChatListActivity openInbox() {
        // Tab 4 is Me, and its notification button opens the inbox; waiting for the seeded row
        // means callers act on a loaded list.
        signIn();
        onTab(4).findViewById(R.id.notificationButton).performClick();
        ChatListActivity inbox = next(main, ChatListActivity.class);
        waitForText(inbox, "Warung Pak Ali");
        return inbox;
    }

    /**
     * Clicks the row that shows the shop's name and returns the conversation screen that the click
     * starts.
     */
    private static ChatDetailsActivity openConversation(ChatListActivity inbox, String shop) {
        click(inbox, shop);
        return next(inbox, ChatDetailsActivity.class);
    }

    /** The user's swipe, as ItemTouchHelper hands it on once the row has left the screen; the question it raises. */
    private static Dialog swipe(ChatListActivity inbox) {
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        // Layout is needed before the view holder for position 0 exists.
        layout(inbox);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // The private itemTouchHelper and its callback are read by reflection, so that onSwiped
        // can be called directly without a gesture.
        ItemTouchHelper helper = ReflectionHelpers.getField(inbox, "itemTouchHelper");
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(row, ItemTouchHelper.LEFT);
        // The confirmation dialog is found by its message text and returned for the caller to
        // answer.
        return dialog("Are you sure to remove this conversation?");
    }

    /** A conversation still pending, as the shop's invitation leaves it, with the shop's first message; its id. */
    private String pendingChatFromSakura() throws Exception {
        // The user opens the conversation with shop 101, and then the shop's token posts the first
        // message.
        String id = chat("POST", "/conversations/", "shop=101", "aisha-token").getString("id");
        chat("POST", "/messages/", "conversation=" + id + "&content_type=text&content_text=Welcome+to+Sakura", "sakura-token");
        return id;
    }

    /** A call on the backend's chat API as the user of the token; the reply. */
    private JSONObject chat(String method, String path, String form, String token) {
        // For GET calls, form is passed as null.
        return call(method, "/chat" + path, "HN-Token " + token, form);
    }

    private JSONObject conversation(int id) throws Exception {
        return chat("GET", "/conversations/" + id + "/", null, "aisha-token");
    }

    /** The conversation's messages on the backend, newest first. */
    private JSONArray messages(int conversation) throws Exception {
        // count=100 lets the messages of these tests fit in one page.
        return chat("GET", "/messages/?conversation=" + conversation + "&count=100", null, "aisha-token").getJSONArray("items");
    }
}
