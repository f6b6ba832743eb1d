/*
 * Maps the numeric result codes that the server puts in BaseResponse.code to fixed Chinese message
 * strings for display. Callers such as DialogConsult pass any non-zero code here and show the
 * returned text in a toast. The class has no state and offers only one static lookup.
 */
package com.ralsara.doctoreach.net;

public class NetCode {

    /**
     * The private constructor stops instances from being made, so the lookup is used only
     * statically.
     */
    private NetCode() {
    }

    /**
     * Returns the fixed text for each listed code. Any other value, including the success code 0,
     * reaches the default branch, which embeds the number itself, so 42 yields a message that
     * contains 42.
     */
    public static String getCodeString(int code) {
        String msg;
        switch (code) {

            case 600:
                msg = "数据或数据格式不对";
                break;
            case 601:
                msg = "异常操作";
                break;
            // 602 returns the same text as 601, and 612 below returns the same text as 603.
            case 602:
                msg = "异常操作";
                break;
            case 603:
                msg = "权限不足";
                break;
            case 604:
                msg = "暂无查询数据";
                break;
            case 605:
                msg = "更新失败";
                break;
            case 606:
                msg = "订阅报告失败";
                break;
            case 607:
                msg = "反馈内容不能为空";
                break;
            case 608:
                msg = "保存文件（图片、录音）失败";
                break;
            // 609 has no break, so it falls through and shares the message of 610.
            case 609:
            case 610:
                msg = "找不到好友或用户请求记录";
                break;
            case 611:
                msg = "无效状态";
                break;
            case 612:
                msg = "权限不足";
                break;
            case 613:
                msg = "好友或用户不存在";
                break;
            case 614:
                msg = "不能添加自己为好友或请求已发送";
                break;
            case 615:
                msg = "对方已在好友列表中";
                break;
            case 616:
                msg = "好友请求已被拒绝";
                break;
            case 617:
                msg = "请求已处理";
                break;

            case 618:
                msg = "无回复内容";
                break;

            // The 700-series codes carry user-type and illegal-operation messages.
            case 700:
                msg = "非法数据";
                break;
            case 701:
                msg = "用户类型已确认";
                break;
            case 702:
                msg = "用户类型不正确";
                break;
            case 703:
                msg = "操作非法";
                break;

            // The 800-series codes cover verification, account, password, phone-number and
            // verification-code failures, plus duplicate-credential and review-pending states.
            case 800:
                msg = "验证失败";
                break;
            case 801:
                msg = "邮箱格式错误";
                break;
            case 802:
                msg = "密码格式错误";
                break;
            case 803:
                msg = "账号已存在";
                break;
            case 804:
                msg = "账号不存在";
                break;
            case 805:
                msg = "密码错误";
                break;

            case 806:
                msg = "手机号码格式不对或者无效";
                break;
            case 807:
                msg = "生成验证码失败";
                break;
            case 808:
                msg = "发送验证码失败";
                break;
            case 809:
                msg = "验证码不正确";
                break;
            case 810:
                msg = "登录已过期，请重新登录";
                break;
            case 811:
                msg = "验证码操作频繁";
                break;
            case 812:
                msg = "所有录入项为必填项";
                break;

            case 813:
                msg = "执业资格证书重复";
                break;
            case 814:
                msg = "身份证重复";
                break;

            case 815:
                msg = "等待审核";
                break;
            case 816:
                msg = "该手机号已被使用";
                break;

            // 900 asks the user to log in again, and 999 is the generic system-error text.
            case 900:
                msg = "请重新登陆";
                break;
            case 999:
                msg = "系统异常";
                break;

            default:
                msg = "未知错误（" + code + ")";
                break;
        }
        return msg;
    }

}
