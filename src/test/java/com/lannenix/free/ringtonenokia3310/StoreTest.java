package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own Phone and app.
     */
    private final Phone phone = new Phone();
    private Audio163192 activity;

    @Before
    public void start() throws Exception {
        activity = phone.<Audio163192>start().get();
    }

    /**
     * Registers a handler for that exact VIEW intent and URI; the package and class names are
     * arbitrary.
     */
    private void installAppFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private String opened() {
        shadowOf(activity).clickMenuItem(R.id.store_link);
        // Taking the next started activity consumes it, so each call sees only what its own click
        // started; null means nothing was started.
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void theMenuEntryOpensTheStoreOrItsWebPage() {
        // With no app registered for the market URI the web page is expected; after registering
        // one, the market URI itself.
        assertEquals("http://play.google.com/store/apps/details?id=com.lannenix.free.ringtonenokia3310", opened());
        installAppFor("market://details?id=com.lannenix.free.ringtonenokia3310");
        assertEquals("market://details?id=com.lannenix.free.ringtonenokia3310", opened());
    }

    @Test
    public void anAmazonPhoneOpensAmazonsStore() {
        ShadowBuild.setManufacturer("Amazon");
        installAppFor("amzn://apps/com.lannenix.free.ringtonenokia3310");
        assertEquals("amzn://apps/com.lannenix.free.ringtonenokia3310", opened());

        // Returning itself as the application context keeps the overridden resources in effect for
        // code that calls getApplicationContext.
        Context developerLink = new ContextWrapper(phone.app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources app = super.getResources();
                return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink string is replaced; every other id still comes from the
                        // app's real resources.
                        return id == R.string.Market115695_sublink ? "developer?id=Someone" : super.getString(id);
                    }
                };
            }
        };
        // runIntent is called directly, bypassing the menu; with no app registered for the
        // developer link, the expected result is a toast and no started activity.
        new Market115695().runIntent(developerLink);
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void aSecondaryStoreOpensOnlyWhatItFinds() {
        ShadowBuild.setManufacturer("HUAWEI");
        // On this manufacturer, with nothing registered, the click starts nothing and, unlike the
        // failure above, shows no toast.
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());
        installAppFor("appmarket://details?id=com.lannenix.free.ringtonenokia3310");
        assertEquals("appmarket://details?id=com.lannenix.free.ringtonenokia3310", opened());
    }
}
