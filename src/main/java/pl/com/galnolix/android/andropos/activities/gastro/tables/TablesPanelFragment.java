/*
 * Builds the tables panel view once, inflating the layout named by a theme attribute and showing
 * or hiding its strip of table buttons. newInstance uses the private constructor to capture the
 * host activity's theme and stores the buttons flag both in a field and in the arguments bundle.
 * When the system recreates the fragment through the no-argument constructor, the theme is still
 * null, so onCreateView reads the theme from the activity and the flag from the arguments. The
 * inflated view is cached and detached from any earlier parent, so one view instance can be
 * returned again.
 */
package pl.com.galnolix.android.andropos.activities.gastro.tables;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.ui.ViewUtils;

/**
 * Fragment prezentujący okno stolików
 *
 */
public class TablesPanelFragment extends androidx.fragment.app.Fragment {

    /**
     * Cached across onCreateView calls, so inflation and the buttons setup run only for the first
     * call.
     */
    private View panelView = null;
    private boolean showTableButtons = false;
    private Resources.Theme theme;

    /**
     * The system makes a fragment again (rotation, process restore) with the no-argument
     * constructor; that one takes its host's theme and the buttons setting kept in its arguments.
     */
    public TablesPanelFragment() {
    }

    private TablesPanelFragment(Resources.Theme theme) {
        this.theme = theme;
    }

    public static TablesPanelFragment newInstance(Activity activity, boolean showTableButtons) {
        TablesPanelFragment f = new TablesPanelFragment(activity.getTheme());
        f.setShowTableButtons(showTableButtons);
        return f;
    }

    /**
     * The bundle copy is what survives recreation; the field alone is lost with the instance.
     */
    private void setShowTableButtons(boolean showTableButtons) {
        this.showTableButtons = showTableButtons;
        Bundle arguments = new Bundle();
        arguments.putBoolean("showTableButtons", showTableButtons);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (panelView == null) {
            // A null theme marks an instance built by the system rather than by newInstance, so
            // both values come from the host and the arguments instead.
            if (theme == null) {
                theme = requireActivity().getTheme();
                showTableButtons = requireArguments().getBoolean("showTableButtons");
            }
            panelView = inflater.inflate(ViewUtils.resolveResourceId(theme, R.attr.alt_tables_panel),container, false);

            View buttons = panelView.findViewById(R.id.lt_buttons_T);
            buttons.setVisibility( showTableButtons ? View.VISIBLE : View.GONE );

            panelView.setTag("tables_panel");
        }
        // detach panelView if it has already been added to a parent
        if (panelView.getParent() != null && panelView.getParent() instanceof ViewGroup) {
            ((ViewGroup) panelView.getParent()).removeView(panelView);
        }
        return panelView;
    }
}
