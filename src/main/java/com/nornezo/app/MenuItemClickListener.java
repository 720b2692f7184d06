/*
 * Handles a side-menu row click: it maps the position to the type OpenMenuListener stored, closes
 * the panel, unchecks the row and then runs that type's action. Types 2 to 6 open About, the
 * market page, a chooser share, a Facebook share or BuyActivity; any other type only closes the
 * panel.
 */
package com.nornezo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class MenuItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = 0;
        // A position past the end of menuItems leaves type 0, which matches no case, so the click
        // only closes the panel.
        if (position < activity.menuItems.size()) {
            type = activity.menuItems.get(position).type;
        }
        activity.panelManager.close();
        activity.panelList.setItemChecked(position, false);
        switch (type) {
            case 2: {
                Intent intent = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
                break;
            }

            case 3: {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(gotoMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 5: {
                try {
                    String appURL = "https://play.google.com/store/apps/details?id="
                            + activity.getPackageName();
                    Intent fbIntent = new Intent(Intent.ACTION_SEND);
                    fbIntent.setType("text/plain");
                    fbIntent.putExtra(Intent.EXTRA_TEXT, appURL);
                    // An empty package name means no matching app handles the text share; the
                    // share then falls back to the web sharer URL opened with ACTION_VIEW.
                    String pName = activity.findFacebookPackage(fbIntent);
                    if (pName.isEmpty()) {
                        appURL = "https://www.facebook.com/sharer/sharer.php?u=" + appURL;
                        fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                    } else {
                        fbIntent.setPackage(pName);
                    }
                    // Any exception while building or starting either intent is caught and dropped
                    // below, so the click ends quietly.
                    activity.startActivity(fbIntent);
                } catch (Exception e) {
                }
                break;
            }
            case 6:
                // Request code 0 matches no case in MainActivity.onActivityResult; the menu is
                // rebuilt on the next open, so the upgrade row follows the premium state then.
                activity.startActivityForResult(new Intent(activity, BuyActivity.class), 0);
                break;
            case 4: {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Stream your screen live on YouTube with automatic bitrate");
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id="
                                    + activity.getPackageName());
                    activity.startActivity(Intent.createChooser(
                            sendIntent, "Share with ..."));
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}
