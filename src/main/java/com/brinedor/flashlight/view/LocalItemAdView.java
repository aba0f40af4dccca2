/*
 * Inflates a list-item ad layout and exposes its views through getters, so the caller fills them;
 * this class binds no ad data itself. Construction runs initViews, which initializes Fresco,
 * inflates the layout into this frame and caches the title, body, icon and button. The getters
 * return those cached views, so they are usable once the constructor has finished.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brinedor.ledflashlight.R;

public class LocalItemAdView extends FrameLayout {
    RelativeLayout adContent;
    TextView titleView;
    TextView bodyView;
    SimpleDraweeView iconView;
    Button callToActionButton;

    public LocalItemAdView(Context context) {
        super(context);
        initViews();
    }

    public LocalItemAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LocalItemAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {
        // Fresco is initialized before inflating because the layout includes a SimpleDraweeView,
        // which needs Fresco when it is created.
        Fresco.initialize(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_adlocal_item, this, true);

        adContent = (RelativeLayout) findViewById(R.id.lin_ad_content);

        titleView = (TextView) findViewById(R.id.native_ad_title);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        iconView = (SimpleDraweeView) findViewById(R.id.native_ad_icon);
        callToActionButton = (Button) findViewById(R.id.native_ad_call_to_action);
    }


    public TextView getNativeAdBody(){
        // Returns the live view, so text set on it appears directly in this layout.
        return bodyView;
    }
    public TextView getNativeAdTitle(){
        return titleView;
    }
    public SimpleDraweeView getNativeAdIcon(){
        return iconView;
    }
    public Button getNativeAdCallToAction(){
        return callToActionButton;
    }




}
