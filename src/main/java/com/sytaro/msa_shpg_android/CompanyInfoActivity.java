/*
 * Shows the company base information already held by BlmCompanyImpl, then requests the service
 * ports and logo names. Those arrive later and are drawn by initSvrPortInfo. The static instance,
 * set after the views are bound, is how other code reaches the live screen to deliver them.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.android.model.impls.BlmCompanyImpl;
import com.renvibex.android.model.types.CompanyObject;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class CompanyInfoActivity extends Activity {
	private static CompanyInfoActivity instance = null;

	private ImageView cmpLogo;
	private TextView cmpServicePorts;

	public static CompanyInfoActivity instance() {
		return instance;
	}

	protected int getLayoutId() {
		return R.layout.activity_company_info;
	}

	protected void setInstance() {
		instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		setTitle(R.string.cmp_title);

		cmpLogo = (ImageView) findViewById(R.id.cmp_logo);
		cmpServicePorts = (TextView) findViewById(R.id.cmp_serviceports);

		// 公司基本信息(3072的回复)
		CompanyObject company = BlmCompanyImpl.Instance().getCompanyBaseInfo();
		// Without stored info, a new cleared object is used so every field below still gets set
		// instead of failing on a null company.
		if (company == null) {
			company = new CompanyObject();
			company.clear();
		}
		((TextView) findViewById(R.id.cmp_name)).setText(company.getName());
		((TextView) findViewById(R.id.cmp_country)).setText(company.getCountry());
		((TextView) findViewById(R.id.cmp_address)).setText(company.getAddr());
		((TextView) findViewById(R.id.cmp_tel)).setText(company.getTel());
		((TextView) findViewById(R.id.cmp_fax)).setText(company.getFax());
		((TextView) findViewById(R.id.cmp_email)).setText(company.getEmail());
		((TextView) findViewById(R.id.cmp_website)).setText(company.getWeb());
		if (company.getSvrtypes() != null)
			((TextView) findViewById(R.id.cmp_servicetypes)).setText(TextUtils.join("\n", company.getSvrtypes()));

		// 国旗按ISO3代码的小写名取图片
		String iso = company.getIso3();
		if (iso != null && !iso.isEmpty()) {
			// getIdentifier returns 0 when no drawable has that name, so an unknown code leaves
			// the flag image unset.
			int resId = getResources().getIdentifier(iso.toLowerCase(Locale.ROOT), "drawable", getPackageName());
			if (resId != 0)
				((ImageView) findViewById(R.id.cmp_iso)).setImageResource(resId);
		}

		// Set before the requests below so a reply that arrives afterwards finds this screen with
		// cmpServicePorts and cmpLogo already bound.
		setInstance();

		// 服务港口和logo: 回复(3073, 3587)后由主界面调用initSvrPortInfo
		if (company.getId() != null && !company.getId().isEmpty()) {
			BlmCompanyImpl.Instance().reqCompanyServicePortInfo(company.getId());
			BlmCompanyImpl.Instance().reqCompanyLogoNameInfo(company.getId());
		}
	}

	/*
	 * 显示服务港口和公司logo, 可在网络线程调用
	 */
	public void initSvrPortInfo() {
		// Posted to the UI thread. A null port list empties the text, and only the first logo name
		// is loaded.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> ports = BlmCompanyImpl.Instance().getCompanyServicePortInfo();
				cmpServicePorts.setText(ports == null ? "" : TextUtils.join("\n", ports));

				ArrayList<String> logos = BlmCompanyImpl.Instance().getCompanyLogoNameInfo();
				if (logos != null && !logos.isEmpty())
					new ImageLoader().loadImage(Utils.getPictureUrlByID(logos.get(0)), cmpLogo);
			}
		});
	}
}
