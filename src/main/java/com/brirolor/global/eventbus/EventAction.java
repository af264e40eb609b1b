/*
 * Integer codes placed in EventData so EventBus subscribers can tell which action an event means.
 * The values 1 to 11 are all distinct. The device screens and the add-or-replace dialog post these
 * codes, and AddDeviceActivity acts only on selected_bind_struct.
 */
package com.brirolor.global.eventbus;

public class EventAction {

    /** 跳转登录页*/
    public static final int toLogin = 1;

    /** 刷新项目下设备列表 2*/
    public static final int refreshProject = 2;

    /** 呼叫状态 3*/
    public static final int call = 3;

    /**刷新访客二维码列表 */
    public static final int refreshVisitorQrCode = 4;

    /** 已选择绑定位置 5*/
    public static final int selected_bind_position_machine = 5;

    /** 下载二维码 */
    public static final int download_qrcode = 6;
    /** 添加设备 */
    public static final int to_add_device = 7;
    /** 置换设备 */
    public static final int to_replace_device = 8;

    /** 已选择位置*/
    public static final int selected_bind_struct = 9;
    /** 置换设备成功*/
    public static final int replace_device_success = 10;
    /** 获取kvs arn失败*/
    public static final int get_kvs_arn_error = 11;

}
