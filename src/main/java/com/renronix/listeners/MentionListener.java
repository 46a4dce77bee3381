package com.renronix.listeners;

import com.renronix.models.UserMention;

/**
 * Callback interface for when the user selects a mention item.
 */
public interface MentionListener {

    /**
     * Despite the name, this passes the selected mention itself, not an index.
     */
    void didSelectMentionItemAtIndex(UserMention userMention);
}
