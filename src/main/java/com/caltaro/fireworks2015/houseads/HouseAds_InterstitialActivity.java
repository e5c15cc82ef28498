/*
 * Full-screen activity that shows one backup ad image from a rotating list, skipping ads whose
 * package is already installed, and places a close button over a point on that image. onCreate
 * reads the package arrays and calls showBackupAd. That method picks the index, sets the drawable,
 * stores the next index in BackupAdStore and broadcasts the shown code. Clicking the ad, the close
 * button and back each send a code on the local broadcast action that HouseAdInterstitial listens
 * to. positionCloseButton runs after layout and uses lastImageBounds to skip work when the view
 * size is unchanged.
 */
package com.caltaro.fireworks2015.houseads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltaro.fireworks2015.BackupAdStore;
import com.caltaro.fireworks2015.R;
import com.caltaro.fireworks2015.promo.AdUtils;

public class HouseAds_InterstitialActivity extends Activity {

    /**
     * Each row belongs to one ad index and holds x and y fractions of the drawn image's width and
     * height, where the close button's centre goes. An index past the last row would throw.
     */
    public static final float bannerPositionRatios[][] = {{0.9201389f, 0.044921875f}, {0.87291664f, 0.052754983f}, {0.925f, 0.069167644f}, {0.9270833f, 0.94841737f},
            {0.9166667f, 0.046893317f}, {0.93541664f, 0.05978898f}, {0.93541664f, 0.046893317f}};
    String[] backupAdPackages;
    String[] backupAdPackagesSamsung;
    /**
     * Holds the left, top, width and height of the image view at the last placement. The MIN_VALUE
     * start lets the first call with a bitmap loaded compute a position.
     */
    private int[] lastImageBounds = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int currentAdIndex;
    private AdUtils adUtils;
    private Resources resources;


    private void dismiss() {
        sendResult(2);
        finish();
    }

