/*
 * Shows product groups as an indented tree where they can be picked, edited, deactivated, restored
 * and moved under another group by drag and drop. Each reload reads the tree from the database
 * using the two checkbox flags and hands it to ProductGroupTreeAdapter.rebuildTree, which flattens
 * it into the tree manager. A drag starts on a row's handle and carries the group id as clip text.
 * The drop target is a row or the root area; after authorization it reparents the group, saves the
 * whole parent map and rebuilds the list. Menu actions write changes directly and then reload
 * through applySelection.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.ui.AppContext;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.filter.CommonFilter;
import app.filter.Filter;
import app.filter.ProductFilter;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import pl.polidea.treeview.TreeViewList;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import tree.TreeBuilder;
import tree.TreeManager;
import tree.TreeManagerImpl;
import tree.TreeNodeInfo;
import tree.TreeViewAdapter;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;

/**
 * Most list behaviour comes from SelectionActivity. Fields such as selectAction and the two
 * checkboxes, and helpers such as enterOnce, onResult and readSelection, are inherited from it.
 */
public class ActivityListProductGroups extends SelectionActivity {
    /**
     * Holds the attributes obtained in onItemLongClick only until the dialog items are built, and
     * is recycled before the dialog is shown.
     */
    private TypedArray styleAttributes;
    private ProductGroupTreeAdapter adapter;
    private TreeViewList treeView;

    /**
     * Saves only the single group record. Parent changes that touch other groups go through
     * saveGroupTree instead.
     */
    private void saveGroup(final ProductGroup group) throws DatabaseException {
        TAppAndroPos.getInstance().getDatabase2().saveProductGroup(group, false);
    }

    /**
     * Persists the parent links of every group at once from the tree's parent map, so any number
     * of reparented groups is written in one call. A database error is shown as an alert rather
     * than thrown, so callers carry on and rebuild the list anyway.
     */
    private void saveGroupTree(ProductGroupList2 groupTree) {
        try {
            TAppAndroPos.getInstance().getDatabase2().saveProductGroupTree(groupTree.getParentMap());
        } catch (DatabaseException e) {
            AppContext.getAlerts().showExceptionRes(this, R.string.app_err_DatabaseError, e);
        }
    }

