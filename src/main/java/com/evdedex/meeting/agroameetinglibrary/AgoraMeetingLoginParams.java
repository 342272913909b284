/*
 * Carries the login credentials: the ticket the app got for the user, the user id and its avatar.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingLoginParams {
    public String ticket;
    public String userid;
    public String avatar;
}
