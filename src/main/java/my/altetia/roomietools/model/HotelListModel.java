/*
 * Carries a hotel listing response: hotels, country image strings, a redirect, session, message
 * and back URL, read through getters that mostly give defaults for missing values. message,
 * back_url and session are volatile, so a write to them is seen by other threads.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class HotelListModel {
    private volatile String message;
    private boolean flag;
    private RedirectModel redirect;
    private volatile String back_url;
    private volatile String session;
    private Hotels hotels;
    private CountryImages countryImages;



    public boolean isFlag() {
        return flag;
    }

    public RedirectModel getRedirect() {

        // Unlike the hotels and images getters, this one stores the new RedirectModel, so every
        // later call returns the same object.
        if (redirect == null)
            redirect = new RedirectModel();

        return redirect;
    }

    public String getSession() {
        return session;
    }

    public Hotels getHotels() {
        // A missing hotels value yields a fresh Hotels that is not stored, so each call gets a
        // separate empty list.
        return hotels == null ? new Hotels() : hotels;
    }

    public CountryImages getCountryImages() {
        return countryImages == null ? new CountryImages() : countryImages;
    }

    public String getBack_url() {

        if (back_url == null)
            return "";

        return back_url;
    }

    public String getMessage() {

        if (message == null)
            return "";

        return message;
    }

    public class CountryImages {
        private List<String> list;

        public List<String> getList() {
            if (list == null)
                list = new ArrayList<>();
            return list;
        }
    }


    public class Hotels {
        private List<HotelsModel> list;

        public List<HotelsModel> getList() {
            if (list == null)
                list = new ArrayList<>();
            return list;
        }
    }

}
