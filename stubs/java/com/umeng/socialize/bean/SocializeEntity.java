package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK (no registry serves it): the shared item, opaque to the app. */
public class SocializeEntity {
}
