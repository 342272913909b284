/*
 * Holds the integer codes passed to the init and login listeners. The engine treats a login status
 * equal to AGORA_MEETING_ERROR_SUCCESS (0) as success and forwards any other status unchanged.
 * Failures use both positive and negative values, from small local codes such as NONE_INIT to
 * four-digit ones such as 3008, so codes must be compared exactly, never by sign.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingError {
    final public static int AGORA_MEETING_ERROR_SUCCESS = 0; //成功
    final public static int AGORA_MEETING_ERROR_PARSE = -2; //解析出错
    final public static int AGORA_MEETING_ERROR_PARAM_EMPTY = 4; //参数为空
    final public static int AGORA_MEETING_ERROR_ALREADY_INIT = 2; //sdk 已经初始化
    final public static int AGORA_MEETING_ERROR_ALREADY_LOGIN = 3; //已经登录了
    final public static int AGORA_MEETING_ERROR_NET_ALREADY_LOGIN = 10005; //网络连接已经打开了
    final public static int AGORA_MEETING_ERROR_NONE_INIT = 5; //没有初始化
    final public static int AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT = 10; //会议连接断开
    final public static int AGORA_MEETING_ERROR_BAD_NETWORK = 404; //网络断开

    final public static int AGORA_MEETING_ERROR_USER_PERMISSION = -3;//权限不足受限制
    final public static int AGORA_MEETING_ERROR_HOST_PERMISSION = -4; //host权限不足
    final public static int AGORA_MEETING_ERROR_StatusNotDetermined = -6; //访问权限不可用
    final public static int AGORA_MEETING_ERROR_StatusDenied = -7; //权限被拒绝
    final public static int AGORA_MEETING_ERROR_MEETING_EXIST = 3008; //会议已存在
    final public static int AGORA_MEETING_ERROR_MEETING_LOCKED = 3026; //会议已锁定

    final public static int AGORA_MEETING_ERROR_SHARE_EXIST = -8;
    final public static int AGORA_MEETING_ERROR_SHARE_NOT_EXIST = -9;
    final public static int AGORA_MEETING_ERROR_SHARE_USER_PERMISSION = -10;
    final public static int AGORA_MEETING_ERROR_CAMERA_STARTING = -11; //摄像头启动中
    final public static int AGORA_MEETING_ERROR_SCREEN_SHARING = 3015;//有人共享屏幕中，用户无法共享屏幕
}
