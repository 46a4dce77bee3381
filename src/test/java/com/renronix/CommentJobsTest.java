/*
 * Exercises comments on a review and on a shop photo: posting with a mention, replying to a reply,
 * liking, listing likers, editing and deleting. Review 1 is opened either from its feed card or by
 * id over MainActivity, and its existing comment is awaited so the list has loaded. Each action is
 * confirmed against the backend's comment endpoints, whose newest comment is at index 0. The popup
 * helper picks the edit or delete item from a row's menu.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renronix.screens.CommentListActivity;

import com.renronix.screens.MainActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Review details and comments, photo comments. */
public class CommentJobsTest extends AppTest {

    /** The feed card of review 1 -> its details screen, with its comments loaded. */
    private ReviewDetailsActivity openReviewFromFeed() {
        MainActivity main = start(MainActivity.class);
        // The review's feed card is found by its text, and its layout_edit view opens the details.
        rowOf(main, "Rich chicken paitan broth", R.id.layout_edit).performClick();
        ReviewDetailsActivity details = next(main, ReviewDetailsActivity.class);
        waitForText(details, "Agree, the broth is amazing!");
        return details;
    }

    /**
     * count=50 asks for up to 50 comments in one reply.
     */
    private JSONArray comments(int review) throws Exception {
        return get("/review/" + review + "/comments?count=50").getJSONArray("comments");
    }

    /** The comment row that shows the text. */
    private static View row(Activity a, String text) {
        // Rows are located through the image_edit view that each comment row holds.
        return rowOf(a, text, R.id.image_edit);
    }

    @Test
    public void commentWithMentionOnReviewFromFeed() throws Exception {
        signIn();
        ReviewDetailsActivity details = openReviewFromFeed();
        EditText box = details.findViewById(R.id.edit_comment);
        box.requestFocus();
        box.append("Thanks @Yuk");
        // Idling for 500 ms lets the delayed mention lookup for "@Yuk" run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView mentions = details.findViewById(R.id.mention_list);
        waitFor("mention suggestions", () -> mentions.getAdapter().getItemCount() > 0);
        // Layout gives the suggestion list a child at position 0 that can be clicked.
        layout(details);
        mentions.getChildAt(0).performClick();
        details.findViewById(R.id.button_post_comment).performClick();

        // Posting a comment also starts ShareReviewActivity.
        started(details, ShareReviewActivity.class); // the share prompt
        JSONObject added = comments(1).getJSONObject(0);
        // Picking the suggestion replaces "@Yuk" with the full name "Yuki Sato", and the mention
        // stores user 4.
        assertTrue(added.getString("comment_text").startsWith("Thanks Yuki Sato"));
        assertEquals(4, added.getJSONObject("mentions").getJSONArray("users").getJSONObject(0).getInt("id"));
        // "2 Comments" counts the seeded comment plus the new one.
        assertTrue(shows(details, "2 Comments"));
    }

    /** Review 1 opened by id over the main screen, as a push or link opens it. */
    private ReviewDetailsActivity openReview1() {
        MainActivity main = start(MainActivity.class);
        ReviewDetailsActivity.openActivity(main, "1");
        ReviewDetailsActivity details = next(main, ReviewDetailsActivity.class);
        waitForText(details, "Agree, the broth is amazing!");
        return details;
    }

