/*
 * Shows one guest or staff conversation, keeps it in step with the server, and lets the user send,
 * search and translate messages. onCreate starts three handler threads and reads the chat ids from
 * the intent. It then either shows the chat history cached in the shared DataHolder or requests it
 * again. afterChatAPIOk fills the toolbar and the input state, then posts displayMsgs, which
 * rebuilds msgDtoList, the list the message adapter draws from. API results come back through
 * APICallback into apiChatActCallBack, keyed by API number. Websocket events are posted to the UI
 * thread as ThreadSafeSetItems_R_C runnables, which patch msgDtoList in place. Once sentOnce is
 * true, those runnables stop writing into the cached history.
 */
package my.altetia.roomietools.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.ChatAppMsgAdapter;
import my.altetia.roomietools.adapter.ChatTemplateAdapter;
import my.altetia.roomietools.chat.ChatAppMsgDTO;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.DataHolder;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.WSChat;
import my.altetia.roomietools.impl.SearchBarI;
import my.altetia.roomietools.model.ChatData;
import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.ChatItem;
import my.altetia.roomietools.model.ChatModel;
import my.altetia.roomietools.model.ChatSendModel;
import my.altetia.roomietools.model.ChatStaffData;
import my.altetia.roomietools.model.ChatTemplate;
import my.altetia.roomietools.model.GroupInfoModel;
import my.altetia.roomietools.model.GroupStaffModel;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.SocialList;
import my.altetia.roomietools.model.SocialMedia;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.ChatItemUtils;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.MaxHeightRecyclerView;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

//chat activity to display all the chat history
public class ChatActivity extends SearchBarActivity implements SearchBarI {

	/**
	 * -1 means the input state has not been applied yet. enableChatInput and disableChatInput act
	 * only when this value differs from the state they set, so resetting it to -1 forces the next
	 * shareSetInboxOrLivechat to redo the UI.
	 */
	public volatile int latest_is_livechat = -1; // 1 = true, 0 = false
	ProgressDialog globalProgressDialog;
	private volatile WSChat wsChat;
	/**
	 * Assigned on the websocket handler thread and read on the main thread in onDestroy, hence
	 * volatile; networkCallback stays null until that posted runnable has run.
	 */
	volatile ConnectivityManager connectivityManager;
	volatile ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Passed to ChatTemplateAdapter so the template list holds only a weak link back to this
	 * activity.
	 */
	private WeakReference<ChatActivity> weakAct = new WeakReference<>(this);
	/**
	 * Read from the extras only for staff chats (guest_type 7) and sent in the staff history
	 * request.
	 */
	private int chat_staff_id;
	private int staff_id;
	/**
	 * Parsed as an int in onCreate; an empty, null or non-numeric value takes the
	 * NumberFormatException path, which fetches history without marking pendingForAPI.
	 */
	volatile String chat_id = "";
	String guest_id = "";
	String hotel_id = "";
	volatile String profile = "";
	/**
	 * Stays -1 when no extras arrive; 7 makes isStaffChat true, and afterChatAPIOk uses the value
	 * to pick the toolbar icon.
	 */
	int guest_type = -1;
	/**
	 * Set from the history model for guest chats only and forwarded to OrderRequestActivity as
	 * gl_unique.
	 */
	volatile String gluniqe = "";
	private ImageView ttsSendBtn;

	/**
	 * Set by resumeResc; the time-change receiver ignores broadcasts until the first resume has
	 * set it.
	 */
	boolean runPageOnce;

	public Labels lm;
	/**
	 * Index in msgDtoList of the current search match; shareStartSearch sets it and shareUpDown
	 * moves it.
	 */
	public volatile int searchIndex;
	/**
	 * Created lazily and shared by the send (12) and translate (13) requests.
	 */
	volatile FakeAsyncTask chatActAsync;

	/**
	 * Three background loopers, one each for notification clearing (DB), websocket reconnects, and
	 * one more worker; onDestroy empties and quits all of them.
	 */
	HandlerThread ht_NonUI_Lorvevio = new HandlerThread("ht_NonUI_Lorvevio_ChatAct");
	HandlerThread ht_NonUI_DB = new HandlerThread("ht_NonUI_DB_ChatAct");
	HandlerThread ht_NonUI_Websocket = new HandlerThread("ht_NonUI_Websocket_ChatAct");
	Handler h_NonUI_Lorvevio;
	Handler h_NonUI_DB;
	Handler h_NonUI_Websocket;
	/**
	 * Work posted here runs on the main thread, so it may touch views and msgDtoList.
	 */
	Handler h_UI = new Handler(Looper.getMainLooper());
	ThreadSafeSetItems_R_C threadSafeSetItems_R = new ThreadSafeSetItems_R_C();
	volatile ArrayBlockingQueue<Integer> threadSafeSetItems_SafeQueue = new ArrayBlockingQueue<>(1);

