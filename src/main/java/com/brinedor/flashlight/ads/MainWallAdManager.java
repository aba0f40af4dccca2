/*
 * Keeps a Facebook native ad and a DU native ad for the main wall and announces each one over
 * EventBus. When ConfigUtils.isAdsAllowed agrees, load handles each network in turn: it either
 * re-announces the held ad, if isFacebookReady or isBaiduReady accepts it, or starts a new request
 * on a FlashlightApplication executor thread. Each request thread prepares its own Looper and
 * blocks in Looper.loop until the SDK listener reports success or error. A success clears that
 * network's click flag and stores a load time through PrefUtils. The ready checks read those flags
 * and times, and the getters return the held ads.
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

/**
 * Keeps one Facebook native ad and one DU native ad for the main wall. Each is reused while it is
 * recent, loaded and unclicked. Cached and fresh ads post the same MessageEventBus event:
 * receiveName RequestMainWallFBSuc or RequestMainWallBDSuc, type 1.
 */
public class MainWallAdManager {

	private final String fbTag = "MainWallFB";
    private final String bdTag = "MainWallBD";

	/**
	 * Both ages are in minutes and go to ConfigUtils.isRecent together with the pref key that the
	 * matching onAdLoaded writes.
	 */
	private final int fbMaxAgeMinutes = 10;
    private final int bdMaxAgeMinutes = 10;

	private NativeAd fbNativeAd;
    private DuNativeAd bdAd;

    /**
     * The click callbacks on the request threads set these flags, and only a newer successful load
     * of the same network clears them, so a clicked ad stays unready until it is replaced.
     */
    private boolean fbClicked = false;
    private boolean bdClicked = false;

	private static MainWallAdManager instance = null;

	/**
	 * Creates the shared instance lazily with double-checked locking; the public constructor can
	 * still make separate instances with their own ads and flags.
	 */
	public static MainWallAdManager getInstance() {
		if (instance == null) {
			synchronized (MainWallAdManager.class) {
				if (instance == null) {
					instance = new MainWallAdManager();
				}
			}
		}
		return instance;
	}

	public MainWallAdManager() {
	}

	public void load(Context cxt) {
		if (cxt == null)
			return;
		WeakReference<Context> context = new WeakReference<Context>(cxt);
		if (context == null || context.get() == null) {
			return;
		}

		// Facebook is handled first, then DU. Each branch either posts a cached-ad event right
		// away or hands a request to the executor, so this call returns before any new ad loads.
		if (ConfigUtils.isAdsAllowed(context.get())) {
            loadFacebookWall(context.get());
            loadBaiduWall(context.get());
		}
	}

    private void loadBaiduWall(Context context) {
        // Without adSdkReady the DU path does nothing at all: no cached event and no request.
        if(FlashlightApplication.adSdkReady) {
            if(isBaiduReady()) {
                notifyBaiduCached();
            } else { // not cached, or too old
                requestBaiduAd(context);
            }
        }
    }

    private void requestBaiduAd(Context context) {
        // bdAd is replaced before the load, so isBaiduReady sees the new, unloaded ad until its
        // onAdLoaded runs.
        if(bdAd != null) {
            bdAd = null;
        }

        int slotId = 12398;


        bdAd = new DuNativeAd(context, slotId);
        // The listener and the load use this local copy, so a later call that reassigns bdAd does
        // not change which ad this thread loads.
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
                            looper.quit();
                            try {
                                HashMap<String, String > data = new HashMap<>();
                                data.put("value", "Event_Failed");

                                Analytics.logEvent(bdTag, data);
                            }catch (Throwable t) {}
                        }

