/*
 * Keeps one pending tour review on the device in the default Realm database: the review text, its
 * review id, the tour id, and up to 20 photo URLs with a caption for each slot. A caller builds an
 * instance from lists of URLs and captions, then save() replaces the stored record of this kind
 * with a copy of it. The static get() reads that record back. setPendingReviewId() and
 * deletePendingReviewPhoto() edit the stored record in place, not the instance they are called on.
 * getPhotosArray() turns the filled photo slots into a list of key-value maps.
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
 * Every query in this class matches on the type field rather than on tourId. The methods therefore
 * treat the table as holding a single pending review, and read or edit whichever matching record
 * comes first.
 */
public class TourAutoReview extends RealmObject {

	/**
	 * copyToRealmOrUpdate in save() uses this key to choose between insert and update. save() has
	 * already removed the records matching the type query by then, so in practice it inserts.
	 */
	@PrimaryKey
	public int tourId;

	public String reviewText;

	public int reviewId;//hold the current review_id when create the review

	/**
	 * Each of the 20 photo slots is a separate field, and a null slot means empty.
	 * getPhotosArray() skips null slots, and deletePendingReviewPhoto() empties a slot by setting
	 * it back to null.
	 */
	public String 	stringPhoto1,			stringPhoto2,			stringPhoto3,			stringPhoto4,			stringPhoto5;
	public String 	stringPhoto6,			stringPhoto7,			stringPhoto8,			stringPhoto9,			stringPhoto10;
	public String 	stringPhoto11,			stringPhoto12,			stringPhoto13,			stringPhoto14,			stringPhoto15;
	public String 	stringPhoto16,			stringPhoto17,			stringPhoto18,			stringPhoto19,			stringPhoto20;
	/**
	 * Caption slot N belongs to photo slot N. Captions start as "" rather than null. A URL
	 * assigned directly to a public stringPhoto field therefore still gets an empty caption in
	 * getPhotosArray().
	 */
	private String 	stringCaption1,			stringCaption2,			stringCaption3,			stringCaption4,			stringCaption5;
	private String 	stringCaption6,			stringCaption7,			stringCaption8,			stringCaption9,			stringCaption10;
	private String 	stringCaption11,		stringCaption12,		stringCaption13,		stringCaption14,		stringCaption15;
	private String 	stringCaption16,		stringCaption17,		stringCaption18,		stringCaption19,		stringCaption20;
	/**
	 * Both constructors set the type slots to "", and save() copies them to the stored record. No
	 * other code here reads or writes them.
	 */
	private String 	stringType1,			stringType2,			stringType3,			stringType4,			stringType5;
	private String 	stringType6,			stringType7,			stringType8,			stringType9,			stringType10;
	private String 	stringType11,			stringType12,			stringType13,			stringType14,			stringType15;
	private String 	stringType16,			stringType17,			stringType18,			stringType19,			stringType20;

	/**
	 * Only the constructors set this field, always to "tour_auto_review", and save() copies it. It
	 * is the value each query matches with contains(), which would also match any longer string
	 * holding that text.
	 */
	private String type;

	/**
	 * Realm builds managed objects through this no-argument constructor, and save() also uses it
	 * for the copy it writes. Photo slots are left null, so a fresh object has no photos.
	 */
	public TourAutoReview(){
		type        = "tour_auto_review";
		stringCaption1="";		stringCaption2="";		stringCaption3="";
		stringCaption4="";		stringCaption5="";		stringCaption6="";	stringCaption7="";		stringCaption8="";
		stringCaption9="";		stringCaption10="";		stringCaption11="";	stringCaption12="";	stringCaption13="";
		stringCaption14="";		stringCaption15="";		stringCaption16="";	stringCaption17="";	stringCaption18="";
		stringCaption19="";		stringCaption20="";
		stringType1="";			stringType2="";		stringType3="";		stringType4="";			stringType5="";
		stringType6="";			stringType7="";		stringType8="";		stringType9="";			stringType10="";
		stringType11="";		stringType12="";		stringType13="";		stringType14="";	stringType15="";
		stringType16="";		stringType17="";		stringType18="";		stringType19="";	stringType20="";
	}

