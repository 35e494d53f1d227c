/*
 * Edits the kitchen server list loaded from shared preferences. Servers sit in a SparseArray keyed
 * by printer number, and each server's workstation id puts it in a group, called an instance here.
 * The top counter adds or drops whole groups, the top port stepper sets setPort on every server,
 * and a RecyclerView shows each group as a header row followed by one row per server. Row watchers
 * write straight into the same PrinterEndpoint objects, and every change to the structure rebuilds
 * the rows through the adapter's refresh. Nothing reaches preferences until Save succeeds.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import app.zenlelin.KitchenServerConfig;
import app.zenlelin.PrinterEndpoint;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class KitchenServersFragment extends Fragment {
    /**
     * Shows how many distinct instance ids exist; the field is disabled, so only the plus and
     * minus buttons change it.
     */
    private EditText instancesCountField;
    private EditText mbPortField;
    private KitchenListAdapter adapter;
    /**
     * Keyed by printer number; SparseArray keeps its keys ascending, so valueAt(0) holds the
     * lowest number and valueAt(size() - 1) the highest.
     */
    private SparseArray<PrinterEndpoint> servers;
    /**
     * Distinct workstation ids of the servers, which addInstances and removeInstances keep in step
     * with servers; its size is the count shown in instancesCountField.
     */
    private Set<Integer> instanceIds;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.lt_fragment_kitchenserversconfig, viewGroup, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(View view, Bundle bundle) {
        // Order matters here: instanceIds is derived from servers, so servers must be loaded
        // first.
        this.prefs = TAppAndroPos.getInstance().getSharedPreferences();
        this.servers = KitchenServerConfig.loadKitchenServers(this.prefs);
        this.instanceIds = this.collectInstanceIds();
        ImageButton plusBtn = (ImageButton) view.findViewById(R.id.ksinstances_plus);
        ImageButton minusBtn = (ImageButton) view.findViewById(R.id.ksinstances_minus);
        this.instancesCountField = (EditText) view.findViewById(R.id.ed_ksinstances);
        this.instancesCountField.setText(this.instanceIds.size() + "", TextView.BufferType.EDITABLE);
        this.instancesCountField.setEnabled(false);
        this.instancesCountField.setFilters(new InputFilter[]{new NumberRangeFilter(1, 999)});
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String count = instancesCountField.getText().toString();
                    // Stops at 999. An empty field skips the add and is written back unchanged,
                    // and any exception, for example from Collections.max on an empty id set,
                    // skips the update entirely.
                    if (!count.isEmpty() && Integer.parseInt(count) < 999) {
                        addInstances(1);
                        count = "" + instanceIds.size();
                    }
                    instancesCountField.setText(count, TextView.BufferType.EDITABLE);
                } catch (Exception ignore) {
                }
            }
        });
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String count = instancesCountField.getText().toString();
                    // Stops at 1, so at least one instance group remains; after the removal the
                    // shown count is read again from instanceIds.
                    if (!count.isEmpty() && Integer.parseInt(count) > 1) {
                        removeInstances(1);
                        count = "" + instanceIds.size();
                    }
                    instancesCountField.setText(count, TextView.BufferType.EDITABLE);
                } catch (Exception ignore) {
                }
            }
        });
        ImageButton incrementPort = (ImageButton) view.findViewById(R.id.MBPort_plus);
        ImageButton decrementPort = (ImageButton) view.findViewById(R.id.MBPort_minus);
        mbPortField = (EditText) view.findViewById(R.id.etMBPort);
        mbPortField.setFilters(new InputFilter[]{new NumberRangeFilter(1, 65535)});
        mbPortField.setEnabled(false);
        // the port the servers have now, the one that plus and minus change
        if (servers.size() > 0)
            mbPortField.setText(String.valueOf(servers.valueAt(0).getPort()));
        // The watcher is registered after the initial setText above, so loading the field does not
        // write the port back into the servers.
        mbPortField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every server gets the same port, whatever its group. This runs on each change,
                // including changes made by the plus and minus buttons.
                for (int i = 0; i < servers.size(); i++) {
                    servers.valueAt(i).setPort(Integer.parseInt(editable.toString()));
                }
            }
        });
        incrementPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String count = mbPortField.getText().toString();
                if (!count.isEmpty()) {
                    int i = Integer.parseInt(count);
                    // Caps at 65535, the field filter's upper bound; an empty field stays empty.
                    if (i < 65535) {
                        count = (i + 1) + "";
                    }
                }
                mbPortField.setText(count);
            }
        });
        decrementPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String count = mbPortField.getText().toString();
                if (!count.isEmpty()) {
                    int i = Integer.parseInt(count);
                    // Floor of 1, the field filter's lower bound.
                    if (i > 1) {
                        count = (i - 1) + "";
                    }
                }
                mbPortField.setText(count);
            }
        });
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.kitchenservers_list);
        // The RecyclerView's own size does not depend on adapter content, so data changes need no
        // relayout of the list itself.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new KitchenListAdapter(servers);
        mRecyclerView.setAdapter(adapter);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards edits: they live only in the servers array loaded in onViewCreated,
                // which is built again from preferences the next time the view is created.
                getActivity().getFragmentManager().popBackStack();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen only when saving threw no exception.
                if (saveServers()) {
                    getActivity().getFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Writes the server count and five keys per server, each named by printer number; for example,
     * printer 3 gives KitchenServer_3_IpAddress through KitchenServer_3_MessageBrokerPort. apply()
     * commits asynchronously, so true only means no exception was thrown while building the edit.
     * Any exception is logged and yields false.
     */
    private boolean saveServers() {
        boolean rc = false;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("KitchenServersCount", servers.size());
            for (int i = 0; i < servers.size(); i++) {
                PrinterEndpoint server = servers.valueAt(i);
                int num = server.getPrinterNo();
                // The host is trimmed only here, so stored values carry no leading or trailing
                // spaces even if the field did.
                editor.putString("KitchenServer_" + num + "_IpAddress", server.getHost().trim())
                        .putInt("KitchenServer_" + num + "_PortNumber", server.getPort())
                        .putInt("KitchenServer_" + num + "_ConfigNumber", server.getKitchenNo())
                        .putInt("KitchenServer_" + num + "_InstanceId", server.getWorkstation())
                        .putInt("KitchenServer_" + num + "_MessageBrokerPort", server.getStatusPort());
            }
            editor.apply();
            rc = true;
        } catch (Exception e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }

    /**
     * LinkedHashSet drops duplicate workstation ids and keeps the order they were first seen in,
     * which follows ascending printer number. Returns null when no servers were loaded.
     */
    private Set<Integer> collectInstanceIds() {
        if (servers != null) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (int i = 0; i < servers.size(); i++) {
                PrinterEndpoint server = servers.valueAt(i);
                ids.add(server.getWorkstation());
            }
            return ids;
        }
        return null;
    }

    /**
     * Linear scan that collects every server whose workstation equals id; Integer.equals compares
     * values, not references.
     */
    private ArrayList<PrinterEndpoint> findServers(Integer id) {
        ArrayList<PrinterEndpoint> list = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            PrinterEndpoint server = servers.valueAt(i);
            if (server.getWorkstation().equals(id)) {
                list.add(server);
            }
        }
        return list;
    }

    /**
     * Uses the same match as findServers but only counts; header rows use it for their server
     * count.
     */
    private int countServers(Integer id) {
        int c = 0;
        for (int i = 0; i < servers.size(); i++) {
            PrinterEndpoint server = servers.valueAt(i);
            if (server.getWorkstation().equals(id)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Takes the lowest unused printer number starting from 1 (keys {1,2,4} give 3). It stores a
     * new endpoint that copies host, port, workstation and status port from srv, so the new server
     * joins srv's group. printerNo is passed as both the first and the fifth constructor argument.
     */
    private void addServer(PrinterEndpoint srv) {
        int printerNo = 1;
        while (servers.get(printerNo) != null) {
            printerNo++;
        }
        servers.put(printerNo, new PrinterEndpoint(printerNo, srv.getHost(), srv.getPort(), srv.getWorkstation(), printerNo, srv.getStatusPort()));
        adapter.refresh(servers);
    }

    private void removeServer(PrinterEndpoint server) {
        // Walks the indices from the last down to 1 and removes the first match, which is the
        // highest-numbered server in the same workstation group; each call removes at most one
        // server.
        for (int i = servers.size() - 1; i > 0; i--) {
            if (servers.valueAt(i).getWorkstation().equals(server.getWorkstation())) {
                servers.removeAt(i);
                break;
            }
        }
        adapter.refresh(servers);
    }

    /**
     * For each instance it adds, takes the lowest free printer number and a new workstation id one
     * above the current maximum (ids {1,2} give 3). printerNo is not reset between passes; the
     * while loop skips the slot just filled.
     */
    private void addInstances(int count) {
        int printerNo = 1;
        int instanceId;

        for (int i = 0; i < count; i++) {
            while (servers.get(printerNo) != null) {
                printerNo++;
            }
            instanceId = Collections.max(instanceIds) + 1;
            servers.put(printerNo, new PrinterEndpoint(printerNo, instanceId));
            instanceIds.add(instanceId);
        }
        adapter.refresh(servers);
    }

    private void removeInstances(int count) {
        for (int i = 0; i < count; i++) {
            // The last SparseArray value has the highest printer number, so the group removed is
            // the one that owns that server. For example, keys 1, 2 and 3 with workstations 1, 1
            // and 2 lose key 3 and id 2.
            Integer id = servers.valueAt(servers.size() - 1).getWorkstation();
            ArrayList<PrinterEndpoint> list = findServers(id);
            // findServers returns a separate list, so removing entries from servers here does not
            // disturb this loop.
            for (PrinterEndpoint server : list) {
                servers.remove(server.getPrinterNo());
            }
            instanceIds.remove(id);
        }
        adapter.refresh(servers);
    }

    /**
     * Common view of a list row: the server it shows and the workstation id used for sorting and
     * grouping.
     */
    private interface ListEntry {
        PrinterEndpoint getServer();
        Integer getInstanceId();
    }

    /**
     * Flattens servers into header rows and server rows. It holds references to the same
     * PrinterEndpoint objects, so edits made in the row watchers change the fragment's servers
     * directly.
     */
    private class KitchenListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<ListEntry> entries = new ArrayList<>();

        KitchenListAdapter(SparseArray<PrinterEndpoint> servers) {
            buildEntries(servers);
        }

        /**
         * Clears first because buildEntries only appends; without the clear, rows would be
         * duplicated. notifyDataSetChanged then rebinds every visible row.
         */
        private void refresh(SparseArray<PrinterEndpoint> servers) {
            entries.clear();
            buildEntries(servers);
            notifyDataSetChanged();
        }

        private ListEntry getEntry(int position) {
            return entries.get(position);
        }

        // Sorts instance rows by instance id and puts one server header row before each instance group
        private void buildEntries(SparseArray<PrinterEndpoint> servers) {
            // Maps each workstation id to the first server found for it, which has the lowest
            // printer number; that server backs the group's header row.
            SparseArray<PrinterEndpoint> grouping = new SparseArray<>();
            for (int i = 0; i < servers.size(); i++) {
                PrinterEndpoint server = servers.valueAt(i);
                entries.add(new InstanceEntry(server));
                if (grouping.get(server.getWorkstation()) == null) {
                    grouping.put(server.getWorkstation(), server);
                }
            }
            // With one entry no sort is needed; with none no header is added.
            if (entries.size() > 1) {
                Collections.sort(entries, new Comparator<ListEntry>() {
                    @Override
                    public int compare(ListEntry le1, ListEntry le2) {
                        // Collections.sort is stable, so rows with the same id keep their
                        // ascending printer-number order.
                        return le1.getInstanceId().compareTo(le2.getInstanceId());
                    }
                });
                // Worked case: keys 1, 2 and 3 with workstations 2, 1 and 1 sort to [k2, k3, k1].
                // A header for id 1 goes in at 0 and i jumps to 2, and k3 finds its id already
                // removed from grouping. A header for id 2 then goes before k1, giving [H1, k2,
                // k3, H2, k1]. Removing the id from grouping is what keeps each group to one
                // header.
                for (int i = 0; i < entries.size(); ) {
                    Integer id = entries.get(i).getInstanceId();
                    if (grouping.get(id) != null) {
                        entries.add(i, new ServerEntry(grouping.get(id)));
                        grouping.remove(id);
                        i += 2;
                    } else {
                        i++;
                    }
                }
            } else if (entries.size() == 1) {
                // A single server still gets a header above it, matching the grouped layout.
                entries.add(0, new ServerEntry(servers.valueAt(0)));
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is a server row and 0 a header; onCreateViewHolder and onBindViewHolder
            // branch on the same codes and must stay in step with this.
            return (entries.get(position) instanceof InstanceEntry) ? 1 : 0;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListEntry listEntry = entries.get(position);
            if (holder.getItemViewType() == 1) {
                InstanceEntry instance = (InstanceEntry) listEntry;
                PrinterEndpoint server = instance.server;
                InstanceViewHolder ih = (InstanceViewHolder) holder;
                // Setting the text fires the holder's watcher, which writes the same kitchen
                // number back to this server.
                ih.countField.setText(server.getKitchenNo().toString(), TextView.BufferType.EDITABLE);
                // The label is the string resource followed by the printer number.
                ih.nameView.setText(getString(R.string.fragment_kitchenserversconfig_instanceid) + server.getPrinterNo().toString());
            } else {
                ServerEntry server = (ServerEntry) listEntry;
                ServerViewHolder sh = (ServerViewHolder) holder;
                sh.ipField.setText(server.server.getHost(), TextView.BufferType.EDITABLE);
                sh.portField.setText(String.valueOf(server.server.getStatusPort()), TextView.BufferType.EDITABLE);
                // Shows how many servers share this header's workstation id; the count is
                // recomputed on every bind, not stored.
                sh.instancesField.setText("" + countServers(server.server.getWorkstation()), TextView.BufferType.EDITABLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_kitcheninstance, parent, false);
                vh = new InstanceViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_kitchenserver, parent, false);
                vh = new ServerViewHolder(view);
            }
            return vh;
        }

        /**
         * Row for one server; its instance id is the server's workstation.
         */
        private class InstanceEntry implements ListEntry {
            private final PrinterEndpoint server;

            InstanceEntry(PrinterEndpoint server) {
                this.server = server;
            }

            @Override
            public PrinterEndpoint getServer() {
                return server;
            }

            @Override
            public Integer getInstanceId() {
                return server.getWorkstation();
            }
        }

        /**
         * Header row for a workstation group, backed by the group's lowest-numbered server.
         */
        private class ServerEntry implements ListEntry {
            private final PrinterEndpoint server;

            ServerEntry(PrinterEndpoint server) {
                this.server = server;
            }

            @Override
            public PrinterEndpoint getServer() {
                return server;
            }

            @Override
            public Integer getInstanceId() {
                return server.getWorkstation();
            }
        }

        class InstanceViewHolder extends RecyclerView.ViewHolder {
            final EditText countField;
            final ImageButton minusButton;
            final ImageButton plusButton;
            final TextView nameView;

            InstanceViewHolder(View v) {
                super(v);
                countField = (EditText) v.findViewById(R.id.etNo);
                minusButton = (ImageButton) v.findViewById(R.id.no_minus);
                plusButton = (ImageButton) v.findViewById(R.id.no_plus);
                nameView = (TextView) v.findViewById(R.id.tvName);
                // Kitchen number is limited to 1 to 999, the same limits as the plus and minus
                // buttons.
                countField.setFilters(new InputFilter[]{new NumberRangeFilter(1, 999)});
                countField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Empty text is ignored, so clearing the field leaves the stored kitchen
                        // number unchanged.
                        if (!editable.toString().isEmpty()) {
                            try {
                                int number = Integer.parseInt(editable.toString());
                                // The row is looked up by its adapter position at the moment of
                                // the edit, not at bind time, because holders are reused for
                                // different rows.
                                Integer printerNo = outerAdapter().getEntry(getAdapterPosition()).getServer().getPrinterNo();
                                for (int i = 0; i < servers.size(); i++) {
                                    if (servers.valueAt(i).getPrinterNo().equals(printerNo)) {
                                        servers.valueAt(i).setKitchenNo(number);
                                    }
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                });
                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = countField.getText().toString();
                        if (!count.isEmpty()) {
                            int c = Integer.parseInt(count);
                            // Caps at 999; the new text passes through the watcher above into the
                            // server.
                            if (c < 999) {
                                count = String.valueOf(c + 1);
                            }
                        }
                        countField.setText(count);
                    }
                });
                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = countField.getText().toString();
                        if (!count.isEmpty()) {
                            int c = Integer.parseInt(count);
                            // Floor of 1.
                            if (c > 1) {
                                count = String.valueOf(c - 1);
                            }
                        }
                        countField.setText(count);
                    }
                });
            }
        }

        class ServerViewHolder extends RecyclerView.ViewHolder {
            final EditText ipField;
            final EditText portField;
            final EditText instancesField;
            final ImageButton portMinusButton;
            final ImageButton portPlusButton;
            final ImageButton instancesMinusButton;
            final ImageButton instancesPlusButton;

            ServerViewHolder(View v) {
                super(v);
                ipField = (EditText) v.findViewById(R.id.etIP);
                portField = (EditText) v.findViewById(R.id.etPort);
                portMinusButton = (ImageButton) v.findViewById(R.id.port_minus);
                portPlusButton = (ImageButton) v.findViewById(R.id.port_plus);
                instancesField = (EditText) v.findViewById(R.id.etInstances);
                instancesMinusButton = (ImageButton) v.findViewById(R.id.instances_minus);
                instancesPlusButton = (ImageButton) v.findViewById(R.id.instances_plus);
                ipField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The host is applied to every server in the header's group, so the whole
                        // group shares one address; empty text is ignored.
                        if (!editable.toString().isEmpty()) {
                            Integer instanceId = outerAdapter().getEntry(getAdapterPosition()).getInstanceId();
                            for (int i = 0; i < servers.size(); i++) {
                                if (servers.valueAt(i).getWorkstation().equals(instanceId)) {
                                    servers.valueAt(i).setHost(editable.toString());
                                }
                            }
                        }
                    }
                });
                // Allows up to 99999, the same cap as the stepper buttons below.
                portField.setFilters(new InputFilter[]{new NumberRangeFilter(1, 99999)});
                portField.setEnabled(false);
                portField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!editable.toString().isEmpty()) {
                            try {
                                int number = Integer.parseInt(editable.toString());
                                outerAdapter().getEntry(getAdapterPosition()).getServer().getPrinterNo();
                                for (int i = 0; i < servers.size(); i++) {
                                    // The status port is written to every server in all groups,
                                    // not only this header's group.
                                    servers.valueAt(i).setStatusPort(number);
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                });
                instancesField.setFilters(new InputFilter[]{new NumberRangeFilter(1, 999)});
                instancesField.setEnabled(false);
                instancesPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = instancesField.getText().toString();
                        // Adds a copy of the header's server, so the new server inherits the
                        // group's host and ports; the shown count is recounted after the add.
                        if (!count.isEmpty() && Integer.parseInt(count) < 999) {
                            ListEntry entry = outerAdapter().getEntry(getAdapterPosition());
                            addServer(entry.getServer());
                            count = "" + countServers(entry.getInstanceId());
                        }
                        instancesField.setText(count);
                    }
                });
                instancesMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = instancesField.getText().toString();
                        // Stops at 1, so a group keeps at least one server.
                        if (!count.isEmpty() && Integer.parseInt(count) > 1) {
                            ListEntry entry = outerAdapter().getEntry(getAdapterPosition());
                            removeServer(entry.getServer());
                            count = "" + countServers(entry.getInstanceId());
                        }
                        instancesField.setText(count);
                    }
                });
                portPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = portField.getText().toString();
                        if (!count.isEmpty()) {
                            int j = Integer.parseInt(count);
                            // Caps at 99999, as the field filter does; the watcher then passes the
                            // new value to the servers.
                            if (j < 99999) {
                                count = String.valueOf(j + 1);
                            }
                        }
                        portField.setText(count);
                    }
                });
                portMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String count = portField.getText().toString();
                        if (!count.isEmpty()) {
                            int j = Integer.parseInt(count);
                            if (j > 1) {
                                count = String.valueOf(j - 1);
                            }
                        }
                        portField.setText(count);
                    }
                });
            }
        }

        /**
         * Lets the nested holders and their anonymous listeners reach this adapter's getEntry.
         */
        final KitchenListAdapter outerAdapter() {
            return KitchenListAdapter.this;
        }

    }

    /**
     * Input filter that accepts an edit only when the whole resulting text parses to an integer
     * within the given bounds.
     */
    private class NumberRangeFilter implements InputFilter {
        private final int min;
        private final int max;

        NumberRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Accepts the bounds in either order: inRange(1, 999, 1000) is false, and inRange(999, 1,
         * 5) is true.
         */
        private boolean inRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Parses the text as it would be after the edit replaces dstart to dend; a rejected
                // edit returns "" so nothing is inserted.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString());
                if (inRange(min, max, input)) {
                    return null;
                }
            } catch (NumberFormatException ignore) {
            }
            // Returning an empty string replaces the new characters with nothing. In a pure
            // deletion the source is already empty, so deletions always go through, even when the
            // remaining text is empty or out of range.
            return "";
        }
    }
}
