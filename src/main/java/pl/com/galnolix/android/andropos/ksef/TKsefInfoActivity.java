/*
 * Shows a full-screen summary of the KSeF setup: the work mode, the start date for sending
 * invoices, and whether an address and port are configured. Each check colors its text green or
 * red, and any missing or disabled item sets infoMissing. At the end, that flag reveals a red
 * summary naming the program the user should configure.
 */
package pl.com.galnolix.android.andropos.ksef;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import datetime.DateUtils;
import datetime.CalendarDate;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class TKsefInfoActivity extends AppCompatActivity
{
    /**
     * Closes this screen and returns to the previous one.
     */
    public void onBtnClick(View view)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The controller can be null, in which case the system bars stay visible.
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null)
        {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(2);
        }

        // The theme must be set before setContentView so the inflated views take its styles.
        setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        setContentView(R.layout.activity_tksef_info);

        TAppAndroPos appAndroPos = TAppAndroPos.getInstance();

        TextView textViewWorkModeDescr = (TextView) findViewById(R.id.ksef_work_mode_descr);
        TextView textViewWorkModeLongDescr = (TextView) findViewById(R.id.ksef_work_mode_long_descr);
        TextView textViewStartDateDescr = (TextView) findViewById(R.id.ksef_start_date_descr);
        TextView textViewRequirementIPHeader = (TextView) findViewById(R.id.ksef_requirement_ip_text);
        TextView textViewRequirementPortHeader = (TextView) findViewById(R.id.ksef_requirement_port_text);
        TextView textViewSummaryInfo = (TextView) findViewById(R.id.ksef_summary_info);

        View line1 = findViewById(R.id.line1);
        View line2 = findViewById(R.id.line2);

        // The two divider lines turn red when the device profile is not online capable, and green
        // otherwise.
        if (!TAppAndroPos.getInstance().getDeviceProfile().isOnlineCapable())
        {
            line1.setBackgroundColor(getColor(R.color.su1_red));
            line2.setBackgroundColor(getColor(R.color.su1_red));
        }
        else
        {
            line1.setBackgroundColor(getColor(R.color.k17_col_green));
            line2.setBackgroundColor(getColor(R.color.k17_col_green));
        }

        // Names the program that holds the configuration: one text for Cloud mode with active data
        // exchange, another for PCMarket, and empty otherwise. It is inserted into the disabled
        // and summary texts.
        String _programyOtherInfoText = "";
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud && TAppAndroPos.getInstance().getDataExchange().isActive())
        {
            _programyOtherInfoText = appAndroPos.getString(R.string.ksef_activity_program_qualatra);
        }
        else if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket)
        {
            _programyOtherInfoText = appAndroPos.getString(R.string.ksef_activity_program_pcmarket);
        }

        KsefService.KsefEnvironment ksefEnvironment = appAndroPos.getKsefMode();
        boolean infoMissing = false;

        if (ksefEnvironment != null)
        {
            // Any mode other than the three listed counts as disabled and marks information as
            // missing.
            switch (ksefEnvironment)
            {
                case DEMO:
                    textViewWorkModeDescr.setText(appAndroPos.getString(R.string.ksef_activity_demo_text));
                    textViewWorkModeLongDescr.setText(appAndroPos.getString(R.string.ksef_activity_demo_text_long));
                    break;
                case PRODUCTION:
                    textViewWorkModeDescr.setText(appAndroPos.getString(R.string.ksef_activity_production_text));
                    textViewWorkModeLongDescr.setText(appAndroPos.getString(R.string.ksef_activity_production_text_long));
                    break;
                case PROLONGED_TRADITIONAL:
                    textViewWorkModeDescr.setText(appAndroPos.getString(R.string.ksef_activity_prolonged_text));
                    textViewWorkModeLongDescr.setText(appAndroPos.getString(R.string.ksef_activity_prolonged_text_long));
                    break;
                default:
                    textViewWorkModeDescr.setText(appAndroPos.getString(R.string.ksef_activity_disabled_text));
                    textViewWorkModeLongDescr.setText(appAndroPos.getString(R.string.ksef_activity_disabled_text_long, _programyOtherInfoText));
                    infoMissing = true;
            }

            // Green is set only for the three known modes; a disabled or absent mode is turned red
            // just below.
            if (!infoMissing)
            {
                textViewWorkModeDescr.setTextColor(getColor(R.color.k17_col_green));
            }
        }
        else
        {
            textViewWorkModeDescr.setText(appAndroPos.getString(R.string.ksef_activity_missing_value));
            infoMissing = true;
        }

        if (infoMissing)
        {
            textViewWorkModeDescr.setTextColor(getColor(R.color.k17_col_red));
        }

        try
        {
            // Stored as yyyyMMddHHmmss and shown as yyyy-MM-dd. A null value leaves the layout's
            // text, and a parse or read failure shows "-".
            String startDate = appAndroPos.getDatabase2().readKeyValue("PCM", "pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty");
            if (startDate != null)
            {
                CalendarDate format = DateUtils.parse("yyyyMMddHHmmss", startDate);
                textViewStartDateDescr.setText(format.format("yyyy-MM-dd"));
            }
        }
        catch (Throwable e)
        {
            textViewStartDateDescr.setText("-");
        }

        // A value counts as present only if it is non-null, non-empty and free of the text "null".
        // If a read throws, the remaining checks are skipped and their views keep the layout's
        // text.
        try
        {
            String address = appAndroPos.getDatabase2().readKeyValue("KSeFKonfig", "Adres");
            if (address != null && !address.contains("null") && !address.isEmpty())
            {
                textViewRequirementIPHeader.setText(appAndroPos.getString(R.string.ksef_activity_exists_value));
                textViewRequirementIPHeader.setTextColor(getColor(R.color.k17_col_green));
            }
            else
            {
                textViewRequirementIPHeader.setText(appAndroPos.getString(R.string.ksef_activity_missing_value));
                textViewRequirementIPHeader.setTextColor(getColor(R.color.k17_col_red));
                infoMissing = true;
            }

            String port = appAndroPos.getDatabase2().readKeyValue("KSeFKonfig", "Port");
            if (port != null && !port.contains("null") && !port.isEmpty())
            {
                textViewRequirementPortHeader.setText(appAndroPos.getString(R.string.ksef_activity_exists_value));
                textViewRequirementPortHeader.setTextColor(getColor(R.color.k17_col_green));
            }
            else
            {
                textViewRequirementPortHeader.setText(appAndroPos.getString(R.string.ksef_activity_missing_value));
                textViewRequirementPortHeader.setTextColor(getColor(R.color.k17_col_red));
                infoMissing = true;
            }
        }
        catch (Throwable ignored) {}

        // The summary stays hidden unless the mode, address or port check found something missing.
        if (infoMissing)
        {
            textViewSummaryInfo.setVisibility(View.VISIBLE);
            textViewSummaryInfo.setText(appAndroPos.getString(R.string.ksef_missing_config_summary, _programyOtherInfoText));
            textViewSummaryInfo.setTextColor(getColor(R.color.k17_col_red));
        }
    }
}
