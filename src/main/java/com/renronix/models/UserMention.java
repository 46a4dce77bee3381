/*
 * Holds one user mention for the Spyglass mentions library: the name, the id, an optional picture
 * URL and the start and end of the mention in the text. It is built from values, from a JSON
 * mention with a range object, or from a Parcel. getJSONObject writes the outgoing form, with the
 * start index sent as position.
 */
package com.renronix.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserMention implements Mentionable {

    private String mName;
    private String mId;
    private String mPictureURL;
    /**
     * Set only from the JSON range or the setters. They are not parcelled, so a copy made from a
     * Parcel has 0 for both.
     */
    private int start;
    private int end;

    public UserMention(String name, String id, String pictureURL) {
        mName = name;
        mId = id;
        mPictureURL = pictureURL;
    }

    /**
     * The picture URL is not read here and stays null. Without a range object, start and end stay
     * 0.
     */
    public UserMention(JSONObject jsonObject) {
        mName = jsonObject.optString("mention_text");
        mId = jsonObject.optString("id");

        JSONObject range = jsonObject.optJSONObject("range");
        if (range != null) {
            start = range.optInt("start");
            end = range.optInt("end");
        }
    }



    /**
     * On JSONException it logs and still returns the object, holding whatever was put before the
     * failure.
     */
    public JSONObject getJSONObject() {
        JSONObject mentionObject = new JSONObject();
        try {
            mentionObject.put("type", "user");
            mentionObject.put("id", mId);
            mentionObject.put("mention_text", mName);
            mentionObject.put("position", start);
        } catch (JSONException e) {
            Timber.d("DefaultListItem.toString JSONException: " + e.getMessage());
        }

        return mentionObject;
    }


    public void setName(String mName){
        this.mName = mName;
    }


    public String getName() {
        return mName;
    }

    public void setId(String mId){
        this.mId = mId;
    }

    public String getId() {
        return mId;
    }

    public int getStartIndices() {
        return start;
    }

    public void setStartIndices(int start) {
        this.start = start;
    }

    public int getEndIndices() {
        return end;
    }

    public void setEndIndices(int end) {
        this.end = end;
    }

    /**
     * Length of the name, which can differ from end minus start.
     */
    public int getLenght() { return mName.length(); }

    public String getPictureURL() {
        return mPictureURL;
    }




    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        return mName;
    }

    @Override
    public Mentionable.MentionDeleteStyle getDeleteStyle() {
        return Mentionable.MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getSuggestibleId() {
        // Derived from the name, so two mentions with equal names share the same suggestible id.
        return getName().hashCode();
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return getName();
    }


    public static final Parcelable.Creator<UserMention> CREATOR = new Parcelable.Creator<UserMention>() {
        @Override
        public UserMention createFromParcel(Parcel source) {
            return new UserMention(source);
        }

        @Override
        public UserMention[] newArray(int size) {
            return new UserMention[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as name, id, picture URL. The Parcel constructor below must read them in this
        // same order.
        dest.writeString(mName);
        dest.writeString(mId);
        dest.writeString(mPictureURL);
    }

    public UserMention(Parcel in) {
        mName = in.readString();
        mId = in.readString();
        mPictureURL = in.readString();
    }
}