    /**
     * Reloads the whole tree with the two checkbox states as filter flags and replaces the
     * adapter's content. On a database error the alert is shown and the previously shown tree
     * stays.
     */
    @Override
    protected void applySelection(SelectionResult selection, int expandGroupId) {
        try {
            ProductGroupList2 groupTree = TAppAndroPos.getInstance().getDatabase2()
                    .getProductGroupTree(false, false,
                            selection.firstChecked, selection.secondChecked, false);
            adapter.rebuildTree(groupTree);
        } catch (DatabaseException e) {
            AppContext.getAlerts().showException(this,
                    getString(R.string.app_err_DatabaseError),
                    e.getMessage(), e);
        }
    }

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt02_productGroups;
    }

    /**
     * Walks up the parent chain of potentialChild, comparing group ids, and is true when
     * potentialParent is found above it. Example: C under B under A; isDescendant(C, A) sees B
     * first, which does not match, then recurses with B and finds A as B's parent, so the result
     * is true. A group is not its own descendant, because the chain starts at its parent.
     */
    boolean isDescendant(ProductGroup potentialChild, ProductGroup potentialParent) {
        if (potentialChild.getParent() == null)
            return false;
        if (potentialChild.getParent().getGroupId() == potentialParent.getGroupId())
            return true;
        return isDescendant(potentialChild.getParent(), potentialParent);
    }

    /**
     * Opens the group dialog on a new, empty ProductGroup. If creating or showing the dialog
     * throws, onResult() is called before the alert, matching the enterOnce() guard at the start.
     */
    public void onBtnAddProductGroup(View view) {
        if (!enterOnce())
            return;
        try {
            final ProductGroupDialog newDlg = new ProductGroupDialog(this);
            final PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
            final ProductGroup newGroup = new ProductGroup();
            newDlg.setData(newGroup, database, this);
            newDlg.show(getSupportFragmentManager(), "");
        }
        catch (Exception e) {
            onResult();
            AppContext.getAlerts().showException(this,
                    getString(R.string.alertUi_error),
                    e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AndroidUtils.resolveThemeAttr(getTheme(),
                R.attr.alt_activity_listproductgroups));

        // Defaults to 1, which returns the tapped group to the caller. Value 2 opens it for
        // editing instead; onItemClick handles only these two.
        selectAction = getIntent().getIntExtra("SelectAction", 1);

        firstCheckBox = (CheckBox)findViewById(R.id.acty_cl_cbActiveYes);
        secondCheckBox = (CheckBox)findViewById(R.id.acty_cl_cbActiveNo);
        // While an exchange is pending and the main screen has not been shown, adding is disabled.
        // createView applies the same condition to the drag handles.
        if (TAppAndroPos.getInstance().isExchangeNeeded() &&
                !TAppAndroPos.getInstance().isMainShown()) {
            AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
        }
        // Enable drop onto root (ungrouped)
        View root = findViewById(R.id.acty_gl_layDropRootIcon);
        // The root drop area gets a listener with a null group, which reparent treats as "no
        // parent".
        root.setOnDragListener(new DropRootListener(null));
        // Enable auto-scroll
        findViewById(R.id.acty_gl_marginBottom)
                .setOnDragListener(new MarginDragListener(true));
        findViewById(R.id.acty_gl_marginTop)
                .setOnDragListener(new MarginDragListener(false));
        // Default checkbox behavior
        firstCheckBox.setChecked(true);
        secondCheckBox.setChecked(false);
        // Setup listeners
        MutualCheckListener checkListener = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(checkListener);
        secondCheckBox.setOnCheckedChangeListener(checkListener);
        // Setup tree
        TreeManagerImpl<ProductGroup> treeManager = new TreeManagerImpl<>();
        // Passes 10 as numberOfLevels to the tree adapter. rebuildTree later sets the maximum
        // level from the real depth of the data.
        adapter = new ProductGroupTreeAdapter(this, treeManager, 10);
        treeView = (TreeViewList)findViewById(R.id.acty_cl_lvItems);
        treeView.setAdapter(adapter);
        treeView.setOnItemClickListener(this);
        treeView.setOnItemLongClickListener(this);
        treeView.setEmptyView(findViewById(android.R.id.empty));
        // The initial load uses the same path as later reloads, starting from the current checkbox
        // state.
        applySelection(readSelection(), -1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!enterOnce())
            return;
        Intent intent = new Intent();
        intent.putExtra("SelectAction", selectAction);
        // In mode 1, only an active group can be returned. The id goes back as a string extra
        // "ProductGroupId", together with the mode. An inactive group leaves the activity open and
        // shows an info message.
        if (selectAction == 1) {
            ProductGroup group = (ProductGroup)parent.getItemAtPosition(position);
            if (group.isActive()) {
                intent.putExtra("ProductGroupId", String.valueOf(group.getGroupId()));
                setResult(RESULT_OK, intent);
                onResult();
                finish();
            }
            else {
                onResult();
                AppContext.getAlerts().showInfo(this, R.string.activity_gl_cannotSelectInactiveProductGroup);
            }
        }
        else if (selectAction == 2) {
            // Editing works on the result of clone() rather than the instance held by the tree.
            ProductGroup group = ((ProductGroup)parent.getItemAtPosition(position)).clone();
            if (group.isActive()) {
                try {
                    final ProductGroupDialog newDlg = new ProductGroupDialog(this);
                    newDlg.setData(group, TAppAndroPos.getInstance().getDatabase2(), this);
                    newDlg.show(getSupportFragmentManager(), "");
                }
                catch (Exception e) {
                    AppContext.getAlerts().showException(
                            this,
                            getString(R.string.alertUi_error),
                            e.getMessage(), e);
                }
            }
            else {
                // An inactive group cannot be edited, so a tap falls through to the long-press
                // menu, which for inactive groups offers only Restore.
                onItemLongClick(parent, view, position, id);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ProductGroup group = (ProductGroup)parent.getItemAtPosition(position);
        IconItem[] items;
        // Menu positions must match ItemMenuListener.onItemChosen. For an active group, Edit is 0
        // and Delete is 1. For an inactive group, Restore is 0.
        if (group.isActive()) {
            styleAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme,
                    new int[] { R.attr.icon_item_48_dlg, R.attr.icon_deletetrash_48_dlg });
            items = new IconItem[] {
                    new IconItem(styleAttributes.getResourceId(0, 0), R.string.item_selEdit),
                    new IconItem(styleAttributes.getResourceId(1, 1), R.string.item_selDelete)
            };
        } else {
            styleAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme,
                    new int[] { R.attr.icon_recycle_48_dlg });
            items = new IconItem[] {
                    new IconItem(styleAttributes.getResourceId(0, 0), R.string.item_selRestore),
            };
        }
        int layoutId = AndroidUtils.resolveThemeAttr(getTheme(),
                R.attr.alt_rowlayout_dialogsel_stringlist_big);
        // ItemMenuListener is bound to this group, so the chosen action applies to the pressed row
        // whatever position it has in the list.
        KbdDialogFragment dlg = new SelectionDialogFragment(group.toString(), false,
                new IconItemAdapter(this, layoutId, items), new ItemMenuListener(group), true, this);
        if (styleAttributes != null) {
            styleAttributes.recycle();
        }

        dlg.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");

        return true;
    }

    /**
     * Drives auto-scroll while a dragged group hovers over a margin view. A scrolling thread
     * starts on entry and is stopped on exit or when the drag ends.
     */
    public class MarginDragListener implements View.OnDragListener {
        private ScrollRunnable run = null;
        private final boolean scrollDown;

        private MarginDragListener(boolean scrollDown) {
            this.scrollDown = scrollDown;
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false here tells Android this view wants no further events for this
                // drag, so only drags of the "ProductGroup" type trigger scrolling.
                if (!event.getClipDescription().getMimeType(0).equals("ProductGroup")) {
                    return false;
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                // A fresh runner is created on every entry. The field keeps only the latest
                // runner, and the exit/end branch stops that one.
                run = new ScrollRunnable(scrollDown);
                new Thread(run, "TScrollRunnable").start();
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                if (run != null) {
                    run.requestStop();
                    run = null;
                }
                return true;
            }
            return true;
        }
    }

    /**
     * A StoppableRunner that scrolls the tree one step per doWork call, until requestStop is
     * called from MarginDragListener.
     */
    private class ScrollRunnable extends StoppableRunner {
        private final boolean scrollDown;

        protected ScrollRunnable(boolean scrollDown) {
            super(200);
            this.scrollDown = scrollDown;
        }

        @Override
        protected void doWork() {
            // doWork runs on the background thread started in MarginDragListener, so the scroll is
            // posted to the UI thread, where list views must be changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    treeView.smoothScrollByOffset(scrollDown ? 1 : -1);
                }
            });
        }
    }

    /**
     * Drop target for moving a group. A non-null group is the row's group and becomes the new
     * parent. A null group stands for the root area, and a drop there clears the parent.
     */
    private class DropRootListener implements View.OnDragListener {
        private final ProductGroup group;

        private DropRootListener(ProductGroup group) {
            this.group = group;
        }

        private void reparent(ProductGroup group, ProductGroup parent) {
            if (parent == null)
                parent = null;
            else {
                // Refuses to put a group under one of its own descendants, since that would form a
                // loop in the parent chain. The user is told which two groups clash, and nothing
                // changes.
                if (isDescendant(parent, group)) {
                    // Prevent this operation
                    final String title = getString(R.string.activity_gl_parentialMismatchTitle);
                    final String info = getString(R.string.activity_gl_parentialMismatchInfo, group.getName(), parent.getName());
                    AppContext.getAlerts().showInfoDialog(ActivityListProductGroups.this, title, info);
                    return;
                }
            }
            group.setParent(parent);
        }

        @Override
        public boolean onDrag(final View view, DragEvent event) {
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The drag's label is the dragged group's id, set in DragStartListener.
                ClipDescription description = event.getClipDescription();
                if (!description.getMimeType(0).equals("ProductGroup"))
                    return false;
                // For the root area the hint label is shown for the whole drag and hidden again on
                // ACTION_DRAG_ENDED.
                if (group == null) {
                    TextView label = (TextView)view.findViewById(R.id.acty_gl_tvDropRootInfo);
                    label.setVisibility(View.VISIBLE);
                }
                else {
                    // A row declines a drag of its own group, so a group can never be dropped onto
                    // itself. A label that does not parse becomes -1 and is accepted.
                    int detachedId = StringUtils.toInt(description.getLabel().toString(), -1);
                    return detachedId != this.group.getGroupId();
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Only the root area and active rows highlight on hover, matching the drop branch,
                // which acts only for those targets.
                if (this.group == null || this.group.isActive())
                    view.setSelected(true);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (this.group == null || this.group.isActive())
                    view.setSelected(false);
                return true;
            case DragEvent.ACTION_DROP: {
                    // The clip item is taken from the event as the callback is built during the
                    // drop. Authorization may answer later, and the callback then only uses the
                    // stored item.
                    AuthCallback callback = new AuthCallback() {
                        final ClipData.Item item;
                        {
                            item = event.getClipData().getItemAt(0);
                        }
                        @Override
                        public void onResult(boolean authorized) {
                            if (authorized) {
                                if (group == null || group.isActive()) {
                                    // The clip text is the group id written by
                                    // ProductGroupClipItem, and it is looked up in the adapter's
                                    // current tree. Reparent changes that in-memory tree, which is
                                    // then saved as a whole and shown again without a database
                                    // reload.
                                    ProductGroup detachedGroup = adapter.getGroupTree()
                                            .findById(StringUtils.toInt(item.getText().toString(), -1));
                                    reparent(detachedGroup, group);
                                    view.setSelected(false);
                                    // Show results
                                    ProductGroupList2 groupTree = adapter.getGroupTree();
                                    saveGroupTree(groupTree);
                                    adapter.rebuildTree(groupTree);
                                }
                            }
                            else {
                                TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditProductGroups,
                                        ActivityListProductGroups.this, null, null);
                            }
                        }
                    };
                    // Moving a group needs the EditProductGroups permission. The move happens only
                    // in the callback, and a denial shows the access-denied message instead.
                    TAppAndroPos.getInstance().getPrinterConfig().authorize(Permission.EditProductGroups,
                            ActivityListProductGroups.this, callback);
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                if (group == null) {
                    TextView label = (TextView)view.findViewById(R.id.acty_gl_tvDropRootInfo);
                    label.setVisibility(View.INVISIBLE);
                }
                return true;
            }
            return true;
        }
    }

    /**
     * Attached to a row's drag handle. Touching down on an active group starts the drag with that
     * group's id as the label, the only MIME type "ProductGroup" and the clip item text. The row
     * view is used for the drag shadow.
     */
    private class DragStartListener implements View.OnTouchListener {
        private final ProductGroup group;
        private final View view;

        private DragStartListener(View view, ProductGroup group) {
            this.group = group;
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (group.isActive()) {
                        ClipData.Item item = new ProductGroupClipItem(group);
                        String[] mimeTypes = { "ProductGroup" };
                        ClipData data = new ClipData(String.valueOf(group.getGroupId()), mimeTypes, item);
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                        v.startDrag(data, shadowBuilder, null, 0);
                        return true;
                    }
                    // Inactive groups return false, so no drag starts and the touch is left to
                    // other handlers.
                    return false;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger is reported as a click on the handle, since this listener
                    // consumes the down event.
                    v.performClick();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Bridges ProductGroupList2 to the tree list. It keeps the last loaded tree for the
     * drag-and-drop and delete code, and fills the shared TreeManager with one node per group at
     * its depth.
     */
    private class ProductGroupTreeAdapter extends TreeViewAdapter<ProductGroup> {
        final int rowLayout;
        final TreeManager<ProductGroup> manager;
        ProductGroupList2 groupTree;

        public ProductGroupTreeAdapter(
                Activity activity, TreeManager<ProductGroup> manager, int numberOfLevels) {
            super(activity, manager, numberOfLevels, false);
            groupTree = null;
            this.manager = manager;
            rowLayout = AndroidUtils.resolveThemeAttr(ActivityListProductGroups.this.getTheme(),
                    R.attr.alt_rowlayout_listproductgroup_line);
        }

        /**
         * Adds the group at the given level, then all its children one level deeper, depth first,
         * so each child follows its parent in the list. maxLevel is a one-element array so that
         * recursive calls can update a single running maximum.
         */
        private void addNodesRecursive(ProductGroup group,
                                       TreeBuilder<ProductGroup> treeBuilder, int level, int[] maxLevel) {
            // The level count is depth plus one. Example: root A (level 0) with child B (1) and
            // grandchild C (2) gives a maxLevel of 3.
            maxLevel[0] = Math.max(maxLevel[0], level + 1);
            treeBuilder.addNode(group, level);
            for (ProductGroup child: group.getChildren())
                addNodesRecursive(child, treeBuilder, level + 1, maxLevel);
        }

        private ProductGroupList2 getGroupTree() {
            return groupTree;
        }

        private void rebuildTree(ProductGroupList2 newGroupTree) {
            groupTree = newGroupTree;
            // The manager is cleared first, because the builder only appends and old nodes would
            // otherwise stay next to the new ones.
            manager.clear();
            TreeBuilder<ProductGroup> tb = new TreeBuilder<>(manager);
            int[] maxLevel = new int[] { 0 };
            for (ProductGroup group: newGroupTree.getItems()) {
                // Only groups without a parent start a branch. Every other group is reached
                // through its ancestors' children, so each group is added once.
                if (group.getParent() == null) {
                    addNodesRecursive(group, tb, 0, maxLevel);
                }
            }
            setMaxLevel(maxLevel[0]);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // The adapter reports the group's database id as the row id, so the id passed to click
            // handlers is the group id.
            final ProductGroup group = getTreeId(position);
            return group.getGroupId();
        }

        private void applyCancelledStyle(TextView label, boolean cancelled) {
            // Only ever adds the inactive look (a grey appearance and strike-through); it never
            // removes it.
            if (label != null && cancelled) {
                label.setTextAppearance(ActivityListProductGroups.this,
                        R.style.tab1_txtapperance_cancelled_med);
                label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public View createView(TreeNodeInfo<ProductGroup> nodeInfo) {
            View view = getActivity().getLayoutInflater().inflate(rowLayout, null);
            View star_dragimg = view.findViewById(R.id.tree_list_item_imgStartDrag);
            ProductGroup group = nodeInfo.getNode();
            // Drag handles respond only when the same exchange condition as the add button allows
            // editing.
            if (!TAppAndroPos.getInstance().isExchangeNeeded() || TAppAndroPos.getInstance().isMainShown())
                star_dragimg.setOnTouchListener(new DragStartListener(view, group));
            // Every row is also a drop target, with its own group as the prospective parent.
            view.setOnDragListener(new DropRootListener(group));
            return bindView(view, nodeInfo);
        }

        @Override
        public View bindView(View view, TreeNodeInfo<ProductGroup> nodeInfo) {
            TextView tv = (TextView)view.findViewById(R.id.tree_list_item_description);
            View star_dragimg = view.findViewById(R.id.tree_list_item_imgStartDrag);
            ProductGroup group = nodeInfo.getNode();
            tv.setText(group.getName());
            // An inactive group's handle is hidden but keeps its space, so row text stays aligned.
            star_dragimg.setVisibility(group.isActive() ? View.VISIBLE : View.INVISIBLE);
            applyCancelledStyle(tv, !group.isActive());
            return view;
        }
    }

    /**
     * Clip item whose text is the group id. The drop handler parses it back with -1 as the
     * fallback.
     */
    private class ProductGroupClipItem extends ClipData.Item {
        private final ProductGroup group;

        public ProductGroupClipItem(ProductGroup group) {
            super(String.valueOf(group.getGroupId()));
            this.group = group;
        }
    }

    /**
     * Carries out the long-press menu choice for one group. Each change is wrapped in an
     * EditProductGroups authorization callback that shows access denied when the check fails.
     */
    private class ItemMenuListener implements SelectionDialogFragment.SelectionListener {
        private final ProductGroup group;

        private ItemMenuListener(ProductGroup group) {
            this.group = group;
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> parent,
                                    View view, int position, long id) {
            AuthCallback callback;
            if (group.isActive()) {
                // Edit needs no authorization step here and opens the dialog on a clone of the
                // group.
                if (position == 0) {
                    final ProductGroupDialog newDlg = new ProductGroupDialog(
                            ActivityListProductGroups.this);
                    newDlg.setData(group.clone(),
                            TAppAndroPos.getInstance().getDatabase2(),
                            ActivityListProductGroups.this);
                    newDlg.show(ActivityListProductGroups.this.getSupportFragmentManager(), "");
                    return true;
                }
                if (position != 1)
                    return true;
                // Deleting is refused while an exchange is pending and the main screen has not
                // been shown.
                if (TAppAndroPos.getInstance().isExchangeNeeded() &&
                        !TAppAndroPos.getInstance().isMainShown()) {
                    AppContext.getAlerts().showInfo(ActivityListProductGroups.this,
                            R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }
                callback = new AuthCallback() {
                    @Override
                    public void onResult(boolean authorized) {
                        if (authorized) {
                            try {
                                PosDatabase database = AppContext.getApp().getDatabase2();
                                // Counts active products in this group. Any count above zero
                                // blocks removal, and the warning reports the number.
                                int count = database.countQuery(new Filter[] {
                                        CommonFilter.ofActive(true, false),
                                        ProductFilter.ofGroupId(group.getGroupId()) });
                                if (count > 0) {
                                    final String text = getString(
                                            R.string.activity_gl_cannotDeleteProductGroup, count);
                                    AlertService alerts = AppContext.getAlerts();
                                    alerts.showWarningDialog(
                                            ActivityListProductGroups.this,
                                            getString(R.string.alertUi_warning),
                                            text);
                                } else {
                                    // Deactivate the group and move its children up to its parent
                                    group.setActive(false);
                                    saveGroup(group);
                                    final ProductGroup parent = group.getParent();
                                    group.setParent(null);
                                    // The children are copied into an array first, so the loop
                                    // does not run over the live child list while setParent
                                    // changes each child's parent.
                                    ProductGroup[] children = group.getChildren().toArray(
                                            new ProductGroup[group.getChildren().size()]);
                                    for (ProductGroup child: children)
                                        child.setParent(parent);
                                    // Saves the parent links from the adapter's tree, which
                                    // already holds the moved children, and then reloads from the
                                    // database, so the view matches what was stored.
                                    saveGroupTree(adapter.getGroupTree());
                                    applySelection(readSelection(), -1);
                                }
                            }
                            catch (DatabaseException e) {
                                AppContext.getAlerts().showExceptionRes(ActivityListProductGroups.this,
                                        R.string.app_err_DatabaseError, e);
                            }
                        }
                        else {
                            TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditProductGroups,
                                    ActivityListProductGroups.this, null, null);
                        }
                    }
                };
            }
            else {
                // The inactive menu offers only Restore at position 0, and any other position does
                // nothing.
                if (position != 0)
                    return true;
                if (TAppAndroPos.getInstance().isExchangeNeeded() &&
                        !TAppAndroPos.getInstance().isMainShown()) {
                    AppContext.getAlerts().showInfo(ActivityListProductGroups.this,
                            R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }
                callback = new AuthCallback() {
                    @Override
                    public void onResult(boolean authorized) {
                        if (authorized) {
                            try {
                                // Restoring reactivates the group only. The group stays at the
                                // root, where deactivation left it, and its former children keep
                                // their new parents.
                                group.setActive(true);
                                saveGroup(group);
                                applySelection(readSelection(), -1);
                            }
                            catch (DatabaseException e) {
                                AppContext.getAlerts().showExceptionRes(
                                        ActivityListProductGroups.this,
                                        R.string.app_err_DatabaseError, e);
                            }
                        }
                        else {
                            TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditProductGroups,
                                    ActivityListProductGroups.this, null, null);
                        }
                    }
                };
            }
            // Both the delete and restore callbacks go through the same authorization check. The
            // menu click returns true whether or not an action runs.
            TAppAndroPos.getInstance().getPrinterConfig().authorize(Permission.EditProductGroups,
                    ActivityListProductGroups.this, callback);
            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }
    }
}
