package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Umeng share SDK (no registry serves it): the signed-in user's accounts. */
public class SocializeUser {

	public List<SnsAccount> mAccounts = new ArrayList<SnsAccount>();
}
