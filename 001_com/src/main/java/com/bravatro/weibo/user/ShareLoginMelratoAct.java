/*
 * Share entry variant that sets no flag, so shareFlag stays null.
 */
package com.bravatro.weibo.user;

public class ShareLoginMelratoAct extends ShareLoginAct {

}
