/*
 * Keeps one unsent review draft and its photos in the app's default Realm database until it can be
 * uploaded, holding up to twenty photos as parallel numbered slots of URI, caption and type. The
 * list constructor fills the slots from index zero upward. save() wipes every stored draft and
 * then writes a copy of this object, and get() reads back the first stored draft.
 * setPendingReviewId and deletePendingReviewPhoto edit that stored draft in their own
 * transactions, whatever object they are called on. getPhotosArray turns the filled slots back
 * into a list of maps, and every query finds drafts through the type field.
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
 * Pending review to upload
 */

public class PendingReview extends RealmObject{

    /**
     * review data
     */
    @PrimaryKey
    public int shopId; //primary key
    /**
     * Shop name, country, review id, text and the share flag are stored as given. shopId above is
     * the Realm primary key, so two drafts for the same shop map to one row.
     */
    public String shopName;
    public String shopCountry;
    /**
     * Set by the list constructor; the stored row's copy can later be overwritten by
     * setPendingReviewId without touching this field on other objects.
     */
    public int reviewId;
    public String reviewText;
    public boolean shareToFacebook;
    /**
     * Photo slot N holds the URI of the Nth photo, and a null slot means no photo there.
     * getPhotosArray and deletePendingReviewPhoto both rely on null as the empty marker, and
     * unlike captions and types these slots get no default value.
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
     * Caption slot N belongs to photo slot N. Both constructors start every caption at "", so a
     * caption is null only if a null comes in from the caption list.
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
     * Type slot N belongs to photo slot N and, like the captions, starts at "" in both
     * constructors.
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
    /**
     * type of object stored
     */
    private String type;

