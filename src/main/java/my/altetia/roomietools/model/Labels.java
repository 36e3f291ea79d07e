/*
 * Holds the app's on-screen label texts. Each getter returns its field when it is set and a
 * built-in English fallback when it is null. Most getters pass a set value through
 * ToolsUtils.capital; some lower-case, upper-case or shorten it, and some return it as is. No
 * constructor or setter assigns the fields, so on a fresh instance every getter takes its fallback
 * branch. A few getters write their fallback or an Android string resource back into the field, so
 * later calls return that stored text. Three getters have no fallback and return null until their
 * field is set.
 */
package my.altetia.roomietools.model;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.utils.ToolsUtils;

public class Labels
{
    /**
     * Each field holds the text for the label its getter returns. Null means no text is set, and
     * the getter then supplies its fallback or looks up a string resource.
     */
    private String are_you_sure_you_want_to_confirm_your_orders;
    private String are_you_sure_you_want_to_sign_out;
    private String call_declined;
    private String cancelled;
    private String confirm_request;
    private String confirmation_message_has_been_sent_to_guest;
    private String confirmed;
    /**
     * Read only by getDevice, as the prefix for device types that have no fixed platform name. No
     * getter returns it alone.
     */
    private String device;
    private String edit;
    private String engage_and_improve_your_hotels_guest_services_find_out_pending_guest_requests_or_chat_with_your_hotels_guest_in_real_time;
    private String guest_engagement;
    private String hello;
    private String incoming_voice_call;
    private String invalid_username_or_password_please_try_again;
    private String line_busy;
    private String locate_this_sticker_in_the_room_and_scan_qr_code;
    private String no;
    private String no_incoming_request_found;
    private String no_online_guest_found;
    private String ok;
    private String oops;
    private String order_requests;
    private String password;
    private String qr_has_been_successfully_registered;
    private String register;
    private String register_a_master_qr_to_a_room_with_a_few_simple_steps;
    private String register_room_number;
    private String remarks;
    private String remember_me;
    private String request_confirmed;
    private String ringing;
    private String room_has_been_successfully_registered;
    private String room_number;
    private String room_number_is_required;
    private String search_country;
    private String you_dont_have_access_to_live_chat_as_this_feature_is_not_available;
    private String you_no_longer_a_participant_in_this_group;
    private String sorry_country_not_found;
    private String subscribe_to_guest_engagement_to_enable_live_chat;
    private String successful;
    private String sum_without_tax;
    private String there_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed;
    private String this_is_a_master_qr_please_scan_another_qr;
    private String this_qr_has_been_registered_as_a_room;
    private String today;
    private String total;
    private String search_hotel;
    private String sign_out;
    private String sign_in;
    private String send;
    private String wifi_required;
    private String type_a_message_here;
    private String username;
    private String we_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords;
    private String yes;
    private String inbox;
    private String your_selected_hotel_is_inactive_or_access_denied;
    private String live_chat;
    private String missed_call_at;
    private String you_do_not_have_permission_to_send_a_message;
    private String error;
    private String loading;
    private String make_sure_that_wifi_or_cellular_data_is_turned_on_and_try_again;
    private String please_connect_to_wifi_or_mobile_network;
    private String please_connect_to_hotel_wifi;
    private String master_qr_has_been_successfully_registered;
    private String master_qr_detected;
    private String this_master_qr_is_already_in_used_please_contact_altetia_to_reset;
    private String please_ensure_that_you_are_connected_to_hotel_wifi_before_proceeding_to_register;
    private String sorry_hotel_not_found;
    private String cancel;
    private String search;
    private String sorry_record_not_found;
    private String online_contact;
    private String send_message_link;
    private String tv_ip_address;
    private String tv_mac_address;
    private String record_already_exists;
    private String this_field_is_required;
    private String tv_has_been_successfully_registered;
    private String register_tv_dlna;
    private String the_app_will_refresh_now_for_chat_updates;
    private String photo;
    private String photo_saved_to_this_device;
    /**
     * Read by getNo_internet_found, which fills it from the err_no_conn string resource on first
     * use.
     */
    private String no_internet_connection;

