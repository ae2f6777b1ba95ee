/*
 * Wraps an IabHelper and turns its asynchronous results into BillingListener calls. The
 * constructor starts setup at once, and a successful setup starts an inventory query whose outcome
 * reaches the listener through inventoryListener. A purchase starts with launchPurchase and
 * finishes in purchaseListener, which needs the host Activity to pass its results through
 * onActivityResult. Every callback is guarded against a null listener, so a manager may be built
 * without one.
 */
package jp.obmenix.interfair;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.obmenix.interfair.billing.util.IabHelper;
import jp.obmenix.interfair.billing.util.IabResult;
import jp.obmenix.interfair.billing.util.Inventory;
import jp.obmenix.interfair.billing.util.Purchase;

public class BillingManager {

	private BillingListener callback;
	private IabHelper helper;

	/**
	 * インベントリ取得終了イベント
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Logger.log( "Query inventory finished." );

			// A missing helper is reported as an inventory failure with whatever result and
			// inventory arrived, so the listener still hears back from the query.
			if (helper == null) {
				// ヘルパーが無い場合
				if ( callback != null ) {
					callback.onInventoryFailure( result, inv );
				}
				return;
			}

			// Is it a failure?
			if ( result.isFailure() ) {
				Logger.log( "Failed to query inventory: " + result );
				if ( callback != null ) {
					callback.onInventoryFailure( result, inv );
				}
				return;
			}

			Logger.log( "Query inventory was successful." );

			if (callback != null) {
				callback.onInventorySuccess( result, inv );
			}
		}
	};

	/**
	 * 購入処理終了イベント
	 */
	IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {

		public void onPurchaseFinished(IabResult result, Purchase purchase) {

			Logger.log( "Purchase finished: " + result + ", purchase: " + purchase );

			// Unlike the inventory path, a missing helper here ends the purchase silently: neither
			// purchase callback fires.
			if (helper == null) {
				// ヘルパーが無い場合
				return;
			}

			// 購入に失敗
			if ( result.isFailure() ) {
				Logger.log( "Error purchasing: " + result );
				if ( callback != null ) {
					callback.onPurchaseFailure( result, purchase );
				}
				return;
			}

			// A purchase the helper reported as successful still goes through verifyPurchase; a
			// false answer is reported as a failure that carries the original, successful result
			// object.
			if (!verifyPurchase(purchase)) {
				Logger.log( "Error purchasing. Authenticity verification failed." );
				if ( callback != null ) {
					callback.onPurchaseFailure( result, purchase );
				}
				return;
			}

			Logger.log( "Purchase successful." );

			if ( callback != null ) {
				callback.onPurchaseSuccess( result, purchase );
			}
		}
	};

	/**
	 * 消費処理終了イベント
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
	};

	/**
	 * 課金の監視を開始
	 */
	public BillingManager(Context context, String key, final BillingListener listener) {
		// Stored before setup starts, because the setup callback reads this field.
		callback = listener;

		Logger.log( "Crearing IAB helper." );
		helper = new IabHelper( context, key );

		helper.enableDebugLogging( false );

		Logger.log( "Starting setup." );
		helper.startSetup( new IabHelper.OnSetupFinishedListener() {

			public void onSetupFinished(IabResult result) {
				Logger.log( "Setup finished." );

				// The setup result is checked before the helper, so both cases report
				// onSetupFailure with the same setup result.
				if (!result.isSuccess()) {
					// セットアップに失敗した
					Logger.log("Problem setting up in-app billing: " + result);
					if (callback != null) {
						callback.onSetupFailure(result);
					}
					return;
				}

				if (helper == null) {
					// ヘルパーが無い場合
					if ( callback != null ) {
						callback.onSetupFailure( result );
					}
					return;
				}

				Logger.log( "Setup successful. Querying inventory." );
				// The inventory query is started before onSetupSuccess is called, and its result
				// arrives separately through inventoryListener.
				helper.queryInventoryAsync(inventoryListener);

				if ( callback != null ) {
					callback.onSetupSuccess( result );
				}
			}
		});
	}

	/**
	 * onActivityResultを受け取る為に
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data 結果のインテント
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log( "purchaseActivityResult(" + requestCode + "," + resultCode + "," + data );
		if (helper == null) {
			return;
		}

		// The helper returns false for results it does not handle; this method only logs the
		// handled case and leaves other results to the caller.
		if (helper.handleActivityResult(requestCode, resultCode, data)) {
			Logger.log( "onActivityResult handled by IABUtil." );
		}
	}


	/**
	 * 購入処理を開始する
	 * @param activity 購入画面を起動するActivity
	 * @param sku 商品ID
	 * @param requestCode リクエストコード
	 * @param extraData 購入時のペイロード
	 */
	public void launchPurchase(Activity activity, String sku, int requestCode, String extraData) {
		// With no helper, or when launching throws, the failure callback gets null for both result
		// and purchase, so implementers must check them before use.
		if (helper == null) {
			if (callback != null) {
				callback.onPurchaseFailure(null, null);
			}
			return;
		}

		try {
			helper.launchPurchaseFlow( activity, sku, requestCode, purchaseListener, extraData );
		} catch ( Exception e ) {
			Logger.log( "Exception in startPurchase, %s", e.getMessage() );
			if (callback != null) {
				callback.onPurchaseFailure(null, null);
			}
		}
	}

	/**
	 * 購入履歴の認証
	 */
	public boolean verifyPurchase( Purchase purchase ) {
		String payload = purchase.getDeveloperPayload();

		// ペイロードは取得するが検証はせず、常にtrueを返す
		return true;
	}

}
