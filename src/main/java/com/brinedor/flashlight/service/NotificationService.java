/*
 * Keeps one ongoing custom notification whose buttons open this app's flashlight or setup screen
 * or launch other apps. When a target app is missing, it opens its store page instead. onCreate
 * builds a RemoteViews layout and a builder, registers two receivers and posts the notification.
 * The button receiver handles clicks, while the package receiver recomputes three icons on any
 * install or removal and reposts. The shared remoteViews and builder are changed in place, so each
 * repost carries every earlier change.
 */
package com.brinedor.flashlight.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brinedor.flashlight.MainActivity;
import com.brinedor.flashlight.SetupActivity;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.ledflashlight.R;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 通知栏服务
 */
public class NotificationService extends Service {
    /**
     * Shared by updateNotification and InstallPackageReceiver. The builder holds this same object
     * as its content, so changing it and rebuilding is how icons get updated.
     */
    public RemoteViews remoteViews;
    public NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public final String lockerPackage = "com.brinedor.locker";
    public final String wantuPackage = "com.wantu.activity";
    public final String instamagPackage = "com.instamag.activity";
    public final String pipcameraPackage = "com.pipcamera.activity";
    public final String flashlightPackage = "flashlight.camera.mobile.color.brinedor.flashlight";

    /**
     * A fixed id, so every notify call replaces the same notification and onDestroy can cancel it.
     */
    public final int notificationId = 100;

    private static final String EXTRA_BUTTON_TOKEN = "button_token";
    /**
     * Created once per service instance. buttonIntent puts it in every button broadcast, and
     * ButtonBroadcastReceiver drops broadcasts that carry a different value or none at all.
     */
    private final String buttonToken = UUID.randomUUID().toString();

    public NotificationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Receivers are registered before the first post. Both run on the main thread, so
        // InstallPackageReceiver cannot fire before updateNotification has attached remoteViews to
        // the builder.
        super.onCreate();
        //通知栏管理器
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //创建通知
        remoteViews = new RemoteViews(getPackageName(), R.layout.view_notification);
        notificationBuilder = new NotificationCompat.Builder(this);

