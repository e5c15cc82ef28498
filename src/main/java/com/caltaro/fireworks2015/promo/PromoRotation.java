/*
 * Fills a fixed set of ImageViews with icons of promoted apps whose installed flag is false,
 * rotating which apps come first over time. Tapping an icon passes its two package names to
 * storeLauncher.openStore. init stores the view ids and storeLauncher in static fields and must
 * run before showPromos. showPromos reads a saved start index and time from the
 * fireworks.shared.name preferences, advances the index when more than two minutes have passed,
 * refreshes every item's installed flag and walks the promos list from that index. Ids map to
 * package names through two switch tables, one primary and one alternate.
 */
package com.caltaro.fireworks2015.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoRotation {


    /**
     * Rebuilt on each showPromos call with only the items that were actually given a view.
     */
    static ArrayList<PromoItem> shownItems;
    static int [] viewIds;
    static AdUtils storeLauncher;

    /**
     * Default start index when no rotation index has been saved.
     */
    public static final int START_INDEX = 0;
    // promoted app ids, resolved to store packages by getPrimaryPackage / getAlternatePackage
    public static final PromoItem [] promos = new PromoItem[] {

            new PromoItem(402),
            new PromoItem(409),
            new PromoItem(1),
            new PromoItem(401),
            new PromoItem(408),
            new PromoItem(404),
            new PromoItem(407),
            new PromoItem(201),
            new PromoItem(405),
            new PromoItem(403),
            new PromoItem(412),
            new PromoItem(410),
            new PromoItem(413),
            new PromoItem(414),
            new PromoItem(415),
            new PromoItem(416),
            new PromoItem(417),
            new PromoItem(418),


    };

    /**
     * Must run before showPromos, which reads viewIds and calls storeLauncher in click handlers.
     */
    public static void init (Context ctx, int [] ids)
    {
        viewIds = ids;
        storeLauncher = AdUtils.getInstance(ctx);
    }

    public static final long getRotationTime (Context ctx)
    {
        SharedPreferences spref = ctx.getSharedPreferences("fireworks.shared.name", Context.MODE_PRIVATE);
        // Long.MIN_VALUE means no time has been saved yet, and showPromos then saves the current
        // time.
        return spref.getLong("fireworks.othergamesrotationtime", Long.MIN_VALUE);
    }
    public static final void saveRotationTime (Context ctx)
    {
        SharedPreferences spref = ctx.getSharedPreferences("fireworks.shared.name", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = spref.edit();
        ed.putLong("fireworks.othergamesrotationtime", System.currentTimeMillis());
        ed.commit();
    }

    public static final int getRotationIndex (Context ctx)
    {
        SharedPreferences spref = ctx.getSharedPreferences("fireworks.shared.name", Context.MODE_PRIVATE);
        return spref.getInt("fireworks.othergamesrotationindex", START_INDEX);
    }
    public static final void saveRotationIndex (Context ctx, int index)
    {
        SharedPreferences spref = ctx.getSharedPreferences("fireworks.shared.name", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = spref.edit();
        ed.putInt("fireworks.othergamesrotationindex", index);
        ed.commit();
    }

    public static final String getPrimaryPackage (int id)
    {
        switch (id)
        {
            case 1: return "com.just4fun.snakeonscreen";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 401: return "com.caltaro.whistlephonefinder";
            case 402: return "com.caltaro.transparentphone";
            case 403: return "com.caltaro.thermalcamera";
            case 404: return "com.caltaro.nightvisioncamera";
            case 405: return "com.caltaro.antimosquitoprank";
            case 406: return "com.caltaro.claphandsphonefinder";
            case 407: return "com.caltaro.thermometer";
            case 408: return "com.caltaro.metaldetectorhd";
            case 409: return "com.caltaro.fakecall";
            case 410: return "com.caltaro.soundmeterhd";
            case 411: return "com.caltaro.fireworks2015";
            case 412: return "com.caltaro.cartooncamera";
            case 413: return "com.caltaro.flashlight";
            case 414: return "com.caltaro.dogwhistle";
            case 415: return "com.caltaro.voice";
            case 416: return "com.caltaro.santavoice";
            case 417: return "com.caltaro.dogvision";
            case 418: return "com.caltaro.hacktheworld";

            // Ids not in the table give the string "null", not a null reference.
            default: return "null";
        }
    }

    public static final String getAlternatePackage (int id)
    {
        switch (id)
        {
            case 1: return "com.just4fun.snakeonscreen";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 401: return "com.sam.whistlephonefinder";
            case 402: return "com.sam.transparentphone";
            case 403: return "com.sam.thermalcamera";
            case 404: return "com.sam.nightvisioncamera";
            case 405: return "com.sam.antimosquito";
            case 406: return "com.caltaro.claphandsphonefinder";
            case 407: return "com.samsung.thermometer";
            case 408: return "com.samsung.metaldetectorhd";
            case 409: return "com.caltaro.fakecall";
            case 410: return "com.sam.soundmeterhd";
            case 411: return "com.sam.fireworks2015";
            case 412: return "com.sam.cartooncamera";
            case 413: return "com.sam.flashlight";
            case 414: return "com.samsung.dogwhistle";
            case 415: return "com.sam.voice";
            case 416: return "com.sam.santavoice";
            case 417: return "com.sam.dogvision";
            case 418: return "com.sam.hacktheworld";

            default: return "null";
        }
    }
    public static void showPromos (final Activity activity)
    {

        long rTime = getRotationTime(activity);
        // On the first call the two-minute clock starts now, so no rotation happens this time.
        if (rTime == Long.MIN_VALUE)
        {
            rTime = System.currentTimeMillis();
            saveRotationTime (activity);
        }
        int i, j = 0;

        int rIndex = getRotationIndex (activity);
        // rotate the shown promos every two minutes
        if (System.currentTimeMillis() - rTime > 120000L)
        {
            // Moves forward by one less than the number of views, so when nothing is installed the
            // last app of one round leads the next; past the end it resets to 0 rather than
            // wrapping. Example with 18 promos and 4 views: 0, 3, 6, 9, 12, 15, then 18 resets to
            // 0.
            rIndex += (viewIds.length -1);
            if (rIndex > promos.length -1)
                rIndex = 0;
            saveRotationIndex (activity, rIndex);
            saveRotationTime(activity);
        }
        // Installed flags must be current before the loop skips installed apps.
        refreshInstalledFlags (activity);
        // erase all imageViews visibilitys
        shownItems = new ArrayList<>();
        // Every view is hidden first, so slots left unfilled when too few apps remain stay hidden.
        for (int k = 0; k < viewIds.length; k++)
            activity.findViewById(viewIds[k]).setVisibility(View.GONE);

        // Stops after one pass over all promos or once every view is filled; rIndex wraps to 0 so
        // the pass continues from the start of the list.
        for (i = 0; (i < promos.length && j < viewIds.length); i++)
        {
            if (rIndex > promos.length -1)
                rIndex = 0;


            PromoItem item = promos[rIndex];
            // Installed apps are skipped without using up a view.
            if (!item.installed)
            {
                final ImageView imageView = (ImageView) activity.findViewById(viewIds[j]);
                if (imageView != null)
                {
                    shownItems.add(item);
                    imageView.setImageResource(item.getIconResId(activity));
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the storeLauncher set by init; item is captured, so each view
                            // opens its own app's primary or alternate package.
                            storeLauncher.openStore(activity, getPrimaryPackage(item.index), getAlternatePackage(item.index));
                        }
                    });
                    item.viewId = viewIds[j];
                }
                // j advances even when the view is missing from the layout, so that slot is left
                // empty rather than reused.
                j++;
            }
            rIndex++;
        }
    }

    /**
     * An app counts as installed if AdUtils.isAppInstalled is true for its primary package, or for
     * its alternate package when the primary is not found. Returns how many promos are not
     * installed.
     */
    private static int refreshInstalledFlags (Context ctx)
    {
        int count = 0;
        String primaryPackage, altPackage;
        for (int i = 0; i < promos.length; i++)
        {

            primaryPackage = getPrimaryPackage(promos[i].index);
            promos[i].installed = AdUtils.isAppInstalled (primaryPackage, ctx);

            if (!promos[i].installed)
            {
                altPackage = getAlternatePackage(promos[i].index);
                promos[i].installed = AdUtils.isAppInstalled (altPackage, ctx);
            }
            if (!promos[i].installed)
                count++;
        }
        return count;
    }
}
