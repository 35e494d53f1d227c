/*
 * Lists RAD discounts read from the application database, one row per DiscountItem showing its
 * EAN, two dates and a price. onCreate sets up the list view and adapter, then runs the first
 * load. onBtnAdd opens ActivityRad for a result, and any returning result makes the base class
 * refresh the list. A load replaces all adapter items, while a database error shows an error
 * dialog and leaves the rows as they were.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityRad;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppDialogs;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.DiscountItem;
import pl.com.galnolix.android.data.model.DiscountList;
import pl.com.galnolix.android.util.RadTypeProvider;
import pl.com.galnolix.android.util.ThemeUtils;

public class ActivityListRadDiscounts extends BaseListActivity implements RadTypeProvider {
    /**
     * Created in onCreate before the first load; loadDiscounts depends on it being set.
     */
    private ActivityListRadDiscounts.DiscountAdapter adapter = null;

    @Override
    protected void loadDiscounts(ListItem item, int fetchParam) {
        try {
            DiscountList discountList = TAppAndroPos.getInstance().getDatabase().getRadDiscounts();
            adapter.replaceItems(discountList);
        } catch (DatabaseException e) {
            AppDialogs.getInstance().showError(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored, so any return from ActivityRad, including a
        // cancel, triggers a reload.
        super.refreshList();
    }

    public void onBtnAdd(View v) {
        // ActivityRad is started only when the base class allows a new action, and onActionStarted
        // is called right after launching it.
        if (super.canStartAction()) {
            Intent intent = new Intent(this, ActivityRad.class);
            startActivityForResult(intent, 0);
            onActionStarted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ThemeUtils.getResourceId(getTheme(), R.attr.alt_activity_listraddiscounts));
        //Inicjuj CheckBoxy
        firstCheckBox = new CheckBox(this);
        secondCheckBox = new CheckBox(this);
        ListView lv = (ListView) findViewById(R.id.acty_cl_lvItems);
        //Wczytaj zmienną rLayoutId żeby poznać layout z jakim mamy wyświetlić wiersz
        int rLayoutId = ThemeUtils.getResourceId(getTheme(), R.attr.alt_rowlayout_listraddiscounts_line);
        adapter = new ActivityListRadDiscounts.DiscountAdapter(this, rLayoutId);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        // The empty view is shown while the adapter holds no items, for example when there are no
        // discounts or the first load failed.
        View emptyView = findViewById(android.R.id.empty);
        lv.setEmptyView(emptyView);
        //uruchamiam pierwszy fetch
        loadDiscounts(super.getListItem(), -1);
    }

    /**
     * Short clicks on a row do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
       // Returning false leaves the long click unconsumed.
       return false;
    }

    /**
     * ArrayAdapter that builds each row from the layout given by the theme attribute.
     */
    private class DiscountAdapter extends ArrayAdapter<DiscountItem> {
        private final int itemLayout;
        private final Context context;

        private DiscountAdapter(Context context, int itemLayout) {
            super(context, itemLayout);
            this.itemLayout = itemLayout;
            this.context = context;
        }

        /**
         * Replaces the whole content; an empty DiscountList leaves no rows, so the empty view
         * appears.
         */
        void replaceItems(DiscountList discountList) {
            clear();
            for (DiscountItem discountItem : discountList.getItems()) {
                add(discountItem);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on each call; convertView is not used.
            View rowView = inflater.inflate(itemLayout, parent, false);
            // The row layout must contain these four ids, otherwise the setText calls below fail.
            TextView ean = (TextView) rowView.findViewById(R.id.row_rd_tvEan);
            TextView date1 = (TextView) rowView.findViewById(R.id.row_rd_tvDate1);
            TextView date2 = (TextView) rowView.findViewById(R.id.row_rd_tvDate2);
            TextView price = (TextView) rowView.findViewById(R.id.row_rd_tvPrice);
            DiscountItem discountItem = (DiscountItem) getItem(position);
            String str = discountItem.getEan();
            ean.setText(str);
            // Both dates are shown to the minute in year-month-day order.
            date1.setText(discountItem.getDate1().format("yyyy-MM-dd HH:mm"));
            date2.setText(discountItem.getDate2().format("yyyy-MM-dd HH:mm"));
            str = discountItem.getPrice().format("0.00");
            price.setText(str);

            return rowView;
        }
    }

    @Override
    public RadType getRadType() {
        // Reports an undefined RAD type to RadTypeProvider callers.
        return RadType.rt00_undefined;
    }
}
