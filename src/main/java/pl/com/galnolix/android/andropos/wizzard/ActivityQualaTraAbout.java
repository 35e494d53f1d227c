/*
 * Shows an about screen with a row of feature icons and one shared text view. onCreate inflates
 * the layout, caches the text view and eight icons, and makes an optional link area open an
 * external address. Tapping an icon puts a bold caption and its description into the text view and
 * marks only that icon as activated. onIconClick relies on onCreate having filled specDescView and
 * iconViews first.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityQualaTraAbout extends ActivityBase2 {

	/**
	 * Shared target for every description; set in onCreate, so icon taps before that would
	 * dereference null.
	 */
	private TextView specDescView = null;	
	/**
	 * Filled once in onCreate with the eight feature icons; an icon left out of this list is never
	 * activated or cleared.
	 */
	private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
				
	/**
	 * Matches by view id, so only the tapped icon ends up activated; a view whose id is not in the
	 * list clears every icon.
	 */
	private void setActiveIcon(View view) {
		for(ImageView v : iconViews) {
			v.setActivated(v.getId() == view.getId());
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_qualatra_about);
						
		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		
		specDescView = (TextView) findViewById(R.id.tv_specDesc);
		// The hint stays visible until the first icon tap replaces it with text.
		specDescView.setHint(getString(R.string.about_nc_tvHint));
		
		iconViews.add((ImageView) findViewById(R.id.imgNcCloudSecurity));
		iconViews.add((ImageView) findViewById(R.id.imgNcProductManagement));
		iconViews.add((ImageView) findViewById(R.id.imgNcClientsInvoices));
		iconViews.add((ImageView) findViewById(R.id.imgNcAnalysisReports));
		iconViews.add((ImageView) findViewById(R.id.imgNcBusinessAdministration));
		iconViews.add((ImageView) findViewById(R.id.imgNcIncomeGrowth));
		iconViews.add((ImageView) findViewById(R.id.imgNcScalabilityDevelopment));
		iconViews.add((ImageView) findViewById(R.id.imgNcAlwaysOnline));
		
		View layLink = findViewById(R.id.lay_specLink);
        // The link area is optional in the layout; without this check onCreate would fail when it
        // is absent.
        if(layLink != null) {
	        layLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TAppAndroPos.getInstance().openExternalUri("http://www.cloudservice.example", ActivityQualaTraAbout.this);
				}
			});
        }
	}
	
	public void onBtnCancel(View view) {
		onBackPressed();
	}
	
	public void onIconClick(View view) {
		String caption = "";
		String long_desc = "";
		// An id not covered here leaves caption and description empty, so the view shows only an
		// empty bold tag and a space.
		switch(view.getId()) {
			case R.id.imgNcCloudSecurity:
				caption = getString(R.string.about_nc_cloud_security_title);
				long_desc = getString(R.string.about_nc_cloud_security_desc);
				break;
			case R.id.imgNcProductManagement:
				caption = getString(R.string.about_nc_product_management_title);
				long_desc = getString(R.string.about_nc_product_management_desc);
				break;
			case R.id.imgNcClientsInvoices:
				caption = getString(R.string.about_nc_clients_invoices_title);
				long_desc = getString(R.string.about_nc_clients_invoices_desc);
				break;
			case R.id.imgNcAnalysisReports:
				caption = getString(R.string.about_nc_analysis_reports_title);
				long_desc = getString(R.string.about_nc_analysis_reports_desc);
				break;
			case R.id.imgNcBusinessAdministration:
				caption = getString(R.string.about_nc_business_administration_title);
				long_desc = getString(R.string.about_nc_business_administration_desc);
				break;
			case R.id.imgNcIncomeGrowth:
				caption = getString(R.string.about_nc_income_growth_title);
				long_desc = getString(R.string.about_nc_income_growth_desc);
				break;
			case R.id.imgNcScalabilityDevelopment:
				caption = getString(R.string.about_nc_scalability_development_title);
				long_desc = getString(R.string.about_nc_scalability_development_desc);
				break;
			case R.id.imgNcAlwaysOnline:
				caption = getString(R.string.about_nc_always_online_title);
				long_desc = getString(R.string.about_nc_always_online_desc);
				break;
		}
		// The caption is wrapped in a bold tag before Html.fromHtml, and the description strings
		// are parsed as HTML too, so any markup in them is rendered.
		Spanned desc = Html.fromHtml("<b>" + caption + "</b> " + long_desc);
		specDescView.setText(desc);
		// Activation is updated after the text so the text and the highlighted icon always match
		// the same tap.
		setActiveIcon(view);
	}
}
