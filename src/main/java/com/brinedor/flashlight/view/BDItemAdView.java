/*
 * Inflates a list-item layout for a DuNativeAd and fills it. Each constructor runs initViews,
 * which sets up Fresco, inflates the layout into this frame and caches its child views. bindAd
 * later copies the ad's text and icon into those views and hands adContent to the ad for click
 * handling. Construction must finish before bindAd, because bindAd uses the cached fields.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.DuNativeAd;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brinedor.ledflashlight.R;

public class BDItemAdView extends FrameLayout {
    RelativeLayout adContent;
    TextView titleView;
    TextView bodyView;
    SimpleDraweeView iconView;
    Button callToActionButton;


    public BDItemAdView(Context context) {
        super(context);
        initViews();
    }

    public BDItemAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BDItemAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {

        // Fresco is initialized before inflating because the layout holds a SimpleDraweeView,
        // which needs Fresco to be set up when it is created.
        Fresco.initialize(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this frame and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.view_ad_bd_item, this, true);

        adContent = (RelativeLayout) findViewById(R.id.lin_ad_content);

        titleView = (TextView) findViewById(R.id.native_ad_title);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        iconView = (SimpleDraweeView) findViewById(R.id.native_ad_icon);
        callToActionButton = (Button) findViewById(R.id.native_ad_call_to_action);

    }

    /**
     * Fills the text and icon, then registers adContent for the ad's clicks. Any exception is
     * printed and swallowed, so a failure partway leaves the fields set before it in place.
     */
    public void bindAd(DuNativeAd nativeAd){
        try{

            callToActionButton.setText(nativeAd.getCallToAction());
            titleView.setText(nativeAd.getTitle());
            bodyView.setText(nativeAd.getShortDesc());

            // A null or empty URL skips the icon step and leaves whatever image the view already
            // holds.
            if (!TextUtils.isEmpty(nativeAd.getIconUrl())) {
                Uri iconUri = Uri.parse(nativeAd.getIconUrl());
                iconView.setImageURI(iconUri);
            }

            // Registration comes after the text and icon are set, so adContent already shows this
            // ad when it is handed over.
            nativeAd.registerViewForInteraction(adContent);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
