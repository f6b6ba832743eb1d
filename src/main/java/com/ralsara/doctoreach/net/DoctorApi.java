/*
 * Declares the Retrofit interface for the consultation backend, where each method is one HTTP
 * call. Every method returns void and takes a trailing Callback, so Retrofit runs the call
 * asynchronously and passes the parsed response type to success or a RetrofitError to failure.
 * Paths are fixed in annotations and resolved against the endpoint ApiManager configures. All
 * calls except getAuthCode and loginByAuthCode send the caller's token unchanged in the
 * Authorization header. Form-encoded methods send Field and FieldMap values, GET methods turn
 * QueryMap entries into query parameters, and multipart methods mix string parts with TypedFile
 * uploads.
 */
package com.ralsara.doctoreach.net;

import com.ralsara.doctoreach.net.response.AddVisitResponse;
import com.ralsara.doctoreach.net.response.BaseResponse;
import com.ralsara.doctoreach.net.response.DeparmentsResponse;
import com.ralsara.doctoreach.net.response.DiacrisisResponse;
import com.ralsara.doctoreach.net.response.FriendResponse;
import com.ralsara.doctoreach.net.response.FriendStatusResponse;
import com.ralsara.doctoreach.net.response.QiniuTokenResponse;
import com.ralsara.doctoreach.net.response.StationResponse;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;
import com.ralsara.doctoreach.net.response.VisitResponse;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;
import com.ralsara.doctoreach.net.response.VisitStatusResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * getAuthCode takes only a mobile number, and loginByAuthCode adds a code. Visit calls identify
 * the visit by an id field, or by an entry inside the map for the map-based calls;
 * createVisitByMobile and createVisitByCardNo take a mobile plus code or a clinic card number
 * instead. Multipart PartMap arguments become one part per entry, named by the map key, as with
 * the file maps of addVisitImg, addVisitAudio and updateUserInfo. baseVisitFeedBack and
 * baseVisitFeedBack2 share one path; the second sends feedbackData as a repeated field, so the
 * array {2, 5} becomes feedbackData=2&feedbackData=5.
 */
public interface DoctorApi {
    /**
     * Like every interface field, this is implicitly public static final; ApiManager falls back to
     * it only when the doctoreach.api.host property is absent.
     */
    String API_HOST = "https://api.consult-app.example";
    /**
     * A compile-time constant, so it can be joined into annotation values; for example, /v1 plus
     * /visit/commit gives /v1/visit/commit. Every endpoint uses this prefix except
     * getQiniuDownload, which posts to /qiniu/downloadurl directly on the host, so changing this
     * string moves all other paths together.
     */
    String API_VERSION = "/v1";

    //获取验证码
    @FormUrlEncoded
    @POST(value = API_VERSION + "/authCode")
    void getAuthCode(
            @Field("mobile") String mobile,
            Callback<BaseResponse> callback
    );
    //手机号登录
    @FormUrlEncoded
    @POST(value = API_VERSION + "/loginAuthCode")
    void loginByAuthCode(
            @Field("mobile") String mobile,
            @Field("code") String code,
            Callback<UserResponse> callback
    );

    //更新个人信息
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/user/info")
    void userInfofinish(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<UserResponse> callback
    );

    //基层大使认证
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/user/base")
    void ambassadorValidate(
            @Header("Authorization") String token,
            @Field("firstName") String firstName,
            @Field("province") String province,
            @Field("city") String city,
            @Field("institutions") String institutions,
            @Field("identity") String identity,
            @Field("verificationCode") String verificationCode,
            Callback<UserResponse> callback
    );

    //基层大使认证--医生数据
    @FormUrlEncoded
    @POST(value = API_VERSION + "/nhfpc/doctorsearch")
    void doctorValidate(
        @Header("Authorization") String token,
        @Field("firstName") String firstName,
        @Field("province") String province,
        @Field("city") String city,
        @Field("institutions") String institutions,
        @Field("qualification") String qualification,
        @Field("verificationCode") String verificationCode,
        Callback<UserResponse> callback
    );

    //医院
    @GET(value = API_VERSION + "/hospitals")
    void getHospitals(
            @Header("Authorization") String token,
            Callback<StationResponse> callback
    );

    //科室
    @GET(value = API_VERSION + "/departments")
    void getDepartments(
            @Header("Authorization") String token,
            Callback<DeparmentsResponse> callback
    );

    //工作站
    @GET(value = API_VERSION + "/stations")
    void getStations(
            @Header("Authorization") String token,
            Callback<StationResponse> callback
    );

    //头像上传
    @Multipart
    @PUT(value = API_VERSION + "/user/avatar")
    void uploadUserHead(
            @Header("Authorization") String token,
            @Part("fileContent") TypedFile file,
            Callback<UserResponse> callback
    );

    //个人信息更新
    @Multipart
    @PUT(value = API_VERSION + "/user/infoWithAvatar")
    void updateUserInfo(
            @Header("Authorization") String token,
            @PartMap Map<String, String> bodys,
            @PartMap Map<String, TypedFile> files,
            Callback<UserResponse> callback
    );

    //通讯录
    @FormUrlEncoded
    @POST(value = API_VERSION + "/friends/contactFriends")
    void uploadContact(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> phoneNumbers,
            Callback<UserResponse> callback
    );

    //用户搜索
    @GET(value = API_VERSION + "/users")
    void searchUser(
            @Header("Authorization") String token,
            @QueryMap Map<String, String> conditions,
            Callback<UserResponse> callback
    );

    //好友加入
    @FormUrlEncoded
    @POST(value = API_VERSION + "/friends")
    void makeFriends(
            @Header("Authorization") String token,
            @Field("to") String to,
            Callback<BaseResponse> callback
    );

