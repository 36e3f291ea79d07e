/*
 * Shows the hotel timeline held in tm and keeps it current from three sources: the timeline
 * socket, the local broadcast asking for a fetch, and callTimeline, which fetches on homeAsync and
 * redraws through TimelineCallback. Socket callbacks are posted to h_UI before they touch the list
 * or start a fetch. connectSocket opens the socket on the ht_NonUI_Websocket thread;
 * onClosedWebsocket schedules retries with back-off, and onGuestRegistered resets wsRetry.
 * socketWasAway links the two, so a reconnect after a drop brings a full fetch. closeSockets
 * detaches the callback, drains the socket handler and ends its thread, from onDestroy or
 * shareDestory.
 */
package my.altetia.roomietools.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.IncomingRequestAdapter;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.CallSetting;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.WSChatTimeline;
import my.altetia.roomietools.model.IncomingRequestModel;
import my.altetia.roomietools.model.IrId;
import my.altetia.roomietools.model.IrItem;
import my.altetia.roomietools.model.IrRefreshByOutsource;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: the hotel's incoming requests, kept live by the timeline socket, and the way to
 * the online contacts. The list shown is the timeline model's own incoming-request list, so the
 * search of SearchOnlineContactsActivity (any section but 1) filters what is on screen.
 */
public class HomeActivity extends SearchOnlineContactsActivity {

    RecyclerView incomingRecy;
    TextViewPlus inboxTitle, noIncomingRequest, onlineContactsBtn;
    IncomingRequestAdapter adapter;

    final WSChatTimeline wsChatTimeline = new WSChatTimeline();
    final HandlerThread ht_NonUI_Websocket = new HandlerThread("home_websocket");
    Handler h_NonUI_Websocket;
    /**
     * Main-thread handler that moves socket events onto the UI thread, where the adapter's list is
     * changed.
     */
    final Handler h_UI = new Handler(Looper.getMainLooper());
    /**
     * Reconnect attempts since the socket last registered. It is read and written from socket
     * callbacks, hence volatile.
     */
    volatile int wsRetry = 0;
    /** Set when the socket closed; the timeline is fetched again once it is back. */
    volatile boolean socketWasAway = false;
    /**
     * Created in callTimeline on first use and reused after that; onDestroy shuts its pool down.
     */
    volatile FakeAsyncTask homeAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parents look up the search views and mScrollView in super.onCreate.
        section = 2;
        setContentView(R.layout.activity_home);
        super.onCreate(savedInstanceState);
        // Started before getLooper, which returns null for a thread that is not yet alive.
        ht_NonUI_Websocket.start();
        h_NonUI_Websocket = new Handler(ht_NonUI_Websocket.getLooper());