    @Test
    public void replyToAReplyLikeAndSeeWhoLiked() throws Exception {
        // The test signs in as Yuki, who wrote comment 1.
        signIn("yuki@example.com", "password123");
        ReviewDetailsActivity details = openReview1();
        // Yuki wrote comment 1; Aisha's reply under it offers Yuki a reply.
        row(details, "Try the spicy one next time").findViewById(R.id.layout_reply).performClick();
        assertTrue(shows(details, "Replying to Aisha Rahman"));
        ((EditText) details.findViewById(R.id.edit_comment)).append(" I will!");
        details.findViewById(R.id.button_post_comment).performClick();
        // The reply joins its parent's reply list (a list in a list row, which shows its first row only).
        waitFor("the reply", () -> !shows(details, "Replying to"));
        android.widget.ListView replyList = row(details, "Agree, the broth is amazing!").findViewById(R.id.reply_comment_list);
        // Both replies are in the adapter, even though the nested list shows only its first row.
        assertEquals(2, replyList.getAdapter().getCount());
        JSONArray replies = comments(1).getJSONObject(0).getJSONArray("replies");
        assertEquals(2, replies.length());
        // The new reply mentions the person it answers, who is user 2.
        assertEquals(2, replies.getJSONObject(1).getJSONObject("mentions").getJSONArray("users").getJSONObject(0).getInt("id"));

        row(details, "Try the spicy one next time").findViewById(R.id.layout_like).performClick();
        // Liking Aisha's reply raises that reply's like_count to 1.
        waitFor("the like", () -> comments(1).getJSONObject(0).getJSONArray("replies").getJSONObject(0).getInt("like_count") == 1);
        // Tapping the review's like count opens the people who liked the review.
        details.findViewById(R.id.text_review_like_count).performClick();
        UserListActivity likers = next(details, UserListActivity.class);
        waitForText(likers, "Daniel Tan");
        assertTrue(shows(likers, "Yuki Sato"));
    }

    @Test
    public void editAndDeleteMyComment() throws Exception {
        signIn("yuki@example.com", "password123");
        ReviewDetailsActivity details = openReview1();
        View mine = row(details, "Agree, the broth is amazing!");
        mine.findViewById(R.id.image_edit).performClick();
        popup(R.id.item_edit);
        EditText box = details.findViewById(R.id.edit_comment);
        // A comment of spaces only is rejected with a toast and is not saved.
        box.setText("  ");
        details.findViewById(R.id.editing_save_button).performClick();
        assertEquals("Comment should not be empty", ShadowToast.getTextOfLatestToast());
        box.setText("Agree, the broth is superb!");
        details.findViewById(R.id.editing_save_button).performClick();
        waitFor("the edit", () -> shows(details, "the broth is superb!"));
        waitFor("the edit stored", () -> "Agree, the broth is superb!".equals(comments(1).getJSONObject(0).getString("comment_text")));

        row(details, "the broth is superb!").findViewById(R.id.image_edit).performClick();
        popup(R.id.item_delete);
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> shows(details, "No comment yet for this review"));
        // With its only comment deleted, review 1 shows the empty text and has 0 comments on the
        // backend.
        assertEquals(0, comments(1).length());
    }

    @Test
    public void commentOnPhotoFromFeed() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        // The photo in the feed row opens the viewer, and layout places its comment button before
        // the click.
        inRow(main, "A5 wagyu set", R.id.image_review).performClick();
        PhotoViewerActivity viewer = next(main, PhotoViewerActivity.class);
        layout(viewer);
        viewer.findViewById(R.id.layout_comment).performClick();
        CommentListActivity list = next(viewer, CommentListActivity.class);
        ((EditText) list.findViewById(R.id.editComment)).append("Worth every yen");
        list.findViewById(R.id.postButton).performClick();
        waitForText(list, "Worth every yen");
        JSONArray posted = get("/shopphoto/1006/comments").getJSONArray("comments");
        assertEquals("Worth every yen", posted.getJSONObject(0).getString("comment_text"));
        // The new comment is at index 0 and belongs to user 2.
        assertEquals(2, posted.getJSONObject(0).getJSONObject("user").getInt("id"));

        inRow(list, "Worth every yen", R.id.image_edit).performClick();
        popup(R.id.item_edit);
        // Choosing edit from the row menu turns the post button into saveButton.
        assertTrue(list.findViewById(R.id.saveButton).isShown());
        ((EditText) list.findViewById(R.id.editComment)).setText("Worth every single yen");
        list.findViewById(R.id.saveButton).performClick();
        waitFor("the edit stored", () -> "Worth every single yen".equals(
                get("/shopphoto/1006/comments").getJSONArray("comments").getJSONObject(0).getString("comment_text")));
    }
}