    /**
     * Realm needs this no-argument constructor to build instances when it reads rows, and save()
     * uses it for the copy it writes. It leaves every photo slot null, so getPhotosArray on such
     * an object returns an empty list.
     */
    public PendingReview(){
        super();
        // Every query in this class selects rows whose type contains this text, so a row with any
        // other type is invisible to get, delete and the two editing methods.
        type = "pending_review";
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
     * Builds a draft from parallel lists, where entry i of photoUrls, photoCaptions and photoTypes
     * fills slot i+1. Only the first twenty entries are used and any extras are dropped. The
     * caption and type lists are indexed by the size of photoUrls, so each must hold at least as
     * many entries. Example: three URLs with two captions fill photo slots 1 to 3, then
     * photoCaptions.get(2) throws IndexOutOfBoundsException and no object is built. With three of
     * each, slots 1 to 3 are filled and slots 4 to 20 keep a null photo and an empty caption and
     * type.
     */
    public PendingReview(int reviewId, int shopId, String shopName, String shopCountry, String reviewText, ArrayList<String> photoUrls, ArrayList<String> photoCaptions, ArrayList<String> photoTypes, boolean shareToFacebook){
        super();
        this.type = "pending_review";
        // Defaults come first, so slots past the last given photo end up with "" captions and
        // types rather than null.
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
        this.stringType1 = "";
        this.stringType2 = "";
        this.stringType3 = "";
        this.stringType4 = "";
        this.stringType5 = "";
        this.stringType6 = "";
        this.stringType7 = "";
        this.stringType8 = "";
        this.stringType9 = "";
        this.stringType10 = "";
        this.stringType11 = "";
        this.stringType12 = "";
        this.stringType13 = "";
        this.stringType14 = "";
        this.stringType15 = "";
        this.stringType16 = "";
        this.stringType17 = "";
        this.stringType18 = "";
        this.stringType19 = "";
        this.stringType20 = "";
        // Scalar fields are copied after the defaults. shopId becomes the key that
        // copyToRealmOrUpdate matches on in save().
        this.reviewId = reviewId;
        this.shopId = shopId;
        this.shopName = shopName;
        this.shopCountry = shopCountry;
        this.shareToFacebook = shareToFacebook;
        this.reviewText = reviewText;
        // photoUrls must not be null, since its size is read on every line. photoCaptions and
        // photoTypes are only read when photoUrls has at least one entry, so an empty photoUrls
        // leaves every slot empty. A null URL entry is copied in as null, which makes that slot
        // count as empty.
        if(photoUrls.size()>=1) this.stringPhoto1 = photoUrls.get(0);
        if(photoUrls.size()>=2) this.stringPhoto2 = photoUrls.get(1);
        if(photoUrls.size()>=3) this.stringPhoto3 = photoUrls.get(2);
        if(photoUrls.size()>=4) this.stringPhoto4 = photoUrls.get(3);
        if(photoUrls.size()>=5) this.stringPhoto5 = photoUrls.get(4);
        if(photoUrls.size()>=6) this.stringPhoto6 = photoUrls.get(5);
        if(photoUrls.size()>=7) this.stringPhoto7 = photoUrls.get(6);
        if(photoUrls.size()>=8) this.stringPhoto8 = photoUrls.get(7);
        if(photoUrls.size()>=9) this.stringPhoto9 = photoUrls.get(8);
        if(photoUrls.size()>=10) this.stringPhoto10 = photoUrls.get(9);
        if(photoUrls.size()>=11) this.stringPhoto11 = photoUrls.get(10);
        if(photoUrls.size()>=12) this.stringPhoto12 = photoUrls.get(11);
        if(photoUrls.size()>=13) this.stringPhoto13 = photoUrls.get(12);
        if(photoUrls.size()>=14) this.stringPhoto14 = photoUrls.get(13);
        if(photoUrls.size()>=15) this.stringPhoto15 = photoUrls.get(14);
        if(photoUrls.size()>=16) this.stringPhoto16 = photoUrls.get(15);
        if(photoUrls.size()>=17) this.stringPhoto17 = photoUrls.get(16);
        if(photoUrls.size()>=18) this.stringPhoto18 = photoUrls.get(17);
        if(photoUrls.size()>=19) this.stringPhoto19 = photoUrls.get(18);
        if(photoUrls.size()>=20) this.stringPhoto20 = photoUrls.get(19);
        // Caption i is taken only when URL i exists, so the caption list must be in the same order
        // as the URL list.
        if(photoUrls.size()>=1) this.stringCaption1 = photoCaptions.get(0);
        if(photoUrls.size()>=2) this.stringCaption2 = photoCaptions.get(1);
        if(photoUrls.size()>=3) this.stringCaption3 = photoCaptions.get(2);
        if(photoUrls.size()>=4) this.stringCaption4 = photoCaptions.get(3);
        if(photoUrls.size()>=5) this.stringCaption5 = photoCaptions.get(4);
        if(photoUrls.size()>=6) this.stringCaption6 = photoCaptions.get(5);
        if(photoUrls.size()>=7) this.stringCaption7 = photoCaptions.get(6);
        if(photoUrls.size()>=8) this.stringCaption8 = photoCaptions.get(7);
        if(photoUrls.size()>=9) this.stringCaption9 = photoCaptions.get(8);
        if(photoUrls.size()>=10) this.stringCaption10 = photoCaptions.get(9);
        if(photoUrls.size()>=11) this.stringCaption11 = photoCaptions.get(10);
        if(photoUrls.size()>=12) this.stringCaption12 = photoCaptions.get(11);
        if(photoUrls.size()>=13) this.stringCaption13 = photoCaptions.get(12);
        if(photoUrls.size()>=14) this.stringCaption14 = photoCaptions.get(13);
        if(photoUrls.size()>=15) this.stringCaption15 = photoCaptions.get(14);
        if(photoUrls.size()>=16) this.stringCaption16 = photoCaptions.get(15);
        if(photoUrls.size()>=17) this.stringCaption17 = photoCaptions.get(16);
        if(photoUrls.size()>=18) this.stringCaption18 = photoCaptions.get(17);
        if(photoUrls.size()>=19) this.stringCaption19 = photoCaptions.get(18);
        if(photoUrls.size()>=20) this.stringCaption20 = photoCaptions.get(19);
        // Types follow the same rule as captions: entry i pairs with URL i and is read only when
        // that URL exists.
        if(photoUrls.size()>=1) this.stringType1 = photoTypes.get(0);
        if(photoUrls.size()>=2) this.stringType2 = photoTypes.get(1);
        if(photoUrls.size()>=3) this.stringType3 = photoTypes.get(2);
        if(photoUrls.size()>=4) this.stringType4 = photoTypes.get(3);
        if(photoUrls.size()>=5) this.stringType5 = photoTypes.get(4);
        if(photoUrls.size()>=6) this.stringType6 = photoTypes.get(5);
        if(photoUrls.size()>=7) this.stringType7 = photoTypes.get(6);
        if(photoUrls.size()>=8) this.stringType8 = photoTypes.get(7);
        if(photoUrls.size()>=9) this.stringType9 = photoTypes.get(8);
        if(photoUrls.size()>=10) this.stringType10 = photoTypes.get(9);
        if(photoUrls.size()>=11) this.stringType11 = photoTypes.get(10);
        if(photoUrls.size()>=12) this.stringType12 = photoTypes.get(11);
        if(photoUrls.size()>=13) this.stringType13 = photoTypes.get(12);
        if(photoUrls.size()>=14) this.stringType14 = photoTypes.get(13);
        if(photoUrls.size()>=15) this.stringType15 = photoTypes.get(14);
        if(photoUrls.size()>=16) this.stringType16 = photoTypes.get(15);
        if(photoUrls.size()>=17) this.stringType17 = photoTypes.get(16);
        if(photoUrls.size()>=18) this.stringType18 = photoTypes.get(17);
        if(photoUrls.size()>=19) this.stringType19 = photoTypes.get(18);
        if(photoUrls.size()>=20) this.stringType20 = photoTypes.get(19);
    }


    /**
     * get photos array from local cache field
     * @return array of photo maps (uri, caption, type)
     */
    public ArrayList<Map<String,String>> getPhotosArray(){
        // Walks slots 1 to 20 in order and adds one map per non-null photo, with keys
        // data_media_uri, data_photo_caption and data_photo_type. Null slots are skipped rather
        // than kept as gaps, so a list position can differ from the slot number. Example: slots 1
        // and 3 filled and slot 2 cleared by deletePendingReviewPhoto give a two-entry list whose
        // second map carries caption 3 and type 3.
        ArrayList<Map<String,String>> photosArray = new ArrayList<>();
        // Each block reads photo, caption and type from the same slot number, which keeps the
        // three paired in one map.
        if(this.stringPhoto1 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto1);
            singlePhoto.put("data_photo_caption",this.stringCaption1);
            singlePhoto.put("data_photo_type",this.stringType1);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto2 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto2);
            singlePhoto.put("data_photo_caption",this.stringCaption2);
            singlePhoto.put("data_photo_type",this.stringType2);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto3 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto3);
            singlePhoto.put("data_photo_caption",this.stringCaption3);
            singlePhoto.put("data_photo_type",this.stringType3);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto4 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto4);
            singlePhoto.put("data_photo_caption",this.stringCaption4);
            singlePhoto.put("data_photo_type",this.stringType4);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto5 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto5);
            singlePhoto.put("data_photo_caption",this.stringCaption5);
            singlePhoto.put("data_photo_type",this.stringType5);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto6 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto6);
            singlePhoto.put("data_photo_caption",this.stringCaption6);
            singlePhoto.put("data_photo_type",this.stringType6);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto7 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto7);
            singlePhoto.put("data_photo_caption",this.stringCaption7);
            singlePhoto.put("data_photo_type",this.stringType7);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto8 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto8);
            singlePhoto.put("data_photo_caption",this.stringCaption8);
            singlePhoto.put("data_photo_type",this.stringType8);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto9 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto9);
            singlePhoto.put("data_photo_caption",this.stringCaption9);
            singlePhoto.put("data_photo_type",this.stringType9);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto10 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto10);
            singlePhoto.put("data_photo_caption",this.stringCaption10);
            singlePhoto.put("data_photo_type",this.stringType10);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto11 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto11);
            singlePhoto.put("data_photo_caption",this.stringCaption11);
            singlePhoto.put("data_photo_type",this.stringType11);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto12 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto12);
            singlePhoto.put("data_photo_caption",this.stringCaption12);
            singlePhoto.put("data_photo_type",this.stringType12);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto13 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto13);
            singlePhoto.put("data_photo_caption",this.stringCaption13);
            singlePhoto.put("data_photo_type",this.stringType13);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto14 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto14);
            singlePhoto.put("data_photo_caption",this.stringCaption14);
            singlePhoto.put("data_photo_type",this.stringType14);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto15 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto15);
            singlePhoto.put("data_photo_caption",this.stringCaption15);
            singlePhoto.put("data_photo_type",this.stringType15);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto16 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto16);
            singlePhoto.put("data_photo_caption",this.stringCaption16);
            singlePhoto.put("data_photo_type",this.stringType16);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto17 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto17);
            singlePhoto.put("data_photo_caption",this.stringCaption17);
            singlePhoto.put("data_photo_type",this.stringType17);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto18 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto18);
            singlePhoto.put("data_photo_caption",this.stringCaption18);
            singlePhoto.put("data_photo_type",this.stringType18);
            photosArray.add(singlePhoto);
        }
        if(this.stringPhoto19 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto19);
            singlePhoto.put("data_photo_caption",this.stringCaption19);
            singlePhoto.put("data_photo_type",this.stringType19);
            photosArray.add(singlePhoto);
        }
        // Slot 20 is the last one. No photo beyond the twentieth is ever stored, which matches the
        // constructor's cap.
        if(this.stringPhoto20 != null){
            Map<String,String> singlePhoto = new HashMap<>();
            singlePhoto.put("data_media_uri",this.stringPhoto20);
            singlePhoto.put("data_photo_caption",this.stringCaption20);
            singlePhoto.put("data_photo_type",this.stringType20);
            photosArray.add(singlePhoto);
        }
        // Returns an empty list, not null, when no photo slot is set.
        return photosArray;
    }

    /**
     * save or replace record in database
     */
    public void save(){

        // delete is static, so this call removes every stored draft of this type, whatever its
        // shopId, before the new row is written. As a result, at most one draft remains after save
        // returns.
        this.delete(); //delete the existing pending reviews first

        // Every field is copied by hand into a fresh instance made by the no-argument constructor.
        // Any field left out of this list would be written with its default, which is null, or ""
        // for captions and types. A new field therefore needs its own line here.
        PendingReview pendingReview = new PendingReview();
        pendingReview.reviewId = this.reviewId;
        pendingReview.shopId = this.shopId;
        pendingReview.shopName = this.shopName;
        pendingReview.shopCountry = this.shopCountry;
        pendingReview.shareToFacebook = this.shareToFacebook;
        pendingReview.reviewText = this.reviewText;
        // Copying type keeps the stored row reachable by the "pending_review" queries in get,
        // delete and the editing methods.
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

        // Opens the default Realm and writes inside one transaction. copyToRealmOrUpdate inserts
        // the row, or overwrites the row that has the same shopId primary key. The instance is
        // closed after the commit, so none stays open once save returns.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(pendingReview);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * delete pending reviews from database
     */
    public static void delete(){
        // Removes every row whose type contains "pending_review" inside one write transaction, so
        // all the deletions are committed together.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<PendingReview> pendingReviews = realm.where(PendingReview.class)
                .contains("type","pending_review")
                .findAll();
        if(pendingReviews == null) return;
        // Each row is removed with deleteFromRealm while the transaction opened above is still
        // active, since Realm only allows changes inside a write transaction.
        for(PendingReview pendingReview : pendingReviews) {
            pendingReview.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * get pending review from database
     * @return - pending review or null
     */
    public static PendingReview get(){
        // Returns the first matching row from the default Realm. The result is a managed object
        // tied to this Realm instance, which this method leaves open so the caller can still read
        // the fields. Because save() removes older drafts before writing, there is normally at
        // most one row to choose from.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PendingReview> pendingReviews = realm.where(PendingReview.class)
                .contains("type", "pending_review")
                .findAll();
        if(pendingReviews == null) return null;
        // An empty result also gives null, so callers must check for null before reading any
        // field.
        if(pendingReviews.size()==0) return null;
        return pendingReviews.get(0);
    }

    /**
     * Changes reviewId on the first stored draft, not on this object, so this object's own
     * reviewId stays as it was. Both early exits close the Realm before returning, so no instance
     * stays open when there is nothing to update.
     */
    public void setPendingReviewId(int reviewId){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PendingReview> pendingReviews = realm.where(PendingReview.class)
                .contains("type", "pending_review")
                .findAll();
        if(pendingReviews == null) { realm.close(); return; }
        if(pendingReviews.size()==0) { realm.close(); return; }
        // The write transaction starts only after a row is known to exist. The assignment below
        // must sit between begin and commit, because Realm allows changes to managed objects only
        // inside a transaction.
        realm.beginTransaction();
        PendingReview pendingReview = pendingReviews.get(0);
        pendingReview.reviewId = reviewId;
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Clears every photo slot of the first stored draft whose URI equals photoUrl, so duplicate
     * URIs are all removed at once. The caption and type of a cleared slot stay in place, but
     * getPhotosArray ignores them because the photo is null. Slots are not shifted, so later
     * photos keep their numbers, and this object's own slots are left as they were.
     */
    public void deletePendingReviewPhoto(String photoUrl){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PendingReview> pendingReviews = realm.where(PendingReview.class)
                .contains("type", "pending_review")
                .findAll();
        if(pendingReviews == null) { realm.close(); return; }
        if(pendingReviews.size()==0) { realm.close(); return; }
        // The transaction is opened only after the size checks, so each early exit just closes the
        // Realm. If photoUrl matches nothing, the commit below still runs but changes no field.
        realm.beginTransaction();
        PendingReview pendingReview = pendingReviews.get(0);
        // The null check comes first because equals is called on the stored value. A null photoUrl
        // argument therefore matches no slot and clears nothing.
        if(pendingReview.stringPhoto1 != null && pendingReview.stringPhoto1.equals(photoUrl)) pendingReview.stringPhoto1 = null;
        if(pendingReview.stringPhoto2 != null && pendingReview.stringPhoto2.equals(photoUrl)) pendingReview.stringPhoto2 = null;
        if(pendingReview.stringPhoto3 != null && pendingReview.stringPhoto3.equals(photoUrl)) pendingReview.stringPhoto3 = null;
        if(pendingReview.stringPhoto4 != null && pendingReview.stringPhoto4.equals(photoUrl)) pendingReview.stringPhoto4 = null;
        if(pendingReview.stringPhoto5 != null && pendingReview.stringPhoto5.equals(photoUrl)) pendingReview.stringPhoto5 = null;
        if(pendingReview.stringPhoto6 != null && pendingReview.stringPhoto6.equals(photoUrl)) pendingReview.stringPhoto6 = null;
        if(pendingReview.stringPhoto7 != null && pendingReview.stringPhoto7.equals(photoUrl)) pendingReview.stringPhoto7 = null;
        if(pendingReview.stringPhoto8 != null && pendingReview.stringPhoto8.equals(photoUrl)) pendingReview.stringPhoto8 = null;
        if(pendingReview.stringPhoto9 != null && pendingReview.stringPhoto9.equals(photoUrl)) pendingReview.stringPhoto9 = null;
        if(pendingReview.stringPhoto10 != null && pendingReview.stringPhoto10.equals(photoUrl)) pendingReview.stringPhoto10 = null;
        if(pendingReview.stringPhoto11 != null && pendingReview.stringPhoto11.equals(photoUrl)) pendingReview.stringPhoto11 = null;
        if(pendingReview.stringPhoto12 != null && pendingReview.stringPhoto12.equals(photoUrl)) pendingReview.stringPhoto12 = null;
        if(pendingReview.stringPhoto13 != null && pendingReview.stringPhoto13.equals(photoUrl)) pendingReview.stringPhoto13 = null;
        if(pendingReview.stringPhoto14 != null && pendingReview.stringPhoto14.equals(photoUrl)) pendingReview.stringPhoto14 = null;
        if(pendingReview.stringPhoto15 != null && pendingReview.stringPhoto15.equals(photoUrl)) pendingReview.stringPhoto15 = null;
        if(pendingReview.stringPhoto16 != null && pendingReview.stringPhoto16.equals(photoUrl)) pendingReview.stringPhoto16 = null;
        if(pendingReview.stringPhoto17 != null && pendingReview.stringPhoto17.equals(photoUrl)) pendingReview.stringPhoto17 = null;
        if(pendingReview.stringPhoto18 != null && pendingReview.stringPhoto18.equals(photoUrl)) pendingReview.stringPhoto18 = null;
        if(pendingReview.stringPhoto19 != null && pendingReview.stringPhoto19.equals(photoUrl)) pendingReview.stringPhoto19 = null;
        if(pendingReview.stringPhoto20 != null && pendingReview.stringPhoto20.equals(photoUrl)) pendingReview.stringPhoto20 = null;
        realm.commitTransaction();
        realm.close();
    }

}
