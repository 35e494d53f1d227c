package pl.aldelin.k17radlib.gui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the K17 RAD library's menu row adapter, which the first commit does not hold: the
 * rows of K17RadMenu, each map's values bound to the row layout's views (SimpleAdapter).
 */
public class MenuListAdapter extends SimpleAdapter {

    public MenuListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
