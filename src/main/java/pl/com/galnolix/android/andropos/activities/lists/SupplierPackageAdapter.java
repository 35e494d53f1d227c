/*
 * RecyclerView adapter that lists the supplier-linked packages of a ProductList. loadItems keeps
 * packages of link type pltSUP and fills five parallel lists, looking up each package's product in
 * the app database for its name and barcode; index i of each list describes row i.
 * onBindViewHolder turns the stored codes into text for each row and routes clicks, with the row
 * position, to the optional OnItemClickListener. loadItems can be called again to replace the
 * contents and notify the view.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.db.DatabaseException;
import app.ui.AppContext;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;

public class SupplierPackageAdapter extends RecyclerView.Adapter<SupplierPackageAdapter.ViewHolder> {

    private OnItemClickListener onItemClickListener;
    /**
     * The five lists are filled together and read by the same position; the size of barcodes sets
     * the item count.
     */
    private ArrayList<String> barcodes;
    private ArrayList<String> names;
    private ArrayList<Integer> multiplyModes;
    /**
     * Package ratios as doubles, shown inside the multiply-mode text.
     */
    private ArrayList<Double> quantities;
    /**
     * Question-mode codes, matched in onBindViewHolder against QuantityPrompt codes.
     */
    private ArrayList<Integer> acceptModes;

    public SupplierPackageAdapter(ProductList packageList) {
        barcodes = new ArrayList<>();
        names = new ArrayList<>();
        multiplyModes = new ArrayList<>();
        quantities = new ArrayList<>();
        acceptModes = new ArrayList<>();
        loadItems(packageList);
    }

    /**
     * With no listener a click does nothing; the view argument is not passed on.
     */
    private void notifyItemClicked(int packageIndex, View v) {
        if(onItemClickListener != null)
            onItemClickListener.onItemClick(packageIndex);
    }


    public static class ViewHolder

            extends RecyclerView.ViewHolder {
        ConstraintLayout layout;

        public ViewHolder(ConstraintLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    /**
     * All lists are cleared first, so each call replaces the previous contents. Packages of other
     * link types are skipped.
     */
    void loadItems(ProductList packages) {
        names.clear();
        barcodes.clear();
        multiplyModes.clear();
        quantities.clear();
        acceptModes.clear();
        for (ProductPackage pack : packages.getItems()) {
            try {
                if (pack.getLinkType() == ProductPackage.PackageLinkType.pltSUP) {
                    // The product is fetched once for the name and again for the barcode, both by
                    // package id.
                    names.add(AppContext.getInstance().getDatabase().getProduct(pack.getPackageId()).getName());
                    barcodes.add(AppContext.getInstance().getDatabase().getProduct(pack.getPackageId()).getBarcode());
                    multiplyModes.add(pack.getMultiplyMode().getCode());
                    quantities.add(pack.getRatio().doubleValue());
                    acceptModes.add(pack.getQuestionMode().getCode());
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
        // A single full-data notification is sent after the loop, with no per-item change events.
        notifyDataSetChanged();
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    interface OnItemClickListener {
        void onItemClick(int packIndex);
    }

    @Override
    public int getItemCount() {
        return barcodes.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConstraintLayout layout = holder.layout;

        try {
            TextView barcodeText = layout.findViewById(R.id.sup_item_prod_barcode);
            TextView nameText = layout.findViewById(R.id.sup_item_prod_name);
            TextView optionText = layout.findViewById(R.id.sup_item_prod_option);
            TextView mode = layout.findViewById(R.id.sup_item_prod_accept_method);

            String barcode = barcodes.get(position);
            barcodeText.setText(barcode);

            String name = names.get(position);
            nameText.setText(name);

            String option;
            // Only fixed-quantity and multiplied modes set the option text, with the ratio filled
            // into the string, for example "6.0". Other codes leave the text view as it was.
            if (multiplyModes.get(position) == ProductPackage.QuantityMultiplier.mmFixedQuantity.getCode()) {
                option = AppContext.getInstance().getResources().getString(R.string.sup_package_adapter_multiply_mode_const, quantities.get(position).toString());
                optionText.setText(option);
            } else if (multiplyModes.get(position) == ProductPackage.QuantityMultiplier.mmQuantityMultiplied.getCode()) {
                option = AppContext.getInstance().getResources().getString(R.string.sup_package_adapter_multiply_mode_mixed, quantities.get(position).toString());
                optionText.setText(option);
            }

            // Each known question mode sets its message resource; other codes leave the text
            // unchanged.
            if (acceptModes.get(position) == ProductPackage.QuantityPrompt.qmNoQuestion.getCode()) {
                mode.setText(ProductPackage.QuantityPrompt.qmNoQuestion.getMessageId());
            } else if (acceptModes.get(position) == ProductPackage.QuantityPrompt.qmAfterModify.getCode()) {
                mode.setText(ProductPackage.QuantityPrompt.qmAfterModify.getMessageId());
            } else if (acceptModes.get(position) == ProductPackage.QuantityPrompt.qmAfterModifyOrAdd.getCode()) {
                mode.setText(ProductPackage.QuantityPrompt.qmAfterModifyOrAdd.getMessageId());
            }
            // The click listener receives the position captured when the row was bound.
            layout.setOnClickListener((v) -> notifyItemClicked(position, v));
        } catch (Exception e) {
            // the row is left as filled so far
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent for layout parameters but not attached, because
        // RecyclerView attaches rows itself. The cast requires the row's root view to be a
        // ConstraintLayout.
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlayout_dialog_sup, parent, false);
        return new ViewHolder(layout);
    }
}
