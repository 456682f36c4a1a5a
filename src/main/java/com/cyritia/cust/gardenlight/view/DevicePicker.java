/*
 * Shows a dialog with a searchable list of mesh targets and hands the tapped one to a callback.
 * setAllTargets copies the given targets into a full list and a shown list. Each edit of the
 * search box rebuilds the shown list from the full one by case-insensitive name match. The adapter
 * is bound to the shown list, so both paths refill it in place and then notify the adapter. A row
 * tap passes its target to the callback given to newInstance, then dismisses the dialog.
 */
package com.cyritia.cust.gardenlight.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.adapter.MeshTargetAdapter;
import com.cyritia.cust.gardenlight.adapter.MeshTargetHolder;
import com.cyritia.cust.gardenlight.db.OrderDao;
import com.cyritia.cust.gardenlight.entity.Target;
import com.cyritia.cust.gardenlight.event.OnTarget;
import com.cyritia.cust.gardenlight.widget.Decoration;

import java.util.ArrayList;
import java.util.List;

public class DevicePicker extends DialogFragment {
    /**
     * Unfiltered source for every search; only setAllTargets changes it.
     */
    private ArrayList<Target> allTargets = new ArrayList<>();
    /**
     * Bound to the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Target> selectedTargets = new ArrayList<>();
    private Adapter adapter;
    private OnTarget onPick;

    /**
     * The callback is kept in a field, not in the arguments bundle.
     */
    public static DevicePicker newInstance(Bundle args, OnTarget onPick) {
        DevicePicker devicePicker = new DevicePicker();
        devicePicker.setArguments(args);
        devicePicker.onPick = onPick;
        return devicePicker;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_country_picker, container, false);
        EditText etSearch = inflate.findViewById(R.id.et_search);
        RecyclerView rvCountry = inflate.findViewById(R.id.rv_country);
        adapter = new Adapter(selectedTargets, getContext());
        rvCountry.setAdapter(adapter);
        rvCountry.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCountry.addItemDecoration(new Decoration());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both sides are lowercased, so typing "PAT" keeps a target named "Patio lamp" and
                // drops "Gate".
                String string = s.toString();
                selectedTargets.clear();
                for (Target target : allTargets) {
                    if (target.name().toLowerCase().contains(string.toLowerCase())) {
                        selectedTargets.add(target);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        return inflate;
    }

    public void setAllTargets(List<Target> allTargets) {
        this.allTargets.clear();
        this.allTargets.addAll(allTargets);
        this.selectedTargets.clear();
        this.selectedTargets.addAll(allTargets);
        // The adapter exists only after onCreateView; before that, the filled list is picked up
        // when the adapter is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reuses the shared target row binding but turns each row into a plain pick button.
     */
    private class Adapter extends MeshTargetAdapter {
        public Adapter(ArrayList<Target> data, Context ctx) {
            super(data, ctx, new OrderDao());
        }

        @Override
        public void onBindViewHolder(@NonNull MeshTargetHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Clears any long-click listener from the base binding so only the tap below acts.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(v -> {
                if (onPick != null) {
                    // Uses the position captured when the row was bound.
                    onPick.onTarget(getData().get(position));
                }
                dismiss();
            });
            // Hides the row's control area, leaving only the target to tap.
            holder.getRlControl().setVisibility(View.GONE);
        }
    }
}
