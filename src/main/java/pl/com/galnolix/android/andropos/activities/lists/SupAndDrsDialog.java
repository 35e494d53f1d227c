package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.ui.AppContext;
import app.util.ResourceProvider;
import app.util.ResultCallback;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The supplier packages of a product (links of type pltSUP, "TDialogMem_SupAndDrs"): lists them with
 * SupplierPackageAdapter; a tap edits a link in SupPackageDialog, Add picks a product from the product
 * list (request 5001, forwarded by ProductItemDialog) and links it. The links are edited in the
 * product's packaging list, which the product editor saves.
 */
public class SupAndDrsDialog extends MemDialogBase implements ResourceProvider {

    private Product product;
    private ProductList packages;
    private SupplierPackageAdapter adapter;

    public void setup(Product product, ProductList packages, ResultCallback callback) {
        this.product = product;
        this.packages = packages;
        this.closeListener = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_supanddrs;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.dialog_mem_sup_tite) + " - " + product.getName();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        RecyclerView list = (RecyclerView) contentView.findViewById(R.id.lt_dlg_sup_rvPackages);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SupplierPackageAdapter(packages);
        adapter.setOnItemClickListener(new SupplierPackageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int packIndex) {
                editPackage(packages.filterByKind(ProductPackage.PackageLinkType.pltSUP).get(packIndex));
            }
        });
        list.setAdapter(adapter);
        contentView.findViewById(R.id.lt_dlg_sup_btnAdd).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ActivityProductsList.class);
            intent.putExtra("SelectAction", 1);
            getActivity().startActivityForResult(intent, 5001);
        });
        return dialog;
    }

    /** Opens the link editor for an existing link (pkg) or, with pkg null, for a new link to item. */
    private void openPackageEditor(Product item, ProductPackage pkg) {
        SupPackageDialog dialog = new SupPackageDialog();
        dialog.init(product.getProductId(), item, packages, pkg, TAppAndroPos.getInstance().getDatabase(), this, null);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void editPackage(ProductPackage pkg) {
        try {
            openPackageEditor(TAppAndroPos.getInstance().getDatabase().getProduct(pkg.getPackageId()), pkg);
        } catch (DatabaseException ex) {
            AppContext.getAlertService().showExceptionRes(getActivity(), R.string.app_err_DatabaseError, ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 5001 && resultCode == Activity.RESULT_OK && intent != null) {
            try {
                PosDatabase db = TAppAndroPos.getInstance().getDatabase();
                openPackageEditor(db.getProduct(Integer.parseInt(intent.getStringExtra("ProductId"))), null);
            } catch (DatabaseException | NumberFormatException ex) {
                AppContext.getAlertService().showExceptionRes(getActivity(), R.string.app_err_DatabaseError, ex);
            }
        }
    }

    /** A link was saved in SupPackageDialog: the list shows the packages again. */
    @Override
    public void refresh() {
        adapter.loadItems(packages);
        refreshTitle();
    }

    @Override
    public ResourceType getType() {
        return ResourceType.rt01_productItems;
    }

    @Override
    protected void onOk() {
        if (closeListener != null) {
            closeListener.onSuccess(this);
        }
        dismiss();
    }
}
