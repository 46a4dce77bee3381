// Stand-in for Realm's RealmObject, the base of the stored models.
package io.realm;

/**
 * The realmGet$ accessors are the ones Realm's bytecode transformer adds to each model.
 */
public abstract class RealmObject {

    /** Removes this stored row; a later query no longer finds it. */
    public void deleteFromRealm() {
        Realm.remove(this);
    }

    private Object realmGet(String fieldName) {
        return Realm.read(Realm.field(getClass(), fieldName), this);
    }

    public int realmGet$shopId() {
        return (Integer) realmGet("shopId");
    }

    public int realmGet$tourId() {
        return (Integer) realmGet("tourId");
    }

    public int realmGet$reviewId() {
        return (Integer) realmGet("reviewId");
    }

    public String realmGet$shopName() {
        return (String) realmGet("shopName");
    }

    public String realmGet$reviewText() {
        return (String) realmGet("reviewText");
    }

    public boolean realmGet$shareToFacebook() {
        return (Boolean) realmGet("shareToFacebook");
    }

    public String realmGet$title() {
        return (String) realmGet("title");
    }

    public String realmGet$details() {
        return (String) realmGet("details");
    }
}
