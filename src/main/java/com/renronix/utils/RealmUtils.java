package com.renronix.utils;

import com.renronix.models.Place;
import com.renronix.models.Recent;
import com.renronix.models.Shop;

import java.util.ArrayList;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Saved places (bookmarks kept for offline use) and recent search texts in the default Realm.
 */
public class RealmUtils {

    private RealmUtils() {
    }

    /**
     * Stores the shop as a Place with its cover photo as Base64. A place with the same id is
     * overwritten.
     */
    public static void save(Shop shop, String base64Image) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(new Place(shop, base64Image));
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Does nothing when no place has this id.
     */
    public static void deletePlace(int id) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Place place = realm.where(Place.class).equalTo("id", id).findFirst();
        if (place != null) {
            place.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public static boolean isExistInDatabase(int id) {
        return getPlaceFromId(id) != null;
    }

    public static Place getPlaceFromId(int id) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Place.class).equalTo("id", id).findFirst();
    }

    /**
     * Returns null when nothing is saved.
     */
    public static ArrayList<Place> getAllPlaces() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Place> places = realm.where(Place.class).findAll();
        if (places.size() == 0) return null;
        return new ArrayList<>(places);
    }

    /**
     * Places of one type, such as Place.TYPE_SHOP ("Restaurant"). Returns null when there are none.
     */
    public static ArrayList<Place> getPlaces(String type) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Place> places = realm.where(Place.class).equalTo("type", type).findAll();
        if (places.size() == 0) return null;
        return new ArrayList<>(places);
    }

    /**
     * Appends recent, whose text and timestamp callers also pass, as the newest entry. An older
     * entry with the same text is removed first, so a repeated search is listed once, at its
     * latest time.
     */
    public static void saveRecent(Recent recent, String text, String timestamp) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<Recent> olderRecents = realm.where(Recent.class).equalTo("text", text).findAll();
        for (Recent olderRecent : olderRecents) {
            olderRecent.deleteFromRealm();
        }
        realm.copyToRealm(recent);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Oldest first, by timestamp. The list is a copy, so callers may reorder it. Returns null when
     * there are none.
     */
    public static ArrayList<Recent> getRecentText() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Recent> recents = realm.where(Recent.class).sort("timestamp").findAll();
        if (recents.size() == 0) return null;
        return new ArrayList<>(recents);
    }
}
