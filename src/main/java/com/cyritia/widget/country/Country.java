package com.cyritia.widget.country;

import android.content.Context;

import com.cyritia.cust.gardenlight.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A country and its dial code (without "+"), read from the list res/raw/countries, one
 * "code,name" per line.
 */
public class Country {
    public int code;
    public String name;

    public Country(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Every country of the list in file order; a read failure goes to callback and yields what was
     * read so far. Lines that are not "code,name" are skipped.
     */
    public static ArrayList<Country> getAll(Context context, ExceptionCallback callback) {
        ArrayList<Country> countries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comma = line.indexOf(',');
                if (comma <= 0) {
                    continue;
                }
                try {
                    countries.add(new Country(Integer.parseInt(line.substring(0, comma).trim()),
                            line.substring(comma + 1).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onIOException(e);
            }
        }
        return countries;
    }
}