        inboxTitle = findViewById(R.id.inbox_title);
        noIncomingRequest = findViewById(R.id.no_incoming_request);
        onlineContactsBtn = findViewById(R.id.online_contacts_btn);
        incomingRecy = findViewById(R.id.incoming_request_recyclerView);
        incomingRecy.setLayoutManager(new LinearLayoutManager(this));
        incomingRecy.setItemAnimator(new DefaultItemAnimator());
        incomingRecy.addItemDecoration(ptti);
        onlineContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, OnlineContactsActivity.class);
                intent.putExtra("url", tm.getOnlineContact().getUrl());
                startActivity(intent);
            }
        });
        // The adapter is created here, before the socket callback is attached, because setItems
        // reads adapter.data.
        showTimeline();

        wsChatTimeline.setCallback(timelineCallback);
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(BROADCAST_CHAT_FILTER));

        // The staff member's SDK sign-in and chat login, so calls can be made and received.
        if (tm.getVoicecall().isShow()) CallSetting.getInstance().setUpLorveVio();
        AltetiaApplication.getInstance().getTTS().checkTTSSetting(false, null);
        handleAutoStart();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("redirect", false)) {
            callTimeline(bundle.getString("url"), true);
        }
        // The notification extras Home is started with are the ones a running screen gets in
        // onNewIntent: a live or staff chat opens that chat.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isHomeFocus = true;
        // Opens the socket on first show, and again when it was lost while retries had stopped.
        if (h_NonUI_Websocket != null) h_NonUI_Websocket.post(connectSocket);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHomeFocus = false;
    }

    @Override
    public void onResumeChild() {
        super.onResumeChild();
        // Back from a child screen, the timeline is fetched again when DataHolder asks for a
        // delayed refresh.
        if (Core.getInstance().getDataHolder().isDelayRefreshDialog()) {
            refreshTimeline(true);
        }
    }

    /** Shows the timeline model held in tm: title, header, and the incoming requests. */
    void showTimeline() {
        is_host = tm.getHotel().isIs_host();
        setTitle(tm.getHotel().getName());
        inboxTitle.setText(lm.getInbox());
        onlineContactsBtn.setText(lm.getOnline_contact());
        onlineContactsBtn.setVisibility(tm.getOnlineContact().isShow() ? View.VISIBLE : View.GONE);
        // A new adapter on each call, so after a fetch setItems edits the new model's list.
        adapter = new IncomingRequestAdapter(this, tm.getIncomingRequest().getList(), is_host);
        incomingRecy.setAdapter(adapter);
        showEmptyLabel();
    }

    void showEmptyLabel() {
        noIncomingRequest.setText(lm.getNo_incoming_request_found());
        // Shown exactly when the list is empty; it is rechecked after every list change.
        noIncomingRequest.setVisibility(adapter.data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Fetches the timeline (task 24, which also stores the URL) and shows it. */
    void callTimeline(String url, boolean showProgress) {
        // A missing URL or a finishing screen starts no fetch.
        if (url == null || url.isEmpty() || isFinishing()) return;
        if (showProgress) progressDialog.show();
        if (homeAsync == null) homeAsync = new FakeAsyncTask();
        homeAsync.executeAsync(new LongRunningTask(url, null, null, 24), new TimelineCallback());
    }

    class TimelineCallback implements FakeAsyncTask.Callback {
        @Override
        public void onComplete(Object result) {
            if (result == null || isFinishing()) return;
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // The first item of the result is the model and the third is the HTTP status.
            Quadruple q = (Quadruple) result;
            TimeLineApiModel model = (TimeLineApiModel) q.getFirst();
            int status = (Integer) q.getThird();
            // On success the model and session are stored, then the screen and search bar are set
            // up again from the new model.
            if (status == 200) {
                Core.getInstance().getDataHolder().setTimeLineApiModel(model);
                saveSession(model.getSession());
                setCoreAct();
                showTimeline();
                setSearchBarAct();
            } else if (status == 403) {
                saveSession(model.getSession());
                // On 403 the session is saved. A redirect with module "lite" goes to the lite
                // action with its message and URL, and any other module goes to the login action.
                if (model.getRedirect().getModule().equals("lite")) {
                    shareLiteAction(model.getRedirect().getMessage(), model.getRedirect().getUrl());
                } else {
                    shareLoginAction(model.getRedirect().getMessage());
                }
            } else {
                // Status 102 shows the no-internet text and any other status the generic error.
                Snackbar.make(mScrollView, status == 102 ? lm.getNo_internet_found() : lm.getError(), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private final Runnable connectSocket = new Runnable() {
        @Override
        public void run() {
            // Skipped when finishing or already open, so the posts from onResume and from the
            // retries never open a second socket.
            if (!isFinishing() && !wsChatTimeline.isChatWebSocketOpen()) wsChatTimeline.startWSChat();
        }
    };

    /** Applies a socket event to the shown list; runs on the main thread. */
    void setItems(int eventType, List<IrItem> irItems) {
        // Edits change adapter.data in place, which is the timeline model's own list.
        final List<IncomingRequestModel> list = adapter.data;
        for (IrItem ir : irItems) {
            IncomingRequestModel row = new IncomingRequestModel(ir.getChat_id(), ir.getCount(), ir.getDevice_no(), ir.getGuest_id(),
                    ir.getChat_type(), ir.getGuest_type(), ir.getId(), ir.getLast_chat_detail(), ir.getProfile(), ir.getRoom_no(),
                    ir.getStatus(), ir.getTime(), ir.getLast_chat_datetime(), ir.getChat_timeout(), ir.getHotel_name(),
                    ir.getChat_staff_id(), ir.getStaff_id(), ir.getLast_chat_datetime_mobile(), ir.getChat_staff_type());
            // Index of the row already held for this request, or -1 when there is none.
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                IncomingRequestModel old = list.get(i);
                // Rows of guest type 7 match other type 7 rows on chat_staff_id; all other rows
                // match on chat_id, and only against rows that are not type 7.
                if (row.getGuest_type() == 7 ? old.getGuest_type() == 7 && old.getChat_staff_id() == row.getChat_staff_id()
                        : old.getGuest_type() != 7 && old.getChat_id() == row.getChat_id()) {
                    at = i;
                    break;
                }
            }
            // Example: event 2 for a request at index 3 removes it there and inserts it at 0.
            // Events 3, 1 and 5 for a request not in the list change nothing; only 2 and 4 add
            // rows.
            switch (eventType) {
                case 2: // user_incoming_request_message
                case 4: // staff_incoming_request_message: the request moves to the top
                    if (at >= 0) list.remove(at);
                    list.add(0, row);
                    break;
                case 3: // user_incoming_req_status: cleared requests leave the list
                    if (at >= 0) list.remove(at);
                    break;
                default: // 1 and 5, a request's status: updated where it stands
                    if (at >= 0) list.set(at, row);
                    break;
            }
        }
        // The whole list is redrawn, since rows may have moved, been added or been removed.
        adapter.notifyDataSetChanged();
        showEmptyLabel();
    }

    private final WSChatTimeline.WSChatCallback timelineCallback = new WSChatTimeline.WSChatCallback() {
        @Override
        public void threadSafeSetItems(final int eventType, final List<IrItem> irItems) {
            // isFinishing is checked again inside the posted task, because the screen may finish
            // before the main thread runs it.
            if (irItems == null || isFinishing()) return;
            h_UI.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) setItems(eventType, irItems);
                }
            });
        }

        @Override
        public void onOutsourceRefreshReconnect(IrRefreshByOutsource irOutsourceAny) {
            // The hotel's host (outsource) status changed: the whole app reloads.
            if (irOutsourceAny.isIs_host() != is_host) refreshTimeline(false);
        }

        @Override
        public void onGuestRegistered(IrId ir) {
            // Registration means the socket is up, so the back-off starts over from 1 s.
            wsRetry = 0;
            if (ir.isRefresh() || socketWasAway) {
                // Cleared before posting, so one reconnect brings one fetch.
                socketWasAway = false;
                h_UI.post(new Runnable() {
                    @Override
                    public void run() {
                        callTimeline(Core.getInstance().getDataHolder().getTimelineURL(), false);
                    }
                });
            }
        }

        @Override
        public void onOutsourceRefresh(boolean isRefresh) {
            if (isRefresh) refreshTimeline(false);
        }

        @Override
        public void onClosedWebsocket() {
            // The handler is read once into h, so a closeSockets that nulls the field cannot leave
            // a null between the check and the posts.
            final Handler h = h_NonUI_Websocket;
            if (isFinishing() || h == null) return;
            // Set even when no retry follows, so the registration after a later reconnect fetches
            // the timeline.
            socketWasAway = true;
            // With no network no retry is scheduled; onResume posts connectSocket again.
            if (!haveNetworkConnection()) return;
            // Same back-off as the chat socket: 1 s, then 10 s per retry, at most 100 s.
            final int retry = wsRetry;
            // Example: retry 0 waits 1000 ms, retry 3 waits 30000, retry 9 waits 90000, and retry
            // 10 or more waits 100000.
            int delay = retry == 0 ? 1000 : retry < 10 ? retry * 10 * 1000 : 100000;
            wsRetry = retry + 1;
            // Any pending attempt is dropped first, so only one reconnect waits at a time.
            h.removeCallbacks(connectSocket);
            h.postDelayed(connectSocket, delay);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with call_timeline set to true start a fetch.
            if (!isFinishing() && intent.getBooleanExtra("call_timeline", false)) {
                callTimeline(Core.getInstance().getDataHolder().getTimelineURL(), false);
            }
        }
    };

    @Override
    public JSONObject callSearchOnlineContactsAPIWrapper(JSONObject postDataJ) {
        try {
            // Adds this screen's section to the search request. A JSONException is only logged and
            // the body is returned as it is.
            postDataJ.put("section", section);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postDataJ;
    }

    /** Closes the timeline and chat sockets (off the main thread) and stops the socket thread. */
    private void closeSockets() {
        // A null handler means the sockets are already closed, so the second call, from
        // shareDestory and then onDestroy, stops here.
        if (h_NonUI_Websocket == null) return;
        // Detached first, so socket events that arrive during the close no longer reach this
        // screen.
        wsChatTimeline.setCallback(null);
        // Pending connectSocket retries are dropped before the close is posted.
        h_NonUI_Websocket.removeCallbacksAndMessages(null);
        h_NonUI_Websocket.post(new Runnable() {
            @Override
            public void run() {
                wsChatTimeline.closeChatWebSocketConnection();
                AltetiaApplication.homeActGCWSChat();
            }
        });
        // quitSafely still runs the close task already posted, because messages already due are
        // handled before the looper stops.
        ht_NonUI_Websocket.quitSafely();
        // Nulled so that onResume and onClosedWebsocket post nothing more.
        h_NonUI_Websocket = null;
    }

    /** Tears Home down before the app restarts through Splash. */
    void shareDestory() {
        closeSockets();
        // finish leads to onDestroy, whose closeSockets then returns early.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeSockets();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (homeAsync != null) {
            // shutdownNow interrupts a fetch that is still running.
            homeAsync.threadPoolExecutor.shutdownNow();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The open timeline connections are disconnected on a separate thread, off the
                    // main thread, and the queue is copied first so the loop walks a fixed
                    // snapshot.
                    for (HttpURLConnection connection : new ArrayList<>(Core.getInstance().getNetConnection().timeline_conn_queue)) {
                        connection.disconnect();
                    }
                }
            }).start();
        }
    }
}
