package com.oe.luckysdk;

public final class R {

    public static final class string {
        public static final int oe_sdk_all = 2131624199;
        public static final int oe_sdk_bedroom = 2131624201;
        public static final int oe_sdk_gallery = 2131624205;
        public static final int oe_sdk_home = 2131624208;
        public static final int oe_sdk_light_rgbcw = 2131624213;
        public static final int oe_sdk_living_room = 2131624214;
        public static final int oe_sdk_a_sample_device = 2131624198;
        public static final int oe_sdk_already_exist = 2131624200;
        public static final int oe_sdk_group_is_full = 2131624206;
        public static final int got_confirm_rsp = 2131624102;
        public static final int expecting_key = 2131624085;
        public static final int oe_sdk_curtain = 2131624202;
        public static final int oe_sdk_door_sensor = 2131624204;
        public static final int sending_encrypted_device_id = 2131624325;

        public static final int oe_sdk_panel_remote = 2131624215;
        public static final int oe_sdk_plug_1 = 2131624216;
        public static final int oe_sdk_remote = 2131624220;
        public static final int got_association_response = 2131624101;
        public static final int sending_encrypted_network_key_part = 2131624326;
        public static final int remote_confirmation_received = 2131624300;
        public static final int got_association_request = 2131624100;
        public static final int oe_sdk_switchName = 2131624221;
        public static final int oe_sdk_light_c = 2131624209;
        public static final int oe_sdk_handy_remote = 2131624207;
        public static final int oe_sdk_light_cw = 2131624210;
        public static final int public_key_received = 2131624296;
        public static final int oe_sdk_plug_3 = 2131624218;
        public static final int oe_sdk_plug_2 = 2131624217;
        public static final int oe_sdk_light_rgbc = 2131624212;
        public static final int oe_sdk_devices = 2131624203;
        public static final int oe_sdk_plug_4 = 2131624219;
        public static final int requesting_MASP_confirmation = 2131624302;
        public static final int oe_sdk_light_rgb = 2131624211;
    }
}