	/**
	 * Only the first 20 URLs are kept. stringCaptions must be at least as long as stringPictureUrl
	 * up to that limit, or get() throws IndexOutOfBoundsException. A null list throws
	 * NullPointerException.
	 */
	public TourAutoReview(int review_id, int tour_id, String review_text,
						  ArrayList<String> stringPictureUrl,
						  ArrayList<String> stringCaptions
						 ){
		// Defaults are set before the lists are read. Caption slots beyond the URL count therefore
		// stay "" instead of null.
		type        = "tour_auto_review";
		stringCaption1="";		stringCaption2="";		stringCaption3="";
		stringCaption4="";		stringCaption5="";		stringCaption6="";	stringCaption7="";		stringCaption8="";
		stringCaption9="";		stringCaption10="";		stringCaption11="";	stringCaption12="";	stringCaption13="";
		stringCaption14="";		stringCaption15="";		stringCaption16="";	stringCaption17="";	stringCaption18="";
		stringCaption19="";		stringCaption20="";
		stringType1="";			stringType2="";		stringType3="";		stringType4="";			stringType5="";
		stringType6="";			stringType7="";		stringType8="";		stringType9="";			stringType10="";
		stringType11="";		stringType12="";		stringType13="";		stringType14="";	stringType15="";
		stringType16="";		stringType17="";		stringType18="";		stringType19="";	stringType20="";


		this.reviewId = review_id;
		this.tourId = tour_id;
		this.reviewText = review_text;


		// Slot N is filled only when the list holds at least N URLs. With 2 URLs, stringPhoto1 and
		// stringPhoto2 take entries 0 and 1, and slots 3 to 20 stay null. A null entry leaves its
		// slot null, so getPhotosArray() treats it as empty.
		if(stringPictureUrl.size() >= 1) this.stringPhoto1 = stringPictureUrl.get(0);
		if(stringPictureUrl.size() >= 2) this.stringPhoto2 = stringPictureUrl.get(1);
		if(stringPictureUrl.size() >= 3) this.stringPhoto3 = stringPictureUrl.get(2);
		if(stringPictureUrl.size() >= 4) this.stringPhoto4 = stringPictureUrl.get(3);
		if(stringPictureUrl.size() >= 5) this.stringPhoto5 = stringPictureUrl.get(4);
		if(stringPictureUrl.size() >= 6) this.stringPhoto6 = stringPictureUrl.get(5);
		if(stringPictureUrl.size() >= 7) this.stringPhoto7 = stringPictureUrl.get(6);
		if(stringPictureUrl.size() >= 8) this.stringPhoto8 = stringPictureUrl.get(7);
		if(stringPictureUrl.size() >= 9) this.stringPhoto9 = stringPictureUrl.get(8);
		if(stringPictureUrl.size() >= 10) this.stringPhoto10 = stringPictureUrl.get(9);
		if(stringPictureUrl.size() >= 11) this.stringPhoto11 = stringPictureUrl.get(10);
		if(stringPictureUrl.size() >= 12) this.stringPhoto12 = stringPictureUrl.get(11);
		if(stringPictureUrl.size() >= 13) this.stringPhoto13 = stringPictureUrl.get(12);
		if(stringPictureUrl.size() >= 14) this.stringPhoto14 = stringPictureUrl.get(13);
		if(stringPictureUrl.size() >= 15) this.stringPhoto15 = stringPictureUrl.get(14);
		if(stringPictureUrl.size() >= 16) this.stringPhoto16 = stringPictureUrl.get(15);
		if(stringPictureUrl.size() >= 17) this.stringPhoto17 = stringPictureUrl.get(16);
		if(stringPictureUrl.size() >= 18) this.stringPhoto18 = stringPictureUrl.get(17);
		if(stringPictureUrl.size() >= 19) this.stringPhoto19 = stringPictureUrl.get(18);
		if(stringPictureUrl.size() >= 20) this.stringPhoto20 = stringPictureUrl.get(19);

		// The guard tests the picture list size, not stringCaptions's. With 3 URLs and 2
		// captions, the third get() throws.
		if(stringPictureUrl.size() >= 1) this.stringCaption1 = stringCaptions.get(0);
		if(stringPictureUrl.size() >= 2) this.stringCaption2 = stringCaptions.get(1);
		if(stringPictureUrl.size() >= 3) this.stringCaption3 = stringCaptions.get(2);
		if(stringPictureUrl.size() >= 4) this.stringCaption4 = stringCaptions.get(3);
		if(stringPictureUrl.size() >= 5) this.stringCaption5 = stringCaptions.get(4);
		if(stringPictureUrl.size() >= 6) this.stringCaption6 = stringCaptions.get(5);
		if(stringPictureUrl.size() >= 7) this.stringCaption7 = stringCaptions.get(6);
		if(stringPictureUrl.size() >= 8) this.stringCaption8 = stringCaptions.get(7);
		if(stringPictureUrl.size() >= 9) this.stringCaption9 = stringCaptions.get(8);
		if(stringPictureUrl.size() >= 10) this.stringCaption10 = stringCaptions.get(9);
		if(stringPictureUrl.size() >= 11) this.stringCaption11 = stringCaptions.get(10);
		if(stringPictureUrl.size() >= 12) this.stringCaption12 = stringCaptions.get(11);
		if(stringPictureUrl.size() >= 13) this.stringCaption13 = stringCaptions.get(12);
		if(stringPictureUrl.size() >= 14) this.stringCaption14 = stringCaptions.get(13);
		if(stringPictureUrl.size() >= 15) this.stringCaption15 = stringCaptions.get(14);
		if(stringPictureUrl.size() >= 16) this.stringCaption16 = stringCaptions.get(15);
		if(stringPictureUrl.size() >= 17) this.stringCaption17 = stringCaptions.get(16);
		if(stringPictureUrl.size() >= 18) this.stringCaption18 = stringCaptions.get(17);
		if(stringPictureUrl.size() >= 19) this.stringCaption19 = stringCaptions.get(18);
		if(stringPictureUrl.size() >= 20) this.stringCaption20 = stringCaptions.get(19);

	}