    public String getAre_you_sure_you_want_to_confirm_your_orders()
    {
        // Only a stored value goes through ToolsUtils.capital. The fallback is returned unchanged,
        // so its casing is fixed here. Most getters below follow this same pattern.
        return null != are_you_sure_you_want_to_confirm_your_orders ? ToolsUtils.capital(are_you_sure_you_want_to_confirm_your_orders) : "Are you sure you want to confirm your orders?";
    }

    public String getAre_you_sure_you_want_to_sign_out()
    {
        return null != are_you_sure_you_want_to_sign_out ? ToolsUtils.capital(are_you_sure_you_want_to_sign_out) : "Are you sure you want to sign out";
    }

    public String getCall_declined()
    {
        // Assigning the fallback inside the expression caches it, so every later call takes the
        // non-null branch and returns the same string. No capital step is applied on either
        // branch, so the result stays lowercase unless the stored text says otherwise.
        return null != call_declined ? call_declined : (call_declined = "call declined");
    }

    public String getCancelled()
    {
        return null != cancelled ? ToolsUtils.capital(cancelled) : "Cancelled";
    }

    public String getConfirm_request()
    {
        // The fallback is all capitals, while a stored value goes through capital. The casing of
        // the result therefore depends on whether the field was set.
        return null != confirm_request ? ToolsUtils.capital(confirm_request) : "CONFIRM REQUEST";
    }

    public String getConfirmation_message_has_been_sent_to_guest()
    {
        return null != confirmation_message_has_been_sent_to_guest ? ToolsUtils.capital(confirmation_message_has_been_sent_to_guest) : "Confirmation message has been sent to guest";
    }

    public String getConfirmed()
    {
        return null != confirmed ? ToolsUtils.capital(confirmed) : "Confirmed";
    }

    /**
     * Types 1 to 6 map to fixed platform names and ignore deviceNo entirely. Any other type builds
     * a numbered label from the device prefix. For example, type 9 with deviceNo "3" gives "device
     * 3" when device is null. With device set to "phone", it gives capital("phone 3"). A null
     * deviceNo is concatenated as the text "null".
     */
    public String getDevice(int intType, String deviceNo)
    {
        String capDevice = "";
        switch ( intType )
        {
            case 1 :
                capDevice = "Facebook";
                break;
            case 2 :
                capDevice = "Skype";
                break;
            case 3 :
                capDevice = "WeChat";
                break;
            case 4 :
                capDevice = "LINE";
                break;
            case 5 :
                capDevice = "Web Chat";
                break;
            case 6 :
                capDevice = "WhatsApp";
                break;
            default :
                // Capitalisation covers the whole joined string, so capital sees the prefix and
                // number together. The fallback branch is returned without capital.
                capDevice = null != device ? ToolsUtils.capital(device + " " + deviceNo) : "device " + deviceNo;
        }

        return capDevice;
    }

    public String getEdit()
    {
        return null != edit ? ToolsUtils.capital(edit) : "Edit";
    }

    public String getEngage_and_improve_your_hotels_guest_services_find_out_pending_guest_requests_or_chat_with_your_hotels_guest_in_real_time()
    {
        return null != engage_and_improve_your_hotels_guest_services_find_out_pending_guest_requests_or_chat_with_your_hotels_guest_in_real_time ? ToolsUtils.capital(engage_and_improve_your_hotels_guest_services_find_out_pending_guest_requests_or_chat_with_your_hotels_guest_in_real_time) : "Engage and improve your hotel's guest services. Find out pending guest requests or chat with your hotel's guest in real-time.";
    }

