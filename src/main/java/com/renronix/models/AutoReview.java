/*
 * Stores one draft review with up to twenty photos, each held as a parallel triple of photo
 * string, caption and type, in a Realm database. The list-taking constructor spreads the caller's
 * lists into the numbered slots. getPhotosArray gathers the filled slots back into maps with the
 * keys the rest of the program reads. save, delete, get, setPendingReviewId and
 * deletePendingReviewPhoto find the stored row by matching the "type" field against "auto_review",
 * which every constructor sets. save calls delete before writing, so each save replaces whatever
 * rows that query finds.
 */
package com.renronix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Realm model whose photo, caption and type data sit in twenty numbered slot groups rather than a
 * list. Slot N of each group always describes the same photo.
 */
public class AutoReview extends RealmObject {

    /**
     * The primary key lets copyToRealmOrUpdate in save overwrite an existing row with the same
     * shop id instead of adding a second one.
     */
    @PrimaryKey
    public int shopId;
    /**
     * Plain stored value; setPendingReviewId rewrites it on the stored row without a full save.
     */
    public int reviewId;
    public String shopName;
    public String shopCountry;
    /**
     * Photo slots stay null until filled, and a null slot means no photo there. getPhotosArray
     * skips null slots, and deletePendingReviewPhoto empties a slot by setting it back to null.
     */
    public String stringPhoto1;
    public String stringPhoto2;
    public String stringPhoto3;
    public String stringPhoto4;
    public String stringPhoto5;
    public String stringPhoto6;
    public String stringPhoto7;
    public String stringPhoto8;
    public String stringPhoto9;
    public String stringPhoto10;
    public String stringPhoto11;
    public String stringPhoto12;
    public String stringPhoto13;
    public String stringPhoto14;
    public String stringPhoto15;
    public String stringPhoto16;
    public String stringPhoto17;
    public String stringPhoto18;
    public String stringPhoto19;
    public String stringPhoto20;
    /**
     * Caption slots start as "" in both constructors, so a photo slot filled without a caption
     * still yields an empty string rather than null in getPhotosArray.
     */
    private String stringCaption1;
    private String stringCaption2;
    private String stringCaption3;
    private String stringCaption4;
    private String stringCaption5;
    private String stringCaption6;
    private String stringCaption7;
    private String stringCaption8;
    private String stringCaption9;
    private String stringCaption10;
    private String stringCaption11;
    private String stringCaption12;
    private String stringCaption13;
    private String stringCaption14;
    private String stringCaption15;
    private String stringCaption16;
    private String stringCaption17;
    private String stringCaption18;
    private String stringCaption19;
    private String stringCaption20;
    /**
     * Type slots start as "" for the same reason as the captions, and they pair with the photo
     * slot of the same number.
     */
    private String stringType1;
    private String stringType2;
    private String stringType3;
    private String stringType4;
    private String stringType5;
    private String stringType6;
    private String stringType7;
    private String stringType8;
    private String stringType9;
    private String stringType10;
    private String stringType11;
    private String stringType12;
    private String stringType13;
    private String stringType14;
    private String stringType15;
    private String stringType16;
    private String stringType17;
    private String stringType18;
    private String stringType19;
    private String stringType20;
    public String reviewText;
    /**
     * Copied from the constructor's shareWithFacebook argument and carried through save. Nothing
     * else in this class reads it.
     */
    public boolean shareToFacebook;
    /**
     * Set to "auto_review" by both constructors. Every query in this class finds its rows by
     * matching this field, so a row whose type lacks that text is invisible to get and delete.
     */
    private String type;

