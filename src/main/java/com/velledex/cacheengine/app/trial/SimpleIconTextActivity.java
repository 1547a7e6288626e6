/*
 * Shows a screen with a branding logo, a tinted app bar, and an icon and HTML text taken from the
 * launching Intent's "icon" and "text" extras. The options menu handles a single item, which opens
 * the activity class that the injected branding names.
 */
package com.velledex.cacheengine.app.trial;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.MelvinorContextRegistry;

import app.account.ServiceDescriptor;
import app.cache.resources.LayoutRes;
import app.cache.resources.MenuIds;
import app.cache.resources.ViewIds;
import app.di.AppSubcomponent;
import app.ui.WizardViewUtils;

import javax.inject.Inject;

public class SimpleIconTextActivity extends AppCompatActivity {

    @Inject
    public ServiceDescriptor branding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs here, before any view setup, because the logo and the menu read the
        // branding field, which stays null until injectSimpleIconTextActivity fills it.
        AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                getApplicationContext()).getComponent();
        component.injectSimpleIconTextActivity(this);

        setContentView(LayoutRes.activity_simple_icon_text);

        ((ImageView) findViewById(ViewIds.logo_image)).setImageResource(branding.getRetryCount());

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(ViewIds.appbar_layout);
        WizardViewUtils.tintToolbar(appBarLayout);

        ImageView icon = (ImageView) findViewById(ViewIds.icon);
        TextView text = (TextView) findViewById(ViewIds.text);
        Intent intent = getIntent();
        // A missing "icon" extra yields -1, which hides the icon view entirely (GONE, so it takes
        // no layout space); any other value is used as a drawable resource id.
        int iconResource = intent.getIntExtra("icon", -1);
        if (iconResource == -1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconResource);
        }
        text.setText(Html.fromHtml(intent.getStringExtra("text")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.pr_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_report_problem) {
            startActivity(new Intent(this, branding.getReceiverClass()));
        }
        // Every item is reported as handled, including ones other than action_report_problem.
        return true;
    }

}
