/*
 * Callback that receives the dismissed sheet and its button index: -1 cancel, -2 destructive,
 * otherwise the list position.
 */
package com.tortetor.card360.Util;

public interface ActionSheetDelegate {

	public void didDismissWithButtonIndex(ActionSheet actionSheet,Integer buttonIndex);
}
