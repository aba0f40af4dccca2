/*
 * Follows the same scheme as MainWallAdManager, but for the other wall, with one Facebook native
 * ad and one DU native ad. When ads are allowed, load either posts a cached-ad MessageEventBus
 * event (RequestOtherWallFBSuc or RequestOtherWallBDSuc) for a usable ad, or starts a request on a
 * FlashlightApplication executor thread. That thread runs its own Looper until a listener callback
 * quits it. A successful load posts the same event, clears the click flag and stores the load time
 * under GetOtherFbForLastTime or GetOtherBdForLastTime, which the ready checks read together with
 * the click flags.
 */
package com.brinedor.flashlight.ads;

import android.content.Context;
import android.os.Looper;

import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.ConfigUtils;
import com.brinedor.flashlight.utils.PrefUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class OtherWallAdManager {

	/**
	 * These tags keep this wall's Analytics events apart from the main wall's.
	 */
	private final String fbTag = "OtherWallFB";
    private final String bdTag = "OtherWallBD";

	private final int fbMaxAgeMinutes = 10;
    private final int bdMaxAgeMinutes = 10;

	private NativeAd fbNativeAd;
    private DuNativeAd bdAd;

    /**
     * The click callbacks on the request threads write these flags; only a later successful load
     * of the same network clears them.
     */
    private boolean fbClicked = false;
    private boolean bdClicked = false;

	private static OtherWallAdManager instance = null;

	/**
	 * Creates one shared instance lazily with double-checked locking; the public constructor still
	 * allows other instances.
	 */
	public static OtherWallAdManager getInstance() {
		if (instance == null) {
			synchronized (OtherWallAdManager.class) {
				if (instance == null) {
					instance = new OtherWallAdManager();
				}
			}
		}
		return instance;
	}

	public OtherWallAdManager() {
	}

	/**
	 * Returns as soon as the cached events are posted or the requests are handed to the executor,
	 * so new ads arrive later through EventBus.
	 */
	public void load(Context cxt) {
		if (cxt == null)
			return;
		WeakReference<Context> context = new WeakReference<Context>(cxt);
		if (context == null || context.get() == null) {
			return;
		}

		if (ConfigUtils.isAdsAllowed(context.get())) {
            loadFacebookWall(context.get());
            loadBaiduWall(context.get());
		}
	}

    private void loadBaiduWall(Context context) {
        // Until FlashlightApplication.adSdkReady is set, the DU side is skipped entirely, cached
        // or not.
        if(FlashlightApplication.adSdkReady) {
            if(isBaiduReady()) {
                notifyBaiduCached();
            } else { // not cached, or too old
                requestBaiduAd(context);
            }
        }
    }

    private void requestBaiduAd(Context context) {
        if(bdAd != null) {
            bdAd = null;
        }

        int slotId = 12399;

        // bdAd is replaced before the load, so isBaiduReady sees an unloaded ad until this
        // request's onAdLoaded runs.
        bdAd = new DuNativeAd(context, slotId);
        // The thread works on this local reference, so a later request that reassigns bdAd does
        // not redirect it.
        final DuNativeAd requestAd = bdAd;

        FlashlightApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    // Quit once the request has an answer, so the task and its thread end.
                    final Looper looper = Looper.myLooper();

                    requestAd.setMobulaAdListener(new DuAdListener() {
                        @Override
                        public void onError(DuNativeAd ad, com.duapps.ad.AdError error) {
                            // Quitting first lets Looper.loop below return, so the executor task
                            // finishes even when the request fails. bdAd then stays unloaded, and
                            // the next load requests again.
                            looper.quit();
                            try {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("value", "Event_Failed");
                                Analytics.logEvent(bdTag, data);
                            }catch (Throwable t) {}
                        }

                        @Override
                        public void onAdLoaded(DuNativeAd ad) {
                            looper.quit();
                            try {
                                // This listener does not compare ad with bdAd, so a reply to an
                                // older request also clears the flag, posts the event and stores a
                                // new time.
                                bdClicked = false;
                                MessageEventBus messageEventBus = new MessageEventBus();
                                messageEventBus.receiveName = "RequestOtherWallBDSuc";
                                messageEventBus.type = messageEventBus.onAdLoaded;

                                EventBus.getDefault().post(messageEventBus);

                                HashMap<String, String> data = new HashMap<>();
                                data.put("value", "Event_Loaded");
                                Analytics.logEvent(bdTag, data);

                                // isBaiduReady measures bdMaxAgeMinutes from this time; an error
                                // leaves the previous time unchanged.
                                PrefUtils.putLong("GetOtherBdForLastTime", Calendar.getInstance().getTimeInMillis());
                            } catch (Throwable e) {}
                        }

                        @Override
                        public void onClick(DuNativeAd ad) {
                            bdClicked = true;
                        }
                    });

                    requestAd.load();

                    HashMap<String, String> data = new HashMap<>();
                    data.put("value", "Event_Request");
                    Analytics.logEvent(bdTag, data);

                    // Keeps this thread inside the loop until a callback above quits it.
                    Looper.loop();
                } catch (Throwable t) {}
            }
        });
    }

    /**
     * Posts the same event as a fresh load but leaves the stored time and the click flag
     * unchanged, so reuse does not restart the age limit.
     */
    private void notifyBaiduCached() {
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("value", "Event_Cache");
            Analytics.logEvent(bdTag, data);

            MessageEventBus messageEventBus = new MessageEventBus();
            messageEventBus.receiveName = "RequestOtherWallBDSuc";
            messageEventBus.type = messageEventBus.onAdLoaded;

            EventBus.getDefault().post(messageEventBus);
        } catch (Throwable e) {}
    }

    private void loadFacebookWall(Context context) {
        if (isFacebookReady()) {
			notifyFacebookCached();
		} else { // not cached, or too old
            requestFacebookAd(context);
		}
    }

    private void requestFacebookAd(Context context) {
        // fbNativeAd is replaced before the load, so isFacebookReady stays false until the new ad
        // loads.
        if (fbNativeAd != null) {
            fbNativeAd = null;
        }
        String fbSlotId = "YOUR_FB_OTHER_WALL_PLACEMENT_ID";
        fbNativeAd = new NativeAd(context, fbSlotId);
        final NativeAd requestAd = fbNativeAd;

        FlashlightApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();

                    HashMap<String, String> data = new HashMap<>();
                    data.put("value", "Event_Request");
                    Analytics.logEvent(fbTag, data);

                    requestAd.setAdListener(new AdListener() {
                        public void onError(Ad ad, AdError error) {
                            looper.quit();
                            try {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("value", "Event_Failed");
                                Analytics.logEvent(fbTag, data);
                            } catch (Throwable e) {
                            }
                        }

                        public void onAdLoaded(Ad ad) {
                            looper.quit();
                            // A reply for an ad that a later requestFacebookAd has already
                            // replaced is ignored, so only the held ad can clear the flag, post
                            // RequestOtherWallFBSuc and store the time.
                            if (ad == fbNativeAd) {
                                try {
                                    fbClicked = false;
                                    MessageEventBus messageEventBus = new MessageEventBus();
                                    messageEventBus.receiveName = "RequestOtherWallFBSuc";
                                    messageEventBus.type = messageEventBus.onAdLoaded;

                                    EventBus.getDefault().post(messageEventBus);

                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("value", "Event_Loaded");
                                    Analytics.logEvent(fbTag, data);

                                    PrefUtils.putLong("GetOtherFbForLastTime", Calendar.getInstance().getTimeInMillis());
                                } catch (Throwable e) {
                                }
                            }
                        }

                        public void onAdClicked(Ad ad) {
                            fbClicked = true;
                        }
                    });
                    requestAd.loadAd();

                    // Returns only after onError or onAdLoaded quits the Looper; a click alone
                    // does not end it.
                    Looper.loop();
                } catch (Throwable t) {
                }
            }
        });
    }

	/**
	 * Leaves the stored time and the click flag as they are, so a reused ad keeps the age it had
	 * at load.
	 */
	private void notifyFacebookCached() {
		try {
			HashMap<String, String> data = new HashMap<>();
			data.put("value", "Event_Cache");
            Analytics.logEvent(fbTag, data);

			MessageEventBus messageEventBus = new MessageEventBus();
			messageEventBus.receiveName = "RequestOtherWallFBSuc";
			messageEventBus.type = messageEventBus.onAdLoaded;
			
			EventBus.getDefault().post(messageEventBus);
		} catch (Throwable e) {
		}

	}

	/**
	 * Example: an ad that is held, loaded, unclicked and has a stored time within fbMaxAgeMinutes
	 * gives true. When fbNativeAd is null, for instance before the first request, the result is
	 * false whatever the stored time says.
	 */
	public boolean isFacebookReady() {
		return ConfigUtils.isRecent("GetOtherFbForLastTime", fbMaxAgeMinutes) && fbNativeAd != null
				&& fbNativeAd.isAdLoaded() && !fbClicked;
	}

    /**
     * Runs the same four checks for the DU ad, using its own pref key and click flag.
     */
    public boolean isBaiduReady(){
        return ConfigUtils.isRecent("GetOtherBdForLastTime", bdMaxAgeMinutes) && bdAd != null && bdAd.isAdLoaded() && !bdClicked;
    }

	/**
	 * Returns the held ad whether or not it has loaded; it is null before the first request.
	 */
	public NativeAd getFacebookAd() {
		return fbNativeAd;
	}

    /**
     * Like getFacebookAd, this can return an ad that is still loading or whose request failed.
     */
    public DuNativeAd getBaiduAd(){
       return bdAd;
    }
}
