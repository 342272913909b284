/*
 * Carries a user search: the text to match and the page to return.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraUserSearchParams {
    public String searchText;
    public int pageNum;
    public int pageSize;
}