    private void sendResult(int result) {
        // The action and the msg extra match what HouseAdInterstitial's receiver registers and
        // reads.
        Intent intent = new Intent("Broadcast_interstitial_listener");
        intent.putExtra("msg", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }


    // places the close button relative to the image actually shown inside the backup ad image view
    private void positionCloseButton(ImageView backUpImage, ImageView closeButton, Rect backupImageRealSize) {
        int left = backUpImage.getLeft();
        int top = backUpImage.getTop();
        //by default keep the last known bounds
        int imageWidth = lastImageBounds[2];
        int imageHeight = lastImageBounds[3];
        //if the image view holds a bitmap, use the image view's width/height
        if (backUpImage.getDrawable() != null && ((BitmapDrawable) backUpImage.getDrawable()).getBitmap() != null) {
            imageWidth = backUpImage.getWidth();
            imageHeight = backUpImage.getHeight();
        }
        // recalculate the close button position only when the size differs from the last one
        if (lastImageBounds[2] != imageWidth || lastImageBounds[3] != imageHeight) {
            lastImageBounds[0] = left;
            lastImageBounds[1] = top;
            lastImageBounds[2] = imageWidth;
            lastImageBounds[3] = imageHeight;

            //horizontal scale of the image view relative to the real image
            float scaleX = (float) lastImageBounds[2] / backupImageRealSize.width();
            //vertical scale of the image view relative to the real image
            float scaleY = (float) lastImageBounds[3] / backupImageRealSize.height();
            //the smaller scale decides the drawn image size; the unfilled space on the other axis is split evenly on both sides
            float scaledWidth = imageWidth;
            float scaledHeight = imageHeight;
            float offsetWidth = 0f;
            float offsetHeight = 0f;
            // For example, a 1000x1000 view and a 500x1000 image give scaleX 2 and scaleY 1. The
            // else branch then yields scaledWidth 500 and offsetWidth 250, which centres the image
            // horizontally. Equal scales leave both offsets at 0.
            if (scaleX < scaleY)
            {
                scaledHeight = backupImageRealSize.height() * scaleX;
                offsetHeight = (lastImageBounds[3] - scaledHeight) / 2f;

            } else if (scaleX > scaleY) {
                scaledWidth = backupImageRealSize.width() * scaleY;
                offsetWidth = (lastImageBounds[2] - scaledWidth) / 2f;
            }

            RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            // Puts the button's centre at the ratio point of the drawn image: the centring offset,
            // plus the view origin, plus the ratio times the drawn size, minus half the button
            // size.
            closeButtonParams.leftMargin = (int) offsetWidth + lastImageBounds[0] + (int) (bannerPositionRatios[currentAdIndex][0] * scaledWidth) - (closeButtonParams.width / 2);
            closeButtonParams.topMargin = (int) offsetHeight + lastImageBounds[1] + (int) (bannerPositionRatios[currentAdIndex][1] * scaledHeight) - (closeButtonParams.height / 2);

            // When the margin minus the button width exceeds the parent width, the button is
            // pulled back to the parent's far edge. Negative margins below become 0; the vertical
            // axis is handled the same way.
            if (closeButtonParams.leftMargin - closeButtonParams.width > ((View) closeButton.getParent()).getWidth())
                closeButtonParams.leftMargin = ((View) closeButton.getParent()).getWidth() - closeButtonParams.width;
            if (closeButtonParams.leftMargin < 0)
                closeButtonParams.leftMargin = 0;
            if (closeButtonParams.topMargin - closeButtonParams.height > ((View) closeButton.getParent()).getHeight())
                closeButtonParams.topMargin = ((View) closeButton.getParent()).getHeight() - closeButtonParams.height;
            if (closeButtonParams.topMargin < 0)
                closeButtonParams.topMargin = 0;

            // Setting the params again makes the new margins take effect in the next layout.
            closeButton.setLayoutParams(closeButtonParams);
        }
    }

    private void showBackupAd() {
        currentAdIndex = BackupAdStore.getBackupAdIndex(this);
        // Starting at the stored index, each installed package moves the index on by one, wrapping
        // to 0, until an uninstalled one is found, for at most length-1 steps. With three
        // packages, a start of 1, package 1 installed and package 2 not, index 2 is shown.
        for (int i = backupAdPackages.length - 1; i > 0; i--) {
            if (AdUtils.isAppInstalled(backupAdPackages[currentAdIndex], this)) {
                if (++currentAdIndex > backupAdPackages.length - 1) //wrap around to the first ad
                    currentAdIndex = 0;
            } else
                break;
        }
        final ImageView iv_backupAd = (ImageView) findViewById(R.id.iv_backup_ad);
        // Finds the drawable by name, the prefix string followed by the index, so each index needs
        // a drawable named that way.
        final int resource = resources.getIdentifier(resources.getString(R.string.loadingScreen_backupad_res_prefix) + currentAdIndex, "drawable", getPackageName());
        iv_backupAd.setImageResource(resource);
        // Posted so that it runs after the first layout, once the image view has its size.
        iv_backupAd.post(new Runnable() {
            @Override
            public void run() {
                positionCloseButton(iv_backupAd, (ImageView) findViewById(R.id.image_closebutton), AdUtils.getImageBounds(HouseAds_InterstitialActivity.this, resource));
            }
        });
        // With three packages, showing index 2 stores 0.
        BackupAdStore.setBackupAdIndex(this, currentAdIndex + 1 > backupAdPackages.length - 1 ? 0 : currentAdIndex + 1); //store the next ad index for the next time
        sendResult(0);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    public void onClickBackUpAd(View view) {
        // Both arrays are indexed by the same index. The click is reported and the activity stays
        // open.
        adUtils.openStore(this, backupAdPackages[currentAdIndex], backupAdPackagesSamsung[currentAdIndex]);
        sendResult(1);
    }

    public void onClickExitBackUpAd(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_houseads_interstitial);
        resources = getResources();
        adUtils = AdUtils.getInstance(this);
        // Both arrays are read before showBackupAd, which indexes them, runs.
        backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
        backupAdPackagesSamsung = resources.getStringArray(R.array.loading_backupad_packages_samsung);
        showBackupAd();
    }
}