	@Override
	public void shareCloseSearch() {

		// An empty maskOrig turns off highlighting in the adapter and makes shareUpDown return at
		// once.
		chatAppMsgAdapter.maskOrig = "";
		chatAppMsgAdapter.notifyDataSetChanged();
		not_found_searchV.setVisibility(View.GONE);
		could_not_find_searchV.setVisibility(View.GONE);
		msgRecyclerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void showSearchEqual(String newText) {

		// A changed query always restarts the scan from the newest message.
		shareStartSearch(newText);
	}

	@Override
	public void showSearchEmpty() {

		shareCloseSearch();
	}

	@Override
	public void shareShowSearch() {

	}

	@Override
	public void callSearchAPIWrapper(JSONObject postDataJ, JSONObject callBackJ) {

	}

	/**
	 * Moves searchIndex to the previous (up) or next (down) message containing maskOrig. Up starts
	 * the iterator at searchIndex, so the first previous() is the message just before the current
	 * match. Down starts one after it. Example: with searchIndex 5, up checks 4, 3, 2… and down
	 * checks 6, 7, 8…. Messages of chat type 25 are never matched. When nothing further matches,
	 * searchIndex and the scroll position stay unchanged.
	 */
	public void shareUpDown(boolean up) {

		//wasted search can't find mask
		if (chatAppMsgAdapter.maskOrig.isEmpty()) {
			return;
		}

		boolean notFound = true;

		if (up) {
			// index tracks the iterator: it equals the position of the element the next previous()
			// returns.
			int index = searchIndex - 1;

			ListIterator<ChatAppMsgDTO> backwardListIterator = msgDtoList.listIterator(searchIndex);

			while (backwardListIterator.hasPrevious()) {
				ChatAppMsgDTO msgDto = backwardListIterator.previous();
				// maskOrig is already stored in lower case, so only the message text and its
				// translation need lowering.
				if (msgDto.getMsgChatTypeInt() != 25 && (msgDto.getMsgContent().toLowerCase().contains(chatAppMsgAdapter.maskOrig) || msgDto.getMsgContentTranslated().toLowerCase().contains(chatAppMsgAdapter.maskOrig))) {
					searchIndex = index;
					notFound = false;
					break;
				}
				index--;
			}

		} else {

			// Starting one past the current match keeps the same message from being found again.
			int index = searchIndex + 1;

			ListIterator<ChatAppMsgDTO> forwardListIterator = msgDtoList.listIterator(index);

			while (forwardListIterator.hasNext()) {
				ChatAppMsgDTO msgDto = forwardListIterator.next();
				if (msgDto.getMsgChatTypeInt() != 25 && (msgDto.getMsgContent().toLowerCase().contains(chatAppMsgAdapter.maskOrig) || msgDto.getMsgContentTranslated().toLowerCase().contains(chatAppMsgAdapter.maskOrig))) {
					searchIndex = index;
					notFound = false;
					break;
				}
				index++;
			}
		}

		// Only a real match hides the keyboard and scrolls; pressing past either end does nothing
		// visible.
		if (!notFound) {
			searchView.hideKeyboard(searchView);
			msgRecyclerView.scrollToPosition(searchIndex);
		}
	}

	@Override
	public void shareStartSearch(String s) {

		//compared latest history with latest search first
		boolean notFound = true;
		// Scans from the end of the list backward, so the first hit is the most recent match.
		// Example: with 10 messages matching at 2 and 7, searchIndex becomes 7.
		int length = msgDtoList.size();
		int index = length - 1;
		ListIterator<ChatAppMsgDTO> backwardListIterator = msgDtoList.listIterator(msgDtoList.size());

		while (backwardListIterator.hasPrevious()) {
			ChatAppMsgDTO msgDto = backwardListIterator.previous();
			if (msgDto.getMsgChatTypeInt() != 25 && (msgDto.getMsgContent().toLowerCase().contains(s.toLowerCase()) || msgDto.getMsgContentTranslated().toLowerCase().contains(s.toLowerCase()))) {
				searchIndex = index;
				notFound = false;
				break;
			}
			index--;
		}

		//if found
		if (!notFound) {

			not_found_searchV.setVisibility(View.GONE);
			could_not_find_searchV.setVisibility(View.GONE);
			// Stored in lower case so the adapter and shareUpDown compare without regard to case.
			chatAppMsgAdapter.maskOrig = s.toLowerCase();
			chatAppMsgAdapter.notifyDataSetChanged();
			msgRecyclerView.scrollToPosition(searchIndex);
			msgRecyclerView.setVisibility(View.VISIBLE);

		} else {
			//if not found
			showSearchNotFound();
		}
	}

	@Override
	public void showSearchNotFound() {
		// Hides the message list and shows the two not-found labels; maskOrig keeps its previous
		// value.
		could_not_find_searchV.setText(lm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
		not_found_searchV.setText(lm.getSorry_record_not_found());
		msgRecyclerView.setVisibility(View.GONE);
		could_not_find_searchV.setVisibility(View.VISIBLE);
		not_found_searchV.setVisibility(View.VISIBLE);
	}

	/**
	 * Routes each background result by the API number in the Quadruple's second slot: 9, 11, 12
	 * and 13 go to apiChatActCallBack and 3 goes to the superclass search handler. A null result
	 * or a finishing activity is dropped.
	 */
	class APICallback extends SearchBarActivity.APICallback {
		@Override
		public void onComplete(Object result) {

			if (result != null && !isFinishing()) {

				Quadruple r = (Quadruple) result;

				switch ((int) r.getSecond()) {

					case 12:

						apiChatActCallBack(12, r);
						break;

					case 11:

						apiChatActCallBack(11, r);
						break;

					case 13:

						apiChatActCallBack(13, r);
						break;

					case 9:

						apiChatActCallBack(9, r);
						break;

					case 3:

						apiSearchbarActCallBack(3, r);
						break;

					default:
						break;
				}

			}
		}
	}

	volatile ChatActivity.APICallback apiCallback;
	volatile FakeAsyncTask chatHistoryAsync;

	protected void onCreate(Bundle savedInstanceState) {

		// Each thread must be started before its looper can back a Handler, so start() comes
		// before the handler is created.
		ht_NonUI_Lorvevio.start();
		h_NonUI_Lorvevio = new Handler(ht_NonUI_Lorvevio.getLooper());
		ht_NonUI_DB.start();
		h_NonUI_DB = new Handler(ht_NonUI_DB.getLooper());
		ht_NonUI_Websocket.start();
		h_NonUI_Websocket = new Handler(ht_NonUI_Websocket.getLooper());
		super.setContentView(R.layout.activity_chat_app);

		super.onCreate(savedInstanceState);
		// lm supplies every user-facing label in this screen.
		lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();

		//get chat info from the intent extras
		Bundle bundle = getIntent().getExtras();
		// Without extras, the ids keep their defaults, chat_id stays empty, and the parse below
		// falls into the catch branch.
		if (bundle != null) {
			chat_id = bundle.getString("chat_id");
			guest_id = bundle.getString("guest_id");
			hotel_id = bundle.getString("hotel_id");
			profile = bundle.getString("profile");
			guest_type = bundle.getInt("guest_type");
			// Staff chats publish their id to the DataHolder; guest chats reset it to false/0 so a
			// previous staff chat's id is not left behind.
			if (isStaffChat()) {
				chat_staff_id = bundle.getInt("chat_staff_id");
				staff_id = bundle.getInt("staff_id");
				Core.getInstance().getDataHolder().setStaffChat(true);
				Core.getInstance().getDataHolder().setChat_staff_id(chat_staff_id);
			} else {
				Core.getInstance().getDataHolder().setStaffChat(false);
				Core.getInstance().getDataHolder().setChat_staff_id(0);
			}
		}

		// Callbacks arrive from WSChat off the main thread, so UI work is posted to h_UI, and each
		// one first bails out if the activity is finishing.
		WSChat.WSChatCallback chatCallback = new WSChat.WSChatCallback() {

			@Override
			public void onGuestRegistered(final ChatItem chatItem) {

				if (isFinishing()) {
					return;
				}

				DataHolder dataHolder = Core.getInstance().getDataHolder();

				// The connection id is later sent with every guest message as connection_id; a
				// successful registration also resets the reconnect backoff.
				dataHolder.setWebsocket_chat_connection_id(chatItem.getConnection_id());
				dataHolder.setWSChatRetry(0);
			}

			@Override
			synchronized public void threadSafeSetItems(int type, final List<ChatItem> chatItemList, final ChatItem chatItem) {

				if (isFinishing()) {
					return;
				}

				// Each event gets its own runnable, so the arguments of events still queued on the
				// UI thread are not overwritten by later ones.
				ThreadSafeSetItems_R_C r_c = new ThreadSafeSetItems_R_C();
				r_c.setArgs(type, chatItemList, chatItem, 1);
				h_UI.post(r_c);
			}


			@Override
			public void onGroupUpdate(final GroupInfoModel.GroupData groupData, final GroupInfoModel.Participants participantUpdateData) {
				if (isFinishing()) {
					return;
				}

				// A group update renames the room to the group name and, if the current user is
				// among the participants, restores send permission. It then redraws the toolbar
				// and messages with the cached model.
				ChatHistoryApiModel chatHistoryApiModel = Core.getInstance().getDataHolder().getChatHistoryApiModel();
				chatHistoryApiModel.getChatStaff().getChatStaffData().setRoom_no(groupData.getName());
				if (participantUpdateData != null && checkCurrentUser(participantUpdateData)) {
					Core.getInstance().getDataHolder().getChatHistoryApiModel().getSend_message().setPermission(true);
				}
				h_UI.post(new Runnable() {
					@Override
					public void run() {
						// Reset so the input bar is re-evaluated against the new permission.
						latest_is_livechat = -1;
						afterChatAPIOk(chatHistoryApiModel, true);
					}
				});
				return;
			}

			@Override
			public void onStaffRemoved(final GroupInfoModel.Participants removedStaff) {
				if (isFinishing()) {
					return;
				}

				// Removing another staff member changes nothing here; only the current user's
				// removal revokes send permission and redraws the input area.
				boolean currentUser = checkCurrentUser(removedStaff);
				// The send permission is removed only when the current user is in the
				// removed-staff data.
				if (currentUser) {
					Core.getInstance().getDataHolder().getChatHistoryApiModel().getSend_message().setPermission(false);
					h_UI.post(new Runnable() {
						@Override
						public void run() {
							latest_is_livechat = -1;
							shareSetInboxOrLivechat();
						}
					});
					return;
				}
			}

			@Override
			synchronized public void onClosedWebsocket() {

				if (isFinishing()) {
					return;
				}

				if (!(AltetiaApplication.getInstance().getCurrAct() instanceof ChatActivity)) {
					return;
				}

				if (!haveNetworkConnection()) return;

				final int retry = Core.getInstance().getDataHolder().getWSChatRetry();
				int delay = 0;
				if (retry < 10) {
					if (retry == 0) {
						delay = 1000;
					} else {
						delay = retry * 10 * 1000;
					}
				} else delay = 100000;
				h_NonUI_Websocket.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							if (!AltetiaApplication.getWSChat().isChatWebSocketOpen()) {
								// A positive priority value runs this thread below normal
								// priority.
								android.os.Process.setThreadPriority(9);
								AltetiaApplication.getWSChat().startWebSocketChat("onClosedWebsocket");
								Core.getInstance().getDataHolder().setWSChatRetry(retry + 1);
							} else {
								// The socket came back meanwhile, so only the in-chat-window
								// status is reported.
								AltetiaApplication.getWSChat().updateChatWindowStatus(WSChat.IN_CHAT_WINDOW, true);
							}
						}
					}
				}, delay);
			}
		};

		// Views and the adapter must exist before afterChatAPIOk and the websocket callback can
		// use them.
		initRecyc();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// Registered here and unregistered in onDestroy; it refreshes day labels and history when
		// the clock changes.
		registerReceiver(receiver, intentFilter);

		// Used only to show progress while a translation request runs.
		globalProgressDialog = new ProgressDialog(this);

		ChatHistoryApiModel chatHistoryApiModel = Core.getInstance().getDataHolder().getChatHistoryApiModel();
		ChatModel cm;
		int cmId;
		// Staff chats take their translation flag from the top-level model, while guest chats take
		// it from the chat model.
		if (isStaffChat()) {
			cm = chatHistoryApiModel.getChatStaff();
			cmId = chatHistoryApiModel.getChatStaff().getChatStaffData().getChat_staff_id();
			setupChatLanguage(chatHistoryApiModel.isTranslation_subscription());
		} else {
			cm = chatHistoryApiModel.getChat();
			cmId = chatHistoryApiModel.getChat().getChatData().getChat_id();
			setupChatLanguage(chatHistoryApiModel.getChat().isTranslation_subscription());
		}
		Core.getInstance().getDataHolder().setChatId(chat_id);
		setTripAdvisorAndTemplateBtn(cm);
		progressBar = findViewById(R.id.activity_chat_progress_bar);
		try {
			int id;
			int count;
			if (isStaffChat()) {
				id = chat_staff_id;
				count = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory().size();
			} else {
				id = Integer.parseInt(chat_id);
				count = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory().size();
			}
			// The cache is reused only when it holds this same chat, has at least one message, and
			// no account switch or relaunch has happened. Example: opening chat 42 while the cache
			// holds chat 42 with 15 items shows it at once, whereas a cache for chat 41 triggers a
			// fetch. When fetching, afterChatAPIOk(false) fills the toolbar but hides the input
			// until the result arrives.
			if (cmId == 0 || id != cmId || count == 0 || Core.getInstance().getDataHolder().isSwitchAccount() || Core.getInstance().getDataHolder().isJustRelaunch()) {
				// Keeps resumeResc from applying input permissions taken from stale cached data.
				pendingForAPI = true;
				Core.getInstance().getDataHolder().setSwitchAccount(false);
				Core.getInstance().getDataHolder().setJustRelaunch(false);
				shareCallChatHistory(1);
				afterChatAPIOk(chatHistoryApiModel, false);

			} else {
				afterChatAPIOk(chatHistoryApiModel, true);
				progressBar.setVisibility(View.GONE);
			}

		} catch (NumberFormatException e) {
			// Also reached when chat_id is empty or null, since Integer.parseInt throws
			// NumberFormatException for both.
			shareCallChatHistory(2);
			afterChatAPIOk(chatHistoryApiModel, false);
		}

		Core.getInstance().getDataHolder().setChatVisible(true);
		// Set only after the views and adapter exist, so websocket events always find them.
		AltetiaApplication.getWSChat().setCallback(chatCallback);

		// Registration happens on the websocket thread, and network callbacks reconnect the socket
		// or report the chat window as open.
		h_NonUI_Websocket.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						synchronized public void onAvailable(Network network) {
							if (!isFinishing()) {

								if (!AltetiaApplication.getWSChat().isChatWebSocketOpen()) {
									android.os.Process.setThreadPriority(9);
									AltetiaApplication.getWSChat().startWebSocketChat("network_callback");
								} else {
									AltetiaApplication.getWSChat().updateChatWindowStatus(WSChat.IN_CHAT_WINDOW, true);
								}
							}
						}

						@Override
						public void onLost(Network network) {
							if (!isFinishing()) {

								// Resetting the retry counter makes the next close use the short
								// 1-second delay.
								setUpChatDisconnected();
							}
						}
					};
					connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

					// On API 24 and up the default network is tracked; older versions ask for any
					// network with internet capability.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						connectivityManager.registerDefaultNetworkCallback(networkCallback);
					} else {
						NetworkRequest.Builder builder = new NetworkRequest.Builder();
						builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
						connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
					}
				}
			}
		});

		// The up and down buttons step through matches of the current search.
		searchView.mUpBtnLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareUpDown(true);
			}
		});
		searchView.mUpBtnLy.setVisibility(View.VISIBLE);

		searchView.mDownBtnLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareUpDown(false);
			}
		});
		searchView.mDownBtnLy.setVisibility(View.VISIBLE);

	}


	/**
	 * onDestroy tears down in order: forget the chat id, unregister the receiver and network
	 * callback, stop history loading, release the shared websocket, then drain and quit every
	 * handler thread.
	 */
	public void onDestroy() {


		super.onDestroy();
		Core.getInstance().getDataHolder().setChatId(null);

		//unregister time/date change receiver and network callback
		try {
			// Throws IllegalArgumentException if the receiver was never registered, which is
			// ignored.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			//Receiver not registered
		}

		// networkCallback is null if the websocket thread never got to register it.
		if (networkCallback != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}

		// Pending history work is cancelled, and open timeline connections are disconnected on a
		// separate thread, off the main thread.
		if (chatHistoryAsync != null) {
			chatHistoryAsync.threadPoolExecutor.shutdownNow();
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (HttpURLConnection iU : Core.getInstance().getNetConnection().timeline_conn_queue) {
						iU.disconnect();
					}
				}
			}).start();
		}
		AltetiaApplication.chatActGCWSChat();

		// Queued work is removed before the loopers quit so no posted runnable runs against a
		// destroyed activity.
		h_UI.removeCallbacksAndMessages(null);
		h_NonUI_Lorvevio.removeCallbacksAndMessages(null);
		h_NonUI_DB.removeCallbacksAndMessages(null);
		h_NonUI_Websocket.removeCallbacksAndMessages(null);
		ht_NonUI_Lorvevio.quit();
		ht_NonUI_DB.quit();
		ht_NonUI_Websocket.quit();

	}

	//refresh chat dates and history when the system time, date or timezone changes
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isFinishing()) {
				String action = intent.getAction();
				// Broadcasts before the first resume are ignored, since the history is still being
				// set up then.
				if (runPageOnce && action != null)
					if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
						chatAppMsgAdapter.refreshYesterDay();
						shareCallChatHistory(3);
					}
			}
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		// Day labels such as yesterday are recomputed, because the date may have changed while the
		// screen was paused.
		chatAppMsgAdapter.refreshYesterDay();

		// Set by onStop, so returning from the background tells the server the user is back in the
		// chat window.
		if (fromBackground) {

			AltetiaApplication.getWSChat().updateChatWindowStatus(WSChat.IN_CHAT_WINDOW, true);
			fromBackground = false;
		}

		chatAppMsgAdapter.notifyDataSetChanged();

		Core.getInstance().getDataHolder().setChatVisible(true);
		resumeResc();
		// Clears this chat's notifications on the DB thread each time the screen becomes visible.
		clearNotif("resume", chat_id, h_NonUI_DB);
	}

	synchronized private void setUpChatDisconnected() {

		// Network loss resets the reconnect backoff to its shortest delay.
		Core.getInstance().getDataHolder().setWSChatRetry(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		fromBackground = true;
		// A finishing activity reports status 0; one merely hidden reports OUTSIDE_CHAT_WINDOW.
		if (isFinishing()) {
			AltetiaApplication.getWSChat().updateChatWindowStatus(0, false);
		} else {
			AltetiaApplication.getWSChat().updateChatWindowStatus(WSChat.OUTSIDE_CHAT_WINDOW, false);
		}

		Core.getInstance().getDataHolder().setChatVisible(false);
	}

	/**
	 * Height of the input bar in pixels, measured lazily the first time it is needed after layout
	 * (0 before). It is used for the template list's maximum height and the social dialogs'
	 * offset.
	 */
	int chatInputH = 0;

	//show facebook and tripadvistor icon
	synchronized void setTripAdvisorAndTemplateBtn(final ChatModel cm) {

		ImageView tripAdvisorBtn = findViewById(R.id.chat_trip_advistor_btn);
		boolean isSocial = false;

		if (cm.getMessage_link().isIs_subscribe()) {

			String fb_text = null;
			String tripadvisor_text = null;

			for (SocialList socialList : cm.getMessage_link().getList()) {

				if ("facebook".equals(socialList.getType())) {
					if (socialList.isShow()) {
						fb_text = socialList.getTextOrig();
					}

				} else if ("tripadvisor".equals(socialList.getType())) {
					if (socialList.isShow()) {
						tripadvisor_text = socialList.getTextOrig();
					}
				}
			}

			if (fb_text != null || tripadvisor_text != null) {
				isSocial = true;
			}
		}

		if (isSocial) {
			tripAdvisorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				synchronized public void onClick(View view) {
					String fb_text = "";
					String tripadvisor_text = "";
					boolean isNotEmptyFB = false;
					boolean isNotEmptyTripadvisor = false;

					// The click re-reads getText rather than getTextOrig, and a channel counts
					// only if that text is non-blank after trimming. Both channels open the
					// chooser; a single channel jumps straight to its confirm dialog with type 21
					// (facebook) or 22 (tripadvisor).
					for (SocialList socialList : cm.getMessage_link().getList()) {
						if ("facebook".equals(socialList.getType())) {
							if (socialList.isShow()) {
								fb_text = socialList.getText();
								if (!fb_text.trim().isEmpty()) {
									isNotEmptyFB = true;
								}
							}

						} else if ("tripadvisor".equals(socialList.getType())) {
							if (socialList.isShow()) {
								tripadvisor_text = socialList.getText();
								if (!tripadvisor_text.trim().isEmpty()) {
									isNotEmptyTripadvisor = true;
								}
							}
						}
					}

					if (isNotEmptyFB && isNotEmptyTripadvisor) {

						firstSocialDialog(fb_text, tripadvisor_text);

					} else if (isNotEmptyFB) {
						nextSocialDialog(true, 21, fb_text, tripadvisor_text);

					} else if (isNotEmptyTripadvisor) {
						nextSocialDialog(true, 22, fb_text, tripadvisor_text);
					}
				}
			});

			if (tripAdvisorBtn.getVisibility() != View.VISIBLE) {

				tripAdvisorBtn.setClickable(true);
				tripAdvisorBtn.setVisibility(View.VISIBLE);
			}

		} else {
			if (tripAdvisorBtn.getVisibility() != View.GONE) {

				tripAdvisorBtn.setOnClickListener(null);
				tripAdvisorBtn.setClickable(false);
				tripAdvisorBtn.setVisibility(View.GONE);

				msgInputText.setFocusableInTouchMode(true);
				msgInputText.setText("");
				msgInputText.setTextColor(getResources().getColor(R.color.Black));
			}
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		ImageView chatTemplateBtn = findViewById(R.id.chat_template_btn);
		chatTemplateRecyclerView = findViewById(R.id.chat_template_recyclerview);
		chatTemplateShadow = findViewById(R.id.chat_template_shadow);

		//remove , just in case there got an entry that just have spaces

		List<ChatTemplate> chatTemplateList = cm.getChatTemplate();
		final List<ChatTemplate> finChatTemplate = new ArrayList<>();
		for (ChatTemplate chatTemplate : chatTemplateList) {
			if (!chatTemplate.getCt_message().trim().isEmpty()) {
				finChatTemplate.add(chatTemplate);
			}
		}

		if (finChatTemplate.size() <= 0) {
			chatTemplateBtn.setVisibility(View.GONE);
		} else {
			chatTemplateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				synchronized public void onClick(View view) {
					if (chatTemplateRecyclerView.getVisibility() == View.VISIBLE) {
						chatTemplateRecyclerView.setVisibility(View.GONE);
						chatTemplateShadow.setVisibility(View.GONE);
					} else {
						// Limits the list to half the screen minus the input bar. Example:
						// screenHeightDp 800 at density 2 gives 800 px, and with chatInputH 120
						// the list is capped at 680 px.
						int scrnHeight = getResources().getConfiguration().screenHeightDp;
						//set max height for the dialog 50%
						int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrnHeight / 2.0f), getResources().getDisplayMetrics());

						if (chatInputH <= 0) {
							LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
							chatInputH = chat_input_ly.getHeight();
						}
						chatTemplateRecyclerView.setMaxHeight(maxHeight - chatInputH);

						chatTemplateRecyclerView.setLayoutManager(layoutManager);
						ChatTemplateAdapter chatTemplateAdapter = new ChatTemplateAdapter(finChatTemplate, weakAct);
						chatTemplateRecyclerView.setAdapter(chatTemplateAdapter);
						chatTemplateRecyclerView.setVisibility(View.VISIBLE);
						chatTemplateShadow.setVisibility(View.VISIBLE);
						// The keyboard is hidden after a 100 ms delay, and only if the activity is
						// not finishing.
						h_UI.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									hideKeyboard();
								}
							}
						}, 100);
					}
				}
			});
			chatTemplateBtn.setVisibility(View.VISIBLE);
		}
	}

	//let the user choose between facebook and tripadvisor
	void firstSocialDialog(final String fb_text, final String tripadvisor_text) {
		final Dialog socialReviewSelectionD = new Dialog(this, R.style.ToolsDialogTheme);

		View view = getLayoutInflater().inflate(R.layout.social_review_selection, null);

		if (chatInputH <= 0) {
			LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
			chatInputH = chat_input_ly.getHeight();
		}

		TextViewPlus social_topbar_title = view.findViewById(R.id.social_topbar_title);
		TextViewPlus social_fb_desc = view.findViewById(R.id.social_fb_desc);
		TextViewPlus social_trip_advisor_desc = view.findViewById(R.id.social_trip_advisor_desc);

		social_topbar_title.setText(lm.getSend_message_link());
		social_fb_desc.setText(fb_text);
		social_trip_advisor_desc.setText(tripadvisor_text);

		social_topbar_title.setPadding(0, 0, 0, 0);
		social_topbar_title.setIncludeFontPadding(false);

		ImageView social_topbar_close = view.findViewById(R.id.social_topbar_close);
		social_topbar_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				socialReviewSelectionD.dismiss();
			}
		});

		LinearLayout social_fb_ly = view.findViewById(R.id.social_fb_ly);
		social_fb_ly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSocialDialog(false, 21, fb_text, tripadvisor_text);
				socialReviewSelectionD.dismiss();
			}
		});

		LinearLayout social_trip_advisor_ly = view.findViewById(R.id.social_trip_advisor_ly);
		social_trip_advisor_ly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSocialDialog(false, 22, fb_text, tripadvisor_text);
				socialReviewSelectionD.dismiss();
			}
		});

		WindowManager.LayoutParams wm = Objects.requireNonNull(socialReviewSelectionD.getWindow()).getAttributes();
		wm.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Raises the bottom-anchored dialog by 1.5× the input bar height; chatInputH 120 adds 180
		// px.
		wm.y = (int) (wm.y + (1.5 * chatInputH));
		socialReviewSelectionD.setContentView(view);
		socialReviewSelectionD.setCancelable(false);
		socialReviewSelectionD.show();
	}

	//show send btn and cancel btn
	void nextSocialDialog(final boolean directJump, final int socialChatType, final String fb_text, final String tripadvisor_text) {
		final Dialog socialReviewSelectionD = new Dialog(this, R.style.ToolsDialogTheme);

		View view = getLayoutInflater().inflate(R.layout.social_review_selection, null);

		if (chatInputH <= 0) {
			LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
			chatInputH = chat_input_ly.getHeight();
		}

		TextViewPlus social_topbar_title = view.findViewById(R.id.social_topbar_title);
		TextViewPlus social_trip_advisor_desc = view.findViewById(R.id.social_trip_advisor_desc);

		social_topbar_title.setText(lm.getSend_message_link());

		if (socialChatType == 21) {
			social_trip_advisor_desc.setText(fb_text);
			ImageView social_trip_advisor_icon = view.findViewById(R.id.social_trip_advisor_icon);
			final ImageView social_fb_icon = view.findViewById(R.id.social_fb_icon_2);
			social_trip_advisor_icon.setVisibility(View.GONE);
			social_fb_icon.setVisibility(View.VISIBLE);
		} else {
			social_trip_advisor_desc.setText(tripadvisor_text);
		}

		social_topbar_title.setPadding(0, 0, 0, 0);
		social_topbar_title.setIncludeFontPadding(false);

		ImageView social_topbar_close = view.findViewById(R.id.social_topbar_close);
		social_topbar_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				socialReviewSelectionD.dismiss();
			}
		});

		LinearLayout social_fb_ly = view.findViewById(R.id.social_fb_ly);
		social_fb_ly.setVisibility(View.GONE);

		View social_dialog_separator = view.findViewById(R.id.social_dialog_separator);
		social_dialog_separator.setVisibility(View.GONE);

		ButtonPlus social_btn_send = view.findViewById(R.id.social_btn_send);
		ButtonPlus social_btn_cancel = view.findViewById(R.id.social_btn_cancel);

		social_btn_send.setText(lm.getSend());
		social_btn_cancel.setText(lm.getCancel());

		social_btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				socialReviewSelectionD.dismiss();
				if (socialChatType == 21) {
					shareSend(socialChatType, true, fb_text, false);
				} else {
					shareSend(socialChatType, true, tripadvisor_text, false);
				}
			}
		});

		social_btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!directJump) {
					firstSocialDialog(fb_text, tripadvisor_text);
				}
				socialReviewSelectionD.dismiss();
			}
		});

		social_btn_send.setVisibility(View.VISIBLE);
		social_btn_cancel.setVisibility(View.VISIBLE);

		LinearLayout social_trip_advisor_ly = view.findViewById(R.id.social_trip_advisor_ly);
		social_trip_advisor_ly.setBackgroundResource(R.drawable.social_round_bottom);

		WindowManager.LayoutParams wm = Objects.requireNonNull(socialReviewSelectionD.getWindow()).getAttributes();
		wm.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wm.y = (int) (wm.y + (1.5 * chatInputH));
		socialReviewSelectionD.setContentView(view);
		socialReviewSelectionD.setCancelable(false);
		socialReviewSelectionD.show();
	}

	/**
	 * Runs after every history result, success or error, and hides the loading bar and installs
	 * the pull listener, which clears this chat's notifications while the chat is visible.
	 */
	void postinitAPI() {

		setChatPullListener(new ChatPullListener() {
			@Override
			public void onChatPull() {
				if (Core.getInstance().getDataHolder().isChatVisible())
					clearNotif("ChatPullListener_postinitAPI", chat_id, h_NonUI_DB);
			}
		});
		progressBar.setVisibility(View.GONE);
	}

	void resumeResc() {
		// While a fresh history request is pending, input permissions wait for afterChatAPIOk
		// instead of using cached data.
		if (!pendingForAPI) {
			shareSetInboxOrLivechat();
		}

		runPageOnce = true;

	}

	volatile RecyclerView msgRecyclerView;
	LinearLayoutManager linearLayoutManager;
	public MaxHeightRecyclerView chatTemplateRecyclerView;
	public View chatTemplateShadow;

	/**
	 * Creates msgDtoList and hands the same list to the adapter, so every later change to the list
	 * must be followed by an adapter notify. It also wires the send, TTS, input and toolbar views.
	 */
	void initRecyc() {

		msgRecyclerView = findViewById(R.id.chat_recycler_view);
		linearLayoutManager = new LinearLayoutManager(ChatActivity.this);

		msgRecyclerView.setLayoutManager(linearLayoutManager);
		msgDtoList = new ArrayList<>();
		msgSendButton = findViewById(R.id.chat_send_msg);
		ttsSendBtn = findViewById(R.id.tts_send_btn);
		msgSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				btnSendClicked(false);
			}
		});

		ttsSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				btnSendClicked(true);
			}
		});

		msgInputText = findViewById(R.id.chat_input_msg);

		msgInputText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The cursor shows only while more than 200 dp separate the input's top from the
				// screen bottom, which happens when the keyboard pushes the input up. Example:
				// with density 3 the threshold is 600 px; an input at y 2200 on a 2400 px screen
				// gives 200 (hidden), and raised to 1500 it gives 900 (shown).
				int[] location = new int[2];
				msgInputText.getLocationOnScreen(location);
				int visibleBottom = location[1];

				Point size = new Point();
				getWindowManager().getDefaultDisplay().getRealSize(size);
				int screenHeight = size.y;
				int heightDiff = screenHeight - visibleBottom;
				if (heightDiff > dpToPx(200)) {
					msgInputText.setCursorVisible(true);
				} else {
					msgInputText.setCursorVisible(false);
				}
			}
		});

		final LinearLayout defaultChatBtnLy = findViewById(R.id.default_chat_buttons_ly);

		msgInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field shows the default buttons and hides send; the TTS button is
				// toggled only for staff chats.
				if (s.toString().isEmpty()) {

					defaultChatBtnLy.setVisibility(View.VISIBLE);

					msgSendButton.setVisibility(View.GONE);
					if (isStaffChat()) {
						ttsSendBtn.setVisibility(View.GONE);
					}

				} else {
					defaultChatBtnLy.setVisibility(View.GONE);

					msgSendButton.setVisibility(View.VISIBLE);
					if (isStaffChat()) {
						ttsSendBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// The emoji filter applies to every edit, including restored drafts and templates.
		msgInputText.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
		msgInputText.setHint(lm.getType_a_message_here());

		final MaxHeightRecyclerView chatTemplateRecyclerView = findViewById(R.id.chat_template_recyclerview);
		msgInputText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the input closes an open template list.
				if (chatTemplateRecyclerView.getVisibility() == View.VISIBLE) {
					chatTemplateRecyclerView.setVisibility(View.GONE);
					chatTemplateShadow.setVisibility(View.GONE);
				}
			}
		});


		mKeyListener = msgInputText.getKeyListener();

		// Restores the draft that shareSend saved while offline; setText fires the text watcher,
		// so the buttons update to match.
		h_UI.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = getSharedPreferences("altetia_chat", Context.MODE_PRIVATE);
				String chatSavedMSg = preferences.getString("savedUnsendChat", "");

				msgInputText.setText(chatSavedMSg);
			}
		});

		// The adapter needs isStaffChat, so guest_type must already be read from the extras.
		chatAppMsgAdapter = new ChatAppMsgAdapter(msgDtoList, lm.getToday(), this, isStaffChat());
		msgRecyclerView.setAdapter(chatAppMsgAdapter);
		msgRecyclerView.setItemAnimator(null);

		LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
		// The input bar stays invisible until enableChatInput shows it.
		chat_input_ly.setVisibility(View.INVISIBLE);
		chat_input_ly.setPadding(0, 0, 0, 0);

		textView.setVisibility(View.GONE);
		// Enlarges the toolbar icon by 10 dp in each dimension and hides the inherited title text.
		int dps = Math.round(ToolsUtils.convertDpToPixel(10, this));
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
		layoutParams.height += dps;
		layoutParams.width += dps;
		icon.requestLayout();


		LinearLayout chat_toolbar_outsource_ly = findViewById(R.id.chat_toolbar_outsource_ly);
		LinearLayout chat_toolbar_newui_ly = findViewById(R.id.chat_toolbar_newui_ly);
		// When isIs_host() is true the outsource toolbar is shown, otherwise the new-UI toolbar.
		if (tm.getHotel().isIs_host()) {
			chat_toolbar_newui_ly.setVisibility(View.GONE);
			chat_toolbar_outsource_ly.setVisibility(View.VISIBLE);
		} else {
			chat_toolbar_outsource_ly.setVisibility(View.GONE);
			chat_toolbar_newui_ly.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the trimmed text; blank input is ignored.
	 */
	private void btnSendClicked(boolean isTTS) {
		Editable msgInputTextEditable = msgInputText.getText();
		if (msgInputTextEditable != null) {
			String msgContent = msgInputTextEditable.toString().trim();
			if (!msgContent.isEmpty()) {
				shareSend(-1, false, msgContent, isTTS);
			}
		}
	}

	/**
	 * When online, shows the message at once as a sent bubble with read status 100 and a temporary
	 * id taken from the current time; the send callback later finds it by that id. Sending clears
	 * the cached history so the next open refetches it, and sets sentOnce so websocket handlers
	 * stop writing to that cache. Before history has loaded send_url is null and nothing happens.
	 * When offline, the text is kept as a draft for the next launch.
	 */
	public void shareSend(int socialChatType, boolean isSocialChat, String msgContent, boolean isTTS) {
		SharedPreferences sharedPreferences = getSharedPreferences("altetia_chat", Context.MODE_PRIVATE);
		SharedPreferences.Editor savedChatEditor = sharedPreferences.edit();

		//retrieve time and date and setup bubble chat message

		if (haveNetworkConnection()) {

			if (!TextUtils.isEmpty(msgContent) || isSocialChat) {
				//checked cached API url
				if (send_url == null) {
					return;
				}

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdfHours = new SimpleDateFormat("HH:mm");
				SimpleDateFormat sdfDay = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat sdfComplete = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String currentTime = sdfHours.format(calendar.getTime());
				String currentDay = sdfDay.format(calendar.getTime());

				long msgId = System.currentTimeMillis();
				//create ChatAppMsgDTO object to hold message
				msgDtoList.add(new ChatAppMsgDTO("MSG_TYPE_SENT", msgContent, "", currentTime, msgSender, (isSocialChat ? Integer.toString(socialChatType) : "0"), "", "", currentDay, false, true, new ArrayList<SocialMedia>(), new SocialList(), 100, msgId, isTTS));

				sentOnce = true;

				if (isStaffChat()) {
					Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory().clear();
				} else {
					Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory().clear();
				}

				// The new bubble is always the last item, and that position travels with the
				// request so the reply can update it.
				int newMsgPosition = msgDtoList.size() - 1;
				chatAppMsgAdapter.notifyItemInserted(newMsgPosition);
				msgRecyclerView.scrollToPosition(newMsgPosition);
				clearInputField();
				savedChatEditor.putString("savedUnsendChat", "");
				savedChatEditor.apply();
				ChatSendMsg(send_url, msgContent, newMsgPosition, 0, msgId, socialChatType, isSocialChat, isTTS);
			}
		} else {
			Snackbar.make(activityContainer, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
			savedChatEditor.putString("savedUnsendChat", msgInputText.getText().toString());
			savedChatEditor.apply();
		}
	}

	/**
	 * Hides the device label and icon when showDeviceNo is false. Rooms show the icon and
	 * placeholder; otherwise the placeholder is hidden, keeping its space only in the host
	 * toolbar. The label "Group" hides the text.
	 */
	private void setDeviceNo(final View placeholderV, final TextViewPlus textViewPlus, final ImageView deviceNoImgVw, String deviceNo, boolean showDeviceNo, boolean isRoom) {
		if (showDeviceNo) {

			if (isRoom) {
				if (placeholderV != null) {
					placeholderV.setVisibility(View.VISIBLE);
				}
				deviceNoImgVw.setVisibility(View.VISIBLE);
			} else {
				if (placeholderV != null) {
					if (tm.getHotel().isIs_host()) {
						placeholderV.setVisibility(View.INVISIBLE);
					} else {
						placeholderV.setVisibility(View.GONE);
					}
				}
				deviceNoImgVw.setVisibility(View.GONE);
			}

			textViewPlus.setIncludeFontPadding(false);
			if (deviceNo.equals("Group")) {
				textViewPlus.setVisibility(View.GONE);
			} else {
				textViewPlus.setText(deviceNo);
				textViewPlus.setVisibility(View.VISIBLE);
			}

		} else {
			deviceNoImgVw.setVisibility(View.GONE);
			textViewPlus.setVisibility(View.GONE);
		}
	}

	public float dpToPx(float dp) {
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Looks the input up again by id (the same view as msgInputText), empties it, and restores its
	 * colour and touch focus.
	 */
	void clearInputField() {
		EditTextPlus msgInputText = findViewById(R.id.chat_input_msg);
		msgInputText.setText("");

		msgInputText.setTextColor(getResources().getColor(R.color.Black));
		msgInputText.setFocusableInTouchMode(true);
	}

	/**
	 * Rebuilds msgDtoList from the model's history. addMsg notifies each insert, then a full
	 * notify follows, with a jump to the last item and a smooth scroll 50 ms later. An empty
	 * history clears the list without scrolling.
	 */
	synchronized void displayMsgs(ChatModel cm) {

		if (cm == null) {
			return;
		}

		msgDtoList.clear();

		if (cm.getChatHistory().size() > 0) {

			for (ChatItem chatItem : cm.getChatHistory()) {

				addMsg(chatItem);

			}

			chatAppMsgAdapter.notifyDataSetChanged();

			int newMsgPosition = msgDtoList.size() - 1;
			msgRecyclerView.scrollToPosition(newMsgPosition);
			Scroll_R_C rc = new Scroll_R_C();
			rc.setArgs(newMsgPosition);
			h_UI.postDelayed(rc, 50);
		}
	}

	/**
	 * Applies send permission to the input bar. A hidden live-chat menu closes the screen, and
	 * disabled live chat shows the subscribe message. Staff chats also need staff chat enabled and
	 * permission; without permission, chat_staff_type "2" shows the left-group message. Guest
	 * chats need only the chat's permission.
	 */
	private void shareSetInboxOrLivechat() {
		LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
		TextViewPlus inbox_pls_subscribe_tv = findViewById(R.id.inbox_pls_subscribe);
		EditTextPlus msgInputText = findViewById(R.id.chat_input_msg);

		if (Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().isShow()) {

			if (Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().isEnable_live_chat()) {

				ChatHistoryApiModel chatHistoryApiModel = Core.getInstance().getDataHolder().getChatHistoryApiModel();
				if (isStaffChat()) {
					if (Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().isEnable_staff_chat()) {
						if (chatHistoryApiModel.getSend_message().isPermission()) {
							//INBOX_CHAT
							enableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText);
						} else {
							// CAN'T CHAT
							disableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText, true, chatHistoryApiModel.getChatStaff().getChatStaffData().getChat_staff_type().equals("2"));
						}
					} else {
						disableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText, false, false);
					}
				} else {
					if (chatHistoryApiModel.getChat().getSend_message().isPermission()) {
						enableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText);
					} else {
						disableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText, true, false);
					}
				}
			} else {
				disableChatInput(chat_input_ly, inbox_pls_subscribe_tv, msgInputText, false, false);
			}
		} else {
			finish();
		}
	}

	private void enableChatInput(LinearLayout chat_input_ly, TextViewPlus inbox_pls_subscribe_tv, EditTextPlus msgInputText) {

		if (latest_is_livechat != 1) {
			latest_is_livechat = 1;

			// Visibility changes are posted to the views' queues, so they run after any pending
			// layout.
			chat_input_ly.post(() ->

					chat_input_ly.setVisibility(View.VISIBLE)

			);
			inbox_pls_subscribe_tv.post(() ->

					inbox_pls_subscribe_tv.setVisibility(View.GONE)
			);

			if (!msgInputText.isEnabled())
				msgInputText.setEnabled(true);
		}
	}

	private void disableChatInput(LinearLayout chat_input_ly, TextViewPlus inbox_pls_subscribe_tv, EditTextPlus msgInputText, boolean view_mode, boolean isgroup) {

		if (latest_is_livechat != 0) {
			latest_is_livechat = 0;

			chat_input_ly.setVisibility(View.GONE);
			// Message priority: group removal first, then view-only permission, then the
			// subscription prompt.
			if (isgroup) {
				inbox_pls_subscribe_tv.setText(lm.getYou_no_longer_a_participant_in_this_group());
			} else if (view_mode) {
				inbox_pls_subscribe_tv.setText(lm.getYou_do_not_have_permission_to_send_a_message());
			} else {
				inbox_pls_subscribe_tv.setText(lm.getSubscribe_to_guest_engagement_to_enable_live_chat());
			}
			inbox_pls_subscribe_tv.setVisibility(View.VISIBLE);
			msgInputText.setEnabled(false);
			hideKeyboard();
		}
	}

	private boolean isStaffChat() {
		return guest_type == 7;
	}

	/**
	 * Fills the toolbar title, room number, icon and device label from the model. It then syncs
	 * the live-chat flags into the timeline model. On success it takes the send URL and sender
	 * name, reapplies input permission, social and template buttons and translation, and posts
	 * displayMsgs 50 ms later. Without success it hides both the input bar and the subscribe text
	 * until a result arrives.
	 */
	synchronized void afterChatAPIOk(ChatHistoryApiModel chatHistoryApiModel, boolean isSuccess) {
		ChatModel cm;

		if (isStaffChat()) {
			cm = chatHistoryApiModel.getChatStaff();
		} else {
			cm = chatHistoryApiModel.getChat();
		}

		final ChatData chatData = cm.getChatData();
		final ChatStaffData chatStaffData = cm.getChatStaffData();
		String room_no;

		if (isStaffChat()) {
			room_no = chatStaffData.getRoom_no();
		} else {
			room_no = chatData.getRoom_no();
		}

		if (tm.getHotel().isIs_host()) {
			TextViewPlus row_sender_name = findViewById(R.id.row_sender_name);
			TextViewPlus row_room_no_outsource = findViewById(R.id.row_room_no_outsource);

			row_sender_name.setText(chatHistoryApiModel.getHotel().getHotel_name());
			row_room_no_outsource.setText(room_no);
		} else {
			TextViewPlus row_room_no = findViewById(R.id.row_room_no);
			row_room_no.setText(room_no);
		}

		LinearLayout chat_toolbar_outsource_ly = null;
		LinearLayout chat_toolbar_newui_ly = null;

		LinearLayout ll;
		View placeholderV = null;

		if (tm.getHotel().isIs_host()) {
			chat_toolbar_outsource_ly = findViewById(R.id.chat_toolbar_outsource_ly);
			placeholderV = chat_toolbar_outsource_ly.findViewById(R.id.device_placeholder);
			ll = chat_toolbar_outsource_ly.findViewById(R.id.device_real);
		} else {
			chat_toolbar_newui_ly = findViewById(R.id.chat_toolbar_newui_ly);
			ll = chat_toolbar_newui_ly.findViewById(R.id.device_real);
		}

		TextViewPlus deviceNoTV = ll.findViewById(R.id.row_device_no);
		ImageView deviceNoImgVw = ll.findViewById(R.id.row_device_no_icon);
		boolean isStaffChat = isStaffChat();

		//set profile pic
		switch (guest_type) {

			case 0:

				if ("guest".equals(profile)) {

					setIcon(R.drawable.chat_top_profile_guest);
					setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "", false, false);

				} else {
					//"other"

					setIcon(R.drawable.chat_top_profile_room);
					// The device number is shown only when it is positive.
					setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, String.valueOf(chatData.getDevice_no()), chatData.getDevice_no() > 0, true);
				}

				break;

			case 1:
				setIcon(R.drawable.chat_top_profile_fb);
				// Channel labels such as Facebook appear only in the non-host toolbar.
				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "Facebook", !tm.getHotel().isIs_host(), false);

				break;

			case 2:
				setIcon(R.drawable.chat_top_profile_skype);
				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "Skype", !tm.getHotel().isIs_host(), false);

				break;

			case 3:
				setIcon(R.drawable.chat_top_profile_wechat);
				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "WeChat", !tm.getHotel().isIs_host(), false);

				break;
			case 4:
				setIcon(R.drawable.chat_top_profile_line);
				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "LINE", !tm.getHotel().isIs_host(), false);

				break;

			case 5:

				setIcon(R.drawable.chat_top_profile_webchat);

				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "Web Chat", !tm.getHotel().isIs_host(), false);

				break;

			case 6:

				setIcon(R.drawable.chat_top_profile_whatsapp);

				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "WhatsApp", !tm.getHotel().isIs_host(), false);

				break;

			case 7:
				// Any chat_staff_type other than "1" is drawn as a group, whose toolbar opens
				// group info.
				if (Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatStaffData().getChat_staff_type().equals("1")) {
					setIcon(R.drawable.chat_top_profile_staff);

					setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "Staff", !tm.getHotel().isIs_host(), false);
				} else {
					Core.getInstance().getDataHolder().setGroupInfoRoom(room_no);
					if (tm.getHotel().isIs_host()) {
						navigateToGroupInfo(chat_toolbar_outsource_ly, isSuccess);
					} else {
						navigateToGroupInfo(chat_toolbar_newui_ly, isSuccess);
					}
					setIcon(R.drawable.ic_group);

					setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "Group", !tm.getHotel().isIs_host(), false);
				}

				break;

			default:

				setDeviceNo(placeholderV, deviceNoTV, deviceNoImgVw, "", false, false);

				break;
		}
		LinearLayout chat_input_ly = findViewById(R.id.chat_input_ly);
		TextViewPlus inbox_pls_subscribe_tv = findViewById(R.id.inbox_pls_subscribe);
		EditTextPlus msgInputText = findViewById(R.id.chat_input_msg);

		//sync live chat flags
		if (isStaffChat) {
			// A failed or pending load keeps the current live-chat flag instead of the model's.
			Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().setEnable_live_chat(isSuccess ? chatStaffData.isEnable_live_chat() : tm.getLiveChatMenu().isEnable_live_chat());
			Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().setEnable_staff_chat(chatStaffData.isEnable_staff_chat());
		} else {
			Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().setEnable_live_chat(isSuccess ? chatData.isEnable_live_chat() : tm.getLiveChatMenu().isEnable_live_chat());
		}

		if (isSuccess) {

			clearNotif("afterChatAPIOk", chat_id, h_NonUI_DB);
			if (isStaffChat) {
				send_url = chatStaffData.getSend_message_url();
				msgSender = chatStaffData.getSender_by();
			} else {
				send_url = chatData.getSend_message_url();
				String nickname = Core.getInstance().getDataHolder().getTimeLineApiModel().getNickname();
				// A non-empty nickname is appended in brackets, e.g. "Reception (Night)".
				if (nickname != null && !nickname.isEmpty()) {
					msgSender = chatData.getSender_by() + " (" + Core.getInstance().getDataHolder().getTimeLineApiModel().getNickname() + ")";
				} else {
					msgSender = chatData.getSender_by();
				}
				gluniqe = chatHistoryApiModel.getGl_unique();
			}
			shareSetInboxOrLivechat();
			setTripAdvisorAndTemplateBtn(cm);
			setupChatLanguage(isStaffChat() ? chatHistoryApiModel.isTranslation_subscription() : cm.isTranslation_subscription());
			setCallItemMenu(1);

			DelaySetItems_R_C r_c = new DelaySetItems_R_C();
			r_c.setArgs(cm);
			h_UI.postDelayed(r_c, 50);

		} else {

			chat_input_ly.setVisibility(View.GONE);
			inbox_pls_subscribe_tv.setVisibility(View.GONE);
			hideKeyboard();
		}
	}

	/**
	 * The admin flag is captured when the listener is set, and the click opens GroupActivity only
	 * if the toolbar was drawn from a successful load.
	 */
	private void navigateToGroupInfo(LinearLayout chat_toolbar_outsource_ly, final boolean isSuccess) {
		final boolean isAdmin = Core.getInstance().getDataHolder().getChatHistoryApiModel().isIs_admin();
		chat_toolbar_outsource_ly.setOnClickListener(view -> {

			if (isSuccess) {
				Intent i = new Intent(getApplicationContext(), GroupActivity.class);
				i.putExtra("is_group_info", true);
				i.putExtra("show_edit_icon_group_name", true);
				i.putExtra("show_edit_icon_group_staff", true);
				i.putExtra("is_admin", isAdmin);
				startActivity(i);
			}
		});
	}

	/**
	 * Requests history through API 11 for staff chats (staff and chat-staff ids) and API 9 for
	 * guest chats (chat_id). The executor and callback are created once and reused.
	 */
	public void shareCallChatHistory(final int from) {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("hotel_id", hotel_id);

			int api;
			if (isStaffChat()) {
				api = 11;
				jsonObj.put("staff_id", staff_id);
				jsonObj.put("in_chat_windows", WSChat.IN_CHAT_WINDOW);
				jsonObj.put("chat_staff_id", chat_staff_id);
			} else {
				api = 9;
				jsonObj.put("chat_id", chat_id);

			}

			if (chatHistoryAsync == null) {
				chatHistoryAsync = new FakeAsyncTask();
			}
			if (apiCallback == null) {
				apiCallback = new ChatActivity.APICallback();
			}
			chatHistoryAsync.executeAsync(new LongRunningTask(null, null, jsonObj, api), apiCallback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//callback from ApiCall thread. From LongRunning thread to UI thread
	@SuppressWarnings("unchecked")
	public void apiChatActCallBack(Integer type, Quadruple q) {
		//checking for type intent filter
		switch (type) {

			case 9:

				Pair<ChatHistoryApiModel, Integer> pair = new Pair<>((ChatHistoryApiModel) q.getFirst(), (Integer) q.getThird());

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// A non-200 status is an error unless the model is present with its flag false,
				// which means a redirect. A 200 response stores the model, saves the session,
				// fills profile if the extras had none, and redraws.
				if (pair.second != 200 && (pair.first == null || pair.first.isFlag())) {
					shareErrorMessage(pair.second);

				} else {
					if (pair.second == 200) {
						Core.getInstance().getDataHolder().setChatHistoryApiModel(pair.first);
						saveSession(pair.first.getSession());
						if (profile == null || profile.isEmpty()) {
							profile = pair.first.getChat().getChatData().getProfile();
						}

						afterChatAPIOk(pair.first, true);
						postinitAPI();

						//redirect to other page
					} else if (!pair.first.isFlag()) {
						String module = pair.first.getRedirect().getModule();

						// The "lite" module redirects to a URL; any other module sends the user
						// toward login.
						switch (module) {

							case "lite":
								shareLiteAction(pair.first.getRedirect().getMessage(), pair.first.getRedirect().getUrl());
								break;

							//this page > homepage > login

							default:
								shareLoginAction(pair.first.getRedirect().getMessage());
								break;

						}
					}
				}

				break;

			case 11:

				Pair<ChatHistoryApiModel, Integer> chatterPair = new Pair<>((ChatHistoryApiModel) q.getFirst(), (Integer) q.getThird());

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (chatterPair.second == 200) {
					//keep the hotel name across the model swap
					String hotel_name = Core.getInstance().getDataHolder().getChatHistoryApiModel().getHotel().getHotel_name();
					Core.getInstance().getDataHolder().setChatHistoryApiModel(chatterPair.first);
					Core.getInstance().getDataHolder().getChatHistoryApiModel().getHotel().setHotel_name(hotel_name);
					saveSession(chatterPair.first.getSession());
					afterChatAPIOk(chatterPair.first, true);
					postinitAPI();
				} else if (chatterPair.first != null && !chatterPair.first.isFlag()) {
					progressBar.setVisibility(View.GONE);
					shareLoginAction(chatterPair.first.getRedirect().getMessage());
				} else {
					shareErrorMessage(chatterPair.second);
				}

				break;

			case 13:

				// A translation result. The DTO position comes from the positionData sent with the
				// request. The DTO and the cached history item with the same id both get the
				// translated text and language flag, and their translation URL is cleared.
				Pair<TimeLineApiModel, Integer> timeLinePair = new Pair<>((TimeLineApiModel) q.getFirst(), (Integer) q.getThird());
				if (globalProgressDialog != null) {
					new ProgressDialogUtil().showProgressBar(globalProgressDialog, false);
				}

				if (timeLinePair.second == 200) {

					String translated_text = timeLinePair.first.getTranslated_text();
					boolean same_language = timeLinePair.first.isSame_language();

					if (translated_text == null) {
						Snackbar.make(activityContainer, lm.getError(), Snackbar.LENGTH_SHORT).show();

						return;
					}
					int position;
					try {
						position = ((JSONObject) q.getFourth()).getInt("position");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					msgDtoList.get(position).setMsgContentTranslated(translated_text);
					msgDtoList.get(position).setSameLanguage(same_language);
					msgDtoList.get(position).setMsgTranslationUrl("");
					chatAppMsgAdapter.notifyDataSetChanged();
					// Scrolls only when the translated message is the last one, so its longer
					// bubble stays in view.
					if (msgDtoList.size() == position + 1) {
						msgRecyclerView.smoothScrollToPosition(position);
					}

					List<ChatItem> chatHistory;
					if (isStaffChat()) {
						chatHistory = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory();
					} else {
						chatHistory = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory();
					}
					for (ChatItem chatItem : chatHistory) {
						if (chatItem.getId() == msgDtoList.get(position).getMsgId()) {
							if (isStaffChat()) {
								chatItem.setChat_staff_details_translation(translated_text);
							} else {
								chatItem.setChat_details_translation(translated_text);
							}
							chatItem.setSame_language(same_language);
							chatItem.setTranslation_url("");
						}
					}

				} else {
					// Status 102 shows the no-internet message; any other failure shows the
					// generic error.
					String error = timeLinePair.second == 102 ? lm.getNo_internet_found() : lm.getError();
					Snackbar.make(activityContainer, error, Snackbar.LENGTH_SHORT).show();
				}


				break;

			case 12:
				Pair<ChatSendModel, Integer> sendPair = new Pair<>((ChatSendModel) q.getFirst(), (Integer) q.getThird());

				String url = null;
				String msgContent = null;
				int newMsgPosition = 0;
				int count = 0; //for network fail retry
				long msgID = 0;
				int socialChatType = 0;
				boolean isSocialChat = false;
				boolean isTTS = false;
				// The fourth slot holds the JSON ChatSendMsg built, so the retry can resend the
				// same message.
				JSONObject jsonObject = (JSONObject) q.getFourth();
				try {
					msgContent = jsonObject.getString("msgContent");
					url = jsonObject.getString("url");
					newMsgPosition = jsonObject.getInt("newMsgPosition");
					count = jsonObject.getInt("count");
					msgID = jsonObject.getLong("tempMsgId");
					socialChatType = jsonObject.getInt("socialChatType");
					isSocialChat = jsonObject.getBoolean("isSocialChat");
					isTTS = jsonObject.getBoolean("isTTS");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (sendPair.second == 200) {

					ChatItem chat_detail;
					if (isStaffChat()) {
						chat_detail = sendPair.first.getChat_staff_details();
					} else {
						chat_detail = sendPair.first.getChat_detail();
					}

					// The server's item replaces the temporary bubble at its original position,
					// including its id.
					updateMsg(chat_detail, newMsgPosition);

				} else {

					SharedPreferences.Editor preferencesEditor = getSharedPreferences("altetia_chat", Context.MODE_PRIVATE).edit();
					preferencesEditor.putBoolean("showChatErrorDialog", true);
					preferencesEditor.apply();

					//retry if network error
					count++;
					if (sendPair.second != 400 && count <= 2) {
						ChatSendMsg(url, msgContent, newMsgPosition, count, msgID, socialChatType, isSocialChat, isTTS);
					} else {
						//give up, show the error and drop the unsent message
						ChatItemUtils.errorSendChatDialog();

						// The bubble is found by its temporary id, not its position, and removed
						// with a matching notify.
						for (int i = 0; i < msgDtoList.size(); i++) {
							if (msgDtoList.get(i).getMsgId() == msgID) {
								//remove and notify
								msgDtoList.remove(i);
								chatAppMsgAdapter.notifyItemRemoved(i);
								break;
							}
						}
					}
				}
				break;

			default:
				break;
		}
	}

	private void shareErrorMessage(int error_code) {

		// Status 102 means no internet; postinitAPI also clears the loading bar after a failed
		// load.
		String errMsg = error_code == 102 ? lm.getNo_internet_found() : lm.getError();
		Snackbar.make(activityContainer, errMsg, Snackbar.LENGTH_SHORT).show();
		postinitAPI();
	}

	/**
	 * Builds the send body: staff chats send chat_type 0, the text and a tts flag; guest chats
	 * send the text, the websocket connection id, and chat_type only for social links. A second
	 * JSON carries the call's own arguments back to apiChatActCallBack case 12 for updating or
	 * retrying.
	 */
	private synchronized void ChatSendMsg(String url, final String msgContent, final int newMsgPosition, final int count, long msgID, final int socialChatType, final boolean isSocialChat, final boolean chatItemIsTTS) {
		if (chatActAsync == null) {
			chatActAsync = new FakeAsyncTask();
		}
		int api = 12;
		JSONObject postData = new JSONObject();
		try {
			if (isStaffChat()) {
				postData.put("chat_type", 0);
				postData.put("chat_staff_details", msgContent);
				postData.put("tts", chatItemIsTTS ? 1 : 0);
			} else {
				postData.put("chat_details", msgContent);
				postData.put("connection_id", Core.getInstance().getDataHolder().getWebsocket_chat_connection_id());
				if (isSocialChat) {
					postData.put("chat_type", socialChatType);
				}
			}
			// The offset is in milliseconds with an explicit sign: UTC+8 gives "+28800000", UTC-5
			// gives "-18000000".
			int currentTimeZone = (TimeZone.getDefault()).getOffset(System.currentTimeMillis());
			if (currentTimeZone < 0) {
				postData.put("timezone", String.valueOf(currentTimeZone));
			} else {
				postData.put("timezone", "+" + String.valueOf(currentTimeZone));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("url", url);
			jsonObject.put("msgContent", msgContent);
			jsonObject.put("newMsgPosition", newMsgPosition);
			jsonObject.put("count", count);
			jsonObject.put("tempMsgId", msgID);
			jsonObject.put("socialChatType", socialChatType);
			jsonObject.put("isSocialChat", isSocialChat);
			jsonObject.put("isTTS", chatItemIsTTS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (apiCallback == null) {
			apiCallback = new ChatActivity.APICallback();
		}
		chatActAsync.executeAsync(new LongRunningTask(url, postData, jsonObject, api), apiCallback);
	}

	/**
	 * Opens the linked form in OrderRequestActivity with this chat's identifiers, or shows a
	 * snackbar when offline.
	 */
	public void callChatLinkAsync(String msg_url) {

		if (haveNetworkConnection()) {
			Intent intent = new Intent(this, OrderRequestActivity.class);
			intent.putExtra("CHAT_LINK", msg_url);
			intent.putExtra("chat_id", chat_id);
			intent.putExtra("guest_id", guest_id);
			intent.putExtra("gl_unique", gluniqe);
			intent.putExtra("hotel_id", hotel_id);
			startActivity(intent);
		} else {
			Snackbar.make(findViewById(android.R.id.content), lm.getNo_internet_found(), Snackbar.LENGTH_LONG).show();
		}
	}


	//restart from the splash screen when the activity is restored
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored state is not used: the app restarts from Splash as if opened from a live-chat
		// notification, and every activity of this task affinity finishes.
		Intent intent = new Intent(getApplicationContext(), Splash.class);
		intent.putExtra("notification", true);
		intent.putExtra("notification_module", "live chat");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		ActivityCompat.finishAffinity(this);
	}


	public void savePhoto(String url) {
		ChatActivity chatActivity = AltetiaApplication.getInstance().getCurrChatAct();

		if (chatActivity != null) {

			// NetworkPolicy.OFFLINE loads the image only from Picasso's cache into the current
			// chat activity's saveFileTarget; nothing happens if there is no current chat
			// activity.
			Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).into(chatActivity.saveFileTarget);
		}
	}

	// save file permission allow or deny
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// For request code 100, a granted first permission saves attachmentUrlFromPermission; a
		// denial shows a toast.
		if (requestCode == 100) {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				savePhoto(attachmentUrlFromPermission);
			} else {
				Toast.makeText(getApplicationContext(), R.string.permission_save_denied, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void goToDisplayImg(View v, String msgContentTranslationUrl) {
		Intent i = new Intent(this, ImgFullScreenActivity.class);
		// The shared element name "imgChat" animates the tapped view into the full-screen viewer.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "imgChat");
		i.putExtra("imgUrl", msgContentTranslationUrl);
		startActivity(i, options.toBundle());
	}

	/**
	 * Sends the text and access token to translation_url as API 13. The message position travels
	 * separately so the result can be written back to that DTO. The progress dialog stays up until
	 * the callback.
	 */
	public void translateMsg(int position, String translation_url, String chat_details) {

		if (globalProgressDialog != null) {
			new ProgressDialogUtil().showProgressBar(globalProgressDialog, true);
		}
		int api = 13;
		JSONObject positionData = new JSONObject();

		JSONObject postData = new JSONObject();
		try {
			positionData.put("position", position);
			postData.put("access_token", Core.getInstance().getDataHolder().getAccessToken());
			postData.put("chat_details", chat_details);

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if (chatActAsync == null) {
			chatActAsync = new FakeAsyncTask();
		}
		if (apiCallback == null) {
			apiCallback = new ChatActivity.APICallback();
		}
		chatActAsync.executeAsync(new LongRunningTask(translation_url, postData, positionData, api), apiCallback);

	}

	public void setupChatLanguage(boolean isSubscibeTranslation) {

		chatAppMsgAdapter.setTranslationSubscription(isSubscibeTranslation);
	}

	/**
	 * Compares the logged-in user id with the first getTotal() participants. It expects the list
	 * to hold at least that many entries, each a GroupStaffModel StaffModel.
	 */
	private boolean checkCurrentUser(GroupInfoModel.Participants participantsData) {
		boolean isCurrentUser = false;
		for (int i = 0; i < participantsData.getTotal(); i++) {
			if (Core.getInstance().getDataHolder().getLiteModel().getUser_id() == ((GroupStaffModel.Staffs.StaffModel) participantsData.getList().get(i)).getId()) {
				isCurrentUser = true;
				break;
			}
		}
		return isCurrentUser;
	}

	/**
	 * Carries a model to displayMsgs when posted with a delay from afterChatAPIOk.
	 */
	class DelaySetItems_R_C implements Runnable {
		ChatModel cm;

		void setArgs(ChatModel cm) {
			this.cm = cm;
		}

		@Override
		public void run() {
			displayMsgs(cm);
		}
	}

	class ThreadSafeSetItems_R_C implements Runnable {
		int from; // 1 = update existing message, 2 = new message, 3 = full message list
		List<ChatItem> chatItemList;
		ChatItem chatItem;

		void setArgs(int from, List<ChatItem> chatItemList, ChatItem chatItem, int testI) {
			this.from = from;
			this.chatItemList = chatItemList;
			this.chatItem = chatItem;
			this.testI = testI;
		}

		int testI;
		private volatile long globaReqID = 0;

		/**
		 * Increments the request counter under the runnable's lock at the start of every run.
		 */
		private synchronized long syncIncrementReqID() {
			return ++globaReqID;
		}

		@Override
		public void run() {
			syncIncrementReqID();

			switch (from) {

				case 1:
					// Finds the DTO with the event's id and refreshes it. The cached history item
					// at the same index is replaced only if its id matches and nothing has been
					// sent yet. An out-of-range index stops quietly, and an unknown id changes
					// nothing.
					for (int i = 0; i < msgDtoList.size(); i++) {
						if (msgDtoList.get(i).getMsgId() == chatItem.getId()) {
							updateMsg(chatItem, i);

							List<ChatItem> chatHistory;
							if (isStaffChat()) {
								chatHistory = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory();
							} else {
								chatHistory = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory();
							}
							//skip when the cached history was cleared after sending
							if (!sentOnce && chatHistory.size() > 0) {

								try {

									ChatItem item = chatHistory.get(i);
									if (item.getId() == chatItem.getId()) {
										chatHistory.set(i, chatItem);
									}
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
									return;
								}

							}
							return;
						}

					}

					break;

				case 2:
					//reply from push
					boolean msgUnique = true;

					// Duplicates are dropped by id, so the same push can arrive more than once.
					for (int i = 0; i < msgDtoList.size(); i++) {
						if (msgDtoList.get(i).getMsgId() == chatItem.getId()) {
							//chat item has arldy been added
							msgUnique = false;
							break;
						}
					}

					if (msgUnique) {

						addMsg(chatItem);

						// After a send the cache was cleared, so new items are not appended to it.
						if (!sentOnce) {
							if (isStaffChat()) {
								Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory().add(chatItem);
							} else {
								Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory().add(chatItem);
							}
						}

						int newMsgPosition = msgDtoList.size() - 1;

						msgRecyclerView.scrollToPosition(newMsgPosition);
						Scroll_R_C rc = new Scroll_R_C();
						rc.setArgs(newMsgPosition);
						h_UI.postDelayed(rc, 50);

						if (Core.getInstance().getDataHolder().isChatVisible())
							clearNotif("onUserMessage", chat_id, h_NonUI_DB);
					}
					break;

				case 3:
					try {

						// Merges a full server list by index: indexes beyond the current list are
						// appended, and an equal id at the same index is refreshed. A different id
						// at the same index is left unchanged. Example: 5 shown and 7 received
						// updates 0–4, appends 5 and 6, then scrolls.
						int chatItemListSize = chatItemList.size();

						if (chatItemListSize > 0) {
							if (!sentOnce) {
								if (isStaffChat()) {
									Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().setChatHistory(chatItemList);
								} else {
									Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().setChatHistory(chatItemList);
								}
							}

							int msgDtoListSize = msgDtoList.size();
							boolean addedNewFrmTimer = false;
							for (int i = 0; i < chatItemListSize; i++) {

								if (i >= msgDtoListSize) {
									addMsg(chatItemList.get(i));
									addedNewFrmTimer = true;

								} else if (chatItemList.get(i).getId() == msgDtoList.get(i).getMsgId()) {//msg already exist

									updateMsg(chatItemList.get(i), i);
								}
							}

							if (addedNewFrmTimer) {
								int newMsgPosition = msgDtoList.size() - 1;
								msgRecyclerView.scrollToPosition(newMsgPosition);
								Scroll_R_C rc = new Scroll_R_C();
								rc.setArgs(newMsgPosition);
								h_UI.postDelayed(rc, 50);
							}

						} else { //when chatItemList size ==0, remove all from adapter list

							// An empty server list clears both the visible list and the cached
							// history.
							msgDtoList.clear();
							chatAppMsgAdapter.notifyDataSetChanged();
							if(isStaffChat()) {
								Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatHistory().clear();
							} else {
								Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatHistory().clear();
							}

						}
					} catch ( IndexOutOfBoundsException e) {
					}


					break;

				default:
					break;
			}
		}
	}

	/**
	 * Delayed smooth scroll, posted after an immediate jump so the final position settles once
	 * layout has run; it is skipped if the activity is finishing.
	 */
	class Scroll_R_C implements Runnable {
		int newMsgPosition;

		void setArgs(int newMsgPosition) {
			this.newMsgPosition = newMsgPosition;
		}

		@Override
		public void run() {
			if (!isFinishing()) {
				msgRecyclerView.smoothScrollToPosition(newMsgPosition);
			}
		}
	}

	/**
	 * Appends one server item as a DTO. Outbound 1 becomes received, 0 becomes sent, and any other
	 * value an empty type. Staff chats use the staff text fields and the TTS flag. The adapter is
	 * notified of the insert at the end.
	 */
	synchronized private void addMsg(ChatItem chatItem) {
		try {

			String msgType = "";
			boolean tts = false;
			if (chatItem.getOutbound() == 1) {
				msgType = "MSG_TYPE_RECEIVED";
			} else if (chatItem.getOutbound() == 0) {
				msgType = "MSG_TYPE_SENT";
			}
			String msgTime = ChatItemUtils.getChatTime(chatItem.getCreated_at());
			String msgContent;
			String msgContentTranslated;
			if (isStaffChat()) {
				msgContent = chatItem.getChat_staff_details();
				msgContentTranslated = chatItem.getChat_staff_details_translation();
				tts = chatItem.getTts() == 1;
			} else {
				msgContent = chatItem.getChat_details();
				msgContentTranslated = (chatItem.getChat_details_translation());
			}

			msgDtoList.add(new ChatAppMsgDTO(msgType, msgContent, msgContentTranslated, msgTime, chatItem.getSend_by(), chatItem.getChat_type(), chatItem.getUrl(), chatItem.getTranslation_url(), chatItem.getDay(), chatItem.isSame_language(), chatItem.isOwn_chat(), chatItem.getSocial_media(), chatItem.getMessage_link(), chatItem.getRead_status(), chatItem.getId(), tts));
			int newMsgPosition = msgDtoList.size() - 1;
			chatAppMsgAdapter.notifyItemInserted(newMsgPosition);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	synchronized private void updateMsg(ChatItem chatItem, int position) {
		try {

			String msgType = "";
			boolean needRefresh;
			if (chatItem.getOutbound() == 1) {
				msgType = "MSG_TYPE_RECEIVED";
			} else if (chatItem.getOutbound() == 0) {
				msgType = "MSG_TYPE_SENT";
			}
			String msgTime = ChatItemUtils.getChatTime(chatItem.getCreated_at());
			ChatAppMsgDTO dto = msgDtoList.get(position);
			SocialList oldSocialList = dto.getMessage_link();
			List<SocialMedia> oldSocialMedia = dto.getMsgSocialMedia();
			SocialList newSocialList = chatItem.getMessage_link();
			List<SocialMedia> newSocialMedia = chatItem.getSocial_media();

			//social chat button appear and disappear
			if (oldSocialList == null && newSocialList != null || oldSocialList != null && newSocialList == null) {
				needRefresh = true;

			} else {

				boolean oldLocalSocialChatFB = false;
				boolean oldLocalSocialChatTA = false;
				for (SocialMedia socialMedia : oldSocialMedia) {
					switch (socialMedia.getType()) {

						case "facebook":
							oldLocalSocialChatFB = true;
							break;
						case "tripadvisor":
							oldLocalSocialChatTA = true;
							break;
						default:
							break;
					}
				}

				boolean newLocalSocialChatFB = false;
				boolean newLocalSocialChatTA = false;
				for (SocialMedia socialMedia : newSocialMedia) {
					switch (socialMedia.getType()) {

						case "facebook":
							newLocalSocialChatFB = true;
							break;
						case "tripadvisor":
							newLocalSocialChatTA = true;
							break;
						default:
							break;
					}
				}

				if (oldLocalSocialChatFB != newLocalSocialChatFB || oldLocalSocialChatTA != newLocalSocialChatTA) {
					needRefresh = true;
				} else {
					needRefresh = false;
				}

			}
			boolean tts = false;

			String msgContent;
			String msgContentTranslated;
			if (isStaffChat()) {
				msgContent = chatItem.getChat_staff_details();
				msgContentTranslated = chatItem.getChat_staff_details_translation();
				tts = chatItem.getTts() == 1;
			} else {
				msgContent = chatItem.getChat_details();
				msgContentTranslated = (chatItem.getChat_details_translation());
			}

			// The DTO is replaced and rebound only if at least one shown field differs, so
			// repeated identical updates cost nothing. A temporary id replaced by the server id
			// counts as a difference.
			if (needRefresh || !dto.getMsgType().equals(msgType) || dto.getMsgStatus() != chatItem.getRead_status() || !dto.getMsgContent().equals(msgContent) || !dto.getMsgContentTranslated().equals(msgContentTranslated) || !dto.getMsgTime().equals(msgTime) || !dto.getMsgSender().equals(chatItem.getSend_by()) || !dto.getMsgChatType().equals(chatItem.getChat_type()) || !dto.getMsgUrl().equals(chatItem.getUrl()) || !dto.getMsgTranslationUrl().equals(chatItem.getTranslation_url()) || !dto.getMsgDay().equals(chatItem.getDay()) || dto.isSameLanguage() != chatItem.isSame_language() || dto.isOwnChat() != chatItem.isOwn_chat() || dto.getMsgId() != chatItem.getId()) {

				msgDtoList.set(position, new ChatAppMsgDTO(msgType, msgContent, msgContentTranslated, msgTime, chatItem.getSend_by(), chatItem.getChat_type(), chatItem.getUrl(), chatItem.getTranslation_url(), chatItem.getDay(), chatItem.isSame_language(), chatItem.isOwn_chat(), chatItem.getSocial_media(), chatItem.getMessage_link(), chatItem.getRead_status(), chatItem.getId(), tts));
				chatAppMsgAdapter.notifyItemChanged(position);

				//scrolling on translate, shift last position too
				if (position == msgDtoList.size() - 1 && !dto.getMsgContentTranslated().equals(msgContentTranslated)) {
					msgRecyclerView.scrollToPosition(position);
					Scroll_R_C rc = new Scroll_R_C();
					rc.setArgs(position);
					h_UI.postDelayed(rc, 50);
				}
			}
		} catch (IndexOutOfBoundsException e) {
		}
	}

	public volatile ChatAppMsgAdapter chatAppMsgAdapter;

	/**
	 * Attachment URL held until the storage permission result arrives.
	 */
	public volatile String attachmentUrlFromPermission = null;

	public EditTextPlus msgInputText;
	ProgressBar progressBar;
	/**
	 * The adapter draws this same list; it is changed only on the main thread, and each change is
	 * followed by a notify.
	 */
	public volatile List<ChatAppMsgDTO> msgDtoList;
	ImageView msgSendButton;
	KeyListener mKeyListener;
	/**
	 * Null until a successful afterChatAPIOk; shareSend does nothing while it is null.
	 */
	String send_url;
	private String msgSender = "";

	/**
	 * Set in onStop and cleared in onResume after the in-window status is reported again.
	 */
	private boolean fromBackground = false;

	//true while waiting for the chat history API
	private volatile boolean pendingForAPI = false;

	/**
	 * Once true it stays true for this activity: websocket updates then leave the DataHolder
	 * history alone, since shareSend cleared it so the next open refetches.
	 */
	volatile boolean sentOnce = false;


}
