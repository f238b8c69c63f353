/*
 * Runs the app's home screen: a three-part header carousel, a tabbed gallery with two more
 * sections behind a bottom navigation bar, banner, interstitial, rewarded and native ads, and
 * Google Play Billing. Purchases from the startup query and from the purchase listener both go
 * through handleAllPurchases and handleProduct into the static purchasedSkus list. That list then
 * decides which carousel pages show and which tools are flagged as unlimited in shared
 * preferences. Rewarded ads are chosen by a reason string kept in reward_reason, and giveReward
 * later reads it back. For the selfie reason, the flow continues through permissions, the camera
 * or gallery, a square UCrop crop and QuantizeActivity, and the result comes back through
 * onActivityResult.
 */
package com.pm.pixelart.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.adapters.PagerAdapter;
import com.pm.pixelart.fragments.ExitFragment;
import com.pm.pixelart.fragments.PaintFragment;
import com.pm.pixelart.fragments.PrivacyFragment;
import com.pm.pixelart.fragments.SubscribeFragment;
import com.pm.pixelart.fragments.TabFragment;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;
import com.pm.pixelart.views.BadgeImgView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Target uri for the camera photo, or the picked gallery image. It is handed to UCrop as the
     * crop source, and it is saved across recreation in onSaveInstanceState.
     */
    private Uri avatarUri;

    public BottomNavigationView bottomNavigationView;
    /**
     * The three containers switched by the bottom navigation. Only the selected one is VISIBLE;
     * the others are set INVISIBLE, so they keep their layout and their fragments.
     */
    public ConstraintLayout gallery_view, my_works_view, selfie_view;

    public TabLayout tabLayout;
    private ViewPager pager;

    private Helper helper;

    private AdView mAdView;
    /**
     * Each interstitial is tied to its own ad unit and is reloaded in its close listener inside
     * showInterstitial, so it can be shown again later.
     */
    private InterstitialAd mPaintOpenInterstitial, mPaintCloseInterstitial, mPaintOpenShareInterstitial, mPaintCloseShareInterstitial;
    /**
     * Each rewarded ad is shown at most once and then replaced with a new instance in showAd's
     * close callback. The ad used depends on the prefix or suffix of the reward reason.
     */
    private RewardedAd rewardedCamera, rewardedGallery, rewardedRefill, rewardedUnlock;

    /**
     * Native ad for the exit screen. It stays null until the AdLoader delivers one, and
     * onBackPressed falls back to a plain dialog while it or appclose_styles is null.
     */
    private UnifiedNativeAd appclose_native;
    private NativeTemplateStyle appclose_styles;

    public Handler handler;
    /**
     * The reason passed to showAd, such as "unlock_image", a "selfie_" value or a value ending in
     * "_tool". The close callback and giveReward read it back to pick the ad to reload and the
     * reward to grant.
     */
    private String reward_reason;

    /**
     * Request code for the UCrop screen, started at the end of onActivityResult. Camera and
     * gallery picks use the literal codes 3 and 4 instead.
     */
    private static final int UCROP_REQUEST_CODE = 34;
    private static final int QUANTIZE_REQUEST = 43;

    /**
     * Price button on the offer page. It is only assigned when setupCarouselViews takes the branch
     * that shows that page, so queryPrices checks it for null.
     */
    private Button limitedPrice;

    /**
     * Static list of owned product ids, shared with other screens. It is rebuilt empty in each
     * onCreate, and handleProduct adds to it without duplicates.
     */
    public static ArrayList<String> purchasedSkus;
    public SubscribeFragment subscribeFragment;
    /**
     * Image chosen in choiceDialog. giveReward unlocks and opens it once the unlock ad has paid
     * out.
     */
    private ImageFile selected_img_file;

    private View viewOne, viewTwo, viewThree;
    /**
     * Background work that other code may set. Back and pause both check isAlive before trying to
     * end it.
     */
    public Thread currTask;

    /**
     * isPurchaseSuccessful is cleared before each batch of purchases is handled and set by
     * handleProduct, so updateUIAfterPurchase acts only if at least one PURCHASED item was
     * processed. hasRewarded records onUserEarnedReward until the ad closes.
     */
    private boolean isPurchaseSuccessful, hasRewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The camera's photo uri, kept while the camera app is in front.
        if(savedInstanceState != null) avatarUri = savedInstanceState.getParcelable("avatarUri");

        // The list is emptied here and filled again by the billing setup callback, so until that
        // callback runs the carousel shows all three pages.
        purchasedSkus = new ArrayList<>();

        handler = new Handler();
        helper = new Helper(this);

        bottomNavigationView = findViewById(R.id.bottom_navigation);

        gallery_view = findViewById(R.id.gallery_view);
        my_works_view = findViewById(R.id.my_works_view);
        selfie_view = findViewById(R.id.selfie_view);
        tabLayout = findViewById(R.id.tabs);

        // Order matters: loadCarousel inflates viewOne to viewThree, and loadNewImageInfo at the
        // end of onCreate fills them. loadTabs creates the pager adapter that later click
        // listeners refresh.
        initializeBottomNavigation();
        loadTabs();
        loadCarousel();

        // Shows the terms dialog only until the user has accepted it once.
        legalPopup();

        // Three alarms are scheduled through Helper on each launch of this screen.
        Helper.setAlarm(this);
        Helper.setAttemptsAlarm(this);
        Helper.setNewImageAlarm(this);

        if(getIntent().hasExtra("launchtype"))
        {
            String launchtype = getIntent().getStringExtra("launchtype");
            if(launchtype.equalsIgnoreCase("unfinished"))
            {

            }
        }

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Banner ad. handleProduct hides it when a pack is owned.
        mAdView.loadAd(adRequest);

        mPaintOpenInterstitial = new InterstitialAd(this);
        mPaintCloseInterstitial = new InterstitialAd(this);
        mPaintOpenShareInterstitial = new InterstitialAd(this);
        mPaintCloseShareInterstitial = new InterstitialAd(this);

        mPaintOpenInterstitial.setAdUnitId(getString(R.string.interstitial_paintopen));
        mPaintCloseInterstitial.setAdUnitId(getString(R.string.interstitial_paintclose));
        mPaintOpenShareInterstitial.setAdUnitId(getString(R.string.interstitial_paintopenshare));
        mPaintCloseShareInterstitial.setAdUnitId(getString(R.string.interstitial_paintcloseshare));

        // Preload all four interstitials now, so showInterstitial can find them loaded; it skips
        // any that are not loaded.
        mPaintOpenInterstitial.loadAd(new AdRequest.Builder().build());
        mPaintCloseInterstitial.loadAd(new AdRequest.Builder().build());
        mPaintOpenShareInterstitial.loadAd(new AdRequest.Builder().build());
        mPaintCloseShareInterstitial.loadAd(new AdRequest.Builder().build());

        rewardedCamera = new RewardedAd(this, getString(R.string.rewarded_camera));
        rewardedGallery = new RewardedAd(this, getString(R.string.rewarded_gallery));
        rewardedRefill = new RewardedAd(this, getString(R.string.rewarded_refill));
        rewardedUnlock = new RewardedAd(this, getString(R.string.rewarded_unlock));

        // Load the rewarded ad.
        rewardedCamera.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        });

        rewardedGallery.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        });

        rewardedRefill.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        });

        rewardedUnlock.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        });

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.appclose_adunit));
        // The style is built only when an ad arrives, so both fields are either null or set
        // together. onBackPressed relies on that when it tests them.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                appclose_styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(
                        Color.parseColor("#E0E0E0"))).build();

                appclose_native = unifiedNativeAd;
            }
        });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());

        // Billing starts last, after the carousel views exist. Its callback calls
        // setupCarouselViews and queryPrices, which both touch those views.
        initializeBilling();
        loadNewImageInfo();
    }

    /**
     * Fills the header pages from the newest images. Page one gets the newest "free" image, and
     * both viewTwo and viewThree get the newest "reward" image, because either of them may hold
     * the reward page depending on setupCarouselViews. When an image is missing, its texts and
     * paint button are made INVISIBLE and no click listener is set.
     */
    private void loadNewImageInfo() {
        final ImageFile mrfree = Helper.getMostRecentImage(this, "free");
        if(mrfree != null)
        {
            viewOne.findViewById(R.id.newfreepicturetitle).setVisibility(View.VISIBLE);
            viewOne.findViewById(R.id.newfreepicturecat).setVisibility(View.VISIBLE);
            ((TextView)viewOne.findViewById(R.id.newfreepicturecat)).setText(getString(R.string.newfreepicturecat).replace("XXXCATXXX", mrfree.path_before.replace("x_", "").toUpperCase()));

            ImageView imgone = viewOne.findViewById(R.id.todaysfreeimage);
            // Shows the image in grayscale (saturation 0), with bitmap filtering and anti-aliasing
            // off so the scaled pixels stay sharp. If the image fails to load, the error is only
            // printed and the view stays empty.
            try {
                BitmapDrawable dr = new BitmapDrawable(getResources(), Helper.loadImageFile(MainActivity.this, mrfree));
                dr.setAntiAlias(false);
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter ft = new ColorMatrixColorFilter(cm);
                dr.setColorFilter(ft);
                dr.setFilterBitmap(false);
                imgone.setImageDrawable(dr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewOne.findViewById(R.id.newfree_paintbtn).setVisibility(View.VISIBLE);

            viewOne.findViewById(R.id.firstpage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CustomApp.mFirebaseAnalytics != null) CustomApp.mFirebaseAnalytics.logEvent("carousel_page1", null);

                    // The fragment is kept in CustomApp.paintFragment so purchase and reward code
                    // can refresh its badge. Closing it refreshes the pager so progress shows in
                    // the gallery.
                    CustomApp.paintFragment = PaintFragment.newInstance(mrfree);
                    CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            pager.getAdapter().notifyDataSetChanged();
                        }
                    });
                    CustomApp.paintFragment.show(getSupportFragmentManager(), "paint");
                }
            });
        }
        else
        {
            viewOne.findViewById(R.id.newfreepicturetitle).setVisibility(View.INVISIBLE);
            viewOne.findViewById(R.id.newfreepicturecat).setVisibility(View.INVISIBLE);
            viewOne.findViewById(R.id.newfree_paintbtn).setVisibility(View.INVISIBLE);
        }

        final ImageFile mrreward = Helper.getMostRecentImage(this, "reward");
        if(mrreward != null)
        {
            viewTwo.findViewById(R.id.newrewardpicturetitle).setVisibility(View.VISIBLE);
            ((TextView)viewTwo.findViewById(R.id.newrewardpicturetitle)).setText(getString(R.string.newrewardpicturetitle).replace("XXXCATXXX", mrreward.path_before.replace("x_", "").toUpperCase()));
            viewTwo.findViewById(R.id.newrewardpicturecat).setVisibility(View.VISIBLE);
            ((TextView)viewTwo.findViewById(R.id.newrewardpicturecat)).setText(getString(R.string.newrewardpicturecat));

            viewThree.findViewById(R.id.newrewardpicturetitle).setVisibility(View.VISIBLE);
            ((TextView)viewThree.findViewById(R.id.newrewardpicturetitle)).setText(getString(R.string.newrewardpicturetitle).replace("XXXCATXXX", mrreward.path_before.replace("x_", "").toUpperCase()));
            viewThree.findViewById(R.id.newrewardpicturecat).setVisibility(View.VISIBLE);
            ((TextView)viewThree.findViewById(R.id.newrewardpicturecat)).setText(getString(R.string.newrewardpicturecat));

            ImageView imgtwo = viewTwo.findViewById(R.id.todaysrewardimage);
            ImageView imgthree = viewThree.findViewById(R.id.todaysrewardimage);
            try {
                // One drawable is shared by both reward image views, since only one of the two
                // pages is shown at a time.
                BitmapDrawable dr = new BitmapDrawable(getResources(), Helper.loadImageFile(MainActivity.this, mrreward));
                dr.setAntiAlias(false);
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter ft = new ColorMatrixColorFilter(cm);
                dr.setColorFilter(ft);
                dr.setFilterBitmap(false);
                imgtwo.setImageDrawable(dr);
                imgthree.setImageDrawable(dr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            View.OnClickListener oc = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CustomApp.mFirebaseAnalytics != null) CustomApp.mFirebaseAnalytics.logEvent("carousel_page3", null);
                    // The lock is checked on each click, not once at load, so an image unlocked by
                    // an ad opens straight into the paint screen next time.
                    boolean isLocked = helper.shouldShowYellowIcon(mrreward.path_before + File.separator + mrreward.file_name);
                    if(isLocked)
                    {
                        // Locked images go to the watch-an-ad dialog, which ends in
                        // showAd("unlock_image") and then giveReward.
                        choiceDialog(mrreward);
                    }
                    else
                    {
                        CustomApp.paintFragment = PaintFragment.newInstance(mrreward);
                        CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pager.getAdapter().notifyDataSetChanged();
                            }
                        });
                        CustomApp.paintFragment.show(getSupportFragmentManager(), "paint");
                    }
                }
            };

            viewTwo.findViewById(R.id.newreward_paintbtn).setVisibility(View.VISIBLE);
            viewTwo.findViewById(R.id.thirdpage).setOnClickListener(oc);

            viewThree.findViewById(R.id.newreward_paintbtn).setVisibility(View.VISIBLE);
            viewThree.findViewById(R.id.thirdpage).setOnClickListener(oc);
        }
        else
        {
            viewTwo.findViewById(R.id.newrewardpicturetitle).setVisibility(View.INVISIBLE);
            viewTwo.findViewById(R.id.newrewardpicturecat).setVisibility(View.INVISIBLE);
            viewTwo.findViewById(R.id.newreward_paintbtn).setVisibility(View.INVISIBLE);

            viewThree.findViewById(R.id.newrewardpicturetitle).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.newrewardpicturecat).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.newreward_paintbtn).setVisibility(View.INVISIBLE);
        }
    }

    private void loadCarousel() {
        // All three pages inflate the same layout, which holds firstpage, secondpage and thirdpage
        // sections. setupCarouselViews shows exactly one section per page, or none on viewThree in
        // the two-page case.
        viewOne = getLayoutInflater().inflate(R.layout.carousel, null);
        viewTwo = getLayoutInflater().inflate(R.layout.carousel, null);
        viewThree = getLayoutInflater().inflate(R.layout.carousel, null);

        setupCarouselViews();

        CarouselView carouselView = findViewById(R.id.header);
        // purchasedSkus is still empty at this point, so setupCarouselViews has also chosen three
        // pages. Later calls to setupCarouselViews may lower the count to 2.
        carouselView.setPageCount(3);
        carouselView.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                // Positions outside 0 to 2 return null.
                View customView = null;
                if(position == 0)
                    customView = viewOne;
                else if(position == 1)
                    customView = viewTwo;
                else if(position == 2)
                    customView = viewThree;
                return customView;
            }
        });
    }

    private void setupCarouselViews()
    {
        // Owning any of these five ids counts as owning the offer. A single tool id is enough.
        boolean displayPacks = purchasedSkus.contains("pack_1") || purchasedSkus.contains("hint_tool") || purchasedSkus.contains("fill_tool") || purchasedSkus.contains("bomb_tool") || purchasedSkus.contains("pack_6");

        CarouselView carouselView = findViewById(R.id.header);
        carouselView.setPageCount(displayPacks ? 2 : 3);

        // Owned: two pages, the free image and then the reward image on viewTwo. viewThree is
        // blanked and sits past the page count. Not owned: three pages, with free, offer and
        // reward in that order.
        if(displayPacks)
        {
            viewOne.findViewById(R.id.firstpage).setVisibility(View.VISIBLE);
            viewOne.findViewById(R.id.secondpage).setVisibility(View.INVISIBLE);
            viewOne.findViewById(R.id.thirdpage).setVisibility(View.INVISIBLE);

            viewTwo.findViewById(R.id.firstpage).setVisibility(View.INVISIBLE);
            viewTwo.findViewById(R.id.secondpage).setVisibility(View.INVISIBLE);
            viewTwo.findViewById(R.id.thirdpage).setVisibility(View.VISIBLE);

            viewThree.findViewById(R.id.firstpage).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.secondpage).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.thirdpage).setVisibility(View.INVISIBLE);
        }
        else
        {
            viewOne.findViewById(R.id.firstpage).setVisibility(View.VISIBLE);
            viewOne.findViewById(R.id.secondpage).setVisibility(View.INVISIBLE);
            viewOne.findViewById(R.id.thirdpage).setVisibility(View.INVISIBLE);

            viewTwo.findViewById(R.id.firstpage).setVisibility(View.INVISIBLE);
            viewTwo.findViewById(R.id.secondpage).setVisibility(View.VISIBLE);
            viewTwo.findViewById(R.id.thirdpage).setVisibility(View.INVISIBLE);

            viewThree.findViewById(R.id.firstpage).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.secondpage).setVisibility(View.INVISIBLE);
            viewThree.findViewById(R.id.thirdpage).setVisibility(View.VISIBLE);

            View secondpage = viewTwo.findViewById(R.id.secondpage);
            ((BadgeImgView)secondpage.findViewById(R.id.limited_hint)).setImageResource(R.drawable.hint);
            ((BadgeImgView)secondpage.findViewById(R.id.limited_hint)).setBadgeText(" \u221E ");

            ((BadgeImgView)secondpage.findViewById(R.id.limited_fill)).setImageResource(R.drawable.fill_white);
            ((BadgeImgView)secondpage.findViewById(R.id.limited_fill)).setBadgeText(" \u221E ");

            ((BadgeImgView)secondpage.findViewById(R.id.limited_bomb)).setImageResource(R.drawable.bomb);
            ((BadgeImgView)secondpage.findViewById(R.id.limited_bomb)).setBadgeText(" \u221E ");

            ((BadgeImgView)secondpage.findViewById(R.id.limited_ads)).setImageResource(R.drawable.noads);
            ((BadgeImgView)secondpage.findViewById(R.id.limited_ads)).setBadgeText("ALL");

            limitedPrice = secondpage.findViewById(R.id.limited_price);
        }
        // Forces a redraw because only visibilities changed, not the pages themselves.
        findViewById(R.id.header).invalidate();
    }

    public void initializeBilling() {
        // The client is stored in Helper, where other screens can reach it. Purchases made from
        // any screen are reported to purchaseUpdateListener in this activity.
        // enablePendingPurchases is required by the billing library, and pending purchases are
        // then skipped in handleAllPurchases.
        Helper.billingClient = BillingClient.newBuilder(this).setListener(purchaseUpdateListener).enablePendingPurchases().build();

        Helper.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The response code is only logged. The queries below run whatever its value.
                int responseCode = billingResult.getResponseCode();

                Log.e("Subscribe", "Code init: " + responseCode);

                // Cleared before both queries, so the one updateUIAfterPurchase call afterwards
                // sees whether either query yielded a PURCHASED item.
                isPurchaseSuccessful = false;

                //Query purchases

                Purchase.PurchasesResult result = Helper.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                Log.e("Subscribe", "Query code: " + result.getBillingResult().getResponseCode());
                handleAllPurchases(result.getPurchasesList());

                result = Helper.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.e("Inapp", "Query code: " + result.getBillingResult().getResponseCode());
                handleAllPurchases(result.getPurchasesList());

                updateUIAfterPurchase();
                // Prices are fetched after the carousel has been set up, because limitedPrice only
                // exists when the offer page is shown.
                queryPrices();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Looks up only "pack_1" and puts its price on the offer page button. Tapping the button or
     * the page launches the purchase flow for that product, and the result then arrives in
     * purchaseUpdateListener.
     */
    private void queryPrices() {
        List<String> skuList = new ArrayList<>();
        skuList.add("pack_1");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        Helper.billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        // update button
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(skuDetailsList == null) skuDetailsList = new ArrayList<>();

                            // Any count other than exactly one result shows the error text instead
                            // of a price.
                            if(skuDetailsList.size() != 1)
                            {
                                if(limitedPrice != null)
                                    limitedPrice.setText(R.string.error);
                            }
                            else
                            {
                                // Micros are converted to a unit amount and multiplied by 2.2. For
                                // example, 1990000 micros gives 1.99 × 2.2 = 4.378.
                                float newprice = skuDetailsList.get(0).getPriceAmountMicros() / 1000000.0f * 2.2f;

                                // The currency is taken as the last whitespace-separated token of
                                // the formatted price. For example, "1,99 €" gives "€", so the
                                // first text becomes "4.38 €". The comma replace keeps a dot as
                                // the separator in locales that format "4,38".
                                String[] words = skuDetailsList.get(0).getPrice().split("\\s+");

                                // mock fake prices
                                String fakePrice = new DecimalFormat("0.00").format(newprice).replace(',', '.') + " " + words[words.length - 1];
                                String realPrice = skuDetailsList.get(0).getPrice();

                                if(limitedPrice != null) {
                                    // Both the computed text and the store's own price string go
                                    // onto the button through Helper.createReverseBlueButton.
                                    limitedPrice.setText(Helper.createReverseBlueButton(MainActivity.this, fakePrice, realPrice));
                                    final List<SkuDetails> finalSkuDetailsList = skuDetailsList;
                                    View.OnClickListener oc = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(finalSkuDetailsList.size() != 1) return;

                                            // Marks the purchase source. handleProduct logs
                                            // "carousel_page2buy" when pack_1 is granted with this
                                            // referrer.
                                            CustomApp.mReferrer = "carousel";
                                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(finalSkuDetailsList.get(0))
                                                    .build();
                                            Helper.billingClient.launchBillingFlow(MainActivity.this, flowParams);
                                        }
                                    };
                                    viewTwo.findViewById(R.id.limited_price).setOnClickListener(oc);
                                    viewTwo.findViewById(R.id.secondpage).setOnClickListener(oc);
                                }
                            }
                        } else {
                            if(limitedPrice != null) limitedPrice.setText(R.string.error);
                        }
                    }
                });
    }

    /**
     * Grants the entitlements for one product id. Matching uses contains, not equals. An id
     * containing "pack_1" also grants the three tool ids and "pack_6". For example, "pack_1"
     * leaves the list with hint_tool, fill_tool, bomb_tool, pack_6 and pack_1. Both pack branches
     * hide the banner. Every id passed in ends up in purchasedSkus exactly once, and the success
     * flag is set.
     */
    private void handleProduct(String sku)
    {
        if(sku.contains("pack_6"))
        {
            if(!purchasedSkus.contains(sku)) purchasedSkus.add(sku);
            mAdView.setVisibility(View.GONE);
        }
        else if(sku.contains("pack_1"))
        {
            if(!purchasedSkus.contains("hint_tool")) purchasedSkus.add("hint_tool");
            if(!purchasedSkus.contains("fill_tool")) purchasedSkus.add("fill_tool");
            if(!purchasedSkus.contains("bomb_tool")) purchasedSkus.add("bomb_tool");
            if(!purchasedSkus.contains("pack_6")) purchasedSkus.add("pack_6");
            mAdView.setVisibility(View.GONE);

            if(CustomApp.mReferrer.equalsIgnoreCase("carousel") && CustomApp.mFirebaseAnalytics != null) CustomApp.mFirebaseAnalytics.logEvent("carousel_page2buy", null);
        }

        // Both branches add the id the same way, so "image_" ids need no special handling here.
        if(sku.contains("image_"))
        {
            if(!purchasedSkus.contains(sku)) purchasedSkus.add(sku);
        }
        else
        {
            if(!purchasedSkus.contains(sku)) purchasedSkus.add(sku);
        }

        isPurchaseSuccessful = true;
    }

    /**
     * Processes a purchase list from a query or an update. A null list leaves everything as it is,
     * including the preferences and the carousel.
     */
    private void handleAllPurchases(List<Purchase> list){
        if(list == null) return; // don't update anything

        for (final Purchase purchase : list) {
            // Pending and other non-PURCHASED states grant nothing and are not acknowledged.
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

            // Acknowledge purchase
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                Helper.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                    if(purchase.getSku().contains("unicorn_main"))
                                    {
                                        CustomApp.mFirebaseAnalytics.logEvent(CustomApp.mReferrer, null);
                                    }
                                    if(purchase.getSku().contains("image_"))
                                    {
                                        CustomApp.mFirebaseAnalytics.logEvent("buy_image", null);
                                    }
                                }
                            }
                        });
            }

            // An id containing "unicorn_main" grants the pack and "unlock_all_images", but the id
            // itself is not added to purchasedSkus.
            if(purchase.getSku().contains("unicorn_main"))
            {
                handleProduct("pack_1");
                handleProduct("unlock_all_images");
            }

            else
            {
                handleProduct(purchase.getSku());
            }
        }

        // The tool flags are written to the default shared preferences, so other screens can read
        // unlimited tools without this list. They are rewritten, even to false, on each non-null
        // list.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit()
                .putBoolean("hint_inf", purchasedSkus.contains("hint_tool"))
                .putBoolean("fill_inf", purchasedSkus.contains("fill_tool"))
                .putBoolean("bomb_inf", purchasedSkus.contains("bomb_tool"))
                .apply();

        // Re-evaluates the page count, since a new purchase may move the carousel from three pages
        // to two.
        setupCarouselViews();
    }

    /**
     * Closes any open purchase screens and refreshes the paint badge and the gallery, but only
     * when the last batch granted something. It must run after handleAllPurchases has set the
     * flag.
     */
    private void updateUIAfterPurchase() // remove, refresh etc.
    {
        if(isPurchaseSuccessful) {// Let's remove paywall!
            if(subscribeFragment != null && subscribeFragment.isVisible())
            {
                subscribeFragment.dismiss();
            }

            if(CustomApp.shopFragment != null && CustomApp.shopFragment.isVisible())
            {
                CustomApp.shopFragment.dismiss();
            }

            if(CustomApp.buyDialog != null && CustomApp.buyDialog.isShowing())
            {
                CustomApp.buyDialog.dismiss();
            }

            if(CustomApp.paintFragment != null) CustomApp.paintFragment.updateBadge();
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Receives purchases made through launchBillingFlow from any screen. On cancel or error the
     * list may be null, so handleAllPurchases changes nothing and no toast appears.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();

            Log.e("Subscribe", "Code: " + responseCode);

            isPurchaseSuccessful = false;
            handleAllPurchases(purchases);
            updateUIAfterPurchase();
            if(isPurchaseSuccessful) Toast.makeText(MainActivity.this, R.string.purchase_success, Toast.LENGTH_LONG).show();
        }
    };

    //tablayouts
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // These two container ids are expected to hold TabFragment instances. The tab name they
        // get here decides the content each one shows.
        if(fragment.getId() == R.id.my_works_frag) {
            ((TabFragment) fragment).tabName = "my_works";
        } else if(fragment.getId() == R.id.selfie_frag){
            ((TabFragment) fragment).tabName = "selfie";
        }
    }

    private void loadTabs()
    {
        pager = findViewById(R.id.pager);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), this));
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
    }

    //policy stuff
    private void legalPopup() {
        // Uses the activity's own preferences file, not the default one used for the tool flags.
        // Once "accepted" is stored, the popup is never built again.
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp.getBoolean("accepted", false)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.legal_popup, null);

        // The dialog cannot be cancelled by touch or back. A completed back press, on key release
        // and not cancelled, closes the whole activity instead, so the app cannot be used without
        // accepting.
        builder.setView(view).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    MainActivity.this.finish();
                    return true;
                }
                return false;
            }
        });

        // Stored in the shared dialog field, so onDestroy can dismiss it and choiceDialog can
        // replace it.
        dialog = builder.create();

        ((Button)view.findViewById(R.id.button_accept)).setText(Helper.createBlueButton(this, getString(R.string.popup_button)));
        view.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putBoolean("accepted", true).apply();
                dialog.dismiss();
            }
        });

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.popup_text) + " ");

        //setting EULA as clickable
        stringBuilder.append(getString(R.string.popup_eula) + " ");
        // The span starts one character before the EULA text and runs to the end, so it covers the
        // text plus its trailing space. For example, with "Read" and "EULA": "Read EULA " has
        // length 10, so the span runs from 10 − 4 − 1 = 5 to 10.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget)
            {
                PrivacyFragment.newInstance("eula").show(MainActivity.this.getSupportFragmentManager(), "xxx");
            }
        }, stringBuilder.length() - getString(R.string.popup_eula).length() - 1, stringBuilder.length(), 0);

        //setting and as a plain text
        stringBuilder.append( getString(R.string.popup_and) + " ");

        //Setting PRIVACY POLICY as clickable
        stringBuilder.append(getString(R.string.popup_privacy));
        // The privacy text is appended without a trailing space, so this span starts exactly its
        // length back from the end. The final "." is appended afterwards and is not clickable.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget)
            {
                PrivacyFragment.newInstance("privacy").show(MainActivity.this.getSupportFragmentManager(), "xxx");
            }
        }, stringBuilder.length() - getString(R.string.popup_privacy).length(), stringBuilder.length(), 0);

        //final dot + apply to textview
        stringBuilder.append(".");

        ((TextView)view.findViewById(R.id.legal_text)).setHighlightColor(Color.TRANSPARENT);
        ((TextView)view.findViewById(R.id.legal_text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)view.findViewById(R.id.legal_text)).setText(stringBuilder, TextView.BufferType.SPANNABLE);

        // Skipped while finishing, for example after a back press has already closed the activity,
        // since a dialog cannot be shown on a finishing window.
        if(!MainActivity.this.isFinishing()) dialog.show();
    }

    /**
     * One field is shared by the legal popup and the choice dialog, so only one of them can be
     * tracked at a time.
     */
    private AlertDialog dialog;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("avatarUri", avatarUri);
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Starts on the gallery section, then switches sections on each selection. Returning true
     * marks the item as selected.
     */
    private void initializeBottomNavigation()
    {
        gallery_view.setVisibility(View.VISIBLE);
        my_works_view.setVisibility(View.INVISIBLE);
        selfie_view.setVisibility(View.INVISIBLE);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                gallery_view.setVisibility(menuItem.getItemId() == R.id.gallery ? View.VISIBLE : View.INVISIBLE);
                my_works_view.setVisibility(menuItem.getItemId() == R.id.my_works ? View.VISIBLE : View.INVISIBLE);
                selfie_view.setVisibility(menuItem.getItemId() == R.id.selfie ? View.VISIBLE : View.INVISIBLE);

                // The two tab sections are refreshed by calling update on their fragments. The
                // gallery section is refreshed by notifying the pager adapter.
                if(menuItem.getItemId() == R.id.my_works) {
                    ((TabFragment)getSupportFragmentManager().findFragmentById(R.id.my_works_frag)).update();
                } else if(menuItem.getItemId() == R.id.selfie){
                    ((TabFragment)getSupportFragmentManager().findFragmentById(R.id.selfie_frag)).update();
                }
                else
                {
                    pager.getAdapter().notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Any running background task is interrupted before the exit prompt, even if the user then
        // cancels.
        if(currTask != null && currTask.isAlive())
            try {
                currTask.interrupt();
            } catch (Exception ex){
                // do nothing
            }

        // super.onBackPressed is not called, so back never closes the activity by itself. Closing
        // goes through ExitFragment or the Yes button of this dialog.
        if(appclose_styles != null && appclose_native != null) {
            ExitFragment fragment = ExitFragment.newInstance(appclose_native, appclose_styles);
            fragment.show(getSupportFragmentManager(), null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false).setTitle(R.string.app_name).setMessage(R.string.exit_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            }).setNeutralButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception thrown while stopping the task is caught and ignored.
        if(currTask != null && currTask.isAlive())
            try {
                currTask.stop();
            } catch (Exception ex){
                // do nothing
            }
    }

    /**
     * Shows the unlock offer for a locked image, with a grayscale preview and a watch button. It
     * replaces any dialog held in the shared field, and stores the image for giveReward.
     */
    public void choiceDialog(ImageFile imageFile) {
        this.selected_img_file = imageFile;
        if(dialog != null)
        {
            if(dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.choice_layout, null);
        builder.setView(view).setCancelable(false);
        dialog = builder.create();

        ImageView imageView = view.findViewById(R.id.choice_image);
        try {
            BitmapDrawable dr = new BitmapDrawable(getResources(), Helper.loadImageFile(this, imageFile));
            dr.setAntiAlias(false);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter ft = new ColorMatrixColorFilter(cm);
            dr.setColorFilter(ft);
            dr.setFilterBitmap(false);
            imageView.setImageDrawable(dr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) dialog.dismiss();
            }
        });

        ((Button)view.findViewById(R.id.button_watch)).setText(Helper.createYellowButton(this, getString(R.string.get_free_title), getString(R.string.get_free_text)));
        // The subscribe button is hidden, so only the watch and close buttons are shown.
        view.findViewById(R.id.button_subscribe).setVisibility(View.GONE);

        view.findViewById(R.id.button_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the ad starts. After the reward, giveReward opens
                // the paint screen.
                dialog.dismiss();
                showAd("unlock_image");
            }
        });

        view.findViewById(R.id.button_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                subscribeFragment = SubscribeFragment.newInstance("pay_sub_inapp");
                subscribeFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pager.getAdapter().notifyDataSetChanged();
                    }
                });
                subscribeFragment.show(getSupportFragmentManager(), "subscribe");
            }
        });

        dialog.show();
    }

    /**
     * Picks the rewarded ad by reason: "selfie_" plus a suffix of "camera" uses the camera ad, any
     * other "selfie_" uses the gallery ad, a leading "unlock" uses the unlock ad, and a trailing
     * "_tool" uses the refill ad. The checks run in that order, so "selfie_x_tool" takes the
     * selfie branch. A reason matching none of them shows nothing. An ad that is not loaded yet
     * gives a toast.
     */
    public void showAd(String type)
    {
        reward_reason = type;
        // Reset on each call, so a reward from an earlier ad cannot carry over.
        hasRewarded = false;

        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem reward) {
                // User earned reward.
                hasRewarded = true;
            }

            @Override
            public void onRewardedAdClosed() {
                // The reward is granted on close, not when it is earned, so the reward screen
                // opens only after the ad has left the foreground.
                if(hasRewarded)
                {
                    giveReward();
                }

                // Ad is closed.
                if(reward_reason.startsWith("selfie_"))
                {
                    // A used RewardedAd cannot be shown again, so a new instance for the same unit
                    // replaces it and starts loading. The branch here mirrors the one that chose
                    // the ad below.
                    if(reward_reason.endsWith("camera"))
                    {
                        rewardedCamera = new RewardedAd(MainActivity.this, getString(R.string.rewarded_camera));
                        rewardedCamera.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                            @Override
                            public void onRewardedAdLoaded() {
                                // Ad successfully loaded.
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode) {
                                // Ad failed to load.
                            }
                        });
                    }
                    else
                    {
                        rewardedGallery = new RewardedAd(MainActivity.this, getString(R.string.rewarded_gallery));
                        rewardedGallery.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                            @Override
                            public void onRewardedAdLoaded() {
                                // Ad successfully loaded.
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode) {
                                // Ad failed to load.
                            }
                        });
                    }
                }
                else if(reward_reason.startsWith("unlock"))
                {
                    rewardedUnlock = new RewardedAd(MainActivity.this, getString(R.string.rewarded_unlock));
                    rewardedUnlock.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdLoaded() {
                            // Ad successfully loaded.
                        }

                        @Override
                        public void onRewardedAdFailedToLoad(int errorCode) {
                            // Ad failed to load.
                        }
                    });
                }
                else if(reward_reason.endsWith("_tool"))
                {
                    rewardedRefill = new RewardedAd(MainActivity.this, getString(R.string.rewarded_refill));
                    rewardedRefill.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdLoaded() {
                            // Ad successfully loaded.
                        }

                        @Override
                        public void onRewardedAdFailedToLoad(int errorCode) {
                            // Ad failed to load.
                        }
                    });
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                // Ad failed to display.
            }
        };

        if(reward_reason.startsWith("selfie_")) {
            if(reward_reason.endsWith("camera")) {
                if(rewardedCamera.isLoaded()) rewardedCamera.show(this, adCallback);
                else notLoaded();
            }
            else {
                if(rewardedGallery.isLoaded()) rewardedGallery.show(this, adCallback);
                else notLoaded();
            }
        }
        else if(reward_reason.startsWith("unlock")) {
            if(rewardedUnlock.isLoaded()) rewardedUnlock.show(this, adCallback);
            else notLoaded();
        }
        else if(reward_reason.endsWith("_tool")) {
            if(rewardedRefill.isLoaded()) rewardedRefill.show(this, adCallback);
            else notLoaded();
        }
    }

    private void notLoaded() {
        Toast.makeText(this, R.string.ad_not_loaded, Toast.LENGTH_LONG).show();
    }

    /**
     * Grants what reward_reason names. Only the exact "unlock_image" (ignoring case) unlocks an
     * image, even though showAd accepts any reason starting with "unlock". Tool reasons add one
     * use. Reasons starting with "selfie" continue to the camera or gallery flow. It relies on
     * selected_img_file for unlocks and on CustomApp.paintFragment for tools.
     */
    public void giveReward()
    {
        if(reward_reason.equalsIgnoreCase("unlock_image"))
        {
            // The key is the image's folder and file name, the same form that shouldShowYellowIcon
            // checks in loadNewImageInfo.
            helper.unlockImage(selected_img_file.path_before + File.separator + selected_img_file.file_name);

            CustomApp.mFirebaseAnalytics.logEvent("view_ads_inapp", null);
            pager.getAdapter().notifyDataSetChanged();
            // immediate paint
            CustomApp.paintFragment = PaintFragment.newInstance(selected_img_file);
            CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Paint screens opened after an unlock show the "paintclosed" interstitial
                    // when they close. showInterstitial matches it by contains "paintclose".
                    showInterstitial("paintclosed", null);
                    pager.getAdapter().notifyDataSetChanged();
                }
            });
            CustomApp.paintFragment.show(getSupportFragmentManager(), "paint");
        }
        else if(reward_reason.endsWith("_tool"))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.collected, Toast.LENGTH_LONG).show();
                }
            });
            // The reason itself, for example "hint_tool", is passed as the tool key, so tool
            // reasons must match the names Helper uses.
            helper.increaseTool(reward_reason, 1);

            if(CustomApp.shopFragment != null && CustomApp.shopFragment.isVisible())
            {
                CustomApp.shopFragment.dismiss();
            }

            CustomApp.paintFragment.updateBadge();

            // report
            if(CustomApp.mFirebaseAnalytics != null) CustomApp.mFirebaseAnalytics.logEvent("pack_ads", null);
        }
        else if(reward_reason.startsWith("selfie"))
        {
            if(reward_reason.endsWith("camera")) thirdChooseCamera();
            else thirdChooseGallery();
        }
    }

    public void thirdChooseCamera()
    {
        // Devices without any camera only get a toast. On API 23 and above, all three permissions
        // must be granted before the camera starts. Request code 1 ties this request to
        // onRequestPermissionsResult.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // The order here (camera, write, read) is the order of the grantResults
                    // indices checked for code 1.
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                else
                {
                    pickFromCamera();
                }
            }
            else
            {
                pickFromCamera();
            }
        }
        else
        {
            Toast.makeText(this, R.string.nocamera, Toast.LENGTH_LONG).show();
        }
    }

    public void thirdChooseGallery()
    {
        // Same pattern without the camera check, using request code 2 and the two storage
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
            else
            {
                pickFromGallery();
            }
        }
        else
        {
            pickFromGallery();
        }
    }

    /**
     * A MediaStore entry named after the current time is inserted first, so the camera app writes
     * the full-size photo to avatarUri. The result comes back with code 3, and onActivityResult
     * then crops from that uri. If no camera app resolves the intent, nothing is launched.
     */
    private void pickFromCamera() {
        String fileName = "" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        avatarUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
        if (cameraIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(cameraIntent, 3);
    }

    /**
     * Opens a chooser for any image type. The result comes back with code 4, and its data uri
     * becomes avatarUri.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.select_image)), 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted
        if(requestCode == 1){
            // Each permission in the request must be granted. A partial grant gives the same toast
            // as a denial.
            if(grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED){
                pickFromCamera();
            } else {
                Toast.makeText(this, R.string.ava_permission_required, Toast.LENGTH_LONG).show();
            }
        }
        if(requestCode == 2){
            if(grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                pickFromGallery();
            } else {
                Toast.makeText(this, R.string.ava_permission_required, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results fall through to the crop step below. The camera needs nothing
        // here, since avatarUri was set before launch. Any result not RESULT_OK, and any other
        // code, returns early.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK){
            //from camera
        }
        else
        if(requestCode == 4 && resultCode == Activity.RESULT_OK){
            //from gallery
            avatarUri = data.getData();
        }
        else
        if(requestCode == UCROP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // After a successful crop, the quantize step runs. That activity reads the crop
            // itself, since nothing is passed to it here.
            startActivityForResult(new Intent(this, QuantizeActivity.class), QUANTIZE_REQUEST);
            return;
        }
        else
        if(requestCode == QUANTIZE_REQUEST)
        {
            ((TabFragment)getSupportFragmentManager().findFragmentById(R.id.selfie_frag)).update();
            return;
        }
        else return;

        Log.e("MainActivity", avatarUri.toString());
        // Any old temp.png in the cache is removed first, so the crop always writes a fresh file.
        // The 1:1 ratio makes each selfie square, and the result arrives with UCROP_REQUEST_CODE.
        File file = new File(getCacheDir(), "temp.png");
        if(file.exists()) file.delete();

        UCrop.of(avatarUri, Uri.fromFile(file))
                .withAspectRatio(1, 1)
                .start(this, UCROP_REQUEST_CODE);
    }

    /**
     * Shows one of four interstitials by type. "paintopen", "shareopen" and "shareclose" are
     * matched exactly, ignoring case, while any type containing "paintclose" matches the second
     * branch. afterAd runs only after an ad was actually shown and closed. When ads are off, the
     * ad is not loaded or the type is unknown, it never runs, so callers must not depend on it to
     * continue.
     */
    public void showInterstitial(String type, final Runnable afterAd) {
        if(!helper.shouldShowAds()) return;
        if(type.equalsIgnoreCase("paintopen"))
        {
            if (mPaintOpenInterstitial.isLoaded()) {
                // The listener is set again before each show, so afterAd is always the current
                // caller's callback. After closing, the ad is reloaded for next time.
                mPaintOpenInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if(afterAd != null)
                        {
                            afterAd.run();
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mPaintOpenInterstitial.loadAd(adRequest);
                    }

                    // Only this interstitial logs load failures. The other three listeners just
                    // run afterAd and reload.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e("MainActivity", "Error " + errorCode);
                    }
                });
                mPaintOpenInterstitial.show();
            } else {return;}
        }
        else if(type.contains("paintclose"))
        {
            if (mPaintCloseInterstitial.isLoaded()) {
                mPaintCloseInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if(afterAd != null)
                        {
                            afterAd.run();
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mPaintCloseInterstitial.loadAd(adRequest);
                    }
                });
                mPaintCloseInterstitial.show();
            } else {return;}
        }
        else if(type.equalsIgnoreCase("shareopen"))
        {
            if (mPaintOpenShareInterstitial.isLoaded()) {
                mPaintOpenShareInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if(afterAd != null)
                        {
                            afterAd.run();
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mPaintOpenShareInterstitial.loadAd(adRequest);
                    }
                });
                mPaintOpenShareInterstitial.show();
            } else {return;}
        }
        else if(type.equalsIgnoreCase("shareclose"))
        {
            if (mPaintCloseShareInterstitial.isLoaded()) {
                mPaintCloseShareInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if(afterAd != null)
                        {
                            afterAd.run();
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mPaintCloseShareInterstitial.loadAd(adRequest);
                    }
                });
                mPaintCloseShareInterstitial.show();
            } else {return;}
        }
    }
}
