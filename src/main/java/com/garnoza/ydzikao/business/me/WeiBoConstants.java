/*
 * Holds the Weibo app key, the redirect URL and the comma-separated permission scope for Weibo
 * authorization.
 */
package com.garnoza.ydzikao.business.me;

public interface WeiBoConstants {
    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String REDIRECT_URL = "http://www.sina.com";
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            +"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            +"follow_app_official_microblog," + "invitation_write";
}
