// Stand-in for Realm's RealmObject, the base of the stored models.
package io.realm;

public abstract class RealmObject {

    /** Removes this stored row; a later query no longer finds it. */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
