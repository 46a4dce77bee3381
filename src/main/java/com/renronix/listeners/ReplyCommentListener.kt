/*
 * Callbacks for actions on replies under a comment, each taking the parent comment's position and
 * an index. They cover liking, editing (with a success or failure outcome), deleting and replying.
 */
package com.renronix.listeners

import com.renronix.models.Comment

interface ReplyCommentListener {
    fun didPushReplyCommentLikeButtonAtIndex(commentPosition : Int, index : Int)
    fun editingReplyCommentAtIndex(commentPosition : Int, index : Int)
    fun successEditReplyCommentAtIndex(commentPosition : Int, index : Int, comment: Comment)
    fun failedEditReplyCommentAtIndex(commentPosition : Int, index : Int)
    fun successDeleteReplyCommentAtIndex(commentPosition : Int, index : Int)
    fun replyingReplyCommentAtIndex(commentPosition : Int, index : Int)
}