    /**
     * Realm needs a no-argument constructor to build instances, and save uses it for its fresh
     * copy. Captions and types are set to "" here, and the photo slots are left null.
     */
    public AutoReview() {
        type = "auto_review";
        stringCaption1 = "";
        stringCaption2 = "";
        stringCaption3 = "";
        stringCaption4 = "";
        stringCaption5 = "";
        stringCaption6 = "";
        stringCaption7 = "";
        stringCaption8 = "";
        stringCaption9 = "";
        stringCaption10 = "";
        stringCaption11 = "";
        stringCaption12 = "";
        stringCaption13 = "";
        stringCaption14 = "";
        stringCaption15 = "";
        stringCaption16 = "";
        stringCaption17 = "";
        stringCaption18 = "";
        stringCaption19 = "";
        stringCaption20 = "";

        stringType1 = "";
        stringType2 = "";
        stringType3 = "";
        stringType4 = "";
        stringType5 = "";
        stringType6 = "";
        stringType7 = "";
        stringType8 = "";
        stringType9 = "";
        stringType10 = "";
        stringType11 = "";
        stringType12 = "";
        stringType13 = "";
        stringType14 = "";
        stringType15 = "";
        stringType16 = "";
        stringType17 = "";
        stringType18 = "";
        stringType19 = "";
        stringType20 = "";
    }

