/*
 * Holds a place flattened from a Mosque, Shop, Market or Hotel model so that it can be stored in
 * Realm and drawn on a clustered map. Each typed constructor copies the shared fields (id, name,
 * address, coordinate, country, cover photo). It turns optional details into label/value Info rows
 * and sets the type constant that matches its source. The caller passes the Base64 photo in, and
 * the map clustering code reads the position back from the stored coordinate.
 */
package com.renronix.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.renronix.utils.StringUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Place extends RealmObject implements ClusterItem {

    /**
     * Values stored in the type field; the shop constructor stores "Restaurant", and none of the
     * constructors here sets TYPE_AIRBNB.
     */
    public static final String TYPE_MOSQUE = "Mosque";
    public static final String TYPE_MARKET = "Supermarket";
    public static final String TYPE_SHOP = "Restaurant";
    public static final String TYPE_HOTEL = "Hotel";
    public static final String TYPE_AIRBNB = "AirBnb";

    /**
     * The key is the source model's id copied as-is, with no type prefix, so Realm treats any two
     * places with an equal id as the same record.
     */
    @PrimaryKey
    private int id;

    private String name;
    private String address;
    private String placeId;
    /**
     * Supplied by the caller rather than read from the source model.
     */
    private String base64Photo;
    /**
     * Only the Shop constructor sets this and placeId; for the other source types both stay null.
     */
    private String bookmarkedOn;
    private String type;
    private String coverPhotoUrl;
    private String countryCode;
    private Coordinate coordinate;
    /**
     * Label/value detail rows, kept in the order the constructor adds them.
     */
    private RealmList<Info> infos;

    /**
     * Realm needs a public no-argument constructor; creating the list here keeps getInfos from
     * returning null on a new object, while type and coordinate stay null.
     */
    public Place() {

        infos = new RealmList<>();
    }

    public Place(Mosque mosque, final String base64Photo) {

        infos = new RealmList<>();

        this.id = mosque.getId();
        this.name = mosque.getName();
        this.address = mosque.getFormattedAddress();
        this.coordinate = mosque.getCoordinate();
        this.countryCode = mosque.getCountry();
        this.coverPhotoUrl = mosque.getCoverPhotoUrl();
        this.base64Photo = base64Photo;

        // The Type row is added only when the mosque's type passes StringUtils.isValid, but the
        // place's own type is always TYPE_MOSQUE.
        if (StringUtils.isValid(mosque.getType())) {

            Info info = new Info("Type", mosque.getType());
            infos.add(info);
        }
        this.type = TYPE_MOSQUE;
    }

    public Place(Shop shop, final String base64Photo) {

        infos = new RealmList<>();

        this.id = shop.getId();
        this.name = shop.getName();
        this.address = shop.getFormattedAddress();
        this.coordinate = shop.getCoordinate();
        this.placeId = shop.getPlaceId();
        this.bookmarkedOn = shop.getBookmarkedOn();
        this.countryCode = shop.getCountry();
        this.coverPhotoUrl = shop.getCoverPhotoUrl();
        this.base64Photo = base64Photo;

        // Rows are added in the order Genres, Phone, Business Hours, and each is skipped when its
        // value fails isValid.
        if (StringUtils.isValid(shop.getGenres())) {

            Info info = new Info("Genres", shop.getGenres());
            infos.add(info);
        }
        if (StringUtils.isValid(shop.getPhone())) {

            Info info = new Info("Phone", shop.getPhone());
            infos.add(info);
        }
        // The hours object is checked for null before getText, because a shop can lack business
        // hours entirely.
        if (shop.getBusinessHours() != null) {

            final String businessHours = shop.getBusinessHours().getText();

            if (StringUtils.isValid(businessHours)) {

                Info info = new Info("Business Hours", businessHours);
                infos.add(info);
            }
        }
        this.type = TYPE_SHOP;
    }

    public Place(Market market, final String base64Photo) {

        infos = new RealmList<>();

        this.id = market.getId();
        this.name = market.getName();
        this.address = market.getFormattedAddress();
        this.coordinate = market.getCoordinate();
        this.countryCode = market.getCountry();
        this.coverPhotoUrl = market.getCoverPhotoUrl();
        this.base64Photo = base64Photo;

        if (StringUtils.isValid(market.getGenres())) {

            // Markets and hotels label their genres as "Categories", while shops use "Genres".
            Info info = new Info("Categories", market.getGenres());
            infos.add(info);
        }

        this.type = TYPE_MARKET;
    }

    public Place(Hotel hotel, final String base64Photo) {

        infos = new RealmList<>();

        this.id = hotel.getId();
        this.name = hotel.getName();
        this.address = hotel.getFormattedAddress();
        this.coordinate = hotel.getCoordinate();
        this.countryCode = hotel.getCountry();
        this.coverPhotoUrl = hotel.getCoverPhotoUrl();
        this.base64Photo = base64Photo;

        if (StringUtils.isValid(hotel.getGenres())) {

            Info info = new Info("Categories", hotel.getGenres());
            infos.add(info);
        }

        this.type = TYPE_HOTEL;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getBase64Photo() {
        return base64Photo;
    }

    public RealmList<Info> getInfos() {
        return infos;
    }

    public String getType() {
        return type;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getBookmarkedOn() {
        return bookmarkedOn;
    }

    /**
     * Builds a fresh LatLng on every call, so a place with a null coordinate (for example one made
     * by the no-argument constructor) throws NullPointerException here.
     */
    @Override
    public LatLng getPosition() {

        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }
}
