/*
 * Lists the records in the stored "search_data" JSON array, one text line per patient, and filters
 * them as the user types. The typed text is lowercased and matched as a substring of each
 * lowercased line. The up arrow closes the screen.
 */
package com.pellavio.app.clubok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The patients stored under "search_data", narrowed to the rows holding what is typed.
 */
public class SearchPatient extends AppCompatActivity {
    /**
     * The full, unfiltered lines; each filter pass rebuilds the adapter's contents from this list.
     */
    ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_patient);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing or invalid "search_data" gives no rows.
        for (RequestList obj : My.jsontoList(My.get_session("search_data"))) {
            // A record with name A, contact 1 and date d gives "A (1)  d"; a missing field shows
            // as "null".
            rows.add(obj.hasmap.get("P_Name") + " (" + obj.hasmap.get("Contact_No") + ")  " + obj.hasmap.get("booking_date"));
        }
        // The adapter gets its own copy, because clear and add change its backing list, which
        // would otherwise empty rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(rows));
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
        ((EditText) findViewById(R.id.txt_search)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // An empty search text is contained in every line, so clearing the box shows all
                // rows again.
                String text = s.toString().toLowerCase(Locale.ENGLISH);
                adapter.clear();
                for (String row : rows) {
                    if (row.toLowerCase(Locale.ENGLISH).contains(text)) adapter.add(row);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
