/*
 * Gives its screens a common frame layout, a logger, a location permission check, and a resume
 * hook for refreshing licence views. Ad support and layout ids default to none.
 */
package common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.Logger;
import de.meltefen.boatspeed.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the splash, lock, licence and permission screens: a frame whose content is inflated
 * into {@link #contentStub}.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected final Logger logger = new Logger(getClass());
    protected ViewStub contentStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Null until super.onCreate has run, so a subclass must call it before inflating into the
        // stub.
        contentStub = findViewById(R.id.content_stub);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so licence views pick up
        // changes made while another screen was in front.
        refreshSubscriptionViews();
    }

    public String getStringResource(int id) {
        return getResources().getString(id);
    }

    /** @return whether this screen shows ads. */
    public boolean isAdSupported() {
        return false;
    }

    /** @return ids of the layouts that hold this screen's content. */
    public int[] getLayoutIds() {
        return new int[] {};
    }

    /** Hook: called on resume to show the licences' state. */
    public void refreshSubscriptionViews() {
    }

    /** @return the location permissions not granted yet, an empty array if none. */
    protected String[] getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        // Fine and coarse are checked separately; with only coarse granted, for example, the
        // result holds just ACCESS_FINE_LOCATION.
        for (String p : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        return missing.toArray(new String[0]);
    }
}
