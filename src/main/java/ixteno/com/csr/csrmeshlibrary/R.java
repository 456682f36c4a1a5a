package ixteno.com.csr.csrmeshlibrary;

public final class R {
    public static final class string {
        public static final int expecting_key = 2131624085;
        public static final int got_association_request = 2131624100;
        public static final int got_association_response = 2131624101;
        public static final int got_confirm_rsp = 2131624102;
        public static final int public_key_received = 2131624296;
        public static final int remote_confirmation_received = 2131624300;
        public static final int requesting_MASP_confirmation = 2131624302;
        public static final int sending_encrypted_device_id = 2131624325;
        public static final int sending_encrypted_network_key_part = 2131624326;
    }
}