    //获取好友列表
    @GET(value = API_VERSION + "/friends")
    void getMyFriends(
            @Header("Authorization") String token,
            @QueryMap Map<String, Object> conditions,
            Callback<FriendResponse> callback
    );
    //获取好友列表中上级医生
    @GET(value = API_VERSION + "/friends/accepted/upperDoctor")
    void getUpperDoctor(
            @Header("Authorization") String token,
            Callback<FriendResponse> callback
    );

    //更新好友状态
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/friends")
    void updateFriendsStatus(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<FriendStatusResponse> callback
    );

    //通过手机号建立会诊
    @FormUrlEncoded
    @POST(value = API_VERSION + "/visit/mobile")
    void createVisitByMobile(
            @Header("Authorization") String token,
            @Field("mobile") String mobile,
            @Field("code") String code,
            Callback<VisitSingleResponse> callback
    );
    //通过病历卡号建立会诊
    @FormUrlEncoded
    @POST(value = API_VERSION + "/visit/clinicCardNo")
    void createVisitByCardNo(
            @Header("Authorization") String token,
            @Field("clinicCardNo") String cno,
            Callback<VisitSingleResponse> callback
    );

    //确认信息
    @FormUrlEncoded
    @PUT(value =  API_VERSION + "/visit/confirm")
    void confirmVisitUserInfo(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<VisitSingleResponse> callback
    );

    //提交会诊
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/commit")
    void commitVisit(
            @Header("Authorization") String token,
            @Field("id") String id,
            @Field("diacrisis") String diacrisis,
            @Field("upperDoctor") String upperDoctor,
            Callback<VisitConfirmResponse> callback
    );

    //会诊下一步
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/processe")
    void processVisit(
            @Header("Authorization") String token,
            @Field("id") String id,
            Callback<VisitConfirmResponse> callback
    );

    //文字发送
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/data/text")
    void sendText(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<BaseResponse> callback
    );

    //图片发送
    @Multipart
    @PUT(value = API_VERSION + "/visit/data/image")
    void addVisitImg(
            @Header("Authorization") String token,
            @Part("id") String id,
            @Part("text") String text,
            @PartMap Map<String, TypedFile> fileContent,
            Callback<AddVisitResponse> callback
    );

    //音频发送
    @Multipart
    @PUT(value = API_VERSION + "/visit/data/audio")
    void addVisitAudio(
            @Header("Authorization") String token,
            @Part("id") String id,
            @Part("text") String text,
            @PartMap Map<String, TypedFile> fileContent,
            Callback<AddVisitResponse> callback
    );
    //盒子记录发送
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/data/box")
    void addVisitBox(
            @Header("Authorization") String token,
            @Field("id") String id,
            @Field("text") String text,
            Callback<AddVisitResponse> callback
    );

    //基层下一步
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/base/processe")
    void baseVisitNext(
            @Header("Authorization") String token,
            @Field("id") String id,
            Callback<VisitConfirmResponse> callback
    );

    //上级接受
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/upper/accept")
    void upperAcceptVisit(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<VisitConfirmResponse> callback
    );

    //上级拒绝
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/upper/retreat")
    void upperRejectVisit(
            @Header("Authorization") String token,
            @FieldMap Map<String, String> bodys,
            Callback<VisitConfirmResponse> callback
    );

    //当前会诊信息
    @GET(value = API_VERSION + "/visits")
    void getMyVisit(
            @Header("Authorization") String token,
            @QueryMap Map<String, Object> conditions,
            Callback<VisitResponse> callback
    );

    //诊断列表
    @GET(value = API_VERSION + "/diacrisis")
    void getDiacrisis(
            @Header("Authorization") String token,
            Callback<DiacrisisResponse> callback
    );

    //七牛下载地址
    @FormUrlEncoded
    @POST(value =  "/qiniu/downloadurl")
    void getQiniuDownload(
            @Header("Authorization") String token,
            @Field("key") String key,
            Callback<QiniuTokenResponse> callback
    );

    //基础医生反馈
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/base/feedback")
    void baseVisitFeedBack(
            @Header("Authorization") String token,
            @FieldMap Map<String, Object> bodys,
            Callback<VisitConfirmResponse> callback
    );
    //基础医生反馈2
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/base/feedback")
    void baseVisitFeedBack2(
            @Header("Authorization") String token,
            @Field("id") String id,
            @Field("feedback") String feedback,
            @Field("feedbackData") int[] feedbackData,
            Callback<VisitConfirmResponse> callback
    );

    //上级医生反馈
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/upper/feedback")
    void upperVisitFeedBack(
        @Header("Authorization") String token,
        @FieldMap Map<String, String> bodys,
        Callback<VisitConfirmResponse> callback
    );

    //上级医生下一步
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/visit/upper/processe")
    void upperVisitNext(
        @Header("Authorization") String token,
        @FieldMap Map<String, String> bodys,
        Callback<VisitConfirmResponse> callback
    );

    //会诊状态
    @GET(value = API_VERSION + "/visits/stat")
    void getMyVisitState(
            @Header("Authorization") String token,
            Callback<VisitStatusResponse> callback
    );

    // jpush 注销绑定
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/android/unregister")
    void jpushUnregister(
        @Header("Authorization") String token,
        @FieldMap Map<String, Object> user,
        Callback<BaseResponse> callback
    );

    // jpush 上传别名
    @FormUrlEncoded
    @PUT(value = API_VERSION + "/android/register")
    void jpushUploadAlias(
        @Header("Authorization") String token,
        @FieldMap Map<String, Object> user,
        Callback<BaseResponse> callback
    );

}
