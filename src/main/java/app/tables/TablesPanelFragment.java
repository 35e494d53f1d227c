/*
 * Shows the tables panel, whose layout comes from a theme attribute, and shows or hides its button
 * bar. newInstance captures the activity theme and stores the button setting in the arguments. The
 * inflated view is cached and reused across onCreateView calls.
 */
package app.tables;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util.AndroidUtils;
import pl.com.galnolix.android.andropos.R;

public class TablesPanelFragment extends Fragment {

    private View panelView = null;
    /**
     * Also stored in the arguments, so a recreated fragment can read it back.
     */
    private boolean showButtons = false;

    private Resources.Theme theme;

    /**
     * The fragment keeps the activity theme captured in newInstance. The system makes a fragment
     * again (rotation, process restore) with the no-argument constructor; that one takes its
     * host's theme and the buttons setting kept in its arguments.
     */
    public TablesPanelFragment() {
    }

    private TablesPanelFragment(Resources.Theme theme) {
        this.theme = theme;
    }

    public static TablesPanelFragment newInstance(Activity context, boolean showButtons) {
        TablesPanelFragment fragment = new TablesPanelFragment(context.getTheme());
        fragment.setShowButtons(showButtons);
        return fragment;
    }
    private void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
        Bundle arguments = new Bundle();
        arguments.putBoolean("showButtons", showButtons);
        setArguments(arguments);
    }
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated once per instance; later calls return the same view.
            if (panelView == null) {
                // A null theme means the system recreated the fragment through the public
                // constructor, so the theme and the button flag come from the host and the
                // arguments.
                if (theme == null) {
                    theme = requireActivity().getTheme();
                    showButtons = requireArguments().getBoolean("showButtons");
                }
                // The theme attribute resolves to the layout resource to inflate.
                int alt_tables_panel = AndroidUtils.resolveThemeAttr(theme, R.attr.alt_tables_panel);
                panelView = inflater.inflate(alt_tables_panel, container, false);
                View buttonsLayout = panelView.findViewById(R.id.lt_buttons_T);
                buttonsLayout.setVisibility(showButtons ? View.VISIBLE : View.GONE);
                panelView.setTag("tables_panel");
            }

            // A view can have only one parent, so the cached panel is detached from its previous
            // container before it is returned to be attached again.
            if (panelView.getParent() != null && panelView.getParent() instanceof ViewGroup) {
                ((ViewGroup) panelView.getParent()).removeView(panelView);
            }

            return panelView;

        }
}