    public String getGuest_engagement()
    {
        // Neither branch is capitalised, and the fallback is lowercase, unlike most labels here.
        return null != guest_engagement ? guest_engagement : "guest engagement";
    }

    public String getHello()
    {
        return null != hello ? ToolsUtils.capital(hello) : "Hello!";
    }

    public String getIncoming_voice_call()
    {
        // The resource is looked up only while the field is null. Whatever it returns is stored,
        // so later calls skip the application lookup. If the lookup returns null, the next call
        // tries again. The result is not passed through capital.
        if( null == incoming_voice_call )
        {
            incoming_voice_call = AltetiaApplication.getInstance().getCurrActResource( R.string.incoming_audio_call_title );
        }
        return incoming_voice_call;
    }

    public String getInvalid_username_or_password_please_try_again()
    {
        return null != invalid_username_or_password_please_try_again ? ToolsUtils.capital(invalid_username_or_password_please_try_again) : "Invalid username or password, please try again.";
    }

    public String getLine_busy()
    {
        // There is no fallback, so this returns null until the field is set. Callers have to
        // handle a null label.
        return line_busy;
    }

    public String getLocate_this_sticker_in_the_room_and_scan_qr_code()
    {
        return null != locate_this_sticker_in_the_room_and_scan_qr_code ? ToolsUtils.capital(locate_this_sticker_in_the_room_and_scan_qr_code) : "Locate this sticker in the room and scan QR code";
    }

    public String getNo()
    {
        return null != no ? ToolsUtils.capital(no) : "No";
    }

    public String getNo_incoming_request_found()
    {
        return null != no_incoming_request_found ? ToolsUtils.capital(no_incoming_request_found) : "No incoming request found";
    }

    public String getNo_online_guest_found()
    {
        return null != no_online_guest_found ? ToolsUtils.capital(no_online_guest_found) : "No online guest found";
    }

    public String getOk()
    {
        return null != ok ? ToolsUtils.capital(ok) : "Ok";
    }

    public String getOops()
    {
        return null != oops ? ToolsUtils.capital(oops) : "Oops...";
    }

    public String getOrder_requests()
    {
        // A stored value is fully lower-cased, while the fallback starts with a capital letter. A
        // stored "Order Requests" comes back as "order requests", but an unset field gives "Order
        // requests".
        return null != order_requests ? order_requests.toLowerCase() : "Order requests";
    }

    public String getPassword()
    {
        return null != password ? ToolsUtils.capital(password) : "Password";
    }

    public String getQr_has_been_successfully_registered()
    {
        return null != qr_has_been_successfully_registered ? ToolsUtils.capital(qr_has_been_successfully_registered) : "QR has been successfully registered";
    }

    public String getRegister()
    {
        return null != register ? ToolsUtils.capital(register) : "Register";
    }

    public String getRegister_a_master_qr_to_a_room_with_a_few_simple_steps()
    {
        return null != register_a_master_qr_to_a_room_with_a_few_simple_steps ? ToolsUtils.capital(register_a_master_qr_to_a_room_with_a_few_simple_steps) : "Register a master QR to a room with a few simple steps.";
    }

    public String getRegister_room_number()
    {
        // toLowerCase runs after the branch is chosen, so both a stored value and the fallback
        // come out entirely lowercase.
        return (null != register_room_number ? register_room_number : "register room number").toLowerCase();
    }

    public String getRemarks()
    {
        return null != remarks ? ToolsUtils.capital(remarks) : "Remarks...";
    }

    public String getRemember_me()
    {
        return null != remember_me ? ToolsUtils.capital(remember_me) : "Remember me";
    }

    public String getRequest_confirmed()
    {
        return null != request_confirmed ? ToolsUtils.capital(request_confirmed) : "Request Confirmed";
    }

    public String getRinging()
    {
        // There is no fallback, so this returns null until the field is set.
        return ringing;
    }

    public String getRoom_has_been_successfully_registered()
    {
        return null != room_has_been_successfully_registered ? ToolsUtils.capital(room_has_been_successfully_registered) : "Room has been successfully registered";
    }