        //注册广播接收器
        registerReceivers();
        //显示通知
        updateNotification(this);
    }

    /**
     * 启动服务
     * @param context
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }

    /**
     * 停止服务
     * @param context
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }

    public ButtonBroadcastReceiver buttonReceiver;
    public InstallPackageReceiver installReceiver;

    /**
     * 注册广播接收器
     */
    public void registerReceivers() {
        // These action strings must match the ones passed to buttonIntent in updateNotification,
        // or the clicks are never received.
        buttonReceiver = new ButtonBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_OPEN_FLASHLIGHT");
        filter.addAction("ACTION_OPEN_LOCK_SCREEN");
        filter.addAction("ACTION_OPEN_WAN_TU");
        filter.addAction("ACTION_OPEN_INSTAMAG");
        filter.addAction("ACTION_OPEN_PIPCAMERA");
        filter.addAction("ACTION_OPEN_FLASHLIGHT_SETUP");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        registerReceiver(buttonReceiver, filter);

        installReceiver = new InstallPackageReceiver();
        IntentFilter packageFilter=new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so this filter needs the scheme to match
        // them.
        packageFilter.addDataScheme("package");
        registerReceiver(installReceiver,packageFilter);
    }

    /**
     * 监听广播
     */
    public class ButtonBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Rejects a null action and any broadcast whose token extra is missing or differs from
            // this instance's.
            if (action == null || !buttonToken.equals(intent.getStringExtra(EXTRA_BUTTON_TOKEN))) {
                return;
            }
            if (action.equals("ACTION_OPEN_FLASHLIGHT")) {
                if (AppUtils.isAppInstalled(context,flashlightPackage)){
                    MainActivity.releaseCamera();
                    AppUtils.openApp(context,flashlightPackage);
                }
            } else if (action.equals("ACTION_OPEN_LOCK_SCREEN")) {
                // Only the store-page branches collapse the notification shade; the installed
                // branches leave it as it is.
                if (AppUtils.isAppInstalled(context, lockerPackage)) {
                    AppUtils.openApp(context, lockerPackage);
                } else {
                    try{
                        // NEW_TASK is needed because this starts an activity from a receiver
                        // context rather than an activity. If nothing handles market: URIs, the
                        // exception is logged and the collapse after it is skipped.
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brinedor.locker"));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(storeIntent);
                        collapseStatusBar(context);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("ACTION_OPEN_WAN_TU")) {
                if (AppUtils.isAppInstalled(context, wantuPackage)) {
                    AppUtils.openApp(context, wantuPackage);
                } else {
                    try{
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.wantu.activity"));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(storeIntent);
                        collapseStatusBar(context);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("ACTION_OPEN_INSTAMAG")) {
                if (AppUtils.isAppInstalled(context, instamagPackage)) {
                    AppUtils.openApp(context, instamagPackage);
                } else {
                    try{
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instamag.activity"));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(storeIntent);
                        collapseStatusBar(context);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("ACTION_OPEN_PIPCAMERA")) {
                if (AppUtils.isAppInstalled(context,pipcameraPackage)) {
                    AppUtils.openApp(context, pipcameraPackage);
                } else {
                    try{
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pipcamera.activity"));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(storeIntent);
                        collapseStatusBar(context);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } else if(action.equals("ACTION_OPEN_FLASHLIGHT_SETUP")){
                if (AppUtils.isAppInstalled(context,flashlightPackage)){
                    MainActivity.releaseCamera();
                    Intent setupIntent=new Intent(context, SetupActivity.class);
                    setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starts the activity through the enclosing service rather than the receiver's
                    // context.
                    startActivity(setupIntent);
                }
            }
        }
    }
    /**
     * 监听应用安装广播
     */
    public class InstallPackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            try{
                // All three icons are recomputed on any add or remove, whatever the package was.
                // The click intents set earlier remain because remoteViews still holds them.
                if(action.equals(Intent.ACTION_PACKAGE_ADDED)||action.equals(Intent.ACTION_PACKAGE_REMOVED)){
                    if (AppUtils.isAppInstalled(context,lockerPackage)){
                        remoteViews.setInt(R.id.img_btn_lock_screen, "setBackgroundResource", R.drawable.icon_locker);
                    }else{
                        remoteViews.setInt(R.id.img_btn_lock_screen, "setBackgroundResource", R.drawable.icon_locker_no);
                    }
                    if (AppUtils.isAppInstalled(context,instamagPackage)){
                        remoteViews.setInt(R.id.img_btn_instamag, "setBackgroundResource", R.drawable.icon_instamg);
                    }else{
                        remoteViews.setInt(R.id.img_btn_instamag, "setBackgroundResource", R.drawable.icon_instamg_no);
                    }
                    if (AppUtils.isAppInstalled(context,pipcameraPackage)){
                        remoteViews.setInt(R.id.img_btn_pip, "setBackgroundResource", R.drawable.icon_pip_camera);
                    }else{
                        remoteViews.setInt(R.id.img_btn_pip, "setBackgroundResource", R.drawable.icon_pip_camera_no);
                    }
                    // Reposts through the builder, which still references remoteViews, so the new
                    // backgrounds replace the old notification under the same id.
                    notificationManager.notify(notificationId,notificationBuilder.build());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新通知栏
     */
    public void updateNotification(Context context) {
        // Each of the three optional-app buttons shows its normal drawable when its package is
        // installed and the matching "_no" drawable otherwise.
        if (AppUtils.isAppInstalled(context, lockerPackage)) {
            remoteViews.setInt(R.id.img_btn_lock_screen, "setBackgroundResource", R.drawable.icon_locker);
        } else {
            remoteViews.setInt(R.id.img_btn_lock_screen, "setBackgroundResource", R.drawable.icon_locker_no);
        }
        if (AppUtils.isAppInstalled(context, instamagPackage)) {
            remoteViews.setInt(R.id.img_btn_instamag, "setBackgroundResource", R.drawable.icon_instamg);
        } else {
            remoteViews.setInt(R.id.img_btn_instamag, "setBackgroundResource", R.drawable.icon_instamg_no);
        }
        if (AppUtils.isAppInstalled(context, pipcameraPackage)) {
            remoteViews.setInt(R.id.img_btn_pip, "setBackgroundResource", R.drawable.icon_pip_camera);
        } else {
            remoteViews.setInt(R.id.img_btn_pip, "setBackgroundResource", R.drawable.icon_pip_camera_no);
        }

        PendingIntent pendingIntent;

        // All five PendingIntents share request code 1 but stay distinct because their actions
        // differ, and intent matching ignores extras. FLAG_UPDATE_CURRENT rewrites the extras of
        // an existing one, so the current token is the one stored.
        pendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent("ACTION_OPEN_FLASHLIGHT"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_btn_flashlight, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent("ACTION_OPEN_LOCK_SCREEN"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_btn_lock_screen, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent("ACTION_OPEN_INSTAMAG"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_btn_instamag, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent("ACTION_OPEN_PIPCAMERA"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_btn_pip, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent("ACTION_OPEN_FLASHLIGHT_SETUP"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_btn_flashlight_main, pendingIntent);

        // Ongoing means the user cannot swipe the notification away; it is removed by the cancel
        // in onDestroy.
        notificationBuilder.setContent(remoteViews)
                .setContentIntent(createContentIntent(2))
                .setWhen(System.currentTimeMillis())
                .setTicker(context.getResources().getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_logo);

        Notification notification = notificationBuilder.build();
        notification.flags=Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notificationBuilder.build());//ID之后可以用来更新或取消这个通知
    }

    /**
     * Supplies the body tap target. The argument is passed straight to PendingIntent.getActivity
     * as its flags, with request code 1.
     */
    public PendingIntent createContentIntent(int flag) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, flag);
        return pendingIntent;
    }

    /**
     * Every button broadcast is limited to this app's package and carries the instance token that
     * ButtonBroadcastReceiver checks.
     */
    private Intent buttonIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_BUTTON_TOKEN, buttonToken);
        return intent;
    }

    /**
     * 跳转完其他应用后，关闭系统通知栏
     * @param context
     */
    private void collapseStatusBar(Context context) {
        // Reflectively calls the status bar service: collapse on API 16 and below, collapsePanels
        // above. Any failure, such as a missing method, is only logged.
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // If a step throws, the later steps are skipped and the exception is swallowed without
            // logging.
            notificationManager.cancel(notificationId);
            unregisterReceiver(installReceiver);
            unregisterReceiver(buttonReceiver);
        }catch (Exception e){

        }
    }
}
