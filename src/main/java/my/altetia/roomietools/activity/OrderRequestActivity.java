/*
 * Shows one order request and lets the user confirm it. onCreate reads the chat link and ids from
 * the intent extras and starts OrderRequestApi. That task fetches the order on a background
 * thread, copies its title, status, url, invoice id and items into the activity, then calls
 * checkOrderStatus. An order with status 0 gets a selectable list whose taps update the counts and
 * the Room Service total. Any other status gets a read-only list. Confirming goes through a dialog
 * and then DoConfirmOrderApi, which finishes the activity after a 200 or 117 response once the
 * user acts on the resulting dialog.
 */
package my.altetia.roomietools.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.OrderDetailItemAdapter;
import my.altetia.roomietools.adapter.OrderRequestAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.model.ConfirmOrderModels;
import my.altetia.roomietools.model.DetailOrder;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.OrderRequestModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.TextViewPlus;

public class OrderRequestActivity extends CoreActivity implements View.OnClickListener {

	private final static String TAG = "OrderRequestActivity";

	private TextViewPlus txtToolbarTitle, txtSumLabel, txtLabelTotal, txtSumWithoutTax, txtTotal;
	private ImageView toolBarIcon, btnImgBack;
	private ButtonPlus BtnConfirm;
	private RecyclerView.LayoutManager mLayoutManager;
	private ProgressBar progressBar;
	private LinearLayout bottomLayout, layoutSum, layoutTotal;
	private RecyclerView recyclerViewOrder;
	private List<DetailOrder> orderList = new ArrayList<>();
	private OrderRequestAdapter adapter;
	private CountDownTimer timer;
	private View dividerView, dividerView2;

	/**
	 * url starts as the CHAT_LINK extra. OrderRequestApi replaces it with the url returned
	 * alongside the order, and the confirm request uses that one.
	 */
	public String url, uuid = "", invoiceID;
	public int guestID, hotelID, chat_id;
	private OrderDetailItemAdapter detailAdapter;
	private String title,currency, remarks;
	/**
	 * statusOrder comes from the server. isCanceled and treated are counts that
	 * calculateTotalPrice rebuilds from orderList on every call.
	 */
	private int statusOrder, isCanceled, treated;
	Labels lm;
	TimeLineApiModel timeLineApiModel;
	private float sumWithoutTax;
	/**
	 * Both tasks get this reference so a pending request does not keep the activity alive. Their
	 * onPostExecute skips all UI work once it has been collected.
	 */
	private WeakReference<OrderRequestActivity> weakAct = new WeakReference<>(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeLineApiModel = Core.getInstance().getDataHolder().getTimeLineApiModel();
		currency = timeLineApiModel.getHotel().getCurrency_code();
		setContentView(R.layout.activity_order_request);
		lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();

		progressBar = findViewById(R.id.activity_order_request_progress_bar);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("CHAT_LINK");
			// These three extras must hold decimal integer strings; Integer.parseInt throws on
			// null or non-numeric text.
			chat_id = Integer.parseInt(extras.getString("chat_id"));
			guestID = Integer.parseInt(extras.getString("guest_id"));
			hotelID = Integer.parseInt(extras.getString("hotel_id"));
			uuid = extras.getString("gl_unique", "");

		} else {
			showErr();
		}

		txtToolbarTitle = findViewById(R.id.title2);
		toolBarIcon = findViewById(R.id.toolbar_icon2);
		toolBarIcon.setImageDrawable(getResources().getDrawable(R.drawable.order_request));

		txtSumLabel = findViewById(R.id.txt_label_sum);
		txtLabelTotal = findViewById(R.id.txt_label_total);
		txtSumWithoutTax = findViewById(R.id.txt_sum_without_tax);
		txtTotal = findViewById(R.id.txt_total_price);

		BtnConfirm = findViewById(R.id.btn_confirm_request);

		bottomLayout = findViewById(R.id.bottom_layout);
		layoutSum = findViewById(R.id.layout_sum);
		layoutTotal = findViewById(R.id.layout_total);
		dividerView = findViewById(R.id.divider);
		dividerView2 = findViewById(R.id.divider2);

		recyclerViewOrder = findViewById(R.id.recyclerView_order);
		recyclerViewOrder.setHasFixedSize(false);
		mLayoutManager = new LinearLayoutManager(this);
		recyclerViewOrder.setLayoutManager(mLayoutManager);