	/**
	 * Builds the list in slot order 1 to 20 and skips null slots, so a list position need not
	 * match a slot number. For example, photos in slots 1 and 3 with slot 2 cleared give a
	 * two-element list whose second map holds slot 3's URL and caption. Each map has the keys
	 * "data_media_uri" and "data_photo_caption". The list is empty when no slot is filled.
	 */
	public ArrayList<Map<String, String>> getPhotosArray(){
		ArrayList<Map<String, String>> photos = new ArrayList<Map<String, String>>();

		// HashMap accepts null values. A null caption from the constructor's caption list
		// therefore passes through as a null "data_photo_caption".
		if(this.stringPhoto1 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto1);
			photo.put("data_photo_caption", this.stringCaption1);
			photos.add(photo);
		}

		if(this.stringPhoto2 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto2);
			photo.put("data_photo_caption", this.stringCaption2);
			photos.add(photo);
		}

		if(this.stringPhoto3 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto3);
			photo.put("data_photo_caption", this.stringCaption3);
			photos.add(photo);
		}

		if(this.stringPhoto4 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto4);
			photo.put("data_photo_caption", this.stringCaption4);
			photos.add(photo);
		}

		if(this.stringPhoto5 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto5);
			photo.put("data_photo_caption", this.stringCaption5);
			photos.add(photo);
		}

		if(this.stringPhoto6 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto6);
			photo.put("data_photo_caption", this.stringCaption6);
			photos.add(photo);
		}

		if(this.stringPhoto7 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto7);
			photo.put("data_photo_caption", this.stringCaption7);
			photos.add(photo);
		}

		if(this.stringPhoto8 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto8);
			photo.put("data_photo_caption", this.stringCaption8);
			photos.add(photo);
		}

		if(this.stringPhoto9 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto9);
			photo.put("data_photo_caption", this.stringCaption9);
			photos.add(photo);
		}

		if(this.stringPhoto10 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto10);
			photo.put("data_photo_caption", this.stringCaption10);
			photos.add(photo);
		}

		if(this.stringPhoto11 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto11);
			photo.put("data_photo_caption", this.stringCaption11);
			photos.add(photo);
		}

		if(this.stringPhoto12 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto12);
			photo.put("data_photo_caption", this.stringCaption12);
			photos.add(photo);
		}
		if(this.stringPhoto13 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto13);
			photo.put("data_photo_caption", this.stringCaption13);
			photos.add(photo);
		}

		if(this.stringPhoto14 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto14);
			photo.put("data_photo_caption", this.stringCaption14);
			photos.add(photo);
		}

		if(this.stringPhoto15 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto15);
			photo.put("data_photo_caption", this.stringCaption15);
			photos.add(photo);
		}

		if(this.stringPhoto16 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto16);
			photo.put("data_photo_caption", this.stringCaption16);
			photos.add(photo);
		}

		if(this.stringPhoto17 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto17);
			photo.put("data_photo_caption", this.stringCaption17);
			photos.add(photo);
		}

		if(this.stringPhoto18 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto18);
			photo.put("data_photo_caption", this.stringCaption18);
			photos.add(photo);
		}

		if(this.stringPhoto19 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto19);
			photo.put("data_photo_caption", this.stringCaption19);
			photos.add(photo);
		}

		if(this.stringPhoto20 != null) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("data_media_uri", this.stringPhoto20);
			photo.put("data_photo_caption", this.stringCaption20);
			photos.add(photo);
		}

		// The list and its maps are built fresh on each call. Changing them does not touch this
		// object's fields or the stored record.
		return photos;

	}


	/**
	 * Replaces the stored pending review with this one in two steps: delete() commits its own
	 * transaction, then the insert runs in a second one. If the insert fails after delete() has
	 * committed, no pending review remains.
	 */
	public void save(){//save to the database

        TourAutoReview.delete();//delete current record

        // The fields are copied one at a time into a new object made with the no-argument
        // constructor. A field added to the class must also be added to this list, or save() will
        // not store it.
        TourAutoReview t = new TourAutoReview();
		t.reviewId = this.reviewId;
		t.tourId = this.tourId;
		t.reviewText = this.reviewText;
		t.type = this.type;

		t.stringPhoto1 = this.stringPhoto1;
        t.stringPhoto2 = this.stringPhoto2;
        t.stringPhoto3 = this.stringPhoto3;
        t.stringPhoto4 = this.stringPhoto4;
        t.stringPhoto5 = this.stringPhoto5;
		t.stringPhoto6 = this.stringPhoto6;
		t.stringPhoto7 = this.stringPhoto7;
		t.stringPhoto8 = this.stringPhoto8;
		t.stringPhoto9 = this.stringPhoto9;
		t.stringPhoto10 = this.stringPhoto10;
		t.stringPhoto11 = this.stringPhoto11;
		t.stringPhoto12 = this.stringPhoto12;
		t.stringPhoto13 = this.stringPhoto13;
		t.stringPhoto14 = this.stringPhoto14;
		t.stringPhoto15 = this.stringPhoto15;
		t.stringPhoto16 = this.stringPhoto16;
		t.stringPhoto17 = this.stringPhoto17;
		t.stringPhoto18 = this.stringPhoto18;
		t.stringPhoto19 = this.stringPhoto19;
		t.stringPhoto20 = this.stringPhoto20;

		t.stringCaption1 = this.stringCaption1;
		t.stringCaption2 = this.stringCaption2;
		t.stringCaption3 = this.stringCaption3;
		t.stringCaption4 = this.stringCaption4;
		t.stringCaption5 = this.stringCaption5;
		t.stringCaption6 = this.stringCaption6;
		t.stringCaption7 = this.stringCaption7;
		t.stringCaption8 = this.stringCaption8;
		t.stringCaption9 = this.stringCaption9;
		t.stringCaption10 = this.stringCaption10;
		t.stringCaption11 = this.stringCaption11;
		t.stringCaption12 = this.stringCaption12;
		t.stringCaption13 = this.stringCaption13;
		t.stringCaption14 = this.stringCaption14;
		t.stringCaption15 = this.stringCaption15;
		t.stringCaption16 = this.stringCaption16;
		t.stringCaption17 = this.stringCaption17;
		t.stringCaption18 = this.stringCaption18;
		t.stringCaption19 = this.stringCaption19;
		t.stringCaption20 = this.stringCaption20;

		t.stringType1 = this.stringType1;
		t.stringType2 = this.stringType2;
		t.stringType3 = this.stringType3;
		t.stringType4 = this.stringType4;
		t.stringType5 = this.stringType5;
		t.stringType6 = this.stringType6;
		t.stringType7 = this.stringType7;
		t.stringType8 = this.stringType8;
		t.stringType9 = this.stringType9;
		t.stringType10 = this.stringType10;
		t.stringType11 = this.stringType11;
		t.stringType12 = this.stringType12;
		t.stringType13 = this.stringType13;
		t.stringType14 = this.stringType14;
		t.stringType15 = this.stringType15;
		t.stringType16 = this.stringType16;
		t.stringType17 = this.stringType17;
		t.stringType18 = this.stringType18;
		t.stringType19 = this.stringType19;
		t.stringType20 = this.stringType20;

        // copyToRealmOrUpdate writes a managed copy of t keyed by tourId. t itself stays an
        // unmanaged object, so later changes to it or to this instance are not stored unless
        // save() is called again.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(t);
        realm.commitTransaction();
        realm.close();
    }


    /**
     * Removes every record whose type contains "tour_auto_review" in a single transaction, which
     * begins before the query runs. When nothing matches, the transaction commits with no change.
     */
    public static void delete(){

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        final RealmResults<TourAutoReview> reviews = realm.where(TourAutoReview.class).contains("type", "tour_auto_review").findAll();
        if(reviews == null){
            return;
        }
        if(reviews.size() == 0){
            //no such record
        }
        else{
            for (final TourAutoReview review : reviews) {
                review.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
    }


    /**
     * Returns the first matching record, or null when none is stored. The result is a live object
     * from the default Realm, not a detached copy. Writing to its fields needs a transaction, as
     * setPendingReviewId() does.
     */
    public static TourAutoReview get(){//get a single one

        Realm realm = Realm.getDefaultInstance();
        RealmResults<TourAutoReview> reviews = realm.where(TourAutoReview.class).contains("type", "tour_auto_review").findAll();

        if(reviews == null){
            return null;
        }
        if(reviews.size() == 0){
            //no such record
            return null;
        }
        else{
            return reviews.get(0);
        }
    }



	//set the pending review_id
	public void setPendingReviewId(int review_id){


		// Works on the stored record, not on this instance, whose own reviewId is left unchanged.
		// With no stored record the call changes nothing. The transaction opens only when a record
		// exists, and the assignment to reviews.get(0) is persisted at commit.
		Realm realm = Realm.getDefaultInstance();
		RealmResults<TourAutoReview> reviews = realm.where(TourAutoReview.class).contains("type", "tour_auto_review").findAll();

		if(reviews == null){
			return;
		}
		if(reviews.size() == 0){
			//no such record
		}
		else{
			realm.beginTransaction();
			reviews.get(0).reviewId = review_id;
			realm.commitTransaction();
		}
		realm.close();

	}


	/**
	 * Clears every photo slot of the stored record whose URL equals url, so a URL saved in two
	 * slots is removed from both. Captions are kept and the other slots do not shift, so later
	 * photos keep their slot numbers. A null url matches no slot, and this instance's own fields
	 * are untouched.
	 */
	public void deletePendingReviewPhoto(String url){


		Realm realm = Realm.getDefaultInstance();
		RealmResults<TourAutoReview> reviews = realm.where(TourAutoReview.class).contains("type", "tour_auto_review").findAll();

		if(reviews == null){
			return;
		}
		if(reviews.size() == 0){
			//no such record
		}
		else{
			realm.beginTransaction();
			// pendingReview is the managed record. Each assignment below changes the database
			// within the open transaction, not a local copy.
			TourAutoReview pendingReview = reviews.get(0);

			// Each null check comes before equals() because empty slots are null, and calling
			// equals() on a null slot would throw NullPointerException.
			if(pendingReview.stringPhoto1 != null && pendingReview.stringPhoto1.equals(url)) pendingReview.stringPhoto1 = null;
			if(pendingReview.stringPhoto2 != null && pendingReview.stringPhoto2.equals(url)) pendingReview.stringPhoto2 = null;
			if(pendingReview.stringPhoto3 != null && pendingReview.stringPhoto3.equals(url)) pendingReview.stringPhoto3 = null;
			if(pendingReview.stringPhoto4 != null && pendingReview.stringPhoto4.equals(url)) pendingReview.stringPhoto4 = null;
			if(pendingReview.stringPhoto5 != null && pendingReview.stringPhoto5.equals(url)) pendingReview.stringPhoto5 = null;
			if(pendingReview.stringPhoto6 != null && pendingReview.stringPhoto6.equals(url)) pendingReview.stringPhoto6 = null;
			if(pendingReview.stringPhoto7 != null && pendingReview.stringPhoto7.equals(url)) pendingReview.stringPhoto7 = null;
			if(pendingReview.stringPhoto8 != null && pendingReview.stringPhoto8.equals(url)) pendingReview.stringPhoto8 = null;
			if(pendingReview.stringPhoto9 != null && pendingReview.stringPhoto9.equals(url)) pendingReview.stringPhoto9 = null;

			if(pendingReview.stringPhoto10 != null && pendingReview.stringPhoto10.equals(url)) pendingReview.stringPhoto10 = null;
			if(pendingReview.stringPhoto11 != null && pendingReview.stringPhoto11.equals(url)) pendingReview.stringPhoto11 = null;
			if(pendingReview.stringPhoto12 != null && pendingReview.stringPhoto12.equals(url)) pendingReview.stringPhoto12 = null;
			if(pendingReview.stringPhoto13 != null && pendingReview.stringPhoto13.equals(url)) pendingReview.stringPhoto13 = null;
			if(pendingReview.stringPhoto14 != null && pendingReview.stringPhoto14.equals(url)) pendingReview.stringPhoto14 = null;
			if(pendingReview.stringPhoto15 != null && pendingReview.stringPhoto15.equals(url)) pendingReview.stringPhoto15 = null;
			if(pendingReview.stringPhoto16 != null && pendingReview.stringPhoto16.equals(url)) pendingReview.stringPhoto16 = null;
			if(pendingReview.stringPhoto17 != null && pendingReview.stringPhoto17.equals(url)) pendingReview.stringPhoto17 = null;
			if(pendingReview.stringPhoto18 != null && pendingReview.stringPhoto18.equals(url)) pendingReview.stringPhoto18 = null;
			if(pendingReview.stringPhoto19 != null && pendingReview.stringPhoto19.equals(url)) pendingReview.stringPhoto19 = null;
			if(pendingReview.stringPhoto20 != null && pendingReview.stringPhoto20.equals(url)) pendingReview.stringPhoto20 = null;

			// Committing writes the cleared slots. A later get() then returns the record without
			// those URLs, and its getPhotosArray() leaves them out.
			realm.commitTransaction();
		}
		realm.close();

	}
}
