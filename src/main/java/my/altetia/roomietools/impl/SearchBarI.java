package my.altetia.roomietools.impl;

import org.json.JSONObject;

/**
 * What a screen with the toolbar search does as the query changes (SearchBarActivity drives it).
 */
public interface SearchBarI {

    void shareStartSearch(String query);

    void showSearchEmpty();

    void showSearchEqual(String query);

    void showSearchNotFound();

    void shareCloseSearch();

    void shareShowSearch();

    void callSearchAPIWrapper(JSONObject postDataJ, JSONObject callBackJ);
}