                        @Override
                        public void onAdLoaded(DuNativeAd ad) {
                            looper.quit();
                            try {
                                // A new load clears the click flag, so the new ad can count as
                                // ready even if the previous one was clicked. This listener does
                                // not compare ad with bdAd, so a reply to an earlier request also
                                // does this.
                                bdClicked = false;
                                MessageEventBus messageEventBus = new MessageEventBus();
                                messageEventBus.receiveName = "RequestMainWallBDSuc";
                                messageEventBus.type = messageEventBus.onAdLoaded;

                                EventBus.getDefault().post(messageEventBus);

                                HashMap<String, String> data = new HashMap<>();
                                data.put("value", "Event_Loaded");
                                Analytics.logEvent(bdTag, data);

                                // isBaiduReady measures bdMaxAgeMinutes from this stored time; a
                                // failed load leaves the previous time in place.
                                PrefUtils.putLong("GetMainBdForLastTime", Calendar.getInstance().getTimeInMillis());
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

                    // Blocks this thread until a callback above quits its looper.
                    Looper.loop();
                } catch (Throwable t) {}
            }
        });
    }

    /**
     * Unlike onAdLoaded, this leaves the stored load time and the click flag alone, so reusing the
     * ad does not restart its age limit.
     */
    private void notifyBaiduCached() {
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("value", "Event_Cache");
            Analytics.logEvent(bdTag, data);

            MessageEventBus messageEventBus = new MessageEventBus();
            messageEventBus.receiveName = "RequestMainWallBDSuc";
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
        // The old NativeAd is destroyed and the new one replaces it before loading, so
        // isFacebookReady is false until it loads.
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd = null;
        }

        String fbSlotId = "YOUR_FB_MAIN_WALL_PLACEMENT_ID";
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
                            // The loop is quit on error too, so a failed request still ends its
                            // task. fbNativeAd then stays unloaded, and the next load requests
                            // again.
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
                            // Only the ad currently held in fbNativeAd may clear the flag, post
                            // the event and store the time. A reply for an ad that a later
                            // requestFacebookAd has already replaced is ignored.
                            if (ad == fbNativeAd) {
                                try {
                                    fbClicked = false;
                                    MessageEventBus messageEventBus = new MessageEventBus();
                                    messageEventBus.receiveName = "RequestMainWallFBSuc";
                                    messageEventBus.type = messageEventBus.onAdLoaded;

                                    EventBus.getDefault().post(messageEventBus);

                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("value", "Event_Loaded");
                                    Analytics.logEvent(fbTag, data);

                                    PrefUtils.putLong("GetMainFbForLastTime", Calendar.getInstance().getTimeInMillis());
                                } catch (Throwable e) {
                                }
                            }
                        }

                        public void onAdClicked(Ad ad) {
                            fbClicked = true;
                        }
                    });
                    requestAd.loadAd();

                    Looper.loop();
                } catch (Throwable t) {
                }
            }
        });
    }

	private void notifyFacebookCached() {
		try {
			HashMap<String, String> data = new HashMap<>();
			data.put("value", "Event_Cache");
            Analytics.logEvent(fbTag, data);

			MessageEventBus messageEventBus = new MessageEventBus();
			messageEventBus.receiveName = "RequestMainWallFBSuc";
			messageEventBus.type = messageEventBus.onAdLoaded;
			
			EventBus.getDefault().post(messageEventBus);
		} catch (Throwable e) {
		}

	}

	public boolean isFacebookReady() {
		// Example: an ad that is held, loaded, never clicked and has a stored time that isRecent
		// accepts gives true. A click, a replacement that has not loaded yet, a null field or a
		// time that isRecent rejects each gives false, and load then requests anew.
		return ConfigUtils.isRecent("GetMainFbForLastTime", fbMaxAgeMinutes) && fbNativeAd != null && fbNativeAd.isAdLoaded() && !fbClicked;
	}

    public boolean isBaiduReady(){
        return ConfigUtils.isRecent("GetMainBdForLastTime", bdMaxAgeMinutes) && bdAd != null && bdAd.isAdLoaded() && !bdClicked;
    }

	/**
	 * Returns whatever ad is held, loaded or not; it is null before the first request.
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