		// hide the bottom bar while the soft keyboard is shown
		final View activityRootView = findViewById(R.id.parent);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// For example, at density 2.0 the limit is 400 px. A root of 1920 px with
						// this view at 1100 px gives a difference of 820, so the bar is hidden.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > dpToPx(OrderRequestActivity.this, 200)) {
							bottomLayout.setVisibility(View.GONE);
						} else {
							bottomLayout.setVisibility(View.VISIBLE);
						}
					}
				});

		txtToolbarTitle.setText(lm.getOrder_requests());
		txtSumLabel.setText(lm.getSum_without_tax());
		txtLabelTotal.setText(lm.getTotal());
		BtnConfirm.setText(lm.getConfirm_request());
		BtnConfirm.setOnClickListener(this);
		// Replaces the listener set in initBackButton with this activity's onClick, whose
		// toolbar_back2 case also calls onBackPressed.
		btnImgBack.setOnClickListener(this);

		// url is null when there are no extras or no CHAT_LINK, and then only the error is shown.
		if (url != null && !url.isEmpty()) {
			new OrderRequestApi(weakAct, url, uuid, guestID).execute();
		} else {
			showErr();
		}
	}

	@Override
	public void initToolbar() {
		toolbar_extern.setVisibility(View.GONE);

		toolbar = findViewById(R.id.toolbar2);
		setSupportActionBar(toolbar);

		initBackButton();

	}

	@Override
	public void initBackButton() {
		btnImgBack = findViewById(R.id.toolbar_back2);
		final View parent = (View) btnImgBack.getParent();  // button: the view you want to enlarge hit area
		// Posting defers the work until after layout, so getHitRect returns the button's real
		// bounds.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				btnImgBack.getHitRect(rect);
				rect.top -= 100;    // increase top hit area
				rect.left -= 100;   // increase left hit area
				rect.bottom += 100; // increase bottom hit area
				rect.right += 100;  // increase right hit area
				parent.setTouchDelegate( new TouchDelegate(rect , btnImgBack));
			}
		});

		btnImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_confirm_request:
				// adapter is created only in the status-0 branch of checkOrderStatus, the only
				// branch that makes this button visible. The remarks are captured at click time.
				remarks = adapter.getRemarks();
				doConfirmOrderDialog(OrderRequestActivity.this, lm.getAre_you_sure_you_want_to_confirm_your_orders(), lm.getYes(), lm.getEdit());
				setOrderRequestListener(new ShareActivity.OrderRequestListener() {
					@Override
					public void onConfirmOrderRequest() {
						progressBar.setVisibility(View.VISIBLE);
						// Uses the url and invoiceID returned by OrderRequestApi and the current
						// selections in orderList.
						new DoConfirmOrderApi(weakAct, url, uuid, guestID, hotelID, invoiceID, orderList, remarks).execute();
					}
				});
				break;
			case R.id.toolbar_back2:
				onBackPressed();
				break;
		}
	}

	void showErr() {
		progressBar.setVisibility(View.GONE);
		Snackbar.make(activityContainer, lgm.getMessages().getError(), Snackbar.LENGTH_SHORT).show();
	}

	private static class OrderRequestApi extends AsyncTask<String, String, Void> {
		WeakReference<OrderRequestActivity> weakAct;
		String url, uuid;
		int guestID;
		Pair<OrderRequestModel, Integer> orderResult;

		private OrderRequestApi(WeakReference<OrderRequestActivity> weakAct, String url, String uuid, int guestID) {
			this.weakAct = weakAct;
			this.url = url;
			this.uuid = uuid;
			this.guestID = guestID;
		}

		@Override
		protected Void doInBackground(String... strings) {
			orderResult = Core.getInstance().getAppService().postOrderRequest(url, uuid, guestID);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			final OrderRequestActivity activity = weakAct.get();

			if (activity != null) {
				activity.progressBar.setVisibility(View.GONE);

				// A 200 whose flag is false only hides the progress bar and leaves the list empty.
				if (orderResult.second == 200) {
					if (orderResult.first.isFlag()) {
						activity.title = orderResult.first.getTitle();
						activity.statusOrder = orderResult.first.getStatusOrder();
						activity.url = orderResult.first.getUrl();
						activity.invoiceID = orderResult.first.getInvoice_id();
						activity.orderList = orderResult.first.getDetailOrder();

						activity.checkOrderStatus();
					}
				} else {
					// 102 shows the no-internet label; any other failing code shows the generic
					// error label.
					String msg = orderResult.second == 102 ? activity.lm.getNo_internet_found() : activity.lm.getError();
					Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}

	private static class DoConfirmOrderApi extends AsyncTask<String, String, Void> {
		WeakReference<OrderRequestActivity> weakAct;
		String url, uuid, invoiceID, remarks;
		int guestID, hotelID;
		Pair<ConfirmOrderModels, Integer> confirmResult;
		List<DetailOrder> orderList;

		private DoConfirmOrderApi(WeakReference<OrderRequestActivity> weakAct, String url, String uuid, int guestID, int hotelID, String invoiceID, List<DetailOrder> orderList, String remarks) {
			this.weakAct = weakAct;
			this.url = url;
			this.uuid = uuid;
			this.guestID = guestID;
			this.hotelID = hotelID;
			this.invoiceID = invoiceID;
			this.orderList = orderList;
			this.remarks = remarks;
		}

		@Override
		protected Void doInBackground(String... strings) {
			// The order is always sent with the literal status "confirmed".
			confirmResult = Core.getInstance().getAppService().postConfirmOrder(url, guestID, hotelID, uuid, "confirmed", invoiceID, orderList, remarks);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			final OrderRequestActivity orderRequestActivity = weakAct.get();

			if (orderRequestActivity != null) {
				orderRequestActivity.progressBar.setVisibility(View.GONE);
				// On success the dialog's success callback closes the activity. On 117 the failure
				// callback does, and the dialog shows the server's own message.
				if (confirmResult.second == 200) {
					orderRequestActivity.doDoneDialog(1, orderRequestActivity, orderRequestActivity.lm.getConfirmation_message_has_been_sent_to_guest(),
							orderRequestActivity.lm.getRequest_confirmed(), orderRequestActivity.getDrawable(R.drawable.popup_success));
					orderRequestActivity.setOrderListener(new ShareActivity.OrderListener() {
						@Override
						public void onOrderSuccess() {
							orderRequestActivity.finish();
						}

						@Override
						public void onOrderFailed() {

						}
					});

				} else if (confirmResult.second == 117) {
					orderRequestActivity.doDoneDialog(2, orderRequestActivity, null, confirmResult.first.getMessage(),
							orderRequestActivity.getDrawable(R.drawable.popup_opss));
					orderRequestActivity.setOrderListener(new ShareActivity.OrderListener() {
						@Override
						public void onOrderFailed() {
							orderRequestActivity.finish();
						}

						@Override
						public void onOrderSuccess() {

						}
					});
				} else {
					String msg = confirmResult.second == 102 ? orderRequestActivity.lm.getNo_internet_found() : orderRequestActivity.lm.getError();
					Snackbar.make(orderRequestActivity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Converts density-independent pixels to pixels as dp times display density; for example, 200
	 * dp at density 3.0 gives 600 px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}

	/**
	 * Sums selected item prices only for a "Room Service" order. It counts the treated items and,
	 * in isCanceled, the items that are treated but not selected. For example, three items priced
	 * "12.50" (selected), "7.00" (unselected, treated) and "3.25" (selected) give a sum of 15.75
	 * and isCanceled 1. title must already be set and each price must parse as a float.
	 */
	private void calculateTotalPrice() {
		sumWithoutTax = 0;
		treated = 0;
		isCanceled = 0;
		if (orderList.size() != 0) {
			for (int i = 0; i < orderList.size(); i++) {
				if (title.equals("Room Service")) {
					if (orderList.get(i).isSelected()) {
						float itemPrice = Float.parseFloat(orderList.get(i).getItemPrice());
						sumWithoutTax += itemPrice;
					}
				}
				if (orderList.get(i).isTreated()) {
					treated++;
				}

				if (!orderList.get(i).isSelected() && orderList.get(i).isTreated()) {
					isCanceled++;
				}
			}
			if (title.equals("Room Service")) {
				// Sum and total show the same value, formatted to two decimals with the default
				// locale, so the separator may be a comma.
				txtSumWithoutTax.setText(currency + " " + String.format("%.2f", sumWithoutTax));
				txtTotal.setText(currency + " " + String.format("%.2f", sumWithoutTax));
			}
		}
		// The button is enabled once every item is treated, which is also true at once for an
		// empty list. Nothing here disables it again.
		if (treated == orderList.size()) {
			BtnConfirm.setBackground(getResources().getDrawable(R.drawable.button_blue));
			BtnConfirm.setEnabled(true);
		}
	}

	public void checkOrderStatus() {
		if (statusOrder == 0) {
			calculateTotalPrice();
			adapter = new OrderRequestAdapter(OrderRequestActivity.this, orderList, currency);
			recyclerViewOrder.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			adapter.setClickListener(new OrderRequestAdapter.OrderRequestListener() {
				@Override
				public void onClickListener(int position, boolean isSelected) {
					// A tap marks the item treated whatever its new selection. The recount then
					// decides whether the adapter shows the cancelled-item state.
					orderList.get(position).setSelected(isSelected);
					orderList.get(position).setTreated(true);
					calculateTotalPrice();
					if (isCanceled > 0) {
						adapter.setHaveItemCanceled(true);
					} else {
						adapter.setHaveItemCanceled(false);
					}
					adapter.notifyDataSetChanged();
				}
			});

			if (title.equals("Room Service")) {
				layoutSum.setVisibility(View.VISIBLE);
				layoutTotal.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.VISIBLE);
				dividerView2.setVisibility(View.VISIBLE);
			} else {
				layoutSum.setVisibility(View.GONE);
				layoutTotal.setVisibility(View.GONE);
				dividerView.setVisibility(View.GONE);
				dividerView2.setVisibility(View.GONE);
			}

			BtnConfirm.setVisibility(View.VISIBLE);

		} else {
			// Any non-zero status shows the items read-only and hides the totals and the confirm
			// button.
			detailAdapter = new OrderDetailItemAdapter(OrderRequestActivity.this, orderList, currency);
			recyclerViewOrder.setAdapter(detailAdapter);
			detailAdapter.notifyDataSetChanged();
			layoutSum.setVisibility(View.GONE);
			layoutTotal.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
			dividerView2.setVisibility(View.GONE);
			BtnConfirm.setVisibility(View.GONE);
		}
	}
}
