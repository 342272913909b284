/*
 * Sends the pre-meeting requests (create, update, delete, cancel, info, list and user search) to
 * the HTTP API, each carrying the session token from AppConfig. Each reply goes to a matching
 * callback class that converts it for the caller's listener. No state is kept between calls, and
 * the base URL is read from ApiConfig on every request.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingListMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingUpdateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraUserSearchParams;
import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.LogEntryFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import config.AppConfig;
import http.HttpClient;
import meeting.session.ApiConfig;

public final class PreMeetingServiceImpl implements IPreMeetingService {

    @Override
    public void createMeeting(AgoraMeetingCreateMeetingParams arg, IPreMeetingServiceCreateMeetingListener listener) {
        // Create and update post every Gson-serialized field of the params plus the token. Create
        // sends the same request as MeetingServiceImpl.createMeeting but reports through the
        // pre-meeting listener type.
        JsonObject param = (JsonObject) new Gson().toJsonTree(arg);
        param.addProperty("token", AppConfig.getInstance().token);
        HttpClient.request(ApiConfig.getInstance().baseUrl + "/meeting/create", param, new PreCreateMeetingCallback(listener));
    }

    @Override
    public void updateMeeting(AgoraMeetingUpdateMeetingParams arg, IPreMeetingServiceListener listener) {
        JsonObject param = (JsonObject) new Gson().toJsonTree(arg);
        param.addProperty("token", AppConfig.getInstance().token);
        HttpClient.request(ApiConfig.getInstance().baseUrl + "/meeting/update", param, new PreUpdateMeetingCallback(listener));
    }

    @Override
    public void deleteMeeting(String channelId, IPreMeetingServiceListener listener) {
        // Delete and cancel make the same meetingDelete call with the same arguments. Only the
        // callback class differs, and both forward code and text alike.
        ApiConfig.getInstance().meetingDelete(AppConfig.getInstance().token, channelId, new PreDeleteMeetingCallback(listener));
    }

    @Override
    public void cancelMeeting(String channelId, IPreMeetingServiceListener listener) {
        ApiConfig.getInstance().meetingDelete(AppConfig.getInstance().token, channelId, new PreCancelMeetingCallback(listener));
    }

    @Override
    public void infoMeeting(String channelId, IPreMeetingServiceInfoMeetingListener listener) {
        ApiConfig apiConfig = ApiConfig.getInstance();
        // The request body is the JsonObject returned by LogEntryFactory.create for the token and
        // channelId pairs.
        JsonObject param = LogEntryFactory.create("token", AppConfig.getInstance().token, "channelId", channelId);
        HttpClient.request(apiConfig.baseUrl + "/meeting/info", param, new PreInfoMeetingCallback(listener));
    }

    @Override
    public void listMeeting(AgoraMeetingListMeetingParams arg, IPreMeetingServiceListMeetingListener listener) {
        ApiConfig apiConfig = ApiConfig.getInstance();
        // The filters and paging values are added after the token and userid. Integer.valueOf
        // gives the page values as Integer objects for addProperty's Number overload.
        JsonObject param = LogEntryFactory.create("token", AppConfig.getInstance().token,
                "userid", AppConfig.getInstance().userId);
        param.addProperty("type", arg.type);
        param.addProperty("status", arg.status);
        param.addProperty("pageNum", Integer.valueOf(arg.pageNum));
        param.addProperty("pageSize", Integer.valueOf(arg.pageSize));
        HttpClient.request(apiConfig.baseUrl + "/meeting/list", param, new PreListMeetingCallback(listener));
    }

    @Override
    public void userSearch(AgoraUserSearchParams arg, IPreMeetingServiceUserSearchListener listener) {
        ApiConfig apiConfig = ApiConfig.getInstance();
        // Search sends the text with page number and size; the raw reply comes back unparsed
        // through PreUserSearchCallback.
        JsonObject param = LogEntryFactory.create("token", AppConfig.getInstance().token, "searchText", arg.searchText);
        param.addProperty("pageNum", Integer.valueOf(arg.pageNum));
        param.addProperty("pageSize", Integer.valueOf(arg.pageSize));
        HttpClient.request(apiConfig.baseUrl + "/user/search", param, new PreUserSearchCallback(listener));
    }
}
