/*
 * Shows the names of the girls_name string array as a one-line-per-row list. A tap builds a Girl
 * from the tapped name and passes it, with this activity, to SecondProcess.createInstance, which
 * opens the detail screen. The adapter and the click handler share one names array, so a row's
 * position indexes straight into it.
 */
package com.taltavex.musicreverser.Start;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavex.musicreverser.Converter.Girl;
import com.taltavex.musicreverser.Converter.SecondProcess;
import com.taltavex.musicreverser.R;

/**
 * Launcher screen: lists the formats of girls_name; a tap opens SecondProcess for that format.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] names = getResources().getStringArray(R.array.girls_name);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row gets the same header image; only the name differs between formats.
                SecondProcess.createInstance(MainActivity.this, new Girl(names[position], R.drawable.format));
            }
        });
    }
}
