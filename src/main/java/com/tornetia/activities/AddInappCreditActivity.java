/*
 * Builds the add-credit shop: each start asks the server for product groups, and the array reply
 * is split by group type into web, in-app and reward lists, each shown as a collapsible category
 * with products laid out three per row. In-app tiles are drawn only after the billing helper
 * returns prices for the keys the server listed, so both the billing-ready callback and the server
 * reply lead into gotInappProductsFromTornetia. A tap routes on the product's type field to a web
 * payment screen, the billing helper or the IronSource offerwall. expandedGroup tracks the open
 * category so that opening another one closes it first.
 */
package com.tornetia.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.tornetia.BatchCommCallback;
import com.tornetia.Comm;
import com.tornetia.R;
import com.tornetia.billing.InAppProductInfo;
import com.tornetia.billing.InappHelper;
import com.tornetia.billing.Product;
import com.tornetia.util.Log;
import com.tornetia.util.StringUtil;
import com.tornetia.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import views.ActionBarCustomView;

public final class AddInappCreditActivity extends BaseFragmentActivity
		implements BatchCommCallback {

	protected static final String TAG = "InAppAct";

	/**
	 * Request codes compared in onRequestPermissionsResult.
	 */
	private static final int AARKI_READ_PHONE_PERM_REQUEST_CODE = 1;
	private static final int ADSM_READ_PHONE_PERM_REQUEST_CODE = 2;

	/**
	 * Values stamped into Product.type and switched on in ProductClickListener to pick the
	 * purchase path; they only need to be distinct.
	 */
	private static final int REWARD_PRODUCT = 3;
	private static final int INAPP_PRODUCT = 1;
	private static final int WEB_PRODUCT = 2;
	private static final int VIDEO_PRODUCT = 4;

	private ActionBarCustomView mBackActionAndTitle;

	private boolean spayInited;
	/**
	 * Set on the first offerwall tap, so later taps skip SDK init and listener setup.
	 */
	private boolean ironSourceInited;
	private boolean ssaVideoInited;

	protected LinearLayout categoriesContainer;
	private Product currentProduct;

	/**
	 * The category view currently open, or null; toggleGroupItemExpansion keeps it in step and
	 * clearCategoryItems resets it when the views are removed.
	 */
	protected View expandedGroup;

	// InApp
	protected InappHelper inapp;
	/**
	 * Category created for the "iap" group; it gets its tiles only later, from
	 * gotInappProductsFromBilling.
	 */
	protected LinearLayout inappProductLayout;
	/**
	 * Each list stays null until its group arrives in the server reply; after that
	 * parseJsonProducts always supplies a list, possibly empty.
	 */
	protected ArrayList<Product> webProducts = null;
	protected ArrayList<Product> rewardProducts = null;
	/**
	 * initialInappProducts holds the server's in-app entries, still unpriced; inappProducts holds
	 * the subset billing also knows, with prices filled in.
	 */
	protected ArrayList<Product> initialInappProducts = null;
	protected ArrayList<Product> inappProducts = null;
	/**
	 * True from onStart until the server list has been parsed; while set, updateUI shows the
	 * spinner and never the empty-list message.
	 */
	boolean loading = true;
	/**
	 * Layout inflated for each product tile; onCreate swaps in the tablet version.
	 */
	private int product_item_layout = R.layout.list_item_product;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);
		if(Utils.isTablet(this)){
			product_item_layout = R.layout.list_item_product_tablet;
		}
		helper.updateActivityTitle(R.string.add_credit_title);
		categoriesContainer = findViewById(R.id.categories_container);

		// inapp may be null, in which case prepareInapp and gotInappProductsFromTornetia return at
		// once.
		inapp = app.getInappHelper();
		prepareInapp();
	}


	private void prepareInapp() {

		if (inapp == null) {
			return;
		}
		String title = String.format(
				getString(R.string.shop_inapp_title), inapp.getTitle());

		// In-app products need both billing readiness and the server list.
		// gotInappProductsFromTornetia runs from this callback and from the server response, so
		// whichever arrives last sends the request.
		inapp.setShopCallback(new InappHelper.Callback() {

			@Override
			public void inappBillingReady(boolean result) {
				gotInappProductsFromTornetia(); // this might proceed to
												// biling's processing as soon
												// as possible
			}

			@Override
			public void gotProductsFromInappBilling(boolean successful,
					ArrayList<InAppProductInfo> products) {
				// Billing's answer to the price request sent by gotInappProductsFromTornetia.
				gotInappProductsFromBilling(successful, products);
			}

			@Override
			public void inappProductPurchased(String receipt) {
			}

			@Override
			public void inappProductConsumed(String receipt) {
				// Success is reported on consumption; inappProductPurchased does nothing here.
				Log.v(TAG, "Inapp consumed receipt="+receipt);
				showSuccess();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start rebuilds the screen: categories are removed and the spinner shown before the
		// list is fetched again, so returning from a purchase redraws from fresh server data.
		loading = true;
		clearCategoryItems();
		updateUI();

		// get product list from server
		getComm().queryGetIapProducts(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		IronSource.onResume(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
		IronSource.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Dropping the callback stops billing from calling into this activity after it is gone;
		// inapp being null then makes gotInappProductsFromTornetia return false.
		if (inapp != null) {
			inapp.setShopCallback(null);
			inapp = null;
		}
		super.onDestroy();
	}
	/**
	 * Removes every category and forgets the open one, since that view has left the container.
	 */
	private void clearCategoryItems(){
		categoriesContainer.removeAllViews();
		expandedGroup = null;
	}

	/**
	 * Inflates a category and appends it. The first one added after a clear is recorded as
	 * expandedGroup without toggling, so it keeps its layout's default state; each later one is
	 * toggled once, flipping its product list's visibility and becoming expandedGroup if that
	 * opens it.
	 */
	private View addCategoryGroupItem() {
		View groupView = getLayoutInflater().inflate(R.layout.credit_group_item, categoriesContainer, false);
		categoriesContainer.addView(groupView);

		if(expandedGroup == null)
			expandedGroup = groupView;
		else toggleGroupItemExpansion(groupView);

		return groupView;
	}

	// Update the UI from current properties.
	void updateUI() {
		boolean showLoadingUI = loading;
		// The message needs loading to be over and all three lists null or empty. Because
		// inappProducts stays null until billing replies, a reply holding only an "iap" group
		// shows it until gotInappProductsFromBilling calls updateUI with priced products.
		boolean showProblemUI = !loading
				&& (inappProducts == null || inappProducts.isEmpty())
				&& (webProducts == null || webProducts.isEmpty())
				&& (rewardProducts == null || rewardProducts.isEmpty());
		
		findViewById(R.id.products_progress).setVisibility(
				showLoadingUI ? View.VISIBLE : View.GONE);
		findViewById(R.id.products_none).setVisibility(
				showProblemUI ? View.VISIBLE : View.GONE);
	}

	// Update the UI - a caller registered a successful payment
	void showSuccess() {
		String title = "Payment successful";
		String dialog = String.format("Your balance is now %s.", app.getData().getBalanceWithCurrency());
		helper.showInfo(title, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// give the event to Inapp first
		if (inapp != null && inapp.handleActivityResult(requestCode, resultCode, data)) { 
			Log.d(TAG, "onActivityResult handled by InappHelper.");
			// Returning here keeps billing results away from the base handler.
			return;
		}

		// Request code ACT_REQ_REWARD_SPONSORPAY is only logged and is not passed to the base
		// handler.
		if (requestCode == ACT_REQ_REWARD_SPONSORPAY) {
			Log.d(TAG, "onActivityResult - back from SponsorPay. Result=" + resultCode);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * AddWebCreditActivity reads these two values back as the "key" and "url" extras.
	 */
	protected void beginWebPurchase(Product product) {
		Intent intent = new Intent(this, AddWebCreditActivity.class);
		intent.putExtra("key", product.key);
		intent.putExtra("url", product.url);
		startActivity(intent);
	}

	/**
	 * For the IronSource key, the first tap initialises the SDK with the product's apikey and the
	 * user id from prefs and installs a listener; each tap then shows the offerwall only if the
	 * SDK reports one available, so a tap before it is ready has no visible effect.
	 */
	protected void beginRewardPurchase(Product product) {
		String userid = helper.getApp().getPrefs().getUserid();

		if(Product.REWARD_SSA.equals(product.key)) {
			String appKey = product.apikey;
			Log.v(TAG, "Supersonic: appKey=" + appKey + " userId=" + userid);
			if (!ironSourceInited) {
				ironSourceInited = true;
				IronSource.setUserId(userid);
				IronSource.init(this, appKey);
				IronSource.setOfferwallListener(new OfferwallListener() {
					@Override
					public boolean onOfferwallAdCredited(int i, int i1, boolean b) {
						return false;
					}

					@Override
					public void onOfferwallAvailable(boolean b) {

					}

					@Override
					public void onOfferwallClosed() {

					}

					@Override
					public void onOfferwallShowFailed(IronSourceError ironSourceError) {

					}

					@Override
					public void onOfferwallOpened() {

					}

					@Override
					public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {

					}
				});
			}
			if (IronSource.isOfferwallAvailable()) {
				IronSource.showOfferwall();
			}

		}else if(Product.REWARD_TJOY.equals(product.key)){
			String[] ids = product.apikey.split(",");
			if(ids.length == 2) {
				String placementName = ids[0];
				String events = ids[1];
			}
		}
	}

	protected void beginVideoPurchase(Product product) {
		String userid = helper.getApp().getPrefs().getUserid();

		if(Product.REWARD_SSA.equals(product.key)) {
			String rvKey = product.apikey;
			Log.v(TAG, "Supersonic: appKey=" + rvKey + " userId=" + userid);

		}else if(Product.REWARD_SPAY.equals(product.key)){
			String appId = product.apikey;
		}
	}

	/**
	 * Runs during parsing, while loading is still true, so updateUI here only keeps the spinner
	 * up. webProducts is never null at this point because parseJsonProducts always returns a list;
	 * tagging each entry WEB_PRODUCT makes a tap open the web screen.
	 */
	private void gotWebProductsFromTornetia()
	{
		updateUI();

		if (webProducts.isEmpty())
			return;

		// change the products to WEB_PRODUCT
		for (Product p : webProducts) {
			p.type = WEB_PRODUCT;
		}
	}
	
	/**
	 * Returns true only when the price request was sent. Each early return stands for one missing
	 * input (no helper, billing not ready, server list not yet parsed), so only the later of the
	 * two triggers gets through.
	 */
	protected boolean gotInappProductsFromTornetia() {
		if (inapp == null) {
			return false; // don't even try
		}
		if (!inapp.isInappBillingReady()) {
			return false; // not yet
		}
		if (initialInappProducts == null) {
			return false; // tornetia products not ready
		}
		if (initialInappProducts.isEmpty()) {
			// no point to try to get them from GoogleBilling's
			updateUI();
			return false;
		}

		// ok, it's the right time to pick them up from GB
		inapp.requestInappProducts(initialInappProducts);
		return true;
	}
	/**
	 * inappProducts is replaced by a new empty list even when billing failed, so later updateUI
	 * calls see no in-app products. Each billing entry is matched to a server product by key,
	 * takes the billing price in place of the placeholder and is kept; unknown keys are logged and
	 * dropped. E.g. server keys a, b, c and billing a, c give two tiles, a then c, in billing
	 * order.
	 */
	protected void gotInappProductsFromBilling(boolean successful,
			ArrayList<InAppProductInfo> products) {

		inappProducts = new ArrayList<Product>();
		if (!successful) {
			Log.e(TAG, "getInappProductsFromBilling not ok");
			return;
		}

		// combine the products from the Tornetia server (initialInappProducts)
		// and from the Google Play Billing (proucts).
		for (InAppProductInfo p : products) {
			// find the matching product
			Product result = null;
			for (Product vp : initialInappProducts) {
				if (vp.key.equals(p.key)) {
					result = vp;
					break;
				}
			}
			if (result != null) {
				// all the fields but the price come from Tornetia
				result.replace(Product.PRICE_PLACEHOLDER, p.price);
				inappProducts.add(result);
			} else {
				Log.e(TAG, "Got unknown SKU(key) from billing - " + p.key);
			}
		}

		if ((inappProducts == null) || inappProducts.isEmpty()) {
			// no good products, maybe try again?
			Log.e(TAG, "getInappProductsFromBilling inappProducts empty");
			return;
		}

		Log.e(TAG, "getInappProductsFromBilling inappProducts count: "
				+ inappProducts.size());
		// change the products to INAPP_PRODUCT
		for (Product p : inappProducts) {
			p.type = INAPP_PRODUCT;
		}

		// Relies on inappProductLayout having been set when the "iap" group was parsed.
		createProductsUI(inappProductLayout, inappProducts);
		updateUI();
	}

	/**
	 * A null or empty list hides the whole category. Otherwise prod_list is cleared and filled
	 * with horizontal rows of up to three tiles; e.g. 7 products give rows at i = 0, 3 and 6
	 * holding 3, 3 and 1 tiles, the last row ending at Math.min(6 + 3, 7) = 7.
	 */
	private void createProductsUI(View group, List<Product> prods){
		if(prods == null || prods.isEmpty())group.setVisibility(View.GONE);
		else{
			LinearLayout gridLayout = (LinearLayout)group.findViewById(R.id.prod_list);
			gridLayout.removeAllViews();
			int NUMBER_OF_COLUMNS = 3;
			LayoutInflater inflater = getLayoutInflater();

			for (int i = 0; i < prods.size(); i += NUMBER_OF_COLUMNS) {
				LinearLayout l = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				l.setOrientation(LinearLayout.HORIZONTAL);

				gridLayout.addView(l, lp);

				for (Product p : prods.subList(i, Math.min(i + NUMBER_OF_COLUMNS, prods.size())) ) {

					// gridLayout only supplies layout parameters for inflation; the tile itself is
					// attached to the row l.
					View productView = inflater.inflate(product_item_layout, gridLayout, false);
					TextView title = (TextView) productView.findViewById(R.id.title);
					TextView subTitle = (TextView) productView.findViewById(R.id.subtitle);

					title.setText(p.title);
					subTitle.setText(p.subtitle);
					subTitle.setVisibility(StringUtil.isNotEmpty(p.subtitle) ? View.VISIBLE : View.GONE);

					// Each listener carries its own product, so the click knows which purchase
					// path to take.
					productView.setOnClickListener(new ProductClickListener(p));
					l.addView(productView);

				}
			}
		}
	}


	@Override
	public void onCommResponse(String command, org.json.JSONArray response) {
		// Only the product-list command is handled here; loading is cleared after parsing, so
		// updateUI calls made while parsing still show the spinner.
		if(command == Comm.REQ_GET_PRODUCTS){
			parseGetIapProductsResponse(response);
			loading = false;
			updateUI();


			Log.e("check ",response.toString());
		}
	}
	
	@Override
	public void onCommResponse(String command, org.json.JSONObject response){
		super.onCommResponse(command, response);
	}

	/**
	 * Groups are handled in server order, and each known type appends one category in that order;
	 * unknown types are skipped. A repeated type adds a second category but replaces the stored
	 * list, e.g. two "web" groups leave webProducts holding the second group's products.
	 */
	private void parseGetIapProductsResponse(JSONArray productGroups){
		View groupView;
		for(int i = 0; i < productGroups.length(); i++){
			JSONObject group = productGroups.optJSONObject(i);
			String groupType = group.optString("type");

			switch (groupType){
				case "web":
					groupView = addCategoryGroupItem();
					webProducts = parseJsonProducts(group.optJSONArray("products"), false);
					gotWebProductsFromTornetia();
					initProductGroupItem(groupView, group);
					createProductsUI(groupView, webProducts);
					break;
				case "iap":
					initialInappProducts = parseJsonProducts(group.optJSONArray("products"), false);
					gotInappProductsFromTornetia();
					// The in-app category starts without tiles; gotInappProductsFromBilling fills
					// it once prices arrive.
					inappProductLayout = (LinearLayout) addCategoryGroupItem();
					initProductGroupItem(inappProductLayout, group);
					break;
				case "reward":
					groupView = addCategoryGroupItem();
					// true makes parseJsonProducts tag reward entries and add their video entries.
					rewardProducts = parseJsonProducts(group.optJSONArray("products"), true);
					initProductGroupItem(groupView, group);
					createProductsUI(groupView, rewardProducts);
					break;
			}

		}
	}

	/**
	 * Title and subtitle are null-checked before use; icon and header are used directly. The
	 * header tap goes to GroupHeaderClickListener for this category.
	 */
	private void initProductGroupItem(View groupView, JSONObject category){
		TextView title = (TextView)groupView.findViewById(R.id.title);
		if(title != null)title.setText(category.optString("title"));
		TextView subtitle = (TextView)groupView.findViewById(R.id.subtitle);
		if(subtitle != null)subtitle.setText(category.optString("subtitle"));
		ImageView icon = (ImageView)groupView.findViewById(R.id.icon);
		icon.setImageResource(getIconForType(category.optString("type")));
		View headerView = groupView.findViewById(R.id.header);
		headerView.setOnClickListener(new GroupHeaderClickListener(groupView));
	}

	/**
	 * Returns 0 for any other type; the callers shown here only pass the three types handled.
	 */
	private int getIconForType(String type){
		switch (type) {
			case "reward":
				return R.drawable.ic_payments_good;

			case "iap":
				return R.drawable.ic_payments_favourites;

			case "web":
				return R.drawable.ic_payments_check;

		}
		return 0;
	}

	/**
	 * Makes the headers act as an accordion: tapping a closed category first closes the one in
	 * expandedGroup and then opens it, while tapping the open one simply closes it.
	 */
	public class GroupHeaderClickListener implements View.OnClickListener {

		private View groupView;

		public GroupHeaderClickListener(View v){
			groupView = v;
		}

		@Override
		public void onClick(View v) {
			if(expandedGroup != null && groupView != expandedGroup){
				toggleGroupItemExpansion(expandedGroup);
			}
			toggleGroupItemExpansion(groupView);
		}
	}

	/**
	 * Flips prod_list visibility and sets the matching arrow and header colour. expandedGroup is
	 * set on opening and cleared only when the view being closed is the recorded one; a view
	 * without prod_list is left untouched.
	 */
	private void toggleGroupItemExpansion(View view){
		View products = view.findViewById(R.id.prod_list);
		ImageView openCloseImage = (ImageView) view.findViewById(R.id.open_close_icon);
		View header = view.findViewById(R.id.header);

		if(products != null) {
			if (products.getVisibility() == View.VISIBLE) {
				products.setVisibility(View.GONE);
				openCloseImage.setImageResource(R.drawable.ic_payments_arrow_close);
				header.setBackgroundColor(getResources().getColor(R.color.white));

				if(expandedGroup == view)
					expandedGroup = null;

			} else {
				products.setVisibility(View.VISIBLE);
				openCloseImage.setImageResource(R.drawable.ic_payments_arrow_open);
				header.setBackgroundColor(getResources().getColor(R.color.payments_group_bg));
				expandedGroup = view;
			}
		}
	}

	/**
	 * Always returns a list, empty when prods is null or empty, and skips entries for which
	 * createFromJson returns null. For reward groups each product is tagged REWARD_PRODUCT and, if
	 * it has reward videos, followed by a second product parsed again from the same JSON, so it is
	 * a separate object, then retitled and keyed as an IronSource VIDEO_PRODUCT. E.g. two reward
	 * entries, the first with videos, yield three products.
	 */
	private ArrayList<Product> parseJsonProducts(JSONArray prods, boolean isReward){
		ArrayList<Product> products = new ArrayList<>();
		if(prods != null && prods.length() > 0){
			int len = prods.length();
			for(int i = 0; i < len; i++){
				JSONObject o = prods.optJSONObject(i);
				Product p = Product.createFromJson(o, isReward);
				if(p != null) {
					products.add(p);
					if(isReward) {
						p.type = REWARD_PRODUCT;
						if (p.hasRewardVideos()) {
							Product pRV = Product.createFromJson(o, isReward);
							pRV.title = "Videos";
							pRV.type = VIDEO_PRODUCT;
							pRV.key = Product.REWARD_SSA;
							pRV.apikey = "YOUR_IRONSOURCE_APP_KEY";
							products.add(pRV);
						}
					}
				}
			}
		}

		return products;
	}

	/**
	 * Dispatches on the type stamped on the product; a type matching none of the four cases does
	 * nothing.
	 */
	public class ProductClickListener implements View.OnClickListener{

		private Product product;

		public ProductClickListener(Product p){
			product = p;
		}

		@Override
		public void onClick(View v) {
			switch (product.type){
				case WEB_PRODUCT:
					beginWebPurchase(product);
					break;
				case INAPP_PRODUCT:
					inapp.beginPurchase(product, AddInappCreditActivity.this);
					break;
				case REWARD_PRODUCT:
					beginRewardPurchase(product);
					break;
				case VIDEO_PRODUCT:
					beginVideoPurchase(product);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if (requestCode == AARKI_READ_PHONE_PERM_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
		}else if(requestCode == ADSM_READ_PHONE_PERM_REQUEST_CODE){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
		}
	}
}
