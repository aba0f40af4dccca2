/*
 * Inflates the after-clean ad layout into this frame and caches its title, body, image, icon and
 * button views in package-private fields. Nothing in this class writes ad data to them, so other
 * code in the package fills them after construction.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.ledflashlight.R;

public class BDWallAdView extends FrameLayout {

    RelativeLayout adContent;
    TextView titleView;
    TextView bodyView;
    ImageView imageView;
    ImageView iconView;
    Button callToActionButton;

    public BDWallAdView(Context context) {
        super(context);
        initViews();
    }

    public BDWallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this frame, so the lookups below search its new children. An
        // id that isn't in the layout gives null, and the cast passes the null through.
        inflater.inflate(R.layout.view_ad_after_clean, this, true);
        adContent = (RelativeLayout) findViewById(R.id.lin_ad_content);

        titleView = (TextView) findViewById(R.id.native_ad_title);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        imageView = (ImageView) findViewById(R.id.native_ad_img);
        iconView = (ImageView) findViewById(R.id.native_ad_icon);
        callToActionButton = (Button) findViewById(R.id.native_ad_call_to_action);
    }



}