    public String getRoom_number()
    {
        return null != room_number ? ToolsUtils.capital(room_number) : "Room number";
    }

    public String getRoom_number_is_required()
    {
        return null != room_number_is_required ? ToolsUtils.capital(room_number_is_required) : "Room number is required";
    }

    public String getSearch_country()
    {
        return null != search_country ? ToolsUtils.capital(search_country) : "Search Country";
    }
    public String getSearch_hotel()
    {
        // The null case returns the fallback without writing it to the field, so the field stays
        // null.
        if( null == search_hotel )
            return "Search Hotel";
        // The capitalised form replaces the stored text on every call, so capital is reapplied to
        // text it has already processed.
        search_hotel = ToolsUtils.capital(search_hotel);
        // Long labels are shortened to 20 characters for display
        if( search_hotel.length() > 20 )
        {
            // Only the returned string is shortened; the field keeps the full text. Text longer
            // than 20 characters comes back as its first 20 plus "...", which is 23 characters.
            // For example, "Search hotels by name now" (25 characters) becomes "Search hotels by
            // nam...". Text of exactly 20 characters is returned whole.
            return search_hotel.substring(0, 20) + "...";
        }
        else
            return search_hotel;
    }

    public String getSend()
    {
        return null != send ? ToolsUtils.capital(send) : "Send.";
    }

    public String getSign_in()
    {
        // toUpperCase is applied to whichever branch is chosen, so the result is all capitals even
        // when the stored text is mixed case.
        return (null != sign_in ? sign_in : "SIGN IN").toUpperCase();
    }

    public String getSign_out()
    {
        // Follows the same steps as getSearch_hotel. A null field gives the fallback without
        // storing it.
        if( null == sign_out )
            return "Sign out";
        // The capitalised text overwrites the field. Only the return value is cut to 20 characters
        // plus "..." when the text is longer than 20.
        sign_out = ToolsUtils.capital(sign_out);
        // Long labels are shortened to 20 characters for display
        if( sign_out.length() > 20 )
        {
            return sign_out.substring(0, 20) + "...";
        }
        else
            return sign_out;
    }

    public String getYou_dont_have_access_to_live_chat_as_this_feature_is_not_available()
    {
        // Neither the stored text nor the fallback goes through capital, so the returned casing is
        // exactly what was stored.
        return null != you_dont_have_access_to_live_chat_as_this_feature_is_not_available ? you_dont_have_access_to_live_chat_as_this_feature_is_not_available : "You don't have access to live chat as this feature is not available.";
    }

    public String getYou_do_not_have_permission_to_send_a_message()
    {
        // The fallback is cached into the field, so later calls return the same string through the
        // non-null branch.
        return null != you_do_not_have_permission_to_send_a_message ? you_do_not_have_permission_to_send_a_message : (you_do_not_have_permission_to_send_a_message = "You do not have permission to send a message");
    }

    public String getYou_no_longer_a_participant_in_this_group()
    {
        // The fallback is cached the same way, and no capital step is applied.
        return null != you_no_longer_a_participant_in_this_group ? you_no_longer_a_participant_in_this_group : (you_no_longer_a_participant_in_this_group = "You're no longer a participant in this group");
    }

    public String getSorry_country_not_found()
    {
        return null != sorry_country_not_found ? ToolsUtils.capital(sorry_country_not_found) : "Sorry, country not found!";
    }

    public String getSorry_hotel_not_found()
    {
        return null != sorry_hotel_not_found ? ToolsUtils.capital(sorry_hotel_not_found) : "Sorry, hotel not found!";
    }

    public String getSubscribe_to_guest_engagement_to_enable_live_chat()
    {
        return null != subscribe_to_guest_engagement_to_enable_live_chat ? ToolsUtils.capital(subscribe_to_guest_engagement_to_enable_live_chat) : "Subscribe to guest engagement to enable Live Chat";
    }

