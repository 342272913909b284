/*
 * Carries the paging and filter values for a meeting-list request: pageNum and pageSize select the
 * page, status picks scheduled or started meetings, and type picks all meetings or preset ones.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingListMeetingParams {
    /**
     * 分页需要的参数
     */
    public int pageNum;
    /**
     * 分页需要的参数
     */
    public int pageSize;

    /**
     * status Scheduled(default), Started
     * `Scheduled`->查询未开始的会议列表(预定在未来时间的会议, 包括立即开始的会议, 查询条件即可包括现在及其以后时间开始的会议)
     * `Started`->查询已开始旧值的会议列表(返回所有目前处于开始状态的会议, 查询条件即可包括已经开始但是还未结束的会议)
     */
    public String status;
    /**
     * type(all, preset)
     * `all`->所有会议
     * `preset`->包含用户预定的会议和用户创建的且处于等待状态的会议
     */
    public String type;
}
