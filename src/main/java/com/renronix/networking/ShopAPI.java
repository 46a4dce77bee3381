package com.renronix.networking;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.utils.SearchUtils;
import com.renronix.utils.UserSettings;

import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shop Resource
 *
 * Base at /shop
 *
 */
public class ShopAPI {

    /**
     * Each nested class here is a single request whose URL is fixed in the constructor. Values
     * read from UserSettings or SearchUtils are taken when the object is built, not when it is
     * sent.
     */
    public static class RelatedTour extends ApiRequest {
        /**
         * Get Related Tours for the shop
         *
         * Base at /tour/related/shop/:id
         *
         * @param page which page
         * @param shopId shop id
         * @param outputType [compact, full]
         * @param responseListener
         * @param errorListener
         */
        public RelatedTour(int page, String shopId, String outputType, Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {

            // For example, page 2, shopId "abc" and outputType "compact" build
            // "/tour/related/shop/abc?key=" + key + "&output_type=compact&count=10&page=2". The
            // shop id goes in the path, so every other parameter follows the "?".
            super("/tour/related/shop/" + shopId + "?key=" + Constants.API_KEY + "&output_type=" + outputType + "&count=10&page=" + page,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class CancelReservation extends ApiRequest {
        /**
         * cancel a shop reservation
         *
         * Base at /cancelreservation
         *
         * @param params cancel reservation parameters
         * @param responseListener
         * @param errorListener
         */
        public CancelReservation(Map<String, String> params,
                                 Response.Listener<JSONObject> responseListener,
                                 Response.ErrorListener errorListener) {

            // The URL carries only the key. The cancellation fields go to ApiRequest as the POST
            // params.
            super("/cancelreservation?key=" + Constants.API_KEY,
                    Request.Method.POST, params,
                    responseListener, errorListener);
        }
    }

    /**
     * This is the lighter form of AnonAllShop, with one shop photo per shop.
     */
    public static class NonPhotoAnonAllShop extends ApiRequest {
        /**
         * Get all shops for anonymous
         *
         * Base at /shop/list/all
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public NonPhotoAnonAllShop(int page, String selectedCity,String selectedState,
                                   Response.Listener<JSONObject> responseListener,
                                   Response.ErrorListener errorListener) {
            // This request matches AnonAllShop except that limit_shop_photos is 1 instead of 5.
            // There is no user parameter, which is what makes it anonymous.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                    + "&limit_shop_photos=1&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }


    /**
     * This is the lighter form of AllShop, with one shop photo per shop.
     */
    public static class NonPhotoAllShop extends ApiRequest {
        /**
         * Get all shops
         *
         * Base at /shop/list/all
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public NonPhotoAllShop(int page, String selectedCity,String selectedState,
                               Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // The list/all and recommended endpoints name the user parameter "user". The
            // search/newshop and per-shop endpoints name it "user_id". Keep each name with its
            // endpoint when copying a URL between classes.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&user=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                    + "&limit_shop_photos=1&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    /**
     * The anonymous list/all requests, with up to 5 shop photos and 1 menu photo per shop and 10
     * shops per page.
     */
    public static class AnonAllShop extends ApiRequest {
        /**
         * Get all shops for anonymous
         *
         * Base at /shop/list/all
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AnonAllShop(int page, String selectedCity,String selectedState,
                           Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // The three overloads narrow the region by sending city+state+country, state+country,
            // or country only. A null city passed here is sent as "selected_city=null" and does
            // not fall back to the wider scope. To search a wider area, use a shorter overload.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get all shops for anonymous by state
         *
         * Base at /shop/list/all
         *
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AnonAllShop(int page, String selectedState,
                           Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // This is the state-scoped overload. It sends no selected_city.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get all shops for anonymous by country
         *
         * Base at /shop/list/all
         *
         * @param page Which Page
         * @param responseListener
         * @param errorListener
         */
        public AnonAllShop(int page,
                           Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // This is the country-only overload. The country always comes from UserSettings.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    /**
     * The signed-in list/all requests. Each one adds the user id to the matching AnonAllShop
     * request.
     */
    public static class AllShop extends ApiRequest {
        /**
         * Get all shops
         *
         * Base at /shop/list/all
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AllShop(int page, String selectedCity,String selectedState,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
            // This is AnonAllShop plus the user id, with the same photo limits and page size of
            // 10.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&user=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                    + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get all shops by state
         *
         * Base at /shop/list/all
         *
         * @param selectedState current selected state
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AllShop(int page, String selectedState,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {
            // This is AnonAllShop's state overload plus the user id.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&user=" + UserSettings.getUserId()
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get all shops by country
         *
         * Base at /shop/list/all
         *
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AllShop(int page,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {
            // This is AnonAllShop's country overload plus the user id.
            super("/shop/list/all?key=" + Constants.API_KEY + "&page=" + page
                            + "&user=" + UserSettings.getUserId()
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }


    }

    /**
     * Reservation-enabled shops, scoped by country only.
     */
    public static class ReservationByCountry extends ApiRequest {
        /**
         * Get reservation shops in country
         *
         * Base at /shop/reservationenabled
         *
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public ReservationByCountry(int page,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {

            // The reservation endpoints send no count and no user id, unlike list/all, which sends
            // count=10.
            super("/shop/reservationenabled?key=" + Constants.API_KEY
                            + "&page=" + page
                            + "&selected_country=" + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class ReservationByState extends ApiRequest {
        /**
         * Get reservation shops in a state
         *
         * Base at /shop/reservationenabled
         *
         * @param selectedState
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public ReservationByState(int page, String selectedState,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {

            // This is ReservationByCountry narrowed by a state.
            super("/shop/reservationenabled?key=" + Constants.API_KEY
                            + "&page=" + page
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country=" + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class ReservationByCity extends ApiRequest {
        /**
         * Get reservation shops in a city
         *
         * Base at /shop/reservationenabled
         *
         * @param selectedState
         * @param selectedCity
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public ReservationByCity(int page, String selectedState,
                                  String selectedCity,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {

            // This is ReservationByState narrowed by a city.
            super("/shop/reservationenabled?key=" + Constants.API_KEY
                            + "&page=" + page
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country=" + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class AnonShopRecommend extends ApiRequest {
        /**
         * Get recommended shops for anonymous
         *
         * Base at /shop/recommended
         *
         * @param selectedState current selected state
         * @param selectedCity current selected city
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public AnonShopRecommend(int page, String selectedState,
                                  String selectedCity,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
            // This is the anonymous form of ShopRecommend: the same query without the user
            // parameter.
            super("/shop/recommended?key=" + Constants.API_KEY + "&page=" + page
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

    }

    public static class ShopRecommend extends ApiRequest {
        /**
         * Get recommended shops
         *
         * Base at /shop/recommended
         *
         * @param selectedState current selected state
         * @param selectedCity current selected city
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public ShopRecommend(int page, String selectedState,String selectedCity,
                              Response.Listener<JSONObject> responseListener,
                              Response.ErrorListener errorListener) {
            // The user id is read from UserSettings when this constructor runs.
            super("/shop/recommended?key=" + Constants.API_KEY + "&page=" + page
                            + "&user=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&limit_shop_photos=5&limit_menu_photos=1&count=10",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

    }

    public static class ShopSearchCountry extends ApiRequest {
        private String query;

        /**
         * Shop search in a country
         *
         * Base at /shop/search
         *
         * @param query Search Keyword
         * @param page which page
         * @param count response counts for each page
         * @param responseListener
         * @param errorListener
         */
        public ShopSearchCountry(String query, int page, int count,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {

            // The country comes from UserSettings and the caller sets the page size. a=true is
            // always sent.
            super("/shop/search?key=" + Constants.API_KEY + "&query=" + Uri.encode(query)
                + "&selected_country=" + UserSettings.getSelectedCountryCode()
                    + "&a=true&page=" + page + "&count=" + count,
                    Request.Method.GET, null,
                    responseListener, errorListener);

            // Only the query is logged, not the full URL with the key.
            Timber.d("/shop/search?query=" + query);
            this.query = query;
        }


    }

    public static class ShopJapanGenre extends ApiRequest {
        /**
         * Get the Japan shop genre list
         *
         * @param responseListener
         * @param errorListener
         */
        public ShopJapanGenre(Response.Listener<JSONObject> responseListener,
                              Response.ErrorListener errorListener) {
            // The genre list is limited to Japan. ShopGenre requests the unrestricted list.
            super("/genre/list/japan?key=" + Constants.API_KEY,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class ShopGenre extends ApiRequest {
        /**
         * Get the shop genre list
         *
         * @param responseListener
         * @param errorListener
         */
        public ShopGenre(Response.Listener<JSONObject> responseListener,
                            Response.ErrorListener errorListener) {
            // This sends only the API key, with no region or user.
            super("/genre/list?key=" + Constants.API_KEY,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class AddFoursquareShop extends ApiRequest {

        /**
         * Add foursquare shop data
         *
         * Base at /shop/add
         *
         * @param params The shop data
         * @param responseListener
         * @param errorListener
         */
        public AddFoursquareShop(Map<String, String> params,
                        Response.Listener<JSONObject> responseListener,
                        Response.ErrorListener errorListener) {

            // This is the same endpoint as AddNewShop. Only the source value in the URL differs,
            // and the shop data travels in params.
            super("/shop/add?key=" + Constants.API_KEY
                    + "&source=foursquare",
                    Request.Method.POST, params,
                    responseListener, errorListener);
        }
    }


    public static class AddNewShop extends ApiRequest {

        /**
         * Add user input shop data
         *
         * Base at /shop/add
         *
         * @param params The shop data
         * @param responseListener
         * @param errorListener
         */
        public AddNewShop(Map<String, String> params,
                                 Response.Listener<JSONObject> responseListener,
                                 Response.ErrorListener errorListener) {

            // This is the same endpoint as AddFoursquareShop, with source=user.
            super("/shop/add?key=" + Constants.API_KEY
                            + "&source=user",
                    Request.Method.POST, params,
                    responseListener, errorListener);
        }
    }

    /**
     * The signed-in newshop search, where the caller passes the country explicitly.
     */
    public static class NewShop extends ApiRequest {
        /**
         * New shop search in a city
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param selectedCountry country code
         * @param selectedState current selected state
         * @param selectedCity current selected city
         * @param responseListener
         * @param errorListener
         */
        public NewShop(String query, String selectedCountry,
                     String selectedState,
                    String selectedCity,
                    Response.Listener<JSONObject> responseListener,
                    Response.ErrorListener errorListener) {

            // The newshop overloads always ask for page 1 with 10 results, so there is no paging.
            // The country comes from the argument here, not from UserSettings or SearchUtils.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * New shop search in a state
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param selectedCountry country code
         * @param selectedState current selected state
         * @param responseListener
         * @param errorListener
         */
        public NewShop(String query, String selectedCountry,
                       String selectedState,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {

            // This is NewShop without a city.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * New shop search in a country
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param selectedCountry country code
         * @param responseListener
         * @param errorListener
         */
        public NewShop(String query, String selectedCountry,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {

            // This is the country-only form of NewShop. It uses the caller's country and a fixed
            // first page of 10.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_country="
                            + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class AnonNewShopInCountry extends ApiRequest {
        /**
         * Anonymous search in country
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public AnonNewShopInCountry(String query,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
            // The anonymous newshop searches read the country from
            // UserSettings.getSelectedCountryCode(). The signed-in NewShopIn* classes read it from
            // SearchUtils.getSelectedCountry(). The two sources can hold different values.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class AnonNewShopInState extends ApiRequest {
        /**
         * Anonymous search in state
         *
         * Base at /shop/search/newshop
         *
         * @param selectedState current selected state
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public AnonNewShopInState(String query, String selectedState,
                                    Response.Listener<JSONObject> responseListener,
                                    Response.ErrorListener errorListener) {
            // The country comes from UserSettings and there is no user id.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class AnonNewShopInCity extends ApiRequest {
        /**
         * Anonymous search in city
         *
         * Base at /shop/search/newshop
         *
         * @param selectedCity
         * @param selectedState
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public AnonNewShopInCity(String query, String selectedState,
                                 String selectedCity,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
            // This is the city-scoped anonymous search, built the same way as AnonNewShopInState.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + UserSettings.getSelectedCountryCode()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    /**
     * The signed-in newshop search at country scope.
     */
    public static class NewShopInCountry extends ApiRequest {
        /**
         * New shop search in country
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public NewShopInCountry(String query,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
            // The country is read from SearchUtils when this constructor runs. Use the overload
            // below to send a specific country instead.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_country="
                            + SearchUtils.getSelectedCountry()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * New shop search in country
         *
         * Base at /shop/search/newshop
         *
         * @param query Search key
         * @param selectedCountry current selected country
         * @param responseListener
         * @param errorListener
         */
        public NewShopInCountry(String query,
                                String selectedCountry,
                                Response.Listener<JSONObject> responseListener,
                                Response.ErrorListener errorListener) {
            // This is the same as the overload above, except the caller supplies the country.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_country=" + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class NewShopInState extends ApiRequest {
        /**
         * New shop search in state
         *
         * Base at /shop/search/newshop
         *
         * @param selectedState current selected state
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public NewShopInState(String query, String selectedState,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
            // The country comes from SearchUtils. The overload below takes it as an argument.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + SearchUtils.getSelectedCountry()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * New shop search in state
         *
         * Base at /shop/search/newshop
         *
         * @param selectedState current selected state
         * @param query Search key
         * @param selectedCountry current selected country
         * @param responseListener
         * @param errorListener
         */
        public NewShopInState(String query, String selectedState,
                              String selectedCountry,
                                Response.Listener<JSONObject> responseListener,
                                Response.ErrorListener errorListener) {
            // This is the same as the overload above, but with the caller's country.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class NewShopInCity extends ApiRequest {
        /**
         * New shop search in city
         *
         * Base at /shop/search/newshop
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param query Search key
         * @param responseListener
         * @param errorListener
         */
        public NewShopInCity(String query, String selectedState,
                               String selectedCity,
                                 Response.Listener<JSONObject> responseListener,
                                 Response.ErrorListener errorListener) {
            // The city, state and country scope is built the same way as in NewShop. The country
            // here is read from SearchUtils.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                    + "&selected_state=" + Uri.encode(selectedState)
                    + "&selected_country="
                    + SearchUtils.getSelectedCountry()
                            + "&page=1"
                    + "&count=10"
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * New shop search in city
         *
         * Base at /shop/search/newshop
         *
         * @param selectedCity current selected city
         * @param selectedState current selected state
         * @param query Search key
         * @param selectedCountry
         * @param responseListener
         * @param errorListener
         */
        public NewShopInCity(String query, String selectedState,
                             String selectedCity,
                             String selectedCountry,
                             Response.Listener<JSONObject> responseListener,
                             Response.ErrorListener errorListener) {
            // This is the same as the overload above, but with the caller's country.
            super("/shop/search/newshop?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&selected_city=" + Uri.encode(selectedCity)
                            + "&selected_state=" + Uri.encode(selectedState)
                            + "&selected_country="
                            + selectedCountry
                            + "&page=1"
                            + "&count=10"
                            + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class ShopSearchInCountry extends ApiRequest {
        /**
         * Shop Search in country
         *
         * Base at /shop/search
         *
         * @param query Search Key
         * @param page which page
         * @param responseListener
         * @param errorListener
         */
        public ShopSearchInCountry(String query, int page,
                              Response.Listener<JSONObject> responseListener,
                              Response.ErrorListener errorListener) {

            // The count is fixed at 3, while ShopSearchCountry lets the caller choose it. The
            // country comes from SearchUtils rather than from UserSettings.
            super("/shop/search?key=" + Constants.API_KEY + "&query=" + Uri.encode(query)
                    + "&page=" + page
                    + "&selected_country="+ SearchUtils.getSelectedCountry()
                    + "&count=3",
                    Request.Method.GET, null,
                    responseListener, errorListener);

                // Timber fills %s with the query, so the string is only formatted when a tree is
                // planted.
                Timber.d("/shop/search?query=%s", query);
        }
    }

    /**
     * The location-based search. Its keyword and coordinates come from SearchUtils.
     */
    public static class ShopSearch extends ApiRequest {
        /**
         * Shop Search
         *
         * Base at /shop/search
         *
         * @param query Search Key, only logged; the request uses the keyword from SearchUtils
         * @param page which page
         * @param radius search radius
         * @param responseListener
         * @param errorListener
         */
        public ShopSearch(String query, int page, int radius,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {

            // The keyword and the location come from SearchUtils when this constructor runs, not
            // from the query argument. Set them in SearchUtils first. Changing them later does not
            // affect a request that was already built.
            super("/shop/search?key=" + Constants.API_KEY
                            + "&query=" + Uri.encode(SearchUtils.getSearchKeyword())
                            + "&page=" + page
                            + "&search_latlng=" + SearchUtils.getSearchLocationCoordinate()
                            + "&count=3"
                            + "&radius=" + radius,
                    Request.Method.GET, null,
                    responseListener, errorListener);

            // This logs the caller's query argument, which can differ from the SearchUtils keyword
            // actually sent.
            Timber.d("/shop/search?query=%s", query);
        }
    }

    /**
     * Queries against /shop/list by position. The overloads differ in which of search_latlng,
     * sort_latlng, radius and paging they send.
     */
    public static class ShopNearby extends ApiRequest {
        /**
         * Get nearby shop
         *
         * Base at /shop/list
         *
         * @param lat latitude to sort by
         * @param lng longitude to sort by
         * @param responseListener
         * @param errorListener
         */
        public ShopNearby(String lat, String lng,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
            // This overload only sorts by position. It sends no search_latlng, radius or page, and
            // the count is fixed at 20. For example, lat "35.68" and lng "139.76" give
            // "sort_latlng=35.68,139.76".
            super("/shop/list?key=" + Constants.API_KEY
                    + "&sort_latlng=" + lat + "," + lng
                    + "&count=" + "20",
                    Request.Method.GET, null,
                    responseListener, errorListener);

            Timber.d("/shop/list?near=%s,%s", lat, lng);
        }

        /**
         * Get nearby shop
         *
         * Base at /shop/list
         *
         * @param latlng search latlng
         * @param page which page
         * @param count response counts for each page
         * @param radius search radius
         * @param responseListener
         * @param errorListener
         */
        public ShopNearby(String latlng, int page,
                          int count, int radius,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
            // The same point is used both as the search centre and as the sort origin. Only this
            // overload sends coupons=true.
            super("/shop/list?key=" + Constants.API_KEY
                            + "&coupons=true"
                            +  "&search_latlng=" + latlng
                            +  "&sort_latlng=" + latlng
                            +  "&page=" + page
                            +  "&count=" + count
                            +  "&radius=" + radius,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get nearby shop with full output
         *
         * Base at /shop/list
         *
         * @param latlng search latlng
         * @param page which page
         * @param count response counts for each page
         * @param radius search radius
         * @param full not used; the output type is always full
         * @param responseListener
         * @param errorListener
         */
        public ShopNearby(String latlng, int page,
                          int count, int radius,boolean full,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
            // Compared with the overload above, this one adds output_type=full and leaves out
            // coupons=true. The trailing boolean is what separates the two signatures.
            super("/shop/list?key=" + Constants.API_KEY
                            +  "&search_latlng=" + latlng
                            +  "&sort_latlng=" + latlng
                            +  "&page=" + page
                            +  "&count=" + count
                            +  "&radius=" + radius
                            +  "&output_type=full",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

        /**
         * Get nearby shop in map view
         *
         * Base at /shop/list
         *
         * @param searchLatlng search latlng
         * @param sortLatlng sort latlng
         * @param page which page
         * @param count response counts for each page
         * @param radius search radius
         * @param responseListener
         * @param errorListener
         */
        public ShopNearby(String searchLatlng, String sortLatlng, int page,
                          int count, int radius,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
            // The search centre and the sort origin are separate here, so results found around one
            // point can be ordered by distance from another.
            super("/shop/list?key=" + Constants.API_KEY
                            + "&search_latlng=" + searchLatlng
                            + "&sort_latlng=" + sortLatlng
                            +  "&page=" + page
                            +  "&count=" + count
                            +  "&radius=" + radius,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class ShopSuggestion extends ApiRequest {
        /**
         *
         * Base at /shop/search/suggest
         *
         */
        public ShopSuggestion(String query,
                         Response.Listener<JSONObject> responseListener,
                         Response.ErrorListener errorListener) {
            // The query is URL encoded, and a null query is sent as "query=null".
            super("/shop/search/suggest?key=" + Constants.API_KEY
                    + "&query=" + Uri.encode(query),
                    Request.Method.GET, null,
                    responseListener, errorListener);

            // Only the query is logged, so the API key does not appear in the debug log line.
            Timber.d("/shop/search/suggest?query=%s", query);
        }
    }

    public static class ShopsByArea extends ApiRequest {
        /**
         * get all shop objects for an area
         *
         * Base at /shop/list
         *
         * @param area The area
         * @param page which page
         * @param count response counts for each page
         * @param responseListener
         * @param errorListener
         */
        public ShopsByArea(String area, int page, int count,
                           Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // The area value is appended as given, and a null area is sent as "area=null".
            super("/shop/list?key=" + Constants.API_KEY
                            + "&area=" + area
                            +  "&page=" + page
                            +  "&count=" + count,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }

    }

    public static class DeleteShopMenu extends ApiRequest {
        /**
         * delete Shop Menu
         *
         * Base at /shop/removemenu
         *
         * @param params The deletion parameters
         * @param responseListener
         * @param errorListener
         */
        public DeleteShopMenu(final Map<String, String> params,
                         Response.Listener<JSONObject> responseListener,
                        Response.ErrorListener errorListener) {
            // The URL carries only the key. Which menu to remove is given in params.
            super("/shop/removemenu?key=" + Constants.API_KEY,
                    Request.Method.POST, params,
                    responseListener, errorListener);
        }
    }

    /**
     * A multipart-free POST of menu data, with a single-retry policy.
     */
    public static class UploadShopMenu extends ApiRequest {
        /**
         * Upload Shop Menu
         *
         * Base at /shop/uploadmenu
         *
         * @param params The shop menu data
         * @param responseListener
         * @param errorListener
         */
        public UploadShopMenu(final Map<String, String> params,
                              Response.Listener<JSONObject> responseListener,
                              Response.ErrorListener errorListener) {
            // The menu data goes in params. The retry policy set below replaces the default one
            // for this request.
            super("/shop/uploadmenu?key=" + Constants.API_KEY,
                    Request.Method.POST, params,
                    responseListener, errorListener);
            // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a maximum
            // retry count and a backoff multiplier. Here the timeout is 0, one retry is allowed,
            // and the multiplier of 1.0 keeps the timeout the same for that retry. Because this is
            // a POST, the retry can send the same menu data a second time.
            setRetryPolicy(new DefaultRetryPolicy(0,1,1.0f));
        }
    }

    public static class Reviews extends ApiRequest {
        /**
         * Reviews by shop id
         *
         * Base at /shop/:id/reviews
         * @param shopId shop id
         * @param userId user id
         * @param page which page
         * @param count response counts for each page
         * @param responseListener
         * @param errorListener
         */
        public Reviews(String shopId, String userId,
                       int page, int count,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {

            // The caller supplies userId, unlike Photos and PhotosExclude, which read it from
            // UserSettings.
            super("/shop/" + shopId + "/reviews"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + userId
                            + "&count=" + count
                            + "&page=" + page,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class PhotosExclude extends ApiRequest {
        /**
         *
         * Base at /shop/:id/photos
         */
        public PhotosExclude(String shopId, String exculudeTypes,
                             Integer page, Integer count,
                        Response.Listener<JSONObject> responseListener,
                        Response.ErrorListener errorListener) {
            // This is the same endpoint as Photos, but it sends exclude_types instead of type.
            super("/shop/" + shopId + "/photos"
                            + "?key=" + Constants.API_KEY
                            + "&exclude_types=" + exculudeTypes
                            + "&page=" + page.toString()
                            + "&count=" + count.toString()
                            + "&user_id=" + UserSettings.getUserId(),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class Photos extends ApiRequest {
        /**
         *
         * Base at /shop/:id/photos
         */
        public Photos(String shopId, String type,
                      Integer page, Integer count,
                             Response.Listener<JSONObject> responseListener,
                             Response.ErrorListener errorListener) {
            super("/shop/" + shopId + "/photos"
                            + "?key=" + Constants.API_KEY
                            + "&type=" + type
                            + "&page=" + page.toString()
                            + "&count=" + count.toString()
                            + "&user_id=" + UserSettings.getUserId(),
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class Coupons extends ApiRequest {
        /**
         *
         * Base at /shop/:id/coupons
         */
        public Coupons(String shopId, String userId,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {
            // The caller supplies userId, and a null value is sent as "user_id=null".
            super("/shop/" + shopId + "/coupons"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + userId,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    /**
     * A POST of a halal tip, with a single-retry policy.
     */
    public static class SubmitHalalTips extends ApiRequest {
        /**
         * Submit Halal Tips
         *
         * Base at /shop/halaltip/submit
         *
         * @param params The halal tip data
         * @param responseListener
         * @param errorListener
         */
        public SubmitHalalTips(final Map<String, String> params,
                                Response.Listener<JSONObject> responseListener,
                                Response.ErrorListener errorListener) {
            // The tip content goes in params. The retry policy set below replaces the default one.
            super("/shop/halaltip/submit?key=" + Constants.API_KEY,
                    Request.Method.POST, params,
                    responseListener, errorListener);
            // This uses the same retry policy as the menu upload: a timeout of 0, at most one
            // retry, and a timeout that does not grow. A retried POST can deliver the same halal
            // tip twice if the server handled the first attempt.
            setRetryPolicy(new DefaultRetryPolicy(0,1,1.0f));
        }
    }

    public static class HalalTips extends ApiRequest {
        /**
         *
         * Base at /shop/:id/halaltips
         */
        public HalalTips(String shopId, String userId,
                         Response.Listener<JSONObject> responseListener,
                         Response.ErrorListener errorListener) {
            // The caller supplies userId, as in Coupons and Similars.
            super("/shop/" + shopId + "/halaltips"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + userId,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class Similars extends ApiRequest {
        /**
         *
         * Base at /shop/:id/similars
         */
        public Similars(String shopId, String userId,
                        Response.Listener<JSONObject> responseListener,
                        Response.ErrorListener errorListener) {
            // The caller supplies userId, and a null value is sent as "user_id=null".
            super("/shop/" + shopId + "/similars"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + userId,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class HalalStory extends ApiRequest {
        /**
         *
         * Base at /shop/:id/halalstory
         */
        public HalalStory(String shopId,
                        Response.Listener<JSONObject> responseListener,
                        Response.ErrorListener errorListener) {
            // This is the only per-shop GET here that sends no user id.
            super("/shop/" + shopId + "/halalstory"
                            + "?key=" + Constants.API_KEY,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    public static class Show extends ApiRequest {
        /**Get Shop (only Shop Info)
         * Show shop based on ID
         *
         * Base at /shop/:id/show
         */
        public Show(String shopId, String userId,
                           Response.Listener<JSONObject> responseListener,
                           Response.ErrorListener errorListener) {
            // This fetches only the shop info, with no review, photo, menu, tip or coupon extras.
            // The caller supplies the user id.
            super("/shop/" + shopId + "/show"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + userId,
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

    /**
     * The full shop detail in a single call.
     */
    public static class ShowAll extends ApiRequest {
        /**Get Shop (all shop data)
         * Show shop based on ID
         *
         * Base at /shop/:id/show
         */
        public ShowAll(String shopId,
                       Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {
            // This is the same endpoint as Show, but it asks for 5 reviews, 5 photos and 5 menus,
            // plus halal tips and coupons. The user id comes from UserSettings instead of from an
            // argument.
            super("/shop/" + shopId + "/show"
                            + "?key=" + Constants.API_KEY
                            + "&user_id=" + UserSettings.getUserId()
                            + "&review_count=5"
                            + "&photo_count=5"
                            + "&menu_count=5"
                            + "&halal_tips=true"
                            + "&coupons=true",
                    Request.Method.GET, null,
                    responseListener, errorListener);
        }
    }

}