    public String getSuccessful()
    {
        return null != successful ? ToolsUtils.capital(successful) : "Successful";
    }

    public String getSum_without_tax()
    {
        return null != sum_without_tax ? ToolsUtils.capital(sum_without_tax) : "Sum without tax";
    }

    public String getThere_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed()
    {
        return null != there_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed ? ToolsUtils.capital(there_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed) : "There is no hotel in your listing. Please create and add hotel to proceed";
    }

    public String getThis_is_a_master_qr_please_scan_another_qr()
    {
        return null != this_is_a_master_qr_please_scan_another_qr ? ToolsUtils.capital(this_is_a_master_qr_please_scan_another_qr) : "This is a Master QR. Please scan another QR";
    }

    public String getThis_qr_has_been_registered_as_a_room()
    {
        return null != this_qr_has_been_registered_as_a_room ? ToolsUtils.capital(this_qr_has_been_registered_as_a_room) : "This QR has been registered as a room";
    }

    public String getToday()
    {
        return null != today ? ToolsUtils.capital(today) : "Today";
    }

    public String getTotal()
    {
        return null != total ? ToolsUtils.capital(total) : "TOTAL";
    }

    public String getType_a_message_here()
    {
        // Neither branch is capitalised, and the fallback is lowercase.
        return null != type_a_message_here ? type_a_message_here : "type a message here...";
    }

    public String getUsername()
    {
        return null != username ? ToolsUtils.capital(username) : "Username";
    }

    public String getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords()
    {
        return null != we_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords ? ToolsUtils.capital(we_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords) : "We couldn't find anything matching your search. Please try searching other keywords";
    }

    public String getYes()
    {
        return null != yes ? ToolsUtils.capital(yes) : "Yes";
    }

    public String getYour_selected_hotel_is_inactive_or_access_denied()
    {
        return null != your_selected_hotel_is_inactive_or_access_denied ? ToolsUtils.capital(your_selected_hotel_is_inactive_or_access_denied) : "Your selected hotel is inactive or access denied";
    }

    public String getInbox()
    {
        return null != inbox ? ToolsUtils.capital(inbox) : "Inbox";
    }

    public String getLive_chat()
    {
        return null != live_chat ? ToolsUtils.capital(live_chat) : "Live Chat";
    }
    public String getNo_internet_found()
    {
        // The getter name differs from the field it reads. The err_no_conn resource is fetched
        // once and stored in no_internet_connection, then passed through capital on every return.
        if( null == no_internet_connection )
            no_internet_connection = AltetiaApplication.getInstance().getCurrActResource( R.string.err_no_conn );

        return ToolsUtils.capital( no_internet_connection );
    }

    public String getError()
    {
        // The err_other resource is fetched only while the field is null and then stored.
        // Capitalisation runs on each call, and the capitalised form is not stored.
        if( null == error )
            error = AltetiaApplication.getInstance().getCurrActResource( R.string.err_other );

        return ToolsUtils.capital( error );
    }

    public String getLoading()
    {
        return null != loading ? ToolsUtils.capital(loading) : "Loading";
    }

    public String getPlease_connect_to_wifi_or_mobile_network()
    {
        // This and the connection-related getters below return stored text unchanged, with no
        // capital step on either branch.
        return null != please_connect_to_wifi_or_mobile_network ? please_connect_to_wifi_or_mobile_network : "Please connect to WiFi or mobile network";
    }

    public String getPlease_connect_to_hotel_wifi()
    {
        return null != please_connect_to_hotel_wifi ? please_connect_to_hotel_wifi : "Please connect to hotel WiFi";
    }

    public String getWifi_required()
    {
        return null != wifi_required ? wifi_required : "WiFi Required";
    }

    public String getMaster_qr_has_been_successfully_registered()
    {
        return null != master_qr_has_been_successfully_registered ? master_qr_has_been_successfully_registered : "Master QR has been successfully registered";
    }

