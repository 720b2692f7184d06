/*
 * Stores each resolution picked in the main screen's spinner as the wanted_resol preference.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.App;

final class ResolutionSelectListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
        // pos indexes MainActivity.resolutions, the same array onResume hands to the spinner
        // adapter, so positions line up.
        String selectedResolution = activity.resolutions[pos];
        App.saveString("wanted_resol", selectedResolution);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    ResolutionSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}