    /**
     * Fills slots from parallel lists by index, so index i of each list lands in slot i+1. The
     * photo list's size alone decides how many slots are read, so reviewPhotoCaptions and
     * reviewPhotoTypes must each hold at least as many entries as stringPhotos, or get throws
     * IndexOutOfBoundsException. Entries past the twentieth are ignored. Example: photos
     * ["p1","p2"], captions ["c1","c2","c3"], types ["t1","t2"] fill slots 1 and 2 only; c3 is
     * never read, and slots 3 to 20 keep null photos and "" captions and types.
     */
    public AutoReview(int reviewId, int shopId, String shopName, String shopCountry, String reviewText, ArrayList<String> stringPhotos, ArrayList<String> reviewPhotoCaptions, ArrayList<String> reviewPhotoTypes, boolean shareWithFacebook) {
        // The caption and type defaults are written before the list copies below, so slots beyond
        // the photo count keep "".
        this.type = "auto_review";
        this.stringCaption1 = "";
        this.stringCaption2 = "";
        this.stringCaption3 = "";
        this.stringCaption4 = "";
        this.stringCaption5 = "";
        this.stringCaption6 = "";
        this.stringCaption7 = "";
        this.stringCaption8 = "";
        this.stringCaption9 = "";
        this.stringCaption10 = "";
        this.stringCaption11 = "";
        this.stringCaption12 = "";
        this.stringCaption13 = "";
        this.stringCaption14 = "";
        this.stringCaption15 = "";
        this.stringCaption16 = "";
        this.stringCaption17 = "";
        this.stringCaption18 = "";
        this.stringCaption19 = "";
        this.stringCaption20 = "";

        stringType1 = "";
        stringType2 = "";
        stringType3 = "";
        stringType4 = "";
        stringType5 = "";
        stringType6 = "";
        stringType7 = "";
        stringType8 = "";
        stringType9 = "";
        stringType10 = "";
        stringType11 = "";
        stringType12 = "";
        stringType13 = "";
        stringType14 = "";
        stringType15 = "";
        stringType16 = "";
        stringType17 = "";
        stringType18 = "";
        stringType19 = "";
        stringType20 = "";

        // The shareWithFacebook parameter is stored under the field name shareToFacebook.
        this.reviewId = reviewId;
        this.shopId = shopId;
        this.shopName = shopName;
        this.shopCountry = shopCountry;
        this.shareToFacebook = shareWithFacebook;
        this.reviewText = reviewText;

        // Each guard is size >= N, so an empty photo list fills nothing and all twenty photo slots
        // stay null.
        if (stringPhotos.size() >= 1) this.stringPhoto1 = stringPhotos.get(0);
        if (stringPhotos.size() >= 2) this.stringPhoto2 = stringPhotos.get(1);
        if (stringPhotos.size() >= 3) this.stringPhoto3 = stringPhotos.get(2);
        if (stringPhotos.size() >= 4) this.stringPhoto4 = stringPhotos.get(3);
        if (stringPhotos.size() >= 5) this.stringPhoto5 = stringPhotos.get(4);
        if (stringPhotos.size() >= 6) this.stringPhoto6 = stringPhotos.get(5);
        if (stringPhotos.size() >= 7) this.stringPhoto7 = stringPhotos.get(6);
        if (stringPhotos.size() >= 8) this.stringPhoto8 = stringPhotos.get(7);
        if (stringPhotos.size() >= 9) this.stringPhoto9 = stringPhotos.get(8);
        if (stringPhotos.size() >= 10) this.stringPhoto10 = stringPhotos.get(9);
        if (stringPhotos.size() >= 11) this.stringPhoto11 = stringPhotos.get(10);
        if (stringPhotos.size() >= 12) this.stringPhoto12 = stringPhotos.get(11);
        if (stringPhotos.size() >= 13) this.stringPhoto13 = stringPhotos.get(12);
        if (stringPhotos.size() >= 14) this.stringPhoto14 = stringPhotos.get(13);
        if (stringPhotos.size() >= 15) this.stringPhoto15 = stringPhotos.get(14);
        if (stringPhotos.size() >= 16) this.stringPhoto16 = stringPhotos.get(15);
        if (stringPhotos.size() >= 17) this.stringPhoto17 = stringPhotos.get(16);
        if (stringPhotos.size() >= 18) this.stringPhoto18 = stringPhotos.get(17);
        if (stringPhotos.size() >= 19) this.stringPhoto19 = stringPhotos.get(18);
        if (stringPhotos.size() >= 20) this.stringPhoto20 = stringPhotos.get(19);
        // The caption guards test the photo list's size, not the caption list's, so a shorter
        // caption list fails here.
        if (stringPhotos.size() >= 1) this.stringCaption1 = reviewPhotoCaptions.get(0);
        if (stringPhotos.size() >= 2) this.stringCaption2 = reviewPhotoCaptions.get(1);
        if (stringPhotos.size() >= 3) this.stringCaption3 = reviewPhotoCaptions.get(2);
        if (stringPhotos.size() >= 4) this.stringCaption4 = reviewPhotoCaptions.get(3);
        if (stringPhotos.size() >= 5) this.stringCaption5 = reviewPhotoCaptions.get(4);
        if (stringPhotos.size() >= 6) this.stringCaption6 = reviewPhotoCaptions.get(5);
        if (stringPhotos.size() >= 7) this.stringCaption7 = reviewPhotoCaptions.get(6);
        if (stringPhotos.size() >= 8) this.stringCaption8 = reviewPhotoCaptions.get(7);
        if (stringPhotos.size() >= 9) this.stringCaption9 = reviewPhotoCaptions.get(8);
        if (stringPhotos.size() >= 10) this.stringCaption10 = reviewPhotoCaptions.get(9);
        if (stringPhotos.size() >= 11) this.stringCaption11 = reviewPhotoCaptions.get(10);
        if (stringPhotos.size() >= 12) this.stringCaption12 = reviewPhotoCaptions.get(11);
        if (stringPhotos.size() >= 13) this.stringCaption13 = reviewPhotoCaptions.get(12);
        if (stringPhotos.size() >= 14) this.stringCaption14 = reviewPhotoCaptions.get(13);
        if (stringPhotos.size() >= 15) this.stringCaption15 = reviewPhotoCaptions.get(14);
        if (stringPhotos.size() >= 16) this.stringCaption16 = reviewPhotoCaptions.get(15);
        if (stringPhotos.size() >= 17) this.stringCaption17 = reviewPhotoCaptions.get(16);
        if (stringPhotos.size() >= 18) this.stringCaption18 = reviewPhotoCaptions.get(17);
        if (stringPhotos.size() >= 19) this.stringCaption19 = reviewPhotoCaptions.get(18);
        if (stringPhotos.size() >= 20) this.stringCaption20 = reviewPhotoCaptions.get(19);
        // Type slots follow the same size rule as the captions, driven by the photo count.
        if (stringPhotos.size() >= 1) this.stringType1 = reviewPhotoTypes.get(0);
        if (stringPhotos.size() >= 2) this.stringType2 = reviewPhotoTypes.get(1);
        if (stringPhotos.size() >= 3) this.stringType3 = reviewPhotoTypes.get(2);
        if (stringPhotos.size() >= 4) this.stringType4 = reviewPhotoTypes.get(3);
        if (stringPhotos.size() >= 5) this.stringType5 = reviewPhotoTypes.get(4);
        if (stringPhotos.size() >= 6) this.stringType6 = reviewPhotoTypes.get(5);
        if (stringPhotos.size() >= 7) this.stringType7 = reviewPhotoTypes.get(6);
        if (stringPhotos.size() >= 8) this.stringType8 = reviewPhotoTypes.get(7);
        if (stringPhotos.size() >= 9) this.stringType9 = reviewPhotoTypes.get(8);
        if (stringPhotos.size() >= 10) this.stringType10 = reviewPhotoTypes.get(9);
        if (stringPhotos.size() >= 11) this.stringType11 = reviewPhotoTypes.get(10);
        if (stringPhotos.size() >= 12) this.stringType12 = reviewPhotoTypes.get(11);
        if (stringPhotos.size() >= 13) this.stringType13 = reviewPhotoTypes.get(12);
        if (stringPhotos.size() >= 14) this.stringType14 = reviewPhotoTypes.get(13);
        if (stringPhotos.size() >= 15) this.stringType15 = reviewPhotoTypes.get(14);
        if (stringPhotos.size() >= 16) this.stringType16 = reviewPhotoTypes.get(15);
        if (stringPhotos.size() >= 17) this.stringType17 = reviewPhotoTypes.get(16);
        if (stringPhotos.size() >= 18) this.stringType18 = reviewPhotoTypes.get(17);
        if (stringPhotos.size() >= 19) this.stringType19 = reviewPhotoTypes.get(18);
        if (stringPhotos.size() >= 20) this.stringType20 = reviewPhotoTypes.get(19);
    }