    public String getMissed_call_at()
    {
        // There is no fallback, so this returns null until the field is set.
        return missed_call_at;
    }

    public String getThis_master_qr_is_already_in_used_please_contact_altetia_to_reset()
    {
        return null != this_master_qr_is_already_in_used_please_contact_altetia_to_reset ? this_master_qr_is_already_in_used_please_contact_altetia_to_reset : "This Master QR is already in used. Please contact ALTETIA to reset";
    }

    public String getMaster_qr_detected()
    {
        return null != master_qr_detected ? master_qr_detected : "Master QR Detected";
    }

    public String getPlease_ensure_that_you_are_connected_to_hotel_wifi_before_proceeding_to_register()
    {
        return null != please_ensure_that_you_are_connected_to_hotel_wifi_before_proceeding_to_register ? please_ensure_that_you_are_connected_to_hotel_wifi_before_proceeding_to_register : "Please ensure that you are connected to \"hotel WiFi\" before proceeding to register";
    }

    public String getMake_sure_that_wifi_or_cellular_data_is_turned_on_and_try_again()
    {
        // The fallback starts lowercase and is returned as is. This differs from the capitalised
        // fallbacks elsewhere in the class.
        return null != make_sure_that_wifi_or_cellular_data_is_turned_on_and_try_again ? make_sure_that_wifi_or_cellular_data_is_turned_on_and_try_again : "make sure that WIFI or cellular data is turned on and try again";
    }

    public String getCancel()
    {
        // Returned without any case change. A stored value keeps its own casing, and the fallback
        // is all capitals.
        return null != cancel ? cancel : "CANCEL.";
    }

    public String getSearch()
    {
        return null != search ? search : "Search.";
    }

    public String getSorry_record_not_found()
    {
        return null != sorry_record_not_found ? sorry_record_not_found : "Sorry, record not found.";
    }

    public String getOnline_contact()
    {
        // A stored value is returned verbatim. Only the fallback carries the trailing colon.
        return null !=  online_contact ? online_contact : "Online Contacts:";
    }

    public String getSend_message_link()
    {
        return null != send_message_link ? send_message_link : "Send message link:";
    }

    public String getTv_ip_address()
    {
        return null != tv_ip_address ? tv_ip_address : "TV IP address.";
    }

    public String getTv_mac_address()
    {
        return null != tv_mac_address ? tv_mac_address : "TV MAC address.";
    }

    public String getRecord_already_exists()
    {
        // Neither branch is capitalised, and the fallback begins lowercase.
        return null != record_already_exists ? record_already_exists : "record already exists.";
    }

    public String getThis_field_is_required()
    {
        return null != this_field_is_required ? this_field_is_required : "This field is required.";
    }

    public String getTv_has_been_successfully_registered()
    {
        return null != tv_has_been_successfully_registered ? tv_has_been_successfully_registered : "TV has been successfully registered.";
    }

    public String getRegister_tv_dlna()
    {
        // The fallback begins lowercase and is returned unchanged. A stored value is returned
        // unchanged too.
        return null != register_tv_dlna ? register_tv_dlna : "register TV (DLNA).";
    }

    public String getThe_app_will_refresh_now_for_chat_updates()
    {
        return null != the_app_will_refresh_now_for_chat_updates ? the_app_will_refresh_now_for_chat_updates : "The app will refresh now for chat updates.";
    }

    public String getPhoto()
    {
        // The fallback is cached into the field on first call, so later calls return it through
        // the non-null branch.
        return null != photo ? photo : (photo = "Photo");
    }

    public String getPhoto_saved_to_this_device()
    {
        // Caches its fallback the same way, with no capital step on either branch.
        return null != photo_saved_to_this_device ? photo_saved_to_this_device : (photo_saved_to_this_device = "Photo saved to this device");
    }
}
