/*
 * Caches the user's own id, name, email, info map and answer interval in memory, backed by the
 * private "quickSettings" preferences file. Each getter loads from the file only while its cached
 * field still holds the unset value. Each setter writes through saveData before updating the
 * cache, so the file and memory stay in step. This class keeps the opponent list and opponent info
 * in memory only.
 */
package my.altetia.roomietools.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactedInfo{

    private int myId;
    private int answerTimeInterval;
    private String myEmail, myName;
    private List<Integer> opponetListId;
    private Map<String, String> opponentInfo, myInfo;
    private Context context;
    /**
     * Package-private, so other classes in this package can reach the same preferences object.
     */
    SharedPreferences sharedPref;

    public ContactedInfo(Context context) {
        this.context = context;
        // Private mode, so only this app can read the file.
        sharedPref = context.getSharedPreferences("quickSettings", Context.MODE_PRIVATE);
    }

    public List<Integer> getOpponetListId() {
        return opponetListId;
    }

    public void setOpponetListId(List<Integer> opponetListId) {
        this.opponetListId = opponetListId;
    }

    public Map<String, String> getOpponentInfo() {
        return opponentInfo;
    }

    public void setOpponentInfo(Map<String, String> opponentInfo) {
        this.opponentInfo = opponentInfo;
    }

    /**
     * Parses the stored JSON into a map on first use and caches it. Once a map is cached, later
     * changes to the file are not read back.
     */
    public Map<String, String> getMyInfo() {
        if (myInfo == null) {

            String myInfoString = sharedPref.getString("myInfo", "");
            myInfo = new Gson().fromJson(myInfoString, new TypeToken<HashMap<String, String>>(){}.getType());
        }
        return myInfo;
    }

    public void setMyInfo(Map<String, String> myInfo) {
        saveData(false,"myInfo", new JSONObject(myInfo).toString(),0);
        this.myInfo = myInfo;
    }

    public int getMyId() {
        // Zero also means "not loaded", so while the cached id is 0, every call reads the file
        // again.
        if (myId == 0) {
            myId = sharedPref.getInt("myId", 0);
        }

        return myId;
    }

    public void setMyId(int myId) {
        // A zero id is ignored, leaving both the file and the cache unchanged.
        if (myId != 0){
            saveData(true, "myId", "", myId);
            this.myId = myId;
        }
    }

    public String getMyEmail() {

        if (myEmail == null) {
            myEmail = sharedPref.getString("myEmail","");
        }
        return myEmail;
    }

    public void setMyEmail(String myEmail) {
        saveData(false,"myEmail", myEmail,0);
        this.myEmail = myEmail;
    }

    public String getMyName() {

        if (myName == null) {
            myName = sharedPref.getString("myName","");
        }
        return myName;
    }

    public void setMyName(String myName) {
        saveData(false,"myName", myName,0);
        this.myName = myName;
    }

    public int getAnswerTimeInterval() {

        // The file default is 60, so with nothing saved this returns 60; setAnswerTimeInterval
        // also turns 0 into 60 before saving.
        if (answerTimeInterval == 0) {
            answerTimeInterval = sharedPref.getInt("answerTimeInterval", 60);
        }
        return answerTimeInterval;
    }

    public void setAnswerTimeInterval(int answerTimeInterval) {
        if (answerTimeInterval == 0){
            answerTimeInterval = 60;
        }
        saveData(true,"answerTimeInterval", "",answerTimeInterval);
        this.answerTimeInterval = answerTimeInterval;
    }

    /**
     * Writes either an int or a String under the key, as chosen by isInteger. apply updates the
     * in-memory preferences at once and saves to disk in the background, so no result is reported.
     */
    public void saveData(boolean isInteger, String key, String data , int dataInteger){
        SharedPreferences.Editor editor = sharedPref.edit();
        if (isInteger) {
            editor.putInt(key,dataInteger);
        } else {
            editor.putString(key,data);
        }
        editor.apply();
    }
}
