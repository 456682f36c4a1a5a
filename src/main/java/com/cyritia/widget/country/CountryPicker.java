package com.cyritia.widget.country;

import android.os.Bundle;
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
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Searchable country list; tapping a row passes its country to the pick listener and closes the
 * dialog.
 */
public class CountryPicker extends DialogFragment {
    private final ArrayList<Country> allCountries = new ArrayList<>();
    private final ArrayList<Country> shownCountries = new ArrayList<>();
    private Adapter adapter;
    private OnPick onPick;

    public static CountryPicker newInstance(@Nullable Bundle args, OnPick onPick) {
        CountryPicker picker = new CountryPicker();
        picker.setArguments(args);
        picker.onPick = onPick;
        return picker;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_country_picker, container, false);
        EditText etSearch = root.findViewById(R.id.et_search);
        RecyclerView rvCountry = root.findViewById(R.id.rv_country);

        allCountries.clear();
        allCountries.addAll(Country.getAll(inflater.getContext(), new ExceptionCallback() {
            @Override
            public void onIOException(IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onJSONException(JSONException e) {
                e.printStackTrace();
            }
        }));
        shownCountries.clear();
        shownCountries.addAll(allCountries);
        adapter = new Adapter();
        rvCountry.setAdapter(adapter);
        rvCountry.setLayoutManager(new LinearLayoutManager(getContext()));

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive match on the name, or on the dial code as digits.
                String query = s.toString().trim().toLowerCase();
                shownCountries.clear();
                for (Country country : allCountries) {
                    if (country.name.toLowerCase().contains(query)
                            || String.valueOf(country.code).startsWith(query)) {
                        shownCountries.add(country);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        return root;
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Country country = shownCountries.get(position);
            ((TextView) holder.itemView).setText(country.name + "  +" + country.code);
            holder.itemView.setOnClickListener(v -> {
                if (onPick != null) {
                    onPick.onPick(country);
                }
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return shownCountries.size();
        }
    }
}
