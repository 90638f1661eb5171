/*
 * Lets the user buy satellite AIS viewing. onCreate shows any fee already stored and asks for the
 * current price. The buy button shows a spinner and requests an order number, and payProgress then
 * pays that order with the stored fee, closes the spinner and asks for the privileges again. The
 * static fee and instance fields link the screen to replies that arrive outside it, and setFee
 * moves to the UI thread before it touches any view.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.impls.BlmUserManager;
import com.sytaro.msa_shpg_android.pay.PaymentStandIn;

public class PayActivity extends Activity {
	/**
	 * The screen that setFee updates; it is set at the end of onCreate.
	 */
	public static PayActivity instance;

	// 卫星AIS查看的价格, 由4371的回复设置
	private static String fee;

	public ProgressDialog mpDialog;
	private TextView priceText;

	public static void setFee(String newFee) {
		fee = newFee;
		final PayActivity act = instance;
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					act.showFee();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LauncherActivity.isPhone)
			setContentView(R.layout.pay_layout);
		else
			setContentView(R.layout.phone_pay_layout);

		priceText = (TextView) findViewById(R.id.price);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.connect_tip));
		mpDialog.setIndeterminate(true);
		mpDialog.setCancelable(true);

		Button buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 申请订单号, 回复(4370)后由BlmService调用payProgress
				mpDialog.show();
				BlmUserManager.instance().reqGenOrderNo(1);
			}
		});

		// This is set only after priceText exists, so a fee that arrives through setFee can be
		// shown at once.
		instance = this;
		showFee();
		BlmAisManagerImplement.instance().reqAisPrice(1);
	}

	/**
	 * Does nothing until a fee has arrived; a fee stored on an earlier visit shows at once.
	 */
	private void showFee() {
		if (fee != null)
			priceText.setText(getString(R.string.price) + " " + fee + " " + getString(R.string.satellite_unit));
	}

	/*
	 * 把订单交给支付服务; 支付结果出来后重新获取权限
	 */
	public void payProgress(String tradeNo) {
		Log.i("pay", "trade no: " + tradeNo);
		boolean paid = PaymentStandIn.pay(tradeNo, fee);
		if (mpDialog.isShowing())
			mpDialog.dismiss();

		// Privileges are asked for again whether or not the payment succeeded.
		BlmUserManager.instance().ReqPrivileges();

		if (paid) {
			Toast.makeText(this, R.string.finish, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.satellite_title)
					.setMessage(R.string.remote_call_failed)
					.setPositiveButton(R.string.OK, null)
					.show();
		}
	}
}