    /**
     * Builds one map per non-null photo slot, in slot order 1 to 20, with keys data_media_uri,
     * data_photo_caption and data_photo_type. Empty slots are skipped rather than listed as
     * blanks, so list positions do not match slot numbers once a middle slot is null. Example:
     * slots 1 and 3 filled, slot 2 null, gives a two-element list where element 1 holds slot 3's
     * data.
     */
    public ArrayList<Map<String, String>> getPhotosArray() {
        // Returns an empty list, never null, when every photo slot is null.
        ArrayList<Map<String, String>> photos = new ArrayList<>();
        // Only the photo slot is checked; the caption and type values go in as they are, which is
        // "" unless something set them.
        if (stringPhoto1 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto1);
            info.put("data_photo_caption", stringCaption1);
            info.put("data_photo_type", stringType1);
            photos.add(info);
        }
        if (stringPhoto2 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto2);
            info.put("data_photo_caption", stringCaption2);
            info.put("data_photo_type", stringType2);
            photos.add(info);
        }
        if (stringPhoto3 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto3);
            info.put("data_photo_caption", stringCaption3);
            info.put("data_photo_type", stringType3);
            photos.add(info);
        }
        if (stringPhoto4 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto4);
            info.put("data_photo_caption", stringCaption4);
            info.put("data_photo_type", stringType4);
            photos.add(info);
        }
        if (stringPhoto5 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto5);
            info.put("data_photo_caption", stringCaption5);
            info.put("data_photo_type", stringType5);
            photos.add(info);
        }
        if (stringPhoto6 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto6);
            info.put("data_photo_caption", stringCaption6);
            info.put("data_photo_type", stringType6);
            photos.add(info);
        }
        if (stringPhoto7 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto7);
            info.put("data_photo_caption", stringCaption7);
            info.put("data_photo_type", stringType7);
            photos.add(info);
        }
        if (stringPhoto8 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto8);
            info.put("data_photo_caption", stringCaption8);
            info.put("data_photo_type", stringType8);
            photos.add(info);
        }
        if (stringPhoto9 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto9);
            info.put("data_photo_caption", stringCaption9);
            info.put("data_photo_type", stringType9);
            photos.add(info);
        }
        if (stringPhoto10 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto10);
            info.put("data_photo_caption", stringCaption10);
            info.put("data_photo_type", stringType10);
            photos.add(info);
        }
        if (stringPhoto11 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto11);
            info.put("data_photo_caption", stringCaption11);
            info.put("data_photo_type", stringType11);
            photos.add(info);
        }
        if (stringPhoto12 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto12);
            info.put("data_photo_caption", stringCaption12);
            info.put("data_photo_type", stringType12);
            photos.add(info);
        }
        if (stringPhoto13 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto13);
            info.put("data_photo_caption", stringCaption13);
            info.put("data_photo_type", stringType13);
            photos.add(info);
        }
        if (stringPhoto14 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto14);
            info.put("data_photo_caption", stringCaption14);
            info.put("data_photo_type", stringType14);
            photos.add(info);
        }
        if (stringPhoto15 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto15);
            info.put("data_photo_caption", stringCaption15);
            info.put("data_photo_type", stringType15);
            photos.add(info);
        }
        if (stringPhoto16 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto16);
            info.put("data_photo_caption", stringCaption16);
            info.put("data_photo_type", stringType16);
            photos.add(info);
        }
        if (stringPhoto17 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto17);
            info.put("data_photo_caption", stringCaption17);
            info.put("data_photo_type", stringType17);
            photos.add(info);
        }
        if (stringPhoto18 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto18);
            info.put("data_photo_caption", stringCaption18);
            info.put("data_photo_type", stringType18);
            photos.add(info);
        }
        if (stringPhoto19 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto19);
            info.put("data_photo_caption", stringCaption19);
            info.put("data_photo_type", stringType19);
            photos.add(info);
        }
        if (stringPhoto20 != null) {
            Map<String, String> info = new HashMap<>();
            info.put("data_media_uri", stringPhoto20);
            info.put("data_photo_caption", stringCaption20);
            info.put("data_photo_type", stringType20);
            photos.add(info);
        }
        // The maps are new HashMaps built on each call, so changes to them do not touch this
        // object's fields.
        return photos;
    }

    /**
     * Replaces the stored draft with this object's current values. delete runs first, in its own
     * transaction, so rows found by the type query are removed even when their shop id differs
     * from this one.
     */
    public void save() {
        // delete is static and ignores this object; it clears every row the "auto_review" type
        // query matches.
        delete();
        // The values are copied into a new, unmanaged instance, and that copy is what goes to
        // copyToRealmOrUpdate.
        AutoReview pendingReview = new AutoReview();
        pendingReview.reviewId = this.reviewId;
        pendingReview.shopId = this.shopId;
        pendingReview.shopName = this.shopName;
        pendingReview.shopCountry = this.shopCountry;
        pendingReview.shareToFacebook = this.shareToFacebook;
        pendingReview.reviewText = this.reviewText;
        // Copying type keeps the stored row findable by the type query used in get and delete.
        pendingReview.type = this.type;
        pendingReview.stringPhoto1 = this.stringPhoto1;
        pendingReview.stringPhoto2 = this.stringPhoto2;
        pendingReview.stringPhoto3 = this.stringPhoto3;
        pendingReview.stringPhoto4 = this.stringPhoto4;
        pendingReview.stringPhoto5 = this.stringPhoto5;
        pendingReview.stringPhoto6 = this.stringPhoto6;
        pendingReview.stringPhoto7 = this.stringPhoto7;
        pendingReview.stringPhoto8 = this.stringPhoto8;
        pendingReview.stringPhoto9 = this.stringPhoto9;
        pendingReview.stringPhoto10 = this.stringPhoto10;
        pendingReview.stringPhoto11 = this.stringPhoto11;
        pendingReview.stringPhoto12 = this.stringPhoto12;
        pendingReview.stringPhoto13 = this.stringPhoto13;
        pendingReview.stringPhoto14 = this.stringPhoto14;
        pendingReview.stringPhoto15 = this.stringPhoto15;
        pendingReview.stringPhoto16 = this.stringPhoto16;
        pendingReview.stringPhoto17 = this.stringPhoto17;
        pendingReview.stringPhoto18 = this.stringPhoto18;
        pendingReview.stringPhoto19 = this.stringPhoto19;
        pendingReview.stringPhoto20 = this.stringPhoto20;
        pendingReview.stringCaption1 = this.stringCaption1;
        pendingReview.stringCaption2 = this.stringCaption2;
        pendingReview.stringCaption3 = this.stringCaption3;
        pendingReview.stringCaption4 = this.stringCaption4;
        pendingReview.stringCaption5 = this.stringCaption5;
        pendingReview.stringCaption6 = this.stringCaption6;
        pendingReview.stringCaption7 = this.stringCaption7;
        pendingReview.stringCaption8 = this.stringCaption8;
        pendingReview.stringCaption9 = this.stringCaption9;
        pendingReview.stringCaption10 = this.stringCaption10;
        pendingReview.stringCaption11 = this.stringCaption11;
        pendingReview.stringCaption12 = this.stringCaption12;
        pendingReview.stringCaption13 = this.stringCaption13;
        pendingReview.stringCaption14 = this.stringCaption14;
        pendingReview.stringCaption15 = this.stringCaption15;
        pendingReview.stringCaption16 = this.stringCaption16;
        pendingReview.stringCaption17 = this.stringCaption17;
        pendingReview.stringCaption18 = this.stringCaption18;
        pendingReview.stringCaption19 = this.stringCaption19;
        pendingReview.stringCaption20 = this.stringCaption20;
        pendingReview.stringType1 = this.stringType1;
        pendingReview.stringType2 = this.stringType2;
        pendingReview.stringType3 = this.stringType3;
        pendingReview.stringType4 = this.stringType4;
        pendingReview.stringType5 = this.stringType5;
        pendingReview.stringType6 = this.stringType6;
        pendingReview.stringType7 = this.stringType7;
        pendingReview.stringType8 = this.stringType8;
        pendingReview.stringType9 = this.stringType9;
        pendingReview.stringType10 = this.stringType10;
        pendingReview.stringType11 = this.stringType11;
        pendingReview.stringType12 = this.stringType12;
        pendingReview.stringType13 = this.stringType13;
        pendingReview.stringType14 = this.stringType14;
        pendingReview.stringType15 = this.stringType15;
        pendingReview.stringType16 = this.stringType16;
        pendingReview.stringType17 = this.stringType17;
        pendingReview.stringType18 = this.stringType18;
        pendingReview.stringType19 = this.stringType19;
        pendingReview.stringType20 = this.stringType20;
        // The write uses its own Realm instance and closes it afterwards, so nothing from this
        // method stays tied to an open Realm.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Because shopId is the primary key, a row with the same shopId is updated in place rather
        // than duplicated.
        realm.copyToRealmOrUpdate(pendingReview);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes every row whose type contains "auto_review", inside a single transaction that is
     * committed before the Realm closes. With an empty result, the transaction opens and commits
     * with no changes.
     */
    public static void delete() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // contains is a substring match on the type field, so any row whose type includes
        // "auto_review" is also matched.
        RealmResults<AutoReview> results = realm.where(AutoReview.class).contains("type", "auto_review").findAll();
        if (results == null) return;
        if (results.size() != 0) {
            for(AutoReview review : results) {
                review.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns the first row the type query finds, or null when there is none. The Realm instance
     * is left open here, so the returned object stays tied to it and can still be read.
     */
    public static AutoReview get() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AutoReview> results = realm.where(AutoReview.class).contains("type", "auto_review").findAll();
        if (results == null) return null;
        if (results.size() == 0) return null;
        // This is a managed Realm object, not a copy, so changes to its fields must happen inside
        // a Realm transaction.
        return results.get(0);
    }

    /**
     * Updates reviewId on the first stored draft, not on this object. The parameter is written to
     * the row that the type query returns first, and with no such row the Realm is closed and
     * nothing changes.
     */
    public void setPendingReviewId(int pendingReviewId) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AutoReview> results = realm.where(AutoReview.class).contains("type", "auto_review").findAll();
        // Each early return closes the Realm first, so an empty result does not leave an instance
        // open.
        if (results == null) { realm.close(); return; }
        if (results.size() == 0) { realm.close(); return; }
        // The transaction starts only after the lookup, since changing a managed object's field
        // outside a transaction is not allowed.
        realm.beginTransaction();
        results.get(0).reviewId = pendingReviewId;
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Empties, on the first stored draft, every photo slot whose value equals photoUri. The
     * matching caption and type slots are left as they were; they drop out of getPhotosArray only
     * because that method skips null photo slots. Example: slots hold "a", "b", "a"; removing "a"
     * nulls slots 1 and 3, and getPhotosArray then returns one map for "b". Other slots do not
     * shift, so gaps stay in place.
     */
    public void deletePendingReviewPhoto(String photoUri) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AutoReview> results = realm.where(AutoReview.class).contains("type", "auto_review").findAll();
        if (results == null) { realm.close(); return; }
        if (results.size() == 0) { realm.close(); return; }
        realm.beginTransaction();
        AutoReview pendingReview = results.get(0);
        // The null check comes first so an empty slot is skipped instead of throwing on equals,
        // and a null photoUri matches no slot.
        if (pendingReview.stringPhoto1 != null && pendingReview.stringPhoto1.equals(photoUri)) pendingReview.stringPhoto1 = null;
        if (pendingReview.stringPhoto2 != null && pendingReview.stringPhoto2.equals(photoUri)) pendingReview.stringPhoto2 = null;
        if (pendingReview.stringPhoto3 != null && pendingReview.stringPhoto3.equals(photoUri)) pendingReview.stringPhoto3 = null;
        if (pendingReview.stringPhoto4 != null && pendingReview.stringPhoto4.equals(photoUri)) pendingReview.stringPhoto4 = null;
        if (pendingReview.stringPhoto5 != null && pendingReview.stringPhoto5.equals(photoUri)) pendingReview.stringPhoto5 = null;
        if (pendingReview.stringPhoto6 != null && pendingReview.stringPhoto6.equals(photoUri)) pendingReview.stringPhoto6 = null;
        if (pendingReview.stringPhoto7 != null && pendingReview.stringPhoto7.equals(photoUri)) pendingReview.stringPhoto7 = null;
        if (pendingReview.stringPhoto8 != null && pendingReview.stringPhoto8.equals(photoUri)) pendingReview.stringPhoto8 = null;
        if (pendingReview.stringPhoto9 != null && pendingReview.stringPhoto9.equals(photoUri)) pendingReview.stringPhoto9 = null;
        if (pendingReview.stringPhoto10 != null && pendingReview.stringPhoto10.equals(photoUri)) pendingReview.stringPhoto10 = null;
        if (pendingReview.stringPhoto11 != null && pendingReview.stringPhoto11.equals(photoUri)) pendingReview.stringPhoto11 = null;
        if (pendingReview.stringPhoto12 != null && pendingReview.stringPhoto12.equals(photoUri)) pendingReview.stringPhoto12 = null;
        if (pendingReview.stringPhoto13 != null && pendingReview.stringPhoto13.equals(photoUri)) pendingReview.stringPhoto13 = null;
        if (pendingReview.stringPhoto14 != null && pendingReview.stringPhoto14.equals(photoUri)) pendingReview.stringPhoto14 = null;
        if (pendingReview.stringPhoto15 != null && pendingReview.stringPhoto15.equals(photoUri)) pendingReview.stringPhoto15 = null;
        if (pendingReview.stringPhoto16 != null && pendingReview.stringPhoto16.equals(photoUri)) pendingReview.stringPhoto16 = null;
        if (pendingReview.stringPhoto17 != null && pendingReview.stringPhoto17.equals(photoUri)) pendingReview.stringPhoto17 = null;
        if (pendingReview.stringPhoto18 != null && pendingReview.stringPhoto18.equals(photoUri)) pendingReview.stringPhoto18 = null;
        if (pendingReview.stringPhoto19 != null && pendingReview.stringPhoto19.equals(photoUri)) pendingReview.stringPhoto19 = null;
        if (pendingReview.stringPhoto20 != null && pendingReview.stringPhoto20.equals(photoUri)) pendingReview.stringPhoto20 = null;
        // A single commit covers all twenty checks, so every slot matching the URI is cleared in
        // one write.
        realm.commitTransaction();
        realm.close();
    }

}
