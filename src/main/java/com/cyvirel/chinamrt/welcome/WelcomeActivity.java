/*
 * Hosts the map fragment next to a list menu of the map titles from R.array.maptype_mrt. Each menu
 * click is passed on to whichever ActionListener has been registered. The activity also owns a
 * progress bar that other code can show and hide. On first creation the fragment is added
 * synchronously, so the adapter's first highlighted row can come from BitmapFragment.mapType.
 * After a recreation, the fragment manager restores the fragment itself.
 */
package com.cyvirel.chinamrt.welcome;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.chinamrt.R;
import com.cyvirel.chinamrt.bmp.BitmapFragment;
import com.cyvirel.chinamrt.bmp.MenuAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's start: the map screen (BitmapFragment) beside the map-type menu.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Receives a code and an int value; the menu sends code 7340802 with the position of the
     * clicked row.
     */
    public interface ActionListener {
        void onAction(int action_code, int value);
    }

    private ActionListener actionListener;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressBar = findViewById(R.id.progressBar);

        // Added at once, so that BitmapFragment has read the stored map before the menu is built.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new BitmapFragment())
                    .commitNow();
        }

        ArrayList<String> titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.maptype_mrt)));
        // BitmapFragment.mapType is read here, after the fragment has been added, so the row of
        // the current map starts highlighted.
        final MenuAdapter adapter = new MenuAdapter(this, titles, 1, BitmapFragment.mapType);
        ListView menuList = findViewById(R.id.lv_menu);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves before the listener runs; when no listener is set, the click
                // only moves the highlight.
                adapter.setSelected(position);
                if (actionListener != null)
                    actionListener.onAction(7340802, position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bitmap, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void showProgress() {
        // Unlike hideProgress, this changes the view directly, so it has to be called on the UI
        // thread.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * May be called from a background thread, so the view is changed on the UI thread.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
