/*
 * Inflates a list-item layout for a Facebook NativeAd and binds it. Each constructor runs
 * initViews, which initializes Fresco, inflates the layout into this frame and caches the child
 * views. bindAd then fills the text and icon and drops the ad's earlier view registration. It adds
 * an AdChoices badge the first time it runs, then registers adContent for the ad's clicks.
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

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.ledflashlight.R;

public class FBItemAdView extends FrameLayout {

    RelativeLayout adContent;
    TextView titleView;
    TextView bodyView;
    SimpleDraweeView iconView;
    Button callToActionButton;
    AdChoicesView choicesView;

    public FBItemAdView(Context context) {
        super(context);
        initViews();
    }

    public FBItemAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FBItemAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {

        // Fresco is set up before inflating because the layout's SimpleDraweeView needs it when it
        // is created.
        Fresco.initialize(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ad_item, this, true);

        adContent = (RelativeLayout) findViewById(R.id.lin_ad_content);

        titleView = (TextView) findViewById(R.id.native_ad_title);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        iconView = (SimpleDraweeView) findViewById(R.id.native_ad_icon);
        callToActionButton = (Button) findViewById(R.id.native_ad_call_to_action);

    }

    public void bindAd(NativeAd nativeAd){
        try{
            callToActionButton.setText(nativeAd.getAdCallToAction());
            titleView.setText(nativeAd.getAdTitle());
            bodyView.setText(nativeAd.getAdBody());

            // Download and display the ad icon.
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            // Either a missing image or an empty URL leaves the icon view unchanged.
            if(adIcon!=null ){
                String adUrlIcon = adIcon.getUrl();
                if(!TextUtils.isEmpty(adUrlIcon)){
                    Uri iconUri = Uri.parse(adUrlIcon);
                    iconView.setImageURI(iconUri);
                }
            }

            // Clears the ad's previous view registration, so the ad holds only the registration
            // made below.
            nativeAd.unregisterView();

            // The badge is built once, from the first ad bound. Later calls keep that same view
            // and don't create one for the new ad.
            if(choicesView == null){
                choicesView = new AdChoicesView(getContext(), nativeAd, true);
                // The badge is 20dp by 15dp in the top-right corner. Index 0 draws it first, so
                // later siblings draw over it.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dip2px(getContext(),20.0f), AppUtils.dip2px(getContext(),15.0f));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                choicesView.setLayoutParams(params);
                adContent.addView(choicesView, 0);
            }

            // Registering comes after the badge is added, so adContent already has its final
            // children when it is handed to the ad.
            nativeAd.registerViewForInteraction(adContent);

        }catch (Exception e){
            // Any failure is printed and swallowed, and fields set before it keep their new
            // values.
            e.printStackTrace();
        }
    }
}
