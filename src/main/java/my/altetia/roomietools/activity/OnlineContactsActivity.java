/*
 * Shows a list of online contacts and keeps it current. onCreate fills the RecyclerView at once
 * from the contact list cached in the shared timeline model. onResume, a local chat broadcast
 * carrying call_timeline, shareShowSearch and inputBackToBlank then all go through upateAll, which
 * throttles calls and, when a url extra was given, starts an asynchronous request tagged with code
 * 6. isOk takes a result Quadruple, writes the returned list back into the timeline model, and
 * either refreshes the list in place or shows the not-found text. The data holder's
 * online-contacts-open flag is set while the screen is in front and cleared in onPause.
 */
package my.altetia.roomietools.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.OnlineContactsAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.model.ChatSearchContactModel;
import my.altetia.roomietools.model.SearchContactListModel;
import my.altetia.roomietools.model.SearchContactResult;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineContactsActivity extends SearchOnlineContactsActivity {

	TimeLineApiModel.LangModel lgm;
	/**
	 * Time of the last accepted refresh, in elapsedRealtime milliseconds. elapsedRealtime counts
	 * from boot, so the starting 0 normally lets the first upateAll through.
	 */
	private volatile long mLastUpdateTime = 0;
	OnlineContactsAdapter adapter = null;
	List<SearchContactListModel> onlineContactList = new ArrayList<SearchContactListModel>();

	Toolbar mainToolbar;
	RelativeLayout onlineContactsLy;
	TextViewPlus not_found;
	RecyclerView onlineContactsRecy;
	/**
	 * Stays "" when the intent has no url extra, which turns off every network refresh in
	 * upateAll.
	 */
	String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		section = 1;
		setContentView(R.layout.activity_online_contacts);
		super.onCreate(savedInstanceState);
		tm = Core.getInstance().getDataHolder().getTimeLineApiModel();
		lgm = tm.getLabels();
		Core.getInstance().getDataHolder().setOnlineContactsIsOpen(true);

		mainToolbar = findViewById(R.id.toolbar);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url", "");
		}

		onlineContactsLy = findViewById(R.id.online_contacts_ly);

		not_found = findViewById(R.id.not_found);
		not_found.setText(lm.getNo_online_guest_found());
		onlineContactsRecy = findViewById(R.id.online_guest_recyclerView);
		// Removing the decoration first keeps ptti from being attached twice if it is already on
		// the view.
		onlineContactsRecy.removeItemDecoration(ptti);
		onlineContactsRecy.addItemDecoration(ptti);

		// The cached list is shown before any request runs. With isUpdate false, shareSetItems
		// builds the adapter around this same list object.
		onlineContactList = tm.getOnlineContact().getList();
		shareSetItems(onlineContactList, false);

		setTitle(lm.getOnline_contact());
		setIcon(R.drawable.online_guest_white);

		// Paired with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(BROADCAST_CHAT_FILTER));

	}

	@Override
	protected void onResume() {
		super.onResume();
		upateAll();
	}

	@Override
	public void onResumeChild() {
		super.onResumeChild();
		Core.getInstance().getDataHolder().setOnlineContactsIsOpen(true);
		// A refresh runs here only when the data holder has asked for a delayed one.
		if (Core.getInstance().getDataHolder().isDelayRefreshDialog()) {
			refreshTimeline(true);
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isFinishing()) {
				String action = intent.getAction();
				if (action != null && action.equals(BROADCAST_CHAT_FILTER)) {
					Bundle bundle = intent.getExtras();
					// getExtras() returns null when the intent carries no extras: no refresh then.
					boolean refresh = bundle != null && bundle.getBoolean("call_timeline", false);
					if (refresh) {
						upateAll();
					}
				}
			}
		}
	};

	class APICallback implements FakeAsyncTask.Callback {

		@Override
		public void onComplete(Object result) {
			if (result == null || isFinishing()) {
				return;
			}

			// The Quadruple's second slot holds the request code given to LongRunningTask. Only 6,
			// the code upateAll uses, is passed on.
			Quadruple callback = (Quadruple) result;
			int requestCode = (Integer) callback.getSecond();

			if (requestCode == 6) {
				apiSearchOnlineContactsActCallBack(requestCode, callback);
			}

		}
	}

	private void upateAll() {
		// refresh at most once every 3 seconds
		if (SystemClock.elapsedRealtime() - mLastUpdateTime < 3000) {
			return;
		}

		// The time is stamped before the request starts. For example, after an accepted call at
		// 10000 ms, a call at 12500 ms is dropped even if the first request is still running or
		// has failed.
		mLastUpdateTime = SystemClock.elapsedRealtime();

		// url is "" when no bundle or no url arrived.
		if (!url.isEmpty()) {
			prepareSearchBarActAsync(false, 4);
			searchBarActAsync.executeAsync(new LongRunningTask(url, new JSONObject(), null, 6), new APICallback());
		}
	}

	private void shareSetItems(List<SearchContactListModel> modelList, boolean isUpdate) {

		not_found.setVisibility(View.GONE);

		// Update path: onlineContactList is cleared and refilled in place and the adapter is told
		// to redraw. No new adapter is made.
		if (isUpdate && adapter != null) {
			if (onlineContactList.size() > 0) {
				onlineContactList.clear();
			}

			onlineContactList.addAll(modelList);

			adapter.notifyDataSetChanged();
		} else {
			// First fill, or no adapter yet: this sets up the layout manager and animator and
			// builds a new adapter. Change animations are turned off so changed rows are not
			// cross-faded.
			onlineContactsRecy.setHasFixedSize(true);
			onlineContactsRecy.setLayoutManager(new LinearLayoutManager(this));
			onlineContactsRecy.setItemAnimator(new DefaultItemAnimator());
			RecyclerView.ItemAnimator animator = onlineContactsRecy.getItemAnimator();
			if (animator instanceof SimpleItemAnimator) {
				((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
			}

			adapter = new OnlineContactsAdapter(this, modelList, tm.getHotel().isIs_host());
			onlineContactsRecy.setAdapter(adapter);
		}
		onlineContactsRecy.setVisibility(View.VISIBLE);
	}

	@Override
	public JSONObject callSearchOnlineContactsAPIWrapper(JSONObject postDataJ) {
		try {
			// Tags the post data with the same section value, 1, that onCreate sets. A
			// JSONException is only logged, and postDataJ is returned either way.
			postDataJ.put("section", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postDataJ;
	}

	private void displayRecordNotFound() {
		onlineContactsRecy.setVisibility(View.GONE);
		not_found.setVisibility(View.VISIBLE);
	}

	@Override
	public void shareShowSearch() {
		upateAll();
	}

	@Override
	public void inputBackToBlank() {
		upateAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Core.getInstance().getDataHolder().setOnlineContactsIsOpen(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public void isOk(Quadruple callback) {
		@SuppressWarnings("unchecked")
		Pair<ChatSearchContactModel, Integer> callbackResult = new Pair<ChatSearchContactModel, Integer>(
				(ChatSearchContactModel) callback.getFirst(), (Integer) callback.getThird());
		// The third slot of the Quadruple carries the status code. Anything other than 200 shows
		// the not-found text.
		if (callbackResult.second == 200) {

			// The cache is replaced before the display is chosen, so an empty or unflagged result
			// also overwrites the stored list.
			tm.getOnlineContact().setList(callbackResult.first.getOnlineContact().getList());
			SearchContactResult contactModels = callbackResult.first.getOnlineContact();

			List<SearchContactListModel> lists = contactModels.getList();
			int listSize = contactModels.getList().size();
			if (contactModels.isFlag() && listSize > 0) {
				shareSetItems(lists, true);
			} else {
				displayRecordNotFound();
			}

		} else {
			displayRecordNotFound();
		}
	}
}
