/*
 * Holds one event's callback type code, with three fixed codes, and the name of the receiver it is
 * meant for.
 */
package com.brinedor.flashlight.model;

public class MessageEventBus {
    public int type;

    //callback type
    public final int onAdLoaded=1;
    public final int onError=2;
    public final int onAdClicked=3;



    public String receiveName;//标记接收消息的名字
}
